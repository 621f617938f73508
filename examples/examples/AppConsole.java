package examples;

import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import standin.BrisaraReader;
import standin.CyrelioDecodeServer;
import standin.PictureCamera;

/**
 * The app's start: Robolectric, the Android host here, creates MyApplication and then MainActivity,
 * and this console does the page's part. Arguments KEY=VALUE go into the NATIVE_MENU_BUNDLE extra
 * (ACCOUNT, TOKEN_ID, EXTRA_PARAMS); another argument names a file to read instead of standard input.
 * Each line is "feature action [json args]"; while a screen is open: "tap idName", "back", or
 * "draw 1 2 3 6" (a gesture through those points of the 3x3 gesture pad); "home" presses the home key
 * and brings the app back; "brisara cardFile" puts a stand-in Bluetooth reader in reach;
 * "fix lat lng province city address place" sets the user's position; "picture file" puts a picture
 * the user made (PNG or JPEG) before the camera of the open screen; the card readers' lines
 * ("cardreader CARDFILE [MAC]", "nfctag CARDFILE") are in ReaderStandIns.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PictureCamera.class, PictureCamera.Jpeg.class})
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppConsole {

    // Number of toasts already reported. print compares ShadowToast's running total with it, so
    // each wait reports only the latest toast, even if several were shown during it.
    private int toasts;

    @Test
    public void run() throws Exception {
        Bundle bundle = null;
        String file = null;
        // An argument with '=' after its first character becomes a bundle entry. Any other
        // argument, including one starting with '=', becomes the input file, and a later one
        // replaces an earlier one. Example: "TOKEN_ID=a=b" splits at the first '=' into key
        // TOKEN_ID and value "a=b".
        for (String arg : Host.args()) {
            int eq = arg.indexOf('=');
            if (eq > 0) {
                // The bundle stays null when no pair is given, so Page adds no extra at all.
                bundle = bundle == null ? new Bundle() : bundle;
                bundle.putString(arg.substring(0, eq), arg.substring(eq + 1));
            } else {
                file = arg;
            }
        }
        Page page = new Page(bundle);
        // Set up before the first line is read, so ReaderStandIns.run can take its commands from
        // the start.
        ReaderStandIns.serve(page);
        System.out.println("started " + page.activity.getClass().getName());
        BufferedReader in = new BufferedReader(file == null
                ? new InputStreamReader(System.in) : new FileReader(file));
        for (String line; (line = in.readLine()) != null; ) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            System.out.println("> " + line);
            // Captured before the command runs, so the wait length and the "screen closed" message
            // follow the state the command began in, even if the command opens or closes a screen.
            boolean hadScreen = page.screen != null;
            // "brisara" is accepted only with no screen open, and continue skips the reply wait
            // and screen listing. With a screen open the same line goes to act instead.
            if (!hadScreen && line.startsWith("brisara ")) {
                brisara(page, line.substring(8).trim());
                continue;
            } else if (hadScreen) {
                act(page, line);
            } else if (line.equals("home")) {
                page.home();
            } else if (line.startsWith("fix ")) {
                // The limit of 7 keeps only the last field whole, so only the place may contain
                // spaces. Example: "fix 39.9 116.4 P C Main street Old town" gives address "Main"
                // and place "street Old town". Fewer than seven fields throws
                // ArrayIndexOutOfBoundsException.
                String[] fix = line.split("\\s+", 7);
                page.fix(Double.parseDouble(fix[1]), Double.parseDouble(fix[2]), fix[3], fix[4], fix[5], fix[6]);
            } else {
                // The limit of 3 keeps the JSON arguments intact with their spaces. A missing
                // action becomes "" and missing arguments become "[]".
                String[] parts = line.split("\\s+", 3);
                if (!ReaderStandIns.run(page, parts)) {
                    page.exec(parts[0], parts.length > 1 ? parts[1] : "", parts.length > 2 ? parts[2] : "[]");
                }
            }
            // A command given on a screen waits at most 2 s and one given on the page at most 5 s.
            // await returns earlier once replies go quiet.
            print(page, page.await(hadScreen ? 2000 : 5000));
            if (page.screen != null) {
                System.out.println("screen " + page.screen.get().getClass().getName());
                for (String text : page.texts()) {
                    System.out.println("  " + text);
                }
            } else if (hadScreen) {
                System.out.println("screen closed");
            }
            // Once MainActivity is finishing, no further lines are read.
            if (page.activity.isFinishing()) {
                System.out.println("finished " + page.activity.getClass().getName());
                break;
            }
        }
        // One last short wait picks up replies that arrive after the final command.
        print(page, page.await(1000));
    }

    /**
     * "brisara cardFile": the stand-in Bluetooth reader that BluetoothDevicePlugin drives, holding the card file,
     * and the decode server of its SDK, which the app then reaches without TLS (setting "wss" off).
     */
    private void brisara(Page page, String cardFile) throws Exception {
        // commit writes synchronously, so the preference is already stored when the reader and the
        // server start.
        PreferenceManager.getDefaultSharedPreferences(page.activity).edit().putBoolean("wss", false).commit();
        BrisaraReader.start("00:15:83:00:00:01", cardFile, false);
        CyrelioDecodeServer.start(page.activity);
        System.out.println("reader 00:15:83:00:00:01 holds " + cardFile);
    }

    /** What the user does on the open screen. */
    private void act(Page page, String line) {
        // Splits on whitespace with no limit. The draw branch below reads the raw line instead of
        // these parts.
        String[] parts = line.split("\\s+");
        if (parts[0].equals("back")) {
            page.screen.get().onBackPressed();
        } else if (parts[0].equals("picture") && parts.length > 1 && new File(parts[1]).isFile()) {
            PictureCamera.show(BitmapFactory.decodeFile(parts[1]));
        } else if (parts[0].equals("tap") && parts.length > 1 && page.find(parts[1]) != null) {
            View view = page.find(parts[1]);
            view.performClick();
        } else if (parts[0].equals("draw") && parts.length > 1 && page.find("gesture_container") != null) {
            // Drops "draw" and all whitespace, so "draw 1 2 3 6" passes "1236", one digit per grid
            // point.
            page.draw("gesture_container", line.substring(4).replaceAll("\\s", ""));
        } else {
            System.out.println("? on a screen: tap idName | draw points | back | picture file");
        }
    }

    private void print(Page page, List<Page.Reply> replies) {
        for (Page.Reply reply : replies) {
            System.out.println("< " + reply);
        }
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount();
            System.out.println("toast " + ShadowToast.getTextOfLatestToast());
        }
    }
}
