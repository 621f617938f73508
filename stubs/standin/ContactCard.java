// Part of the dralero terminal stand-ins (hardware): a contact IC card that the run gives them, read
// from a properties file the user made (see examples/iccard.properties): its ATR and its response
// to each command APDU, in hex. A command the file does not list gets 6D00 (not supported).
package standin;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public final class ContactCard {

    private final Properties file = new Properties();

    private ContactCard(InputStream in) throws IOException {
        file.load(in);
    }

    public static ContactCard load(String path) throws IOException {
        try (InputStream in = new FileInputStream(path)) {
            return new ContactCard(in);
        }
    }

    public byte[] atr() {
        return bytes(file.getProperty("atr", ""));
    }

    /** The response APDU, status word last. */
    public byte[] transmit(byte[] command) {
        return bytes(file.getProperty("apdu." + hex(command), "6D00"));
    }

    public static String hex(byte[] data) {
        StringBuilder text = new StringBuilder();
        for (byte b : data) {
            text.append(String.format("%02X", b & 0xff));
        }
        return text.toString();
    }

    public static byte[] bytes(String hex) {
        hex = hex.replaceAll("\\s", "");
        byte[] data = new byte[hex.length() / 2];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return data;
    }
}
