// Stand-in for the terminal's accessory service ("com.pos.service.accessory"), the security
// processor (SP) of the POS terminal stand-in: it keeps the beeps it made and the LEDs' state, its
// versions by type (7 is the serial number, 8 the KSN; a run may set others), a clock that the run
// may set (7 BCD bytes yyyyMMddHHmmss), RF registers, and an empty tamper log. Raw SP commands are
// looped back: the answer is the command itself.
package com.pos.service;

import android.os.RemoteException;
import android.util.Log;

import com.pos.sdk.accessory.IPosAccessoryListener;
import com.pos.sdk.accessory.IPosAccessoryService;
import com.pos.sdk.utils.PosByteArray;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class AccessoryService extends IPosAccessoryService.Stub {
    private static final String TAG = "AccessoryService";

    /** Versions by type: 1 SP, 2 MP, 3 AP, 4 HW, 5 SDK, 6 PSN, 7 DSN (serial), 8 DSN2 (KSN), 9 kernel. */
    public final Map<Integer, String> versions = new HashMap<Integer, String>();
    /** Each beep made: {frequency, duration in ms}. */
    public final List<int[]> beeps = new ArrayList<int[]>();
    /** LED code (128 red, 64 yellow, 32 green, 16 blue) to on; a flashing LED counts as on. */
    public final Map<Integer, Boolean> leds = new HashMap<Integer, Boolean>();
    private final Map<Integer, Integer> rfRegisters = new HashMap<Integer, Integer>();
    private long clockOffset;
    private IPosAccessoryListener listener;

    AccessoryService() {
        versions.put(1, "SP-1.0.0");
        versions.put(2, "MP-1.0.0");
        versions.put(3, "AP-1.0.0");
        versions.put(4, "HW-A");
        versions.put(5, "1.0.0");
        versions.put(6, "PSN00000001");
        versions.put(7, "SN00000001");
        versions.put(8, "FFFF0000000000000000");
        versions.put(9, "4.19");
    }

    @Override
    public void registerListener(IPosAccessoryListener listener) {
        this.listener = listener;
    }

    @Override
    public void unregisterListener(IPosAccessoryListener listener) {
        if (this.listener == listener) {
            this.listener = null;
        }
    }

    @Override
    public void setBeep(boolean usefrequent, int interval, int ton) {
        Log.i(TAG, "beep " + interval + " Hz, " + ton + " ms");
        beeps.add(new int[]{interval, ton});
    }

    @Override
    public void setLed(int ledcode, boolean onoff) {
        for (int led = 16; led <= 128; led <<= 1) {
            if ((ledcode & led) != 0) {
                leds.put(led, onoff);
            }
        }
    }

    @Override
    public void setLedFlash(int onFreq, int offFreq, int ledcode) {
        setLed(ledcode, onFreq > 0);
    }

    private SimpleDateFormat clockFormat() {
        return new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
    }

    @Override
    public byte[] getDateTime() {
        return PosCard.unhex(clockFormat().format(new Date(System.currentTimeMillis() + clockOffset)));
    }

    @Override
    public void setDateTime(byte[] buff) {
        try {
            clockOffset = clockFormat().parse(PosCard.hex(buff)).getTime() - System.currentTimeMillis();
        } catch (ParseException e) {
            Log.e(TAG, "not a yyyyMMddHHmmss BCD time: " + PosCard.hex(buff));
        }
    }

    @Override
    public String getVersion(int type) {
        return versions.get(type);
    }

    @Override
    public String getSpVersion() {
        return versions.get(1);
    }

    @Override
    public String getApVersion() {
        return versions.get(3);
    }

    @Override
    public String getSdkVersion() {
        return versions.get(5);
    }

    @Override
    public void setRFRegister(int addr, int type, int value) {
        rfRegisters.put(addr << 8 | type, value);
    }

    @Override
    public int getRFRegisterValue(int addr, int type) {
        Integer value = rfRegisters.get(addr << 8 | type);
        return value == null ? -1 : value;
    }

    /** data is {address, type}; out gets the register's value byte. */
    @Override
    public int getRFRegister(byte[] data, PosByteArray out) {
        int value = data == null || data.length < 2 ? -1 : getRFRegisterValue(data[0] & 0xFF, data[1] & 0xFF);
        if (value < 0) {
            return -1;
        }
        out.buffer = new byte[]{(byte) value};
        return 0;
    }

    @Override
    public int getAttackedLogs(byte[] data, PosByteArray out) {
        out.buffer = new byte[0];
        return 0;
    }

    @Override
    public int transmitRawCmd(boolean resp, byte[] data, PosByteArray out) throws RemoteException {
        out.buffer = data.clone();
        if (resp && listener != null) {
            listener.onTransmitRawCmdRet(out.buffer);
        }
        return 0;
    }

    @Override
    public int switchI2CInteractive(byte[] data, PosByteArray out) {
        return -1;
    }
}
