/*
 * Searches for a contactless card through the PiccReader SDK and reports each result to one stored
 * callback. searchCard stores the callback and timeout, then on a new thread pool starts the SDK
 * once, waiting for its finish callback, before starting a search that reports through
 * mPiccReaderCallback. StartCardMonitorThread instead polls with short searches until one reports
 * 2, then starts the full search with the stored timeout. The running flag, timeout, callback and
 * reader field are shared across these threads; release clears the callback, stops polling, and
 * stops and releases the reader.
 */
package com.nordemex.sdk.nfc;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.pos.device.SDKException;
import com.pos.device.SDKManager;
import com.pos.device.SDKManagerCallback;
import com.pos.device.picc.IdentityCard;
import com.pos.device.picc.PiccReader;
import com.pos.device.picc.PiccReaderCallback;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class CardManager {

    private static volatile CardManager instance;

    private PiccReader mPiccReader;

    private CardManager() {
    }

    /**
     * Copies the field into a local first, so if release sets it to null between the check and the
     * call, no NullPointerException follows.
     */
    private void callBackNFcB(NFcB b) {
        ICallbackOnCard caller = this.caller;
        if (caller != null) {
            caller.result(b);
        }
    }

    /**
     * The first check skips the lock once an instance exists. The second check, inside the lock,
     * keeps two racing threads from each creating an instance.
     */
    public static CardManager getInstance() {
        if (instance != null) {
            return instance;
        } else {
            synchronized (CardManager.class) {
                if (instance == null) {
                    instance = new CardManager();
                }
            }
            return instance;
        }
    }

    private ICallbackOnCard caller;
    /**
     * Holds the timeout from the latest searchCard, which the monitor's follow-up search reuses.
     * It stays zero if searchCard has never run.
     */
    private int mTimeout;

    /**
     * Clears the callback first, so any search result that arrives later is dropped in
     * callBackNFcB. An SDKException is printed and the reader field is still cleared. isinitDevice
     * stays true, so a later searchCard skips SDK init.
     */
    public void release() {
        caller = null;
        if (isRuning) {
            isRuning = false;
        }
        if (mPiccReader != null) {
            try {
                mPiccReader.stopSearchCard();
                mPiccReader.release();
            } catch (SDKException e) {
                ThrowableExtension.printStackTrace(e);
            }

            mPiccReader = null;
        }

    }


    private ExecutorService mExecutorService;
    private ExecutorService mCardMonitorThread;
    private Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Controls the polling loop. It is volatile so that writes from release or from the search
     * callback reach the loop thread.
     */
    private volatile boolean isRuning;
    /**
     * Set by the SDK finish callback on another thread. Once true, every later searchCard skips
     * init.
     */
    private volatile boolean isinitDevice;

    private final Object nfcLock = new Object();

    public void searchCard(final Context context, final int timeout, final ICallbackOnCard caller) {
        // If the context or callback is null, the call does nothing and no result is ever
        // reported.
        if (caller != null && context != null) {
            mTimeout = timeout;
            this.caller = caller;
            // shutdown lets a task already running finish but takes no new tasks. Each call builds
            // a fresh pool.
            if (mExecutorService != null) {
                mExecutorService.shutdown();
            }
            mExecutorService = Executors.newCachedThreadPool();

            mExecutorService.execute(new Runnable() {
                @Override
                public void run() {
                    if (!isinitDevice) {
                        String name = Thread.currentThread().getName();
                        Logutils.d("start init  Thread name: " + name );
                        final CountDownLatch countDownLatch = new CountDownLatch(1);
                        init(context,countDownLatch);
                        // The result of await is not checked, so after the wait ends the search
                        // starts whether or not onFinish has run.
                        try {
                            // wait at most 2 seconds for the SDK to finish initializing
                            countDownLatch.await(2000, TimeUnit.MILLISECONDS);
                        } catch (InterruptedException e) {
                            ThrowableExtension.printStackTrace(e);
                        }
                        Logutils.d(" init over Thread name: " + name );
                    }
                    closePiccReader();
                    mPiccReader = PiccReader.getInstance();
                    Logutils.d("startSearchCard");
                    mPiccReader.startSearchCard(timeout, new byte[]{0x02}, mPiccReaderCallback);

                }
            });

        }

    }

    /**
     * Starts the SDK with magcard, icc and beeper enabled, using the application context. onFinish
     * sets isinitDevice and releases the latch that searchCard waits on.
     */
    private void init(Context context,final CountDownLatch countDownLatch) {

        Bundle bundle = new Bundle();
        bundle.putBoolean("magcard", true);
        bundle.putBoolean("icc", true);
        bundle.putBoolean("beeper", true);
        SDKManager.init(context.getApplicationContext(),bundle, new SDKManagerCallback() {
            @Override

            public void onFinish() {
                isinitDevice = true;
                Logutils.d("onFinish  Thread name: " + Thread.currentThread().getName() );
                countDownLatch.countDown();
            }
        });
    }

    /**
     * Only the running flag is checked. The runnable's constructor sets that flag to true before
     * execute, so a second call made right away starts nothing.
     */
    public void StartCardMonitorThread() {
        if (!isRuning) {
            mCardMonitorThread = Executors.newCachedThreadPool();
            mCardMonitorThread.execute(new CardMonitorRunnable(true));
        }
    }


    class CardMonitorRunnable implements Runnable {

        CardMonitorRunnable(boolean isRun) {
            isRuning = isRun;
        }

        @Override
        public void run() {
            // Each pass starts a 100-timeout search, then waits up to 200 ms for its callback
            // before looping again.
            while (isRuning) {
                final CountDownLatch countDownLatch = new CountDownLatch(1);
                mPiccReader = PiccReader.getInstance();
                mPiccReader.startSearchCard(100, new byte[]{0x02}, new PiccReaderCallback() {
                    @Override
                    public void onSearchResult(int ret, int cardType) {
                        Logutils.d("StartCardMonitorThread  i:" + ret);
                        // When a poll reports 2, the full search runs on a separate pool rather
                        // than inside this callback. Setting the flag to false ends the loop once
                        // the current wait finishes.
                        if (2 == ret) {
                            ExecutorService executorService = Executors.newCachedThreadPool();
                            executorService.execute(new Runnable() {
                                @Override
                                public void run() {
                                    closePiccReader();
                                    mPiccReader = PiccReader.getInstance();
                                    mPiccReader.startSearchCard(mTimeout, new byte[]{0x02}, mPiccReaderCallback);

                                }
                            });
                            isRuning = false;
                        }
                        countDownLatch.countDown();
                    }
                });
                try {
                    countDownLatch.await(200, TimeUnit.MILLISECONDS);
                } catch (InterruptedException e) {
                    ThrowableExtension.printStackTrace(e);
                }

            }
        }
    }

    PiccReaderCallback mPiccReaderCallback = new PiccReaderCallback() {
        @Override
        public void onSearchResult(int ret, int cardType) {
            Logutils.d("ret: " + ret + ",cardType:" + cardType);
            // Only ret 0 together with cardType 0x07 builds an NFcB from IdentityCard. Any other
            // outcome passes null to the callback.
            if (ret == 0 && cardType == 0x07) {
                IdentityCard idcard = IdentityCard.getInstance();
                callBackNFcB(new NFcB(idcard));
            } else {
                callBackNFcB(null);
            }

        }
    };

    public void closePiccReader() {
    }

}
