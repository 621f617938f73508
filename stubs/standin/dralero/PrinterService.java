// Stand-in for the terminal's thermal printer service (hardware; binder dralero_device_printer): it
// keeps the paper as lines of text, GBK text with the printer's control sequences taken out, and a
// line "[bitmap WxH]" for each image. It reports each job from another thread after the call.
package standin.dralero;

import android.graphics.Bitmap;

import com.dralero.dev.printer.IPrinter;
import com.dralero.dev.printer.IPrinterStateChangedListener;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

public class PrinterService extends IPrinter.Stub {

    public static final int STATE_OK = 0;
    public static final int STATE_NO_PAPER = 1;
    public static final int ERR_NO_PAPER = -1;

    private final List<String> paper = new ArrayList<>();
    private final ByteArrayOutputStream line = new ByteArrayOutputStream();
    private boolean hasPaper = true;
    private int waitingTimeout;

    /** The lines printed so far; a line not yet ended comes last. */
    public synchronized List<String> paper() {
        List<String> lines = new ArrayList<>(paper);
        if (line.size() > 0) {
            lines.add(line.toString(Charset.forName("GBK")));
        }
        return lines;
    }

    public synchronized void setPaper(boolean loaded) {
        hasPaper = loaded;
    }

    public int waitingTimeout() {
        return waitingTimeout;
    }

    @Override
    public synchronized int getPrintState() {
        return hasPaper ? STATE_OK : STATE_NO_PAPER;
    }

    @Override
    public synchronized void print(byte[] data, IPrinterStateChangedListener listener) {
        if (hasPaper) {
            for (int i = 0; i < data.length; i++) {
                int b = data[i] & 0xff;
                if (b == 0x1b || b == 0x1f) {
                    i += 2; // ESC c n, US ) n
                } else if (b == 0x1d) {
                    i += 3; // GS L nL nH
                } else if (b == '\n') {
                    paper.add(line.toString(Charset.forName("GBK")));
                    line.reset();
                } else {
                    line.write(b);
                }
            }
        }
        report(listener);
    }

    @Override
    public void printBMP(Bitmap bitmap, int strategy, IPrinterStateChangedListener listener) {
        printBitmap(bitmap, listener);
    }

    @Override
    public void printBMPFast(Bitmap bitmap, int strategy, IPrinterStateChangedListener listener) {
        printBitmap(bitmap, listener);
    }

    @Override
    public void setWaitingTimeout(int msec) {
        waitingTimeout = msec;
    }

    private synchronized void printBitmap(Bitmap bitmap, IPrinterStateChangedListener listener) {
        if (hasPaper) {
            paper.add("[bitmap " + bitmap.getWidth() + "x" + bitmap.getHeight() + "]");
        }
        report(listener);
    }

    private void report(IPrinterStateChangedListener listener) {
        boolean printed = hasPaper;
        new Thread(() -> {
            try {
                if (printed) {
                    listener.onPrintFinished();
                } else {
                    listener.onPrintError(ERR_NO_PAPER, "out of paper");
                }
            } catch (android.os.RemoteException e) {
                e.printStackTrace();
            }
        }).start();
    }
}
