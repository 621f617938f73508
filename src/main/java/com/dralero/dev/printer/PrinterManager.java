/*
 * Wraps a bound IPrinter service for client code. The service reference is stored in
 * onServiceStart. The asynchronous methods pass a PrinterStateProxy, which reposts service
 * callbacks to the main thread through mHandler. The synchronous methods pass the shared mListener
 * and block on syncObject until that listener notifies, then throw PrinterException if a non-zero
 * error was recorded. printSync(PrinterDataBuilder) groups the builder's pieces into chunks of up
 * to MAX_PRINT_PACK bytes and sends each one through the blocking byte path. print(builder,
 * listener) runs that same work on a new thread.
 */
package com.dralero.dev.printer;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;

import com.dralero.dev.base.AbstractDeviceManager;
import com.dralero.dev.base.DeviceName;
import com.dralero.dev.error.DeviceBaseException;
import com.dralero.dev.error.PrinterException;
import com.dralero.dev.printer.PrinterDataParams.Align;
import com.dralero.dev.util.ByteArrayUtil;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import java.util.List;

@DeviceName(bName="dralero_device_printer",sName="DevicePrinterService")
public class PrinterManager extends AbstractDeviceManager {

    /**
     * These strategy codes are passed straight to the service's printBMP and printBMPFast.
     */
    public static final int PRINT_BMP_MODE_DEFAULT = 0;
    public static final int PRINT_BMP_MODE_AUTO = 1;
    public static final int PRINT_BMP_MODE_DEFAULT_CENTER = 2;
    public static final int PRINT_BMP_MODE_AUTO_CENTER = 3;

    /**
     * Chunks are built from whole pieces, so a single piece larger than this is still sent by
     * itself as one oversized chunk.
     */
    public static final int MAX_PRINT_PACK=1800;
    
    private IPrinter mService;
    
    private Handler mHandler;  
    
    /**
     * The instance is created lazily without locking. If the constructor throws, null is returned
     * and the next call tries to create it again.
     */
    private static PrinterManager mInstance;
    
	/**
	 * syncObject is the monitor the sync calls wait on, and it guards errorId, which mListener
	 * writes from the service callback.
	 */
	private Object syncObject = new Object();
	
	private short errorId = 0;
	
    private PrinterManager(Context context) throws Exception {
        super(context);
        // Bound to the main looper, so PrinterStateProxy delivers listener callbacks on the UI
        // thread.
        mHandler = new Handler(Looper.getMainLooper());
    }
    
    public static PrinterManager getManager(Context context){
    	if(mInstance==null){
    		try {
				mInstance=new PrinterManager(context);
			} catch (Exception e) {
				ThrowableExtension.printStackTrace(e);
			}
    	}
    	return mInstance;
    }
    
    public int getState(){
    	// Returns -1 when the remote call fails.
    	int state=-1;
    	try {
			state=mService.getPrintState();
		} catch (RemoteException e) {
			ThrowableExtension.printStackTrace(e);
		}
    	return state;
    }
    
    public void print(final PrinterDataBuilder builder,final OnPrinterStateChangedListener listener){
    	// The listener is called on this worker thread, not the main thread. A PrinterException
    	// from any chunk stops the remaining chunks and is reported through onPrintFailed.
    	new Thread(){
    		public void run() {
    			try {
					printSync(builder);
					listener.onPrintFinished();
				} catch (DeviceBaseException e) {
					listener.onPrintFailed(e.getErrorId(),e.getErrorReason());
				}
    		};
    	}.start();
    }
    
    @Deprecated
    public void print(byte[] data, OnPrinterStateChangedListener listener) {
    	try {
			// A remote failure is reported right away on the calling thread, with error id 0.
			mService.print(data, new PrinterStateProxy(listener));
		} catch (RemoteException e) {
			listener.onPrintFailed(0, e.toString());
		}
    }
    
    public void printBMP(Bitmap b, int strategy,OnPrinterStateChangedListener listener) {
        try {
            mService.printBMP(b, strategy,new PrinterStateProxy(listener));
        } catch (RemoteException e) {
        	listener.onPrintFailed(0, e.toString());
        }
    }
    
    public void printBMP(Bitmap b,OnPrinterStateChangedListener listener) {
    	printBMP(b, PRINT_BMP_MODE_DEFAULT, listener);
    }
    
    public void printBMPFast(Bitmap b,Align align, OnPrinterStateChangedListener listener){
    	int strategy = PRINT_BMP_MODE_DEFAULT;
    	// left selects PRINT_BMP_MODE_DEFAULT, and both right and center select
    	// PRINT_BMP_MODE_DEFAULT_CENTER.
    	switch (align) {
		case left:
			strategy = PRINT_BMP_MODE_DEFAULT;
			break;
		case right:
			strategy = PRINT_BMP_MODE_DEFAULT_CENTER;
			break;
		case center:
			strategy = PRINT_BMP_MODE_DEFAULT_CENTER;
			break;
		}
    	try {
			mService.printBMPFast(b, strategy,new PrinterStateProxy(listener));
		} catch (RemoteException e) {
			listener.onPrintFailed(0, e.toString());
		}
    }
    
    public void printBMPFast(Bitmap b, OnPrinterStateChangedListener listener){
    	printBMPFast(b, Align.left, listener);
    }
    
    public void printBMPFastSync(Bitmap b) throws PrinterException{
    	printBMPFastSync(b, Align.left);
    }
    
    public void printBMPFastSync(Bitmap b,Align align) throws PrinterException{
    	try {
			int strategy = PRINT_BMP_MODE_DEFAULT;
			switch (align) {
			case left:
				strategy = PRINT_BMP_MODE_DEFAULT;
				break;
			case right:
				strategy = PRINT_BMP_MODE_DEFAULT_CENTER;
				break;
			case center:
				strategy = PRINT_BMP_MODE_DEFAULT_CENTER;
				break;
			}

			// The monitor is held across the remote call. mListener must take the same monitor
			// before it can notify, so a fast completion cannot send its notify before wait() has
			// started.
			synchronized (syncObject) {
				errorId = 0;
				mService.printBMPFast(b, strategy, mListener);
				try {
					// There is no timeout; wait() releases the monitor and returns once mListener
					// notifies or the thread is interrupted.
					syncObject.wait();
				} catch (InterruptedException e) {
					throw new PrinterException(e.toString());
				}
				// errorId was stored as a short by mListener, so large service error ids arrive
				// here truncated.
				if (errorId != 0) {
					throw new PrinterException(errorId);
				}
			}
		} catch (RemoteException e1) {
			throw new PrinterException(e1.toString());
		}
    }
    
    public void printBMPSync(Bitmap b) throws PrinterException{
    	printBMPSync(b, PRINT_BMP_MODE_DEFAULT);
    }
    
    public void printBMPSync(Bitmap b,int strategy) throws PrinterException {
        try {
        	synchronized (syncObject) {
				errorId = 0;
				 mService.printBMP(b, strategy, mListener);
				 try {
                    syncObject.wait();
                } catch (InterruptedException e) {
                	throw new PrinterException(e.toString());
                }
                if (errorId != 0) {
                    throw new PrinterException(errorId);
                }
			}
        } catch (RemoteException e) {
        	throw new PrinterException(e.toString());
        }
    }
    
    /**
     * Pieces are packed greedily in order. For pack lengths 1000, 900 and 500: 1000 fits, 1000+900
     * exceeds 1800, so bytes 0 to 999 are sent and a new chunk starts at 900; adding 500 gives
     * 1400, which is sent after the loop from offset 1000. Each chunk finishes before the next is
     * sent.
     */
    public void printSync(PrinterDataBuilder b) throws PrinterException{
    	List<Integer> packlens=b.getPackLens();
    	byte[] totalData=b.build();
    	int bytesCount=0;
    	int startPos=0;
    	for(int index=0;index<packlens.size();++index){
    		if(packlens.get(index)+bytesCount>MAX_PRINT_PACK){
    			printSync(ByteArrayUtil.subArray(totalData, startPos,bytesCount));
    			startPos=startPos+bytesCount;
    			bytesCount=packlens.get(index);
    		}else{
    			bytesCount+=packlens.get(index);
    		}
    	}
    	// Sends the last partly filled chunk, which the loop itself never sends.
    	if(bytesCount>0)printSync(ByteArrayUtil.subArray(totalData, startPos,bytesCount));
    }
    
    @Deprecated
    public void printSync(byte[] data) throws PrinterException {
        try {
        	synchronized (syncObject) {
				errorId = 0;
				 mService.print(data, mListener);
				 try {
                    syncObject.wait();
                } catch (InterruptedException e) {
                	throw new PrinterException(e.toString());
                }
                if (errorId != 0) {
                    throw new PrinterException(errorId);
                }
			}
        } catch (RemoteException e) {
        	throw new PrinterException(e.toString());
        }
    }
    
 
    /**
     * Adapts the service's callback interface to the public listener by posting each call through
     * mHandler.
     */
    private class PrinterStateProxy extends IPrinterStateChangedListener.Stub {
    	private OnPrinterStateChangedListener mListener;
    	
    	public PrinterStateProxy(OnPrinterStateChangedListener listener){
    		this.mListener=listener;
    	}
    	
    	@Override
        public void onPrintError(final int errorId,final  String reson) {
    		mHandler.post(new Runnable() {
            @Override  
            public void run() {  
            	mListener.onPrintFailed(errorId,reson);
            }  
        });
        }
    	
    	@Override
        public void onPrintFinished() {
    		mHandler.post(new Runnable() {
            @Override  
            public void run() {  
            	mListener.onPrintFinished();
            }  
        });
        }
    }
    
    /**
     * A failure here is only logged; the caller gets no indication.
     */
    public void setWaitingTimeout(int msec) {
        try {
            mService.setWaitingTimeout(msec);
        } catch (RemoteException e) {
        	ThrowableExtension.printStackTrace(e);
        }
    }
    
    public interface OnPrinterStateChangedListener{
    	void onPrintFailed(int errorId, String reason);
    	void onPrintFinished();
    }
    
    /**
     * One callback object is shared by every synchronous call. It records the outcome in errorId
     * and wakes a single thread waiting on syncObject.
     */
    private IPrinterStateChangedListener mListener = new IPrinterStateChangedListener.Stub(){
    	@Override
    	public void onPrintError(int errorId, String reson) {
    		synchronized (syncObject) {
    			PrinterManager.this.errorId = (short) errorId;
    			syncObject.notify();
	        }
    	}
    	@Override
    	public void onPrintFinished() {
    		synchronized (syncObject) {
    			errorId = 0;
    			syncObject.notify();
	        }
    	}
    };

	@Override
	protected void onServiceStart(IBinder service) {
		// mService stays null until this runs, and every public call goes through it.
		mService =IPrinter.Stub.asInterface(service);
	}
}
