// Stand-in for the terminal's device service (hardware), which the com.landicorp.android.eptapi device
// classes reach through MasterController.request. It keeps a small state per device and answers each
// request code in the layout that the device classes write and read: the reply is a status int, then
// the payload, rewound; an event goes to the listener that is installed for it, on that listener's
// handler. The run plays the user's part: putCard/removeCard (a contactless card held to the reader) and
// finishSign (the user signs, cancels or lets the panel time out). Serial, fiscal, USB and dock ports
// are loopbacks: what is written to one comes back to be read from it. The Wi-Fi dock is reached once
// it is paired, which needs the password of its network first; the Bluetooth dock is always reached.
package com.landicorp.android.eptapi.service;

import android.os.Parcel;

import com.landicorp.android.eptapi.exception.RequestException;
import com.landicorp.android.eptapi.listener.RemoteListener;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;
import java.util.function.UnaryOperator;

public final class MasterController {
    private static final MasterController INSTANCE = new MasterController();
    private static final Charset GBK = Charset.forName("GBK");
    private static final int OK = 0;
    private static final int FAIL = 1;
    private static final int TIMEOUT = 138;
    private static final int PARAM = 139;
    private static final int HANDLE = 140;
    private static final int DISABLE = 141;
    private static final int NO_SERVER = 165;
    private static final int STATUS = 167;
    private static final int ETHERNET_INFO_SIZE = 284;

    private final Map<String, RemoteListener> listeners = new ConcurrentHashMap<String, RemoteListener>();
    private final Map<String, Object> devices = new ConcurrentHashMap<String, Object>();
    private volatile Card card;
    private volatile boolean flashOn;
    private volatile int flashLevel;

    private MasterController() {
    }

    public static MasterController getInstance() {
        return INSTANCE;
    }

    public String getDefaultAppName() {
        return "com.landicorp.android.eptapi";
    }

    public void installListener(String packageName, RemoteListener listener) {
        listeners.put(packageName + "#" + listener.getEventId(), listener);
    }

    /** eventId: the event the listener was installed for (what ServiceVariable.removeListener gives). */
    public void uninstallListener(String packageName, int eventId) {
        RemoteListener listener = listeners.remove(packageName + "#" + eventId);
        if (listener != null) {
            listener.onDetached();
        }
    }

    /** A request whose reply is not wanted. */
    public void request(String packageName, int code, Parcel data) throws RequestException {
        Parcel reply = Parcel.obtain();
        try {
            request(packageName, code, data, reply);
        } finally {
            reply.recycle();
        }
    }

    public void request(String packageName, int code, Parcel data, Parcel reply) throws RequestException {
        data.setDataPosition(0);
        answer(code, data, reply, null);
        reply.setDataPosition(0);
    }

    /** A request answered later by an event to the listener, which must be installed. */
    public void request(String packageName, int code, Parcel data, RemoteListener listener)
            throws RequestException {
        if (listeners.get(packageName + "#" + listener.getEventId()) != listener) {
            throw new RequestException("listener not installed: " + listener.getEventId());
        }
        data.setDataPosition(0);
        answer(code, data, null, listener);
    }

    /** The run holds a card to the contactless reader: its UID, and its answer to each APDU. */
    public void putCard(byte[] uid, UnaryOperator<byte[]> apdu) {
        card = new Card(uid, apdu);
        for (Object device : devices.values()) {
            if (device instanceof Rf) {
                Rf rf = (Rf) device;
                synchronized (rf) {
                    if (rf.poll != null) {
                        rf.active = true;
                        event(rf.poll, OK, rf.name);
                        rf.poll = null;
                    }
                }
            }
        }
    }

    public void removeCard() {
        card = null;
        for (Object device : devices.values()) {
            if (device instanceof Rf) {
                synchronized (device) {
                    ((Rf) device).active = false;
                }
            }
        }
    }

    /**
     * The user ends the signing that a panel waits for: result EM_SUCCESS (0) with the signature as
     * a PBM (P4) or 1-bit BMP image, EM_CANCEL (50) or EM_TIMEOUT (138). False when none waits.
     */
    public boolean finishSign(int result, byte[] signature) {
        for (Object device : devices.values()) {
            if (device instanceof Sign) {
                Sign sign = (Sign) device;
                synchronized (sign) {
                    if (sign.listener != null) {
                        if (result == OK) {
                            sign.image = SignImage.parse(signature);
                            if (sign.image == null) {
                                throw new IllegalArgumentException("not a PBM or 1-bit BMP image");
                            }
                        }
                        event(sign.listener, OK, sign.name, 1, result);
                        sign.listener = null;
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /** Forgets every device's state, the card and the installed listeners. */
    public void reset() {
        devices.clear();
        listeners.clear();
        card = null;
        flashOn = false;
        flashLevel = 0;
    }

    private void answer(int code, Parcel in, Parcel out, RemoteListener listener) throws RequestException {
        switch (code >> 8) {
        case 0x0F:
            rf(code, in, out, listener);
            break;
        case 0x10:
            sign(code, in, out, listener);
            break;
        case 0x11:
            serial(code, in, out);
            break;
        case 0x12:
            fiscal(code, in, out);
            break;
        case 0x13:
            vbt(code, in, out);
            break;
        case 0x14:
            if (code != 5120) {
                throw unknown(code);
            }
            dock(in, out, listener);
            break;
        case 0x15:
            flash(code, in, out);
            break;
        case 0x16:
            usb(code, in, out);
            break;
        default:
            throw unknown(code);
        }
    }

    private void rf(int code, Parcel in, Parcel out, RemoteListener listener) throws RequestException {
        final String name = text(in);
        Rf rf = device("rf#" + name, () -> new Rf(name));
        synchronized (rf) {
            Card card = this.card;
            switch (code) {
            case 3841:
                rf.open = true;
                rf.active = false;
                reply(out, OK);
                break;
            case 3842:
                rf.open = false;
                rf.active = false;
                rf.poll = null;
                reply(out, OK);
                break;
            case 3844:
                if (!rf.open) {
                    event(need(listener), DISABLE, name);
                } else if (card != null) {
                    rf.active = true;
                    event(need(listener), OK, name);
                } else {
                    rf.poll = need(listener);
                }
                break;
            case 3845:
                rf.poll = null;
                reply(out, OK);
                break;
            case 3846:
            case 3847:
                if (!rf.open) {
                    reply(out, DISABLE);
                } else if (!rf.active || card == null) {
                    reply(out, 179);
                } else {
                    reply(out, OK, code == 3846 ? card.apdu.apply(in.createByteArray()) : card.uid);
                }
                break;
            case 3848:
                int led = in.readInt();
                boolean on = in.readInt() != 0;
                if (!rf.open) {
                    reply(out, DISABLE);
                } else if (led < 0 || led >= rf.leds.length) {
                    reply(out, PARAM);
                } else {
                    // Only this flag changes; no reader LED lights, unlike on the terminal.
                    rf.leds[led] = on;
                    reply(out, OK);
                }
                break;
            default:
                throw unknown(code);
            }
        }
    }

    private void sign(int code, Parcel in, Parcel out, RemoteListener listener) throws RequestException {
        if (code >= 4104 && code <= 4106) {
            byte[] data = in.createByteArray();
            SignImage image = code == 4105 ? SignImage.fromJbig(data) : SignImage.parse(data);
            int type = code == 4105 ? in.readInt() : 0;
            if (image == null || type < 0 || type > 1) {
                reply(out, PARAM);
            } else if (code == 4104) {
                reply(out, OK, 0, image.jbig());
            } else {
                reply(out, OK, code == 4106 ? image.printer() : type == 1 ? image.pbm() : image.bmp());
            }
            return;
        }
        int cmd = code == 4101 || code == 4102 ? in.readInt() : 0;
        int value = code == 4101 ? in.readInt() : 0;
        final String name = text(in);
        Sign sign = device("sign#" + name, () -> new Sign(name));
        synchronized (sign) {
            if (!sign.open && code != 4097) {
                if (code == 4099) {
                    event(need(listener), DISABLE, name);
                } else {
                    reply(out, DISABLE);
                }
                return;
            }
            switch (code) {
            case 4097:
                sign.open = true;
                reply(out, OK);
                break;
            case 4098:
                sign.open = false;
                sign.listener = null;
                reply(out, OK);
                break;
            case 4099:
                sign.image = null;
                sign.listener = need(listener);
                break;
            case 4100:
            case 4108:
                sign.listener = null;
                reply(out, OK);
                break;
            case 4101:
            case 4102:
                if (cmd < 0 || cmd >= sign.params.length) {
                    reply(out, PARAM);
                } else if (code == 4101) {
                    sign.params[cmd] = value;
                    reply(out, OK);
                } else {
                    reply(out, OK, sign.params[cmd]);
                }
                break;
            case 4103:
                if (sign.image == null) {
                    reply(out, FAIL);
                } else {
                    // SignCmd.DATAFORMAT (2) picks the format: DATA_TYPE_BMP (0) or DATA_TYPE_PBM (1).
                    byte[] data = sign.params[2] == 1 ? sign.image.pbm() : sign.image.bmp();
                    reply(out, OK, data.length, data);
                }
                break;
            default:
                throw unknown(code);
            }
        }
    }

    /** The wired serial port of device.SerialPort. */
    private void serial(int code, Parcel in, Parcel out) throws RequestException {
        Port port = device("uart#" + text(in), Port::new);
        if (code == 0x1101) {
            port.open = true;
            reply(out, OK);
        } else if (!port.open) {
            reply(out, HANDLE);
        } else if (code == 0x1102) {
            port.open = false;
            reply(out, OK);
        } else if (code == 0x1103) {
            int baudRate = in.readInt();
            int parity = in.readInt();
            // The line settings are only checked and never kept, since the loopback has no speed
            // or framing for them to change.
            reply(out, line(baudRate, in.readInt(), parity) ? OK : PARAM);
        } else if (code == 0x1104) {
            byte[] data = in.createByteArray();
            port.write(data);
            reply(out, OK, data.length);
        } else if (code == 0x1105) {
            int length = in.readInt();
            reply(out, OK, port.read(length, in.readInt()));
        } else if (code == 0x1106) {
            port.clear();
            reply(out, OK);
        } else if (code == 0x1107) {
            reply(out, OK, in.readInt() == 0 || port.empty() ? 1 : 0);
        } else {
            throw unknown(code);
        }
    }

    private void fiscal(int code, Parcel in, Parcel out) throws RequestException {
        Port port = device("fiscal#" + text(in), Port::new);
        if (code == 4609) {
            port.open = true;
            reply(out, OK);
        } else if (!port.open) {
            reply(out, DISABLE);
        } else if (code == 4610) {
            port.open = false;
            port.powered = false;
            reply(out, OK);
        } else if (code == 4615 || code == 4616) {
            // Only the flag changes, and it gates requests 4611 to 4613; no module is switched on
            // or off as on the terminal.
            port.powered = code == 4615;
            reply(out, OK);
        } else if (code == 4617) {
            reply(out, OK, port.powered ? 1 : 0);
        } else if (code < 4611 || code > 4613) {
            throw unknown(code);
        } else if (!port.powered) {
            reply(out, 145);
        } else {
            int length = code == 4611 ? in.readInt() : 0;
            if (code != 4611) {
                port.write(in.createByteArray());
                length = code == 4613 ? in.readInt() : 0;
            }
            if (code == 4612) {
                reply(out, OK);
            } else {
                reply(out, OK, port.read(length, 0));
            }
        }
    }

    private void vbt(int code, Parcel in, Parcel out) throws RequestException {
        Port port = device("vbt#" + text(in), Port::new);
        if (code == 4865) {
            int bps = in.readInt();
            int dataBits = in.readInt();
            port.open = line(bps, dataBits, in.readInt());
            reply(out, port.open ? OK : 261);
        } else if (code == 4871) {
            // The port's base: connected while the port is open.
            reply(out, OK, port.open ? 0 : 258);
        } else if (!port.open) {
            reply(out, 139);
        } else if (code == 4866) {
            port.open = false;
            reply(out, OK);
        } else if (code == 4867) {
            in.readInt();
            byte[] data = in.createByteArray();
            port.write(Arrays.copyOf(data, Math.min(data.length, in.readInt())));
            reply(out, OK);
        } else if (code == 4868) {
            int length = in.readInt();
            in.readInt();
            reply(out, OK, port.read(length, in.readInt()));
        } else if (code == 4869) {
            reply(out, OK, port.empty() ? 1 : 0);
        } else if (code == 4870) {
            port.clear();
            reply(out, OK);
        } else {
            throw unknown(code);
        }
    }

    private void dock(Parcel in, Parcel out, RemoteListener listener) throws RequestException {
        int type = in.readInt();
        final String dockerName = text(in);
        Dock dock = device("dock#" + dockerName, () -> new Dock(dockerName));
        switch (type) {
        case 3:
            dock.paired = dock.network != null;
            event(need(listener), dock.paired ? OK : FAIL);
            return;
        case 4:
            String password = text(in);
            if (!password.isEmpty()) {
                dock.network = password;
            }
            reply(out, password.isEmpty() ? PARAM : OK);
            return;
        case 5:
            // The terminal shows its own pairing screen: nothing to show here.
            reply(out, OK);
            return;
        default:
            break;
        }
        String portName = text(in);
        if (type >= 512) {
            ethernet(type, device("eth#" + dockerName + "#" + portName, Ethernet::new), dock, in, out, listener);
            return;
        }
        Port port = device("dock#" + dockerName + "#" + portName, Port::new);
        if (type == 256 || type == 262) {
            int baudRate = in.readInt();
            int dataBits = in.readInt();
            boolean line = line(baudRate, dataBits, in.readInt());
            if (type == 256 && !dock.paired) {
                reply(out, NO_SERVER);
            } else if (type == 262 && !port.open) {
                reply(out, STATUS);
            } else {
                port.open |= line;
                reply(out, line ? OK : PARAM);
            }
        } else if (!port.open) {
            reply(out, STATUS);
        } else if (type == 257) {
            port.open = false;
            reply(out, OK);
        } else if (type == 258) {
            port.write(in.createByteArray());
            reply(out, OK);
        } else if (type == 259) {
            int length = in.readInt();
            byte[] data = port.read(length, in.readInt());
            reply(out, data.length == 0 ? TIMEOUT : OK, data);
        } else if (type == 260) {
            reply(out, OK, port.empty() ? 1 : 0);
        } else if (type == 261) {
            port.clear();
            reply(out, OK);
        } else {
            throw unknown(5120);
        }
    }

    private void ethernet(int type, Ethernet ethernet, Dock dock, Parcel in, Parcel out, RemoteListener listener)
            throws RequestException {
        synchronized (ethernet) {
            if (type == 512) {
                ethernet.open = dock.paired;
                reply(out, dock.paired ? OK : NO_SERVER);
            } else if (type == 513) {
                ethernet.open = false;
                reply(out, OK);
            } else if (type == 516) {
                byte[] info = in.createByteArray();
                if (ethernet.open && info != null && info.length == ETHERNET_INFO_SIZE) {
                    // The settings are only kept so that request 517 can read them back; no
                    // network on the dock is set up with them.
                    ethernet.info = info;
                }
                event(need(listener), !ethernet.open ? STATUS : ethernet.info == info ? OK : PARAM);
            } else if (type == 517) {
                if (ethernet.open) {
                    event(need(listener), OK, ethernet.info);
                } else {
                    event(need(listener), STATUS);
                }
            } else {
                throw unknown(5120);
            }
        }
    }

    private void flash(int code, Parcel in, Parcel out) throws RequestException {
        int value = in.readInt();
        if (code == 5377) {
            if (value == 1 || value == 2) {
                // Only the state is kept; no flash light turns on or off as it does on the
                // terminal.
                flashOn = value == 1;
            }
            reply(out, value == 1 || value == 2 ? OK : PARAM);
        } else if (code == 5378) {
            if (value >= 0) {
                flashLevel = value;
            }
            reply(out, value >= 0 ? OK : PARAM);
        } else {
            throw unknown(code);
        }
    }

    private void usb(int code, Parcel in, Parcel out) throws RequestException {
        boolean hid = code < 5643;
        Port port = device(hid ? "hid" : "cdc", Port::new);
        if (code == 5633 || code == 5643) {
            int value = in.readInt();
            port.open = value >= 0;
            reply(out, port.open ? OK : PARAM);
        } else if (!port.open) {
            reply(out, HANDLE);
        } else if (code == 5634 || code == 5644) {
            port.open = false;
            reply(out, OK);
        } else if (code == 5635) {
            // Nothing reaches a host here: the report is read only to count its bytes for the
            // reply.
            in.readInt();
            // What the HID device types goes to the host it is plugged into.
            reply(out, OK, in.createByteArray().length);
        } else if (code == 5636) {
            int type = in.readInt();
            int mode = in.readInt();
            boolean known = type == 1 && (mode == 0 || mode == 3 || mode == 4 || mode == 5);
            // This is only a check: no mode is kept, and the HID port behaves the same whatever
            // mode is set.
            reply(out, known ? OK : PARAM);
        } else if (code == 5645) {
            in.readInt();
            byte[] data = in.createByteArray();
            port.write(data);
            reply(out, OK, data.length);
        } else if (code == 5646) {
            int timeout = in.readInt();
            byte[] data = port.read(in.readInt(), timeout);
            reply(out, data.length == 0 ? TIMEOUT : OK, data);
        } else if (code == 5647) {
            port.clear();
            reply(out, OK);
        } else if (code == 5648) {
            reply(out, OK, port.empty() ? 1 : 0);
        } else {
            throw unknown(code);
        }
    }

    /** A BPS code 1-10, 7 or 8 data bits, parity 'N', 'E' or 'O'. */
    private static boolean line(int baudRate, int dataBits, int parity) {
        return baudRate >= 1 && baudRate <= 10 && (dataBits == 7 || dataBits == 8)
                && (parity == 'N' || parity == 'E' || parity == 'O');
    }

    @SuppressWarnings("unchecked")
    private <T> T device(String key, Supplier<T> make) {
        return (T) devices.computeIfAbsent(key, k -> make.get());
    }

    private static String text(Parcel in) {
        byte[] bytes = in.createByteArray();
        return bytes == null ? "" : new String(bytes, GBK);
    }

    private static RemoteListener need(RemoteListener listener) throws RequestException {
        if (listener == null) {
            throw new RequestException("this request answers through a listener");
        }
        return listener;
    }

    private static RequestException unknown(int code) {
        return new RequestException("unknown request code " + code);
    }

    /** Writes the fields in order: Integer as int, String as string, byte[] as byte array. */
    private static void write(Parcel parcel, Object... fields) {
        for (Object field : fields) {
            if (field instanceof Integer) {
                parcel.writeInt((Integer) field);
            } else if (field instanceof String) {
                parcel.writeString((String) field);
            } else {
                parcel.writeByteArray((byte[]) field);
            }
        }
    }

    private static void reply(Parcel out, Object... fields) throws RequestException {
        if (out == null) {
            throw new RequestException("this request answers through a reply");
        }
        write(out, fields);
    }

    private static void event(RemoteListener listener, Object... fields) {
        Parcel event = Parcel.obtain();
        try {
            write(event, fields);
            listener.dispatchEvent(event);
        } finally {
            event.recycle();
        }
    }

    private static final class Card {
        final byte[] uid;
        final UnaryOperator<byte[]> apdu;

        Card(byte[] uid, UnaryOperator<byte[]> apdu) {
            this.uid = uid;
            this.apdu = apdu;
        }
    }

    /** The contactless reader: the card it activated, the poll waiting for a card, its LEDs. */
    private static final class Rf {
        final String name;
        final boolean[] leds = new boolean[4];
        boolean open;
        boolean active;
        RemoteListener poll;

        Rf(String name) {
            this.name = name;
        }
    }

    /** The sign panel: the signing waiting for the user, its SignCmd parameters, the last signature. */
    private static final class Sign {
        final String name;
        final int[] params = new int[7];
        boolean open;
        RemoteListener listener;
        SignImage image;

        Sign(String name) {
            this.name = name;
        }
    }

    private static final class Dock {
        String network;
        boolean paired;

        Dock(String name) {
            paired = !"WIFI".equals(name);
        }
    }

    private static final class Ethernet {
        boolean open;
        byte[] info = new byte[ETHERNET_INFO_SIZE];
    }

    /** A port that hands back what is written to it; powered is the fiscal module's power. */
    private static final class Port {
        volatile boolean open;
        volatile boolean powered;
        private final ByteArrayOutputStream received = new ByteArrayOutputStream();

        synchronized void write(byte[] data) {
            received.write(data, 0, data.length);
            notifyAll();
        }

        /** Waits at most timeoutMs for data, then takes at most max bytes (all when max is 0). */
        synchronized byte[] read(int max, int timeoutMs) {
            long end = System.currentTimeMillis() + timeoutMs;
            try {
                for (long left = timeoutMs; received.size() == 0 && left > 0; left = end - System.currentTimeMillis()) {
                    wait(left);
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            byte[] all = received.toByteArray();
            int count = max > 0 ? Math.min(max, all.length) : all.length;
            received.reset();
            received.write(all, count, all.length - count);
            return Arrays.copyOf(all, count);
        }

        synchronized void clear() {
            received.reset();
        }

        synchronized boolean empty() {
            return received.size() == 0;
        }
    }
}
