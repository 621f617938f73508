/*
 * Talks to a separate POS service over Android IPC through the PosService interface to read ID
 * cards. init binds to the service. Myconn fills iService when the connection arrives and clears
 * it on disconnect, so findIDCard and transceive depend on the binding having completed.
 * findIDCard runs one check in a background task after a 200 ms pause and signals the
 * ReaderCallback with a null Tag only if a card was seen. transceive sends an APDU and unpacks a
 * length-prefixed reply, and unBind releases the binding.
 */
package com.renletro.reader.pos;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.nfc.NfcAdapter;
import android.os.AsyncTask;
import android.os.IBinder;
import android.os.RemoteException;

import com.pos.service.ipc.PosService;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.renletro.reader.Logger2;

/**
 * 艺蜂POS机读卡器
 * 
 */
public class YifengPosReader implements IPOSCardReader {

	private String TAG = this.getClass().getName().toString();

	public PosService iService;
	public Myconn myconn;
	public boolean isBind = false;
	private Context context;

	public YifengPosReader(Context context) {
		this.context = context;
	}

	public void bind() {
		Intent i = new Intent();
		i.setAction("com.yifeng.aidl");
		i.setPackage("com.yifengcom.yfpos");
		myconn = new Myconn();
		// bindService only reports whether binding started. iService stays null until
		// onServiceConnected runs.
		isBind = this.context.bindService(i, myconn, Context.BIND_AUTO_CREATE);
		if (isBind) {
			Logger2.info("绑定成功");
		} else {
			Logger2.info("绑定失败");
		}
	}

	private class Myconn implements ServiceConnection {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// Turns the binder into the PosService proxy that every service call below goes
			// through.
			iService = PosService.Stub.asInterface(service);
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			iService = null;
		}
	}

	public void findCardInAsyncTask(final NfcAdapter.ReaderCallback nfcCallBackArg) {
		new AsyncTask<Object, Object, Boolean>() {
			@Override
			protected Boolean doInBackground(Object... params) {
				try {
					try {
						// Waits 200 ms before querying. An interrupt is only logged and the check
						// goes ahead.
						Thread.sleep(200);
					} catch (InterruptedException e) {
						ThrowableExtension.printStackTrace(e);
					}
					boolean hadCard = false;
					try {
						// A second byte above zero in this reply marks a card as present. A null
						// iService or a reply shorter than 2 bytes throws, is caught and leaves
						// hadCard false.
						byte[] state = iService.readBlock(60);
						// 使用身份证打包指令，查看身份证是否打包完成
						byte[] bb = { 0x1D, 0, 0, 0, 0, 0, 8, 1, 8 };
						// Sends the fixed packet bb with the same second argument 2 that
						// transceive uses; its reply is not read.
						iService.transformData(bb, 2);

						if (state[1] > 0) {
							hadCard = true;
						}
					} catch (RemoteException e) {
						ThrowableExtension.printStackTrace(e);
					} catch (Exception e) {
						ThrowableExtension.printStackTrace(e);
					}
					return hadCard;
				} catch (Throwable ex) {
					// 其他异常视为未找到卡
				}
				return false;
			}

			@Override
			protected void onPostExecute(Boolean result) {
				// Only a positive check notifies. A failed or empty check ends without ever
				// calling the caller back.
				if (result) {
					if (nfcCallBackArg != null)
						nfcCallBackArg.onTagDiscovered(null);
				}
				super.onPostExecute(result);
			}
		}.execute();
	}

	@Override
	public void init() {
		bind();
	}

	@Override
	public boolean findIDCard(NfcAdapter.ReaderCallback callback) {
		findCardInAsyncTask(callback);
		return true;
	}

	@Override
	public void stopFindIDCard() {
		try {
			if (iService != null) {
				// Stopping only queries the service status; the single-check task ends on its own.
				iService.getStatus();
			}
		} catch (RemoteException e) {
			ThrowableExtension.printStackTrace(e);
		}
	}

	@Override
	public boolean findICCard() {
		return false;
	}

	@Override
	public void stopFindICCard() {

	}

	@Override
	public boolean isConnected() {
		return true;
	}

	@Override
	public boolean icCardPowerOn() {
		return false;
	}

	@Override
	public void icCardPowerOff() {

	}

	@Override
	public byte[] transceive(byte[] apdu) {
		byte[] mResult = null;
		try {
			byte[] reply = iService.transformData(apdu, 2);
			// The reply starts with a 2-byte little-endian length followed by the data. For
			// example, reply[0]=0x05 and reply[1]=0x01 give 1*256+5=261 bytes copied from index 2,
			// plus one trailing zero byte.
			int low = reply[0] & 0xFF;
			int high = reply[1] & 0xFF;
			int resultLen = high * 256 + low;
			mResult = new byte[resultLen + 1];
			System.arraycopy(reply, 2, mResult, 0, resultLen);
			mResult[resultLen] = 0;
		} catch (RemoteException e) {
			ThrowableExtension.printStackTrace(e);
		} catch (Exception e) {
			ThrowableExtension.printStackTrace(e);
		} catch (Throwable e) {
		}
		// Any failure, including a reply shorter than its stated length, returns null.
		return mResult;
	}

	@Override
	public byte[] icCardTransmitApdu(byte[] apdu) {
		return new byte[0];
	}

	public void unBind() {
		// Does nothing unless bind has run. Afterwards myconn is nulled, so a repeated call is a
		// no-op.
		if (myconn != null) {
			try {
				this.context.unbindService(myconn);
				Logger2.info("解除绑定");
				isBind = false;
				myconn = null;
			} catch (Exception ex) {
				ThrowableExtension.printStackTrace(ex);
			}
		}
	}

}
