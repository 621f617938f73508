// Stand-in for the terminal's barcode scanner service (hardware; binder dralero_device_bardcode): a
// scan waits until the run puts a code in front of it, and returns that code once; cancelScan ends
// a waiting scan with ERR_CANCELLED.
package standin.dralero;

import com.dralero.dev.barcode.IBarCode;
import com.dralero.dev.base.BinderRet;

import java.nio.charset.StandardCharsets;

public class BarCodeService extends IBarCode.Stub {

    public static final int ERR_CANCELLED = -2;

    private String code;
    private boolean cancelled;

    /** Puts a barcode with this text in front of the scanner. */
    public synchronized void show(String text) {
        code = text;
        notifyAll();
    }

    @Override
    public synchronized BinderRet scanBarCode() {
        cancelled = false;
        try {
            while (code == null && !cancelled) {
                wait();
            }
        } catch (InterruptedException e) {
            cancelled = true;
        }
        if (code == null) {
            return new BinderRet(ERR_CANCELLED, null);
        }
        byte[] data = code.getBytes(StandardCharsets.UTF_8);
        code = null;
        return new BinderRet(0, data);
    }

    @Override
    public synchronized void cancelScan() {
        cancelled = true;
        notifyAll();
    }
}
