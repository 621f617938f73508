package examples;

import android.os.Bundle;
import android.view.View;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * The app's start: Robolectric, the Android host here, creates MyApplication and then MainActivity,
 * and this console does the page's part. Arguments KEY=VALUE go into the NATIVE_MENU_BUNDLE extra
 * (ACCOUNT, TOKEN_ID, EXTRA_PARAMS); another argument names a file to read instead of standard input.
 * Each line is "feature action [json args]"; while a screen is open: "tap idName" or "back"; the card
 * readers' lines ("cardreader CARDFILE [MAC]", "nfctag CARDFILE") are in ReaderStandIns.
 */
@RunWith(RobolectricTestRunner.class)
public class AppConsole {

    private int toasts;

    @Test
    public void run() throws Exception {
        Bundle bundle = null;
        String file = null;
        for (String arg : Host.args()) {
            int eq = arg.indexOf('=');
            if (eq > 0) {
                bundle = bundle == null ? new Bundle() : bundle;
                bundle.putString(arg.substring(0, eq), arg.substring(eq + 1));
            } else {
                file = arg;
            }
        }
        Page page = new Page(bundle);
        System.out.println("started " + page.activity.getClass().getName());
        BufferedReader in = new BufferedReader(file == null
                ? new InputStreamReader(System.in) : new FileReader(file));
        for (String line; (line = in.readLine()) != null; ) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            System.out.println("> " + line);
            boolean hadScreen = page.screen != null;
            if (hadScreen) {
                act(page, line);
            } else {
                String[] parts = line.split("\\s+", 3);
                if (!ReaderStandIns.run(page, parts)) {
                    page.exec(parts[0], parts.length > 1 ? parts[1] : "", parts.length > 2 ? parts[2] : "[]");
                }
            }
            print(page, page.await(hadScreen ? 2000 : 5000));
            if (page.screen != null) {
                System.out.println("screen " + page.screen.get().getClass().getName());
                for (String text : page.texts()) {
                    System.out.println("  " + text);
                }
            } else if (hadScreen) {
                System.out.println("screen closed");
            }
            if (page.activity.isFinishing()) {
                System.out.println("finished " + page.activity.getClass().getName());
                break;
            }
        }
        print(page, page.await(1000));
    }

    /** What the user does on the open screen. */
    private void act(Page page, String line) {
        String[] parts = line.split("\\s+");
        if (parts[0].equals("back")) {
            page.screen.get().onBackPressed();
        } else if (parts[0].equals("tap") && parts.length > 1 && page.find(parts[1]) != null) {
            View view = page.find(parts[1]);
            view.performClick();
        } else {
            System.out.println("? on a screen: tap idName | back");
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
