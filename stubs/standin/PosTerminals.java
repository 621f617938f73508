// Stand-in for the card hardware of the POS terminals that sunrise.pos and com.renletro.reader.pos
// reach through their vendors' SDKs (the stand-ins in com.pax.idcard, pax.util, com.pos.device,
// com.renletro.reader.pos.esapos, com.telpo.tps550.api, com.renletro.posservice and
// com.pos.service.ipc): the ID card that a run holds to the terminal's NFC reader and the SIM in its
// contact slot, both from a card file the user made (CardReaderDevice answers their APDUs). It also
// binds the two terminal services that the readers bind by intent (Robolectric's bindService hands
// them over): Shida's card service (com.start.smartpos) and Yifeng's (com.yifengcom.yfpos).
package standin;

import android.content.ComponentName;
import android.content.Intent;

import com.renletro.poscard.PosCardReader;
import com.renletro.posservice.PosService;

import java.io.IOException;
import java.util.Arrays;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

public final class PosTerminals {
    private static volatile CardReaderDevice card;
    private static volatile boolean sim;

    private PosTerminals() {
    }

    /**
     * Holds the card file's ID card to the terminals' NFC readers and puts its SIM (when the file
     * has an iccid) in their slots; null takes both away.
     */
    public static void insert(IdCardFile file) throws IOException {
        card = file == null ? null : new CardReaderDevice(file, "POS");
        sim = file != null && !file.get("iccid").isEmpty();
    }

    public static boolean hasCard() {
        return card != null;
    }

    public static boolean hasSim() {
        return sim;
    }

    /** The ID card's answer to an APDU (data, then SW1 SW2); null when no card is held. */
    public static byte[] idCard(byte[] apdu) {
        CardReaderDevice held = card;
        return held == null ? null : held.card(apdu);
    }

    /** The SIM's answer to an APDU; null when no SIM is in. */
    public static byte[] sim(byte[] apdu) {
        CardReaderDevice held = card;
        return held == null || !sim ? null : held.sim(apdu);
    }

    /** Lets the terminals' services be bound: the readers' bindService finds them from now on. */
    public static void services() {
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.start.smartpos.AIDL_SERVICE").setPackage("com.start.smartpos"),
                new ComponentName("com.start.smartpos", "PosService"), new ShidaService());
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.yifeng.aidl").setPackage("com.yifengcom.yfpos"),
                new ComponentName("com.yifengcom.yfpos", "PosService"), new YifengService());
    }

    /** Shida's terminal service: its card reader is the SIM slot. */
    static final class ShidaService extends PosService.Stub {
        private final PosCardReader slot = new PosCardReader() {
            private boolean powered;

            @Override
            public boolean powerOn() {
                powered = hasSim();
                return powered;
            }

            @Override
            public void powerOff() {
                powered = false;
            }

            @Override
            public byte[] transmit(byte[] apdu) {
                return powered ? sim(apdu) : null;
            }
        };

        @Override
        public PosCardReader getCardReader() {
            return slot;
        }
    }

    /**
     * Yifeng's terminal service: readBlock tells whether an ID card is in the field (byte 1), and
     * transformData passes the card an APDU and answers its length (2 bytes, low byte first), then
     * the answer.
     */
    static final class YifengService extends com.pos.service.ipc.PosService.Stub {
        @Override
        public byte[] readBlock(int timeout) {
            return new byte[]{0, (byte) (hasCard() ? 1 : 0)};
        }

        @Override
        public byte[] transformData(byte[] data, int type) {
            byte[] answer = idCard(data);
            if (answer == null) {
                return new byte[2];
            }
            byte[] framed = Arrays.copyOf(new byte[]{(byte) answer.length, (byte) (answer.length >> 8)}, answer.length + 2);
            System.arraycopy(answer, 0, framed, 2, answer.length);
            return framed;
        }

        @Override
        public int getStatus() {
            return hasCard() ? 1 : 0;
        }
    }
}
