/*
 * Tests PrinterManager over a PrinterService subclass that records each data pack's size and each
 * fast-bitmap mode before passing the call on. setUp resets the singleton and registers that
 * service, so every test starts with a fresh manager bound to it. The synchronous calls report
 * errors as PrinterException. The listener calls report through onPrintFailed or onPrintFinished.
 * The last test uses a service whose every call throws.
 */
package com.dralero.dev.printer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.DeadObjectException;
import android.os.Looper;

import com.dralero.dev.error.PrinterException;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.util.ReflectionHelpers;

import standin.dralero.PrinterService;

@RunWith(RobolectricTestRunner.class)
public class PrinterManagerTest {

    /** The sizes of the packs that reach the printer service. */
    private final List<Integer> packs = new ArrayList<>();
    /** The modes that printBMPFast is asked for. */
    private final List<Integer> strategies = new ArrayList<>();
    private final PrinterService printer = new PrinterService() {
        @Override
        public synchronized void print(byte[] data, IPrinterStateChangedListener listener) {
            // The size is recorded before super.print, so a pack counts even when the service then
            // fails it.
            packs.add(data.length);
            super.print(data, listener);
        }

        @Override
        public void printBMPFast(Bitmap bitmap, int strategy, IPrinterStateChangedListener listener) {
            strategies.add(strategy);
            super.printBMPFast(bitmap, strategy, listener);
        }
    };
    private PrinterManager manager;

    @Before
    public void setUp() {
        ReflectionHelpers.setStaticField(PrinterManager.class, "mInstance", null);
        ShadowServiceManager.addBinderService("dralero_device_printer", IPrinter.class, printer);
        manager = PrinterManager.getManager(RuntimeEnvironment.getApplication());
    }

    @Test
    public void printSyncPutsTheTextOnPaperInPacksOfAtMost1800Bytes() throws Exception {
        // 2000 characters in one line is more than a single 1800-byte pack can hold, so the
        // builder's data must be split.
        char[] longLine = new char[2000];
        Arrays.fill(longLine, 'x');
        PrinterDataBuilder builder = new PrinterDataBuilder();
        builder.addLn("收款凭证", true, PrinterDataParams.Align.center);
        builder.add("金额: ");
        builder.addLn("100.00元");
        builder.addLn(new String(longLine));
        manager.printSync(builder);
        assertEquals(Arrays.asList("收款凭证", "金额: 100.00元", new String(longLine)), printer.paper());
        // The two packs total 2136 bytes, more than one pack allows, and each stays under the
        // 1800-byte limit.
        assertEquals(Arrays.asList(947, 1189), packs);
        assertEquals(PrinterService.STATE_OK, manager.getState());
    }

    @Test
    public void printWithoutPaperReportsTheError() throws Exception {
        // With no paper, the synchronous call must throw and the listener call must report
        // ERR_NO_PAPER.
        printer.setPaper(false);
        PrinterDataBuilder builder = new PrinterDataBuilder();
        builder.addLn("lost");
        try {
            manager.printSync(builder);
            fail();
        } catch (PrinterException e) {
            assertEquals(PrinterService.ERR_NO_PAPER, e.getErrorId());
        }
        // print answers through the listener, possibly later, so the test waits on a latch.
        // onPrintFinished also counts down, so a wrong outcome fails the assertions below instead
        // of timing out.
        CountDownLatch failed = new CountDownLatch(1);
        List<Integer> errors = new ArrayList<>();
        manager.print(builder, new PrinterManager.OnPrinterStateChangedListener() {
            @Override
            public void onPrintFailed(int errorId, String reason) {
                errors.add(errorId);
                failed.countDown();
            }

            @Override
            public void onPrintFinished() {
                failed.countDown();
            }
        });
        assertTrue(failed.await(5, TimeUnit.SECONDS));
        assertEquals(Arrays.asList(PrinterService.ERR_NO_PAPER), errors);
        assertEquals(PrinterService.STATE_NO_PAPER, manager.getState());
        // Neither attempt put anything on paper.
        assertTrue(printer.paper().isEmpty());
    }

    @Test
    public void bitmapsArePrintedAndReportedOnTheMainThread() throws Exception {
        // Each of the three calls below prints this same 384 by 100 bitmap, so paper() lists it
        // three times.
        Bitmap bitmap = Bitmap.createBitmap(384, 100, Bitmap.Config.ARGB_8888);
        manager.printBMPSync(bitmap);
        // Align.center must reach printBMPFast as PRINT_BMP_MODE_DEFAULT_CENTER, checked through
        // strategies at the end.
        manager.printBMPFastSync(bitmap, PrinterDataParams.Align.center);
        List<String> finished = new ArrayList<>();
        manager.printBMP(bitmap, new PrinterManager.OnPrinterStateChangedListener() {
            @Override
            public void onPrintFailed(int errorId, String reason) {
                finished.add("failed " + errorId);
            }

            @Override
            public void onPrintFinished() {
                finished.add(Thread.currentThread() == Looper.getMainLooper().getThread() ? "main" : "other");
            }
        });
        // Polls up to 100 times, 20 ms apart (about two seconds), and runs the main looper each
        // time, because printBMP's result arrives as a message posted to the main thread.
        for (int i = 0; i < 100 && finished.isEmpty(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(Arrays.asList("main"), finished);
        assertEquals(Arrays.asList("[bitmap 384x100]", "[bitmap 384x100]", "[bitmap 384x100]"), printer.paper());
        // Only printBMPFastSync goes through printBMPFast; printBMPSync and printBMP do not, so a
        // single mode is recorded.
        assertEquals(Arrays.asList(PrinterManager.PRINT_BMP_MODE_DEFAULT_CENTER), strategies);
    }

    @Test
    public void aFailedRemoteCallIsReportedAsAFailure() throws Exception {
        ReflectionHelpers.setStaticField(PrinterManager.class, "mInstance", null);
        // The dynamic proxy implements every IPrinter method by throwing DeadObjectException, so
        // any call the manager makes fails the way a lost remote call would.
        ShadowServiceManager.addBinderService("dralero_device_printer", IPrinter.class, (IPrinter) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[] {IPrinter.class}, (proxy, method, args) -> {
                    throw new DeadObjectException();
                }));
        PrinterManager dead = PrinterManager.getManager(RuntimeEnvironment.getApplication());
        Bitmap bitmap = Bitmap.createBitmap(384, 100, Bitmap.Config.ARGB_8888);
        PrinterDataBuilder builder = new PrinterDataBuilder();
        builder.addLn("lost");
        assertThrows(PrinterException.class, () -> dead.printSync(builder));
        assertThrows(PrinterException.class, () -> dead.printBMPFastSync(bitmap));
        List<String> reports = new ArrayList<>();
        dead.printBMP(bitmap, new PrinterManager.OnPrinterStateChangedListener() {
            @Override
            public void onPrintFailed(int errorId, String reason) {
                reports.add("failed");
            }

            @Override
            public void onPrintFinished() {
                reports.add("finished");
            }
        });
        // The failure is in the list without running the looper, so printBMP reports it to the
        // listener before returning.
        assertEquals(Arrays.asList("failed"), reports);
    }
}
