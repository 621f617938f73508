// Part of the card-reader stand-ins (hardware): a card and SIM that the run gives them, read from a
// properties file the user made (see examples/card.properties), and the bytes a reader's ID module
// returns for it: the 256-byte UCS-2 text block and the 1024-byte photo in Wlt2bmp's encoding.
package standin;

import com.lzw.qlhs.Wlt2bmp;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Properties;

import javax.imageio.ImageIO;

public final class IdCardFile {

    /** Field widths in characters, by card type: "" resident, "J" HK/Macau/Taiwan, "I" foreigner. */
    private static final String[] RESIDENT = {"name:15", "sex:1", "nation:2", "birth:8", "address:35",
            "idNumber:18", "issuer:15", "validStart:8", "validEnd:8", ":18"};
    private static final String[] J = {"name:15", "sex:1", ":2", "birth:8", "address:35", "idNumber:18",
            "issuer:15", "validStart:8", "validEnd:8", "passNumber:9", "issueCount:2", ":3", "type:1", ":3"};
    private static final String[] I = {"englishName:60", "sex:1", "idNumber:15", "nation:3", "name:15",
            "validStart:8", "validEnd:8", "birth:8", "version:2", "issuer:4", "type:1", ":3"};

    private final Properties fields = new Properties();
    private final File dir;

    private IdCardFile(File file) throws IOException {
        dir = file.getAbsoluteFile().getParentFile();
        try (InputStreamReader in = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
            fields.load(in);
        }
    }

    public static IdCardFile load(String path) throws IOException {
        return new IdCardFile(new File(path));
    }

    /** A field of the file, "" when absent. */
    public String get(String key) {
        return fields.getProperty(key, "").trim();
    }

    /** The 256-byte text block, UTF-16LE, each field padded with spaces to its width. */
    public byte[] text() {
        String type = get("type");
        StringBuilder chars = new StringBuilder();
        for (String field : type.equals("I") ? I : type.equals("J") ? J : RESIDENT) {
            String[] nameWidth = field.split(":");
            int width = Integer.parseInt(nameWidth[1]);
            String value = nameWidth[0].isEmpty() ? "" : get(nameWidth[0]);
            value = value.length() > width ? value.substring(0, width) : value;
            chars.append(value);
            for (int i = value.length(); i < width; i++) {
                chars.append(' ');
            }
        }
        return chars.toString().getBytes(StandardCharsets.UTF_16LE);
    }

    /** The other way, as a decode server reads it: a text block's fields, by the layout its type (char 124) names. */
    public static Properties parse(byte[] text) {
        String chars = new String(text, StandardCharsets.UTF_16LE);
        String type = chars.substring(124, 125).trim();
        Properties out = new Properties();
        int at = 0;
        for (String field : type.equals("I") ? I : type.equals("J") ? J : RESIDENT) {
            String[] nameWidth = field.split(":");
            int width = Integer.parseInt(nameWidth[1]);
            if (!nameWidth[0].isEmpty()) {
                out.setProperty(nameWidth[0], chars.substring(at, at + width).trim());
            }
            at += width;
        }
        return out;
    }

    /** The 1024-byte photo: the file named by "photo" (beside the card file), or plain grey. */
    public byte[] wlt() throws IOException {
        int[] greys = new int[Wlt2bmp.COLS * Wlt2bmp.ROWS];
        Arrays.fill(greys, 128);
        if (!get("photo").isEmpty()) {
            File photo = new File(get("photo"));
            BufferedImage image = ImageIO.read(photo.isAbsolute() ? photo : new File(dir, get("photo")));
            for (int cell = 0; cell < greys.length; cell++) {
                int x = (cell % Wlt2bmp.COLS) * image.getWidth() / Wlt2bmp.COLS;
                int y = (cell / Wlt2bmp.COLS) * image.getHeight() / Wlt2bmp.ROWS;
                int rgb = image.getRGB(x, y);
                greys[cell] = (((rgb >> 16) & 0xFF) + ((rgb >> 8) & 0xFF) + (rgb & 0xFF)) / 3;
            }
        }
        return Wlt2bmp.encode(greys);
    }
}
