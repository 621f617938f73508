// Stand-in for the closed native library bw_verify (libbw_verify.so) behind
// com.tormerix.verify.DataVerify: a Robolectric shadow of its natives. It keeps the records that the
// bridge reports ("0##..." when a job starts, "1##..." when it stops) in the log and in records().
package standin;

import android.util.Log;

import com.tormerix.verify.DataVerify;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(DataVerify.class)
public class BwVerify {
    private static final List<String> RECORDS = new ArrayList<String>();

    /** The records reported so far, oldest first. */
    public static synchronized List<String> records() {
        return new ArrayList<String>(RECORDS);
    }

    @Implementation
    protected void VerifyData(String s) {
        record(s);
    }

    @Implementation
    protected void VerifyPrint(String s) {
        record(s);
    }

    private static synchronized void record(String s) {
        Log.i("bw_verify", s);
        RECORDS.add(s);
    }
}
