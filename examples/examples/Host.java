/*
 * Entry point for the examples. main stores the arguments that follow the class name as a JSON
 * array in a system property, runs only the named class's run method through JUnit, prints each
 * failure and exits with 0 or 1. args() reads that property back, so it sees the arguments only
 * once main has set it, and gives an empty array otherwise.
 */
package examples;

import org.json.JSONArray;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/**
 * Runs an example's run() method under Robolectric, the Android host here. The example class is
 * annotated @RunWith(RobolectricTestRunner.class); its command-line arguments reach it through args().
 */
public final class Host {

    private Host() {
    }

    public static void main(String[] args) throws ClassNotFoundException {
        // Android's runtime reports 2.x; MultiDex reads it to skip its legacy install.
        System.setProperty("java.vm.version", "2.1.0");
        // subList(1, ...) drops the class name. A JSON array keeps arguments containing spaces,
        // quotes or commas intact.
        System.setProperty("host.args", new JSONArray(java.util.Arrays.asList(args).subList(1, args.length)).toString());
        // An unknown class name throws ClassNotFoundException, which main declares.
        Class<?> example = Class.forName(args[0]);
        Result result = new JUnitCore().run(Request.method(example, "run"));
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTestHeader() + " failed:");
            System.err.print(failure.getTrace());
        }
        // Exit status 1 on any failure lets a calling script detect it.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** The arguments given after the example's class name. */
    public static String[] args() throws org.json.JSONException {
        // The "[]" default gives an empty array when main never set the property.
        JSONArray array = new JSONArray(System.getProperty("host.args", "[]"));
        String[] args = new String[array.length()];
        for (int i = 0; i < args.length; i++) {
            args[i] = array.getString(i);
        }
        return args;
    }
}
