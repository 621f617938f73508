/*
 * Exercises the PosCardManager, PosAccessoryManager and PosSecurityManager singletons against a
 * registered PosTerminal that holds the card file's SIM. The card steps run in a fixed order
 * (open, register the listener, detect, reset, then APDUs), each working on the state the last one
 * left. The security part writes one key into slot 1 as both TPK and TAK, starts a PIN-block
 * request and completes it by pressing keys on terminal.security; the result reaches the proxy
 * listener.
 */
package examples;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.pos.sdk.accessory.PosAccessoryManager;
import com.pos.sdk.card.PosCardManager;
import com.pos.sdk.security.PosSecurityManager;
import com.pos.sdk.utils.PosByteArray;
import com.pos.service.PosCard;
import com.pos.service.PosTerminal;

import java.lang.reflect.Proxy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.IdCardFile;

/**
 * com.pos.sdk on the POS terminal stand-in: detects the SIM of the card file the user made, powers
 * it, reads its ICCID, beeps, reads the serial number, and computes a PIN block and a MAC with keys
 * it loads. examples/run examples.PosSdkExample examples/card.properties [PIN]
 */
@RunWith(RobolectricTestRunner.class)
public class PosSdkExample {

    @Test
    public void run() throws Exception {
        String[] args = Host.args();
        PosTerminal terminal = PosTerminal.register();
        terminal.insert(PosCard.sim(IdCardFile.load(args.length > 0 ? args[0] : "examples/card.properties")));

        PosCardManager cards = PosCardManager.getDefault();
        cards.open(PosCardManager.POSCARD_READER_CATEGORY_ICC, null);
        cards.registerListener(new PosCardManager.EventListener() {
            public void onCardDetected(PosCardManager mgr, int cardType) {
                System.out.println("card detected, category " + cardType);
            }

            public void onError(PosCardManager mgr, int cardType, int error) {
                System.out.println("no card: error " + error);
            }

            public void onInfo(PosCardManager mgr, int type, int info) {
            }
        });
        // Detection results may be posted to the main looper. The idle() after this runs them
        // before the card is reset.
        cards.detectCard(null, 30000);
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("reset: " + cards.resetCard());
        apdu(cards, "00A40000023F00");
        apdu(cards, "00A40000022FE2");
        // Each byte of this reply holds two ICCID digits in reversed order. The loop swaps each
        // pair and drops the F padding, so "98103254F6" becomes "890123456F" and prints as
        // "890123456".
        String iccid = apdu(cards, "00B000000A");
        StringBuilder digits = new StringBuilder();
        // Steps two characters at a time. An odd-length string would make charAt(i + 1) throw, and
        // an empty reply prints an empty ICCID.
        for (int i = 0; i < iccid.length(); i += 2) {
            digits.append(iccid.charAt(i + 1)).append(iccid.charAt(i));
        }
        System.out.println("ICCID " + digits.toString().replace("F", ""));
        cards.close();

        PosAccessoryManager accessory = PosAccessoryManager.getDefault();
        accessory.setBeep(true, 2700, 200);
        // terminal.accessory records each beep, so the size of its list shows whether setBeep
        // reached the terminal.
        System.out.println("beeps made: " + terminal.accessory.beeps.size());
        System.out.println("serial number " + accessory.getVersion(PosAccessoryManager.VERSION_TYPE_DSN));

        PosSecurityManager security = PosSecurityManager.getDefault();
        byte[] key = PosCard.unhex("0123456789ABCDEFFEDCBA9876543210");
        // Writes the same 16-byte key as the TPK and the TAK, so the PIN block and the MAC below
        // both work from it.
        security.PedWriteTIK(1, PosSecurityManager.PED_TPK, 16, key, null, null);
        security.PedWriteTIK(1, PosSecurityManager.PED_TAK, 16, key, null, null);
        // A dynamic Proxy lets the code handle only onPedPinBlockRet, and every other callback
        // returns null. equals, hashCode and toString are answered by hand, because returning null
        // for equals or hashCode would fail when unboxed.
        security.registerListener((PosSecurityManager.EventListener) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[]{PosSecurityManager.EventListener.class},
                (proxy, method, margs) -> {
                    if (method.getDeclaringClass() == Object.class) {
                        return method.getName().equals("equals") ? (Object) (proxy == margs[0])
                                : method.getName().equals("hashCode") ? (Object) 0 : "listener";
                    }
                    // margs[2] is taken as the PIN-block bytes.
                    if (method.getName().equals("onPedPinBlockRet")) {
                        System.out.println("PIN block " + PosCard.hex((byte[]) margs[2]));
                    }
                    return null;
                }));
        // This only starts the request. No PIN block is produced until keys are pressed below.
        security.PedGetPinBlock(30000, PosSecurityManager.PED_PINBLOCK_TPK_FMT_ISO9564_0, 1,
                PosSecurityManager.PED_PINBLOCK_FETCH_MODE_TPK, "6222021234567890123".getBytes(), "4,5,6");
        // Presses the PIN from the second argument (default 1234) followed by "E". idle() then
        // delivers the resulting onPedPinBlockRet to the proxy.
        terminal.security.press((args.length > 1 ? args[1] : "1234") + "E");
        shadowOf(Looper.getMainLooper()).idle();
        PosByteArray mac = new PosByteArray();
        // The MAC comes back through mac, filled as an out parameter.
        security.PedGetMac(1, 0, "0200 6222021234567890123 000000001000".getBytes(), mac);
        System.out.println("MAC " + PosCard.hex(mac.buffer));
    }

    /**
     * Sends one hex command, prints the reply data and status word, and returns the data as hex
     * for the caller to parse.
     */
    private static String apdu(PosCardManager cards, String command) {
        PosByteArray data = new PosByteArray();
        PosByteArray sw = new PosByteArray();
        byte[] cmd = PosCard.unhex(command);
        cards.transmitApduToCard(cmd, cmd.length, data, sw);
        System.out.println("APDU " + command + " -> " + PosCard.hex(data.buffer) + " " + PosCard.hex(sw.buffer));
        return PosCard.hex(data.buffer);
    }
}
