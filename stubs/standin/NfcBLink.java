// Stand-in for an ID card held to the phone's NFC antenna (hardware): a Robolectric shadow of NfcB, which
// Robolectric lacks. tag() makes the NFC-B tag that the card presents; connect, transceive and close on
// it reach the card stand-in (CardReaderDevice.card) until the tag is closed.
package standin;

import android.nfc.Tag;
import android.nfc.tech.NfcB;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;

import java.io.IOException;
import java.math.BigInteger;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowBasicTagTechnology;

@Implements(NfcB.class)
public class NfcBLink extends ShadowBasicTagTechnology {

    private static final Map<String, CardReaderDevice> cards = new ConcurrentHashMap<>();
    private static int nextId;

    @RealObject
    private NfcB nfcB;

    /** The tag of this card, as the phone's NFC discovers it. */
    public static synchronized Tag tag(IdCardFile card) throws IOException {
        byte[] id = BigInteger.valueOf(0x5A000000L + ++nextId).toByteArray();
        cards.put(new BigInteger(id).toString(16), new CardReaderDevice(card, "NFC"));
        Bundle extras = new Bundle();
        extras.putByteArray(NfcB.EXTRA_APPDATA, new byte[4]);
        extras.putByteArray(NfcB.EXTRA_PROTINFO, new byte[3]);
        return Tag.createMockTag(id, new int[]{TagTechnology.NFC_B}, new Bundle[]{extras}, 0);
    }

    @Resetter
    public static void reset() {
        cards.clear();
    }

    private CardReaderDevice card() {
        return cards.get(new BigInteger(nfcB.getTag().getId()).toString(16));
    }

    @Override
    @Implementation
    protected void connect() throws IOException {
        if (card() == null) {
            throw new IOException("tag lost");
        }
        super.connect();
    }

    @Implementation
    protected byte[] transceive(byte[] data) throws IOException {
        // A transceive before connect throws IOException here, unlike Android's NfcB, which throws
        // IllegalStateException when the tag is not connected.
        if (!isConnected() || card() == null) {
            throw new IOException("tag not connected");
        }
        return card().card(data);
    }
}
