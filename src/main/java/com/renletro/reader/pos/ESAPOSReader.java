/*
 * Drives the ESA DeviceApi as an IPOSCardReader for contactless ID cards, with the IC-card methods
 * left as stubs. init initialises the device and stores its serial number in DeviceHolder.
 * findIDCard starts a thread that calls openCardReader in mode 3 every 2 s while isCheckIDCard is
 * true. The device answers through iOpenCardReader, which for mode 3 clears the flag and signals
 * the caller's ReaderCallback with a null Tag. transceive then exchanges APDUs over the RF
 * channel.
 */
package com.renletro.reader.pos;

import android.nfc.NfcAdapter;

import com.renletro.util.ByteArrays;
import com.renletro.reader.pos.esapos.DeviceApi;
import com.renletro.reader.pos.esapos.IOpenCardReader;
import com.renletro.reader.DeviceHolder;
import com.renletro.reader.Logger2;

/**
 * ESA POS读卡器
 * 
 */
public class ESAPOSReader implements IPOSCardReader {

	static final String TAG = "ESAPOSReader";
	/**
	 * 循环寻卡模式
	 */
	private int mode = 3;

	private NfcAdapter.ReaderCallback readerCallback;

	/**
	 * Volatile because it is written by the caller and the device callback but read by the polling
	 * thread. Clearing it ends the loop after the current pass.
	 */
	private volatile boolean isCheckIDCard = false;

	private Thread readCardThread;

	public ESAPOSReader() {

	}

	@Override
	public void init() {
		try {
			DeviceApi.initDevice();
			String sn = DeviceApi.getDeviceSn();
			DeviceHolder.getInstance().getDeviceInfo().setSerialNumber(sn);
		} catch (DeviceApi.DeviceException e) {
			Logger2.error(TAG, "init err");
		}
	}

	@Override
	public boolean findIDCard(NfcAdapter.ReaderCallback nfcCallBackArg) {
		try {
			// The serial number is refreshed before each search, and a failure is only logged and
			// does not stop the search.
			String sn = DeviceApi.getDeviceSn();
			DeviceHolder.getInstance().getDeviceInfo().setSerialNumber(sn);
		} catch (DeviceApi.DeviceException e) {
			Logger2.error(TAG, "init err");
		}
		this.readerCallback = nfcCallBackArg;
		this.isCheckIDCard = true;
		readCardThread = new Thread(new Runnable() {
			public void run() {
				while (isCheckIDCard) {
					try {
						DeviceApi.openCardReader(mode, iOpenCardReader);
					} catch (DeviceApi.OperationException e) {
						Logger2.debug(TAG, "DeviceApi.OperationException ", e);
					} catch (DeviceApi.DeviceException e) {
						Logger2.debug(TAG, "DeviceApi.DeviceException ", e);
					}
					try {
						// Waits 2 s between attempts. An interrupt only cuts one wait short and
						// does not end the loop.
						Thread.sleep(2000);
					} catch (Exception e) {
					}
				}
			}
		});
		readCardThread.start();
		return true;
	}

	@Override
	public void stopFindIDCard() {
		this.isCheckIDCard = false;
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
	public byte[] transceive(byte[] apdu) {
		byte[] mResult = null;
		try {
			if (apdu != null && apdu.length > 0) {
				// The APDU goes through ByteArrays.convert before sending and the reply through
				// ByteArrays.unwrap. A null or empty APDU, a null reply or any exception all
				// return null.
				byte[] reply = ByteArrays.unwrap(DeviceApi.rfSendRecvApdu(ByteArrays.convert(apdu, 0, 0, apdu.length)));
				if (reply != null) {
					// Adds one trailing zero byte, so a 5-byte reply is returned as 6 bytes.
					mResult = new byte[reply.length + 1];
					System.arraycopy(reply, 0, mResult, 0, reply.length);
					mResult[reply.length] = 0;
				}
			}
		} catch (Exception e) {
			Logger2.debug(TAG, "transceive err", e);
		}
		return mResult;
	}

	private IOpenCardReader iOpenCardReader = new IOpenCardReader() {

		@Override
		public void onOpenCardReader(int mode) {
			switch (mode) {
			// 循环寻卡回调
			case 3:
				try {
					// The flag is cleared before the callback runs, so the polling thread stops
					// after its current sleep.
					isCheckIDCard = false;
					readerCallback.onTagDiscovered(null);
				} catch (Exception e) {
					Logger2.debug(TAG, "onOpenCardReader err", e);
				}
				break;
			}

		}

		@Override
		public int onCloseCardReader() {
			return 0;
		}
	};

	@Override
	public boolean icCardPowerOn() {
		return false;
	}

	@Override
	public void icCardPowerOff() {
	}

	@Override
	public byte[] icCardTransmitApdu(byte[] apdu) {
		return new byte[0];
	}
}
