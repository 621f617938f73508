/*
 * Checks the Binder contracts by calling each one's asInterface result with arguments that include
 * nulls, empty replies and Bundles. Each reply and each recorded call must come back exactly. It
 * also round-trips the Parcelable types through raw Parcel bytes: marshall writes an object out,
 * unmarshall reads it back through its CREATOR, and assertRoundTrip fills every instance field
 * with a distinct value before checking the copy field by field. The calls list collects the
 * arguments of void methods in order.
 */
package com.renletro.emv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;

import com.renletro.cashdrawer.CashDrawerProvider;
import com.renletro.devicemanager.DeviceManagerProvider;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Each contract's Proxy parcels a call that its Stub unparcels and answers. */
@RunWith(RobolectricTestRunner.class)
public class BinderContractsTest {
    /**
     * Void callbacks have no reply to check, so they append their arguments here and the test
     * compares the whole list.
     */
    private final List<String> calls = new ArrayList<String>();

    @Test
    public void deviceManagerAndCashDrawer() throws Exception {
        DeviceManagerProvider devices = DeviceManagerProvider.Stub.asInterface(new DeviceManagerProvider.Stub() {
            public int compute(int sceneType, int control) {
                // Encodes both arguments in one reply, so 3 and 4 give 34 and a swap would show as
                // 43.
                return sceneType * 10 + control;
            }

            public String getDeviceName(int mode) {
                return mode == 1 ? "printer" : null;
            }

            public IBinder asBinder() {
                return this;
            }
        });
        assertEquals(34, devices.compute(3, 4));
        assertEquals("printer", devices.getDeviceName(1));
        // A null String reply comes back as null.
        assertNull(devices.getDeviceName(2));
        CashDrawerProvider drawer = CashDrawerProvider.Stub.asInterface(new CashDrawerProvider.Stub() {
            public int getStatus() {
                return 7;
            }

            public IBinder asBinder() {
                return this;
            }
        });
        assertEquals(7, drawer.getStatus());
    }

    @Test
    public void emvTransListener() throws Exception {
        EmvTransListener listener = EmvTransListener.Stub.asInterface(new EmvTransListener.Stub() {
            public int onStatus(int status) {
                return status + 1;
            }

            public int onConfigReady(EmvConfig config) {
                // The reply tells the caller whether the config arrived, so a null argument must
                // give 0 and a real one 1.
                return config == null ? 0 : 1;
            }

            public int onCardRead(String cardId) {
                // The length shows the full string crossed; the 19-character number gives 19.
                return cardId.length();
            }

            public EmvResult onAuthorise(byte[] outcome, byte[] data) {
                calls.add(Arrays.toString(outcome) + " " + Arrays.toString(data));
                // A null outcome gives a null reply, so a null result object must come back as
                // null.
                return outcome == null ? null : new EmvResult();
            }

            public void onFinish(int status) {
                calls.add("finish " + status);
            }

            public IBinder asBinder() {
                return this;
            }
        });
        assertEquals(6, listener.onStatus(5));
        assertEquals(1, listener.onConfigReady(new EmvConfig()));
        assertEquals(0, listener.onConfigReady(null));
        assertEquals(19, listener.onCardRead("6222021234567890123"));
        assertNotNull(listener.onAuthorise(new byte[]{1, 2}, null));
        assertNull(listener.onAuthorise(null, new byte[]{3}));
        listener.onFinish(9);
        // Each null byte array on either side arrives as null ("[1, 2] null", "null [3]"), and the
        // void onFinish is recorded after both.
        assertEquals(Arrays.asList("[1, 2] null", "null [3]", "finish 9"), calls);
    }

    @Test
    public void emvL2CallBack() throws Exception {
        EmvL2CallBack callBack = EmvL2CallBack.Stub.asInterface(new EmvL2CallBack.Stub() {
            public void onStart(Bundle fifoData) {
                // The null check lets the stub record a null Bundle instead of failing on
                // getString.
                calls.add("start " + (fifoData == null ? null : fifoData.getString("amount")));
            }

            public void onFinish(Bundle fifoData) {
                calls.add("finish " + fifoData);
            }

            public void onData(Bundle data) {
                calls.add("data " + data.getInt("n"));
            }

            public void onCandidateList(String[] candidateList) {
                calls.add("candidates " + Arrays.toString(candidateList));
            }

            public void onTagUpdate(String tagName, String content) {
                calls.add(tagName + "=" + content);
            }

            public void onPrompt(String bundle) {
                calls.add("prompt " + bundle);
            }

            public IBinder asBinder() {
                return this;
            }
        });
        Bundle start = new Bundle();
        start.putString("amount", "1000");
        callBack.onStart(start);
        Bundle data = new Bundle();
        data.putInt("n", 3);
        callBack.onData(data);
        callBack.onCandidateList(new String[]{"PBOC DEBIT", "PBOC CREDIT"});
        callBack.onTagUpdate("9F02", "000000001000");
        callBack.onPrompt("PIN");
        // A null Bundle arrives as null and is recorded as "finish null".
        callBack.onFinish(null);
        assertEquals(Arrays.asList("start 1000", "data 3", "candidates [PBOC DEBIT, PBOC CREDIT]",
                "9F02=000000001000", "prompt PIN", "finish null"), calls);
    }

    /**
     * Writes with flags 0 and returns the raw Parcel bytes; the Parcel is recycled once the bytes
     * are copied out.
     */
    private static byte[] marshall(Parcelable value) {
        Parcel parcel = Parcel.obtain();
        value.writeToParcel(parcel, 0);
        byte[] bytes = parcel.marshall();
        parcel.recycle();
        return bytes;
    }

    private static <T> T unmarshall(byte[] bytes, Parcelable.Creator<T> creator) {
        Parcel parcel = Parcel.obtain();
        // unmarshall leaves the read position at the end of the data, so it must be reset to 0
        // before the creator reads.
        parcel.unmarshall(bytes, 0, bytes.length);
        parcel.setDataPosition(0);
        T value = creator.createFromParcel(parcel);
        parcel.recycle();
        return value;
    }

    /** Gives each field of the object a value of its own, parcels it and finds each value in the copy. */
    private static <T extends Parcelable> void assertRoundTrip(T original, Parcelable.Creator<T> creator) throws Exception {
        // Only instance fields are filled and compared; static ones such as CREATOR are skipped.
        List<Field> fields = new ArrayList<Field>();
        for (Field field : original.getClass().getDeclaredFields()) {
            if (!Modifier.isStatic(field.getModifiers())) {
                field.setAccessible(true);
                fields.add(field);
                Class<?> type = field.getType();
                Object[] constants = type.getEnumConstants();
                // String fields get their own name, int and byte fields their 1-based position
                // among instance fields (the third gets 3), booleans true, and enums their last
                // constant. Distinct non-default values make a skipped or misordered field show up
                // in the copy.
                field.set(original, type == String.class ? field.getName() : type == int.class ? (Object) fields.size()
                        : type == byte.class ? (Object) (byte) fields.size() : type == boolean.class ? (Object) true
                        : constants[constants.length - 1]);
            }
        }
        T copy = unmarshall(marshall(original), creator);
        for (Field field : fields) {
            // The field's name is the failure message, so a mismatch shows which field was lost.
            assertEquals(field.getName(), field.get(original), field.get(copy));
        }
    }

    @Test
    public void parcelablesSurviveTheRoundTrip() throws Exception {
        assertRoundTrip(new EmvTransParams(), EmvTransParams.CREATOR);
        assertRoundTrip(new TransactionInfo(), TransactionInfo.CREATOR);
        // The enum is parcelled too, and PICC must come back as the same constant.
        assertEquals(CardType.PICC, unmarshall(marshall(CardType.PICC), CardType.CREATOR));
    }
}
