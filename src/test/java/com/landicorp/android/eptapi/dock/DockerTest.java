/*
 * Tests the dock classes against the MasterController singleton, reset before each test:
 * WifiDocker pairing, a DockPort echoing bytes, and DockEthernet storing and returning its
 * settings. Listener callbacks land on the main looper, so each request is followed by idle()
 * before events is read. events records every callback in order as a line of text. RefusingService
 * can replace MasterController as a Robolectric shadow, making requests answered through a
 * listener fail with RequestException; SignPanelTest uses it as well.
 */
package com.landicorp.android.eptapi.dock;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.os.Looper;
import android.os.Parcel;

import com.landicorp.android.eptapi.exception.RequestException;
import com.landicorp.android.eptapi.listener.RemoteListener;
import com.landicorp.android.eptapi.service.MasterController;
import com.landicorp.android.eptapi.utils.BytesBuffer;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

@RunWith(RobolectricTestRunner.class)
public class DockerTest {
    private final List<String> events = new ArrayList<String>();
    private final DockEthernet.SetEthernetInfoListener set = new DockEthernet.SetEthernetInfoListener() {
        @Override
        public void onSuccess() {
            events.add("set");
        }

        @Override
        public void onError(int error) {
            events.add("set error " + error);
        }
    };

    /** The device service, refusing the requests answered through a listener while refuse is set. */
    @Implements(MasterController.class)
    public static class RefusingService {
        /**
         * Static so a test can switch it between calls. It is shared by every test that installs
         * this shadow, so a test should leave it false.
         */
        public static boolean refuse;
        @RealObject
        private MasterController real;

        @Implementation
        protected void request(String packageName, int code, Parcel data, RemoteListener listener)
                throws RequestException {
            if (refuse) {
                throw new RequestException("refused");
            }
            // Calls the real request through the reflector. The @Direct method skips this shadow,
            // so the call doesn't come back here.
            reflector(Service.class, real).request(packageName, code, data, listener);
        }

        @ForType(MasterController.class)
        interface Service {
            @Direct
            void request(String packageName, int code, Parcel data, RemoteListener listener) throws RequestException;
        }
    }

    @Before
    public void setUp() {
        MasterController.getInstance().reset();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Pairs and idles, so the result is already in events on return.
     */
    private void pair(WifiDocker docker) {
        docker.pair(new WifiDocker.OnPairResultListener() {
            @Override
            public void onPaired() {
                events.add("paired");
            }

            @Override
            public void onError(int errorCode) {
                events.add("pair error " + errorCode);
            }
        });
        idle();
    }

    @Test
    public void wifiDockPairsOnItsNetworkThenLoopsItsPort() {
        WifiDocker docker = WifiDocker.getInstance("dockapp");
        DockPort port = docker.getDockPort("COM1");
        // Before pairing, the port has no server to reach.
        assertEquals(DockPort.ERROR_SERVER_NOT_EXIST, port.open(DockPort.BPS_9600, DockPort.DBS_8, DockPort.PAR_NONE));
        // No network has been added yet, so this first pair fails with code 1; the second, after
        // addNetwork, succeeds.
        pair(docker);
        assertEquals(0, docker.callPairActivity());
        assertEquals(DockPort.ERROR_PARAM, docker.addNetwork(""));
        assertEquals(0, docker.addNetwork("secret"));
        pair(docker);
        assertEquals("[pair error 1, paired]", events.toString());

        // The data-bit and parity arguments are swapped here, so the open is refused with
        // ERROR_PARAM.
        assertEquals(DockPort.ERROR_PARAM, port.open(DockPort.BPS_9600, DockPort.PAR_NONE, DockPort.DBS_8));
        assertEquals(DockPort.ERROR_NONE, port.open(DockPort.BPS_9600, DockPort.DBS_8, DockPort.PAR_NONE));
        assertEquals(DockPort.ERROR_NONE, port.write(new byte[]{1, 2, 3}, 100));
        assertFalse(port.isBufferEmpty());
        BytesBuffer data = new BytesBuffer();
        // Asking for 8 bytes returns only the 3 waiting; the next read finds none and times out.
        assertEquals(DockPort.ERROR_NONE, port.read(8, data, 100));
        assertArrayEquals(new byte[]{1, 2, 3}, data.getData());
        assertEquals(DockPort.ERROR_TIMEOUT, port.read(8, data, 10));
        assertEquals(DockPort.ERROR_NONE, port.clearBuffer());
        assertEquals(DockPort.ERROR_NONE, port.close());
        // The BTDocker port opens on its own, with no pairing done before it.
        assertEquals(DockPort.ERROR_NONE, BTDocker.getInstance().getDockPort("COM1")
                .open(DockPort.BPS_115200, DockPort.DBS_7, DockPort.PAR_EVEN));
    }

    @Test
    public void ethernetKeepsTheInfoSetOnIt() {
        DockEthernet ethernet = WifiDocker.getInstance("ethapp").getDockEthernet("ETH0");
        DockEthernet.GetEthernetInfoListener get = new DockEthernet.GetEthernetInfoListener() {
            @Override
            public void onSuccess(EthernetInfo info) {
                events.add(info.getMode() + " " + info.getIp() + " " + info.getNetmask() + " " + info.getGateway()
                        + " " + info.getDns1() + " " + info.getDns2() + " " + info.getDns3() + " " + info.getInnerIp());
            }

            @Override
            public void onError(int error) {
                events.add("get error " + error);
            }
        };
        // Asked before pairing, the get is answered with ERROR_STATUS_ERROR, and the open below
        // fails with ERROR_SERVER_NOT_EXIST.
        ethernet.getEthernetInfo(get);
        idle();
        assertEquals(DockEthernet.ERROR_SERVER_NOT_EXIST, ethernet.open());
        WifiDocker.getInstance("ethapp").addNetwork("secret");
        pair(WifiDocker.getInstance("ethapp"));
        assertEquals(DockEthernet.ERROR_NONE, ethernet.open());

        EthernetInfo info = new EthernetInfo();
        info.setMode(1);
        info.setIp("10.1.2.3");
        info.setNetmask("255.255.255.0");
        info.setGateway("10.1.2.1");
        info.setDns1("10.1.2.53");
        info.setInnerIp("10.9.0.2");
        ethernet.setEthernetInfo(info, set);
        idle();
        ethernet.getEthernetInfo(get);
        idle();
        // dns2 and dns3 were never set and come back as empty strings, which leaves the run of
        // spaces before the inner IP.
        assertEquals("[get error " + DockEthernet.ERROR_STATUS_ERROR + ", paired, set, "
                + "1 10.1.2.3 255.255.255.0 10.1.2.1 10.1.2.53   10.9.0.2]", events.toString());
        assertEquals(DockEthernet.ERROR_NONE, ethernet.close());
    }

    @Test
    @Config(shadows = RefusingService.class)
    public void aRefusedRequestLeavesNoneUnfinished() {
        WifiDocker docker = WifiDocker.getInstance("refused");
        docker.addNetwork("secret");
        DockEthernet ethernet = docker.getDockEthernet("ETH0");
        DockEthernet.GetEthernetInfoListener get = new DockEthernet.GetEthernetInfoListener() {
            @Override
            public void onSuccess(EthernetInfo info) {
                events.add("got");
            }

            @Override
            public void onError(int error) {
                events.add("get error " + error);
            }
        };
        // In the first round every request is refused and answered with error 1 through its
        // listener; the second round reaches the dock.
        for (boolean refuse : new boolean[]{true, false}) {
            RefusingService.refuse = refuse;
            pair(docker);
            ethernet.setEthernetInfo(new EthernetInfo(), set);
            ethernet.getEthernetInfo(get);
            idle();
        }
        // the second round reaches the dock: paired, its Ethernet port not open
        assertEquals("[pair error 1, set error 1, get error 1, paired, set error " + DockEthernet.ERROR_STATUS_ERROR
                + ", get error " + DockEthernet.ERROR_STATUS_ERROR + "]", events.toString());
    }
}
