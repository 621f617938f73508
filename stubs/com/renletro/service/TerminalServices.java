// Stand-in for the terminal's device services that com.renletro.device's managers bind (a system
// service, DeviceHost.SERVICE, hands them out by name): the beeper and LEDs (bound only), the
// authorization, business, data-channel and camera services (they keep the app's callback), a
// magnetic stripe reader holding the track the run swipes, and a line printer whose paper the run
// reads. register() puts it into Robolectric's ServiceManager, the Android host here.
package com.renletro.service;

import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;
import android.util.Log;

import com.renletro.authorize.AuthorizationService;
import com.renletro.authorize.AuthorizationServiceCallback;
import com.renletro.beep.BeepService;
import com.renletro.biz.BizService;
import com.renletro.biz.BizServiceCallback;
import com.renletro.device.DeviceHost;
import com.renletro.led.LedLightService;
import com.renletro.magnetic.MagneticService;
import com.renletro.photograph.PhotographService;
import com.renletro.photograph.PhotographServiceCallback;
import com.renletro.print.LatticePrintService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.shadows.ShadowServiceManager;

public class TerminalServices extends ServiceLocator.ServiceLocatorStub {
    public final Map<String, IInterface> services = new HashMap<String, IInterface>();
    public final Authorization authorization = new Authorization();
    public final Biz biz = new Biz();
    public final Data data = new Data();
    public final Magnetic magnetic = new Magnetic();
    public final Photograph photograph = new Photograph();
    public final Printer printer = new Printer();

    private TerminalServices() {
        services.put("service_beep", new BeepService.BeepServiceStub() {
        });
        services.put("service_leds", new LedLightService.LedLightServiceStub() {
        });
        services.put("service_authorize", authorization);
        services.put("service_biz_invoke", biz);
        services.put("service_biz", data);
        services.put("service_magnetic", magnetic);
        services.put("service_photograph", photograph);
        services.put("service_lattice_print", printer);
    }

    /** The terminal's services, reachable from now on through DeviceHost. */
    public static TerminalServices register() {
        TerminalServices terminal = new TerminalServices();
        ShadowServiceManager.addBinderService(DeviceHost.SERVICE, ServiceLocator.class, terminal);
        return terminal;
    }

    @Override
    public IBinder getService(String name) {
        IInterface service = services.get(name);
        return service == null ? null : service.asBinder();
    }

    public static class Authorization extends AuthorizationService.AuthorizationServiceStub {
        public AuthorizationServiceCallback callback;

        @Override
        public void registerCallback(AuthorizationServiceCallback callback) {
            this.callback = callback;
        }
    }

    public static class Biz extends BizService.BizServiceStub {
        public String appId;
        public BizServiceCallback callback;

        @Override
        public void register(String appId, BizServiceCallback callback) {
            this.appId = appId;
            this.callback = callback;
        }
    }

    public static class Data extends DataService.DataServiceStub {
        public String appId;
        public DataServiceCallback callback;

        @Override
        public void connect(String appId, DataServiceCallback callback) {
            this.appId = appId;
            this.callback = callback;
        }
    }

    /** The camera: take() hands the app a picture file, as after a shot. */
    public static class Photograph extends PhotographService.PhotographServiceStub {
        public PhotographServiceCallback callback;

        @Override
        public void registerCallback(PhotographServiceCallback callback) {
            this.callback = callback;
        }

        public void take(String pictureFile) throws RemoteException {
            callback.onPhotoReady(1, pictureFile);
        }
    }

    /**
     * The stripe reader. Its raw data is 270 bytes; bytes 90 to 177 hold the swiped track 2 as
     * recorded: 5-bit characters (4 bits, odd parity) from ';' to '?', the last bit first, inverted,
     * then FF FF. Unused bytes are FF.
     */
    public static class Magnetic extends MagneticService.MagneticServiceStub {
        public String appId;
        private String track;

        @Override
        public void open(String appId) {
            this.appId = appId;
        }

        /** Swipes a card whose track 2 is these digits and separators. */
        public void swipe(String track2) {
            track = ";" + track2 + "?";
        }

        @Override
        public byte[] readTrack() {
            byte[] raw = new byte[270];
            Arrays.fill(raw, (byte) 0xFF);
            if (track == null) {
                return raw;
            }
            int bits = track.length() * 5;
            byte[] recorded = new byte[(bits + 7) / 8];
            for (int position = 0; position < recorded.length * 8; position++) {
                int fromEnd = recorded.length * 8 - 1 - position;
                int bit = 1;
                if (fromEnd < bits) {
                    int nibble = "0123456789:;<=>?".indexOf(track.charAt(fromEnd / 5));
                    int value = (Integer.bitCount(nibble) % 2 == 0 ? 0x10 : 0) | nibble;
                    bit = (value >> (fromEnd % 5)) & 1;
                }
                if (bit == 0) {
                    recorded[position / 8] |= 0x80 >> (position % 8);
                }
            }
            System.arraycopy(recorded, 0, raw, 90, recorded.length);
            track = null;
            return raw;
        }
    }

    /** The line printer: lines wait until submitted, then are on the paper ("ALIGN FONT SIZE text"). */
    public static class Printer extends LatticePrintService.LatticePrintServiceStub {
        private static final String[] ALIGN = {"LEFT", "CENTER", "RIGHT"}, FONT = {"DEFAULT", "BOLD"},
                SIZE = {"SMALL", "MEDIUM", "LARGE"};
        public final List<String> paper = new ArrayList<String>();
        private final List<String> pending = new ArrayList<String>();

        @Override
        public void printText(String text, int alignment, int font, int size, int flags) {
            pending.add(ALIGN[alignment] + " " + FONT[font] + " " + SIZE[size] + " " + text);
        }

        @Override
        public void submitPrint() {
            for (String line : pending) {
                Log.i("Printer", line);
            }
            paper.addAll(pending);
            pending.clear();
        }
    }
}
