/*
 * Reaches the card reader of a bound Android service over AIDL and exposes it as a CardChannel for
 * SimCardCommands. connect or reconnect binds the service. onServiceConnected then fetches the
 * reader into service, sets connected and, when a callback is set, calls its onReady, so
 * setCallback should come first. Every read or write powers on after a one-second sleep, runs one
 * SimCardCommands operation on this object and powers off, returning "-2" when power-on fails. The
 * connected flag decides whether reconnect can notify at once or must bind again.
 */
package sunrise.pos;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.IBinder;
import android.os.RemoteException;

import com.renletro.icardreader.model.ICCardInfo;
import com.renletro.poscard.PosCardReader;
import com.renletro.posservice.PosService;
import com.renletro.reader.Logger2;
import com.renletro.simcard.CardChannel;
import com.renletro.simcard.SimCardCommands;

import sunrise.wangpos.ReaderCallback;

public class ShidaPosReader implements CardChannel {

	private PosCardReader service;
	private ReaderCallback callback;
	private static String tag = "ShidaPosReader";

	private Context context;
	private PosService aidlService = null;
	/**
	 * Set only when the service hands back a non-null reader, and cleared on failure or
	 * disconnect; reconnect depends on it.
	 */
	private boolean connected;
	private ServiceConnection serviceConnection;

	/**
	 * Joins Build.MANUFACTURER and Build.MODEL with no separator, upper-cases the result and
	 * compares it to "ITEPS1000".
	 */
	public boolean isItepsModel() {
		return (Build.MANUFACTURER + Build.MODEL).toUpperCase().equals("ITEPS1000");
	}

	public ShidaPosReader(Context context) {
		connected = false;
		// This callback runs after bindService, not inside the constructor. Until it fires,
		// service is null and every power-on returns false.
		serviceConnection = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName componentName, IBinder binder) {

				Logger2.info(tag, "AIDL服务绑定成功");
				aidlService = PosService.Stub.asInterface(binder);

				try {
					service = aidlService.getCardReader();
					if (service != null) {
						Logger2.debug(tag, "shida not null");
						connected = true;
						// closeReader here only calls callback.onReady, so a callback set before
						// binding learns that the reader is available.
						if (callback != null) {
							closeReader();
						}
					} else {
						Logger2.debug(tag, "shida null");
						connected = false;
					}
				} catch (Throwable e) {
					Logger2.debug(tag, "not shida");
					connected = false;
				}
			}

			@Override
			public void onServiceDisconnected(ComponentName componentName) {
				// With connected false, the next reconnect binds again instead of firing the
				// callback directly.
				connected = false;
				Logger2.info(tag, "AIDL服务异常断开：" + componentName.getPackageName());
				aidlService = null;
			}
		};

		this.context = context;
	}

	/**
	 * Binds by explicit action and package with BIND_AUTO_CREATE. The return value is
	 * bindService's, which says the bind was requested; the reader itself arrives later in
	 * onServiceConnected.
	 */
	private boolean bindShidaService() {
		Intent intent = new Intent();
		intent.setAction("com.start.smartpos.AIDL_SERVICE").setPackage("com.start.smartpos");
		return context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
	}

	public boolean writeImsiAndSms(String imsi, String smsNo) {
		Logger2.info("写入IMSI:" + imsi + ",smsNo:" + smsNo);
		// Short-circuits: the SMS number is written only when the IMSI write returned 1.
		return writeImsi(imsi) == 1 && writeSmsNo(smsNo, (byte) 0) == 1;
	}

	/**
	 * Gives 1 for CARDTYPE "1" and 0 for "0", copying the ICCID in both cases, and -1 for any
	 * retCode other than "0". A destination array shorter than the ICCID bytes makes arraycopy
	 * throw, and the catch turns that into -1.
	 */
	public int readCardIccid(byte[] iccid) {
		int result = 0;
		try {
			ICCardInfo iccardInfo = readCardInfo();

			if (iccardInfo.retCode.equals("0")) {
				if (iccardInfo.CARDTYPE.equals("1")) {
					byte[] iccidBytes = iccardInfo.ICCID.getBytes();
					System.arraycopy(iccidBytes, 0, iccid, 0, iccidBytes.length);
					result = 1;
				} else if (iccardInfo.CARDTYPE.equals("0")) {
					byte[] iccidBytes = iccardInfo.ICCID.getBytes();
					System.arraycopy(iccidBytes, 0, iccid, 0, iccidBytes.length);
					result = 0;
				} else {
					result = -1;
				}
			} else {
				result = -1;
			}
		} catch (Exception e) {
			e.printStackTrace();
			result = -1;
		}

		return result;
	}

	public String readFieldByKey(String field) {
		String result = "0";
		if (!cardPowerOn()) {
			return "-2";
		} else {
			SimCardCommands cs = new SimCardCommands(this);
			result = cs.readField(field);
			cardPowerOff();
		}
		return result;
	}

	public String readFieldByCode(String type) {
		String result = "0";
		if (!cardPowerOn()) {
			return "-2";
		} else {
			SimCardCommands cs = new SimCardCommands(this);
			result = cs.readField(type);
			cardPowerOff();
		}
		return result;
	}

	public void setCallback(ReaderCallback callback) {
		this.callback = callback;
	}

	/**
	 * Only calls callback.onReady; nothing is closed, and a null callback throws.
	 */
	public void closeReader() {
		callback.onReady();
	}

	/**
	 * A null service raises a NullPointerException here, which is caught like a failed transmit
	 * and returns null.
	 */
	@Override
	public byte[] transmitCard(byte[] command) {
		byte[] result = null;
		try {
			result = service.transmit(command);

		} catch (Exception e) {
			e.printStackTrace();
			result = null;
		}
		return result;
	}

	/**
	 * Returns -2 when power-on fails, 0 on an exception, and otherwise the SimCardCommands result;
	 * power-off in finally runs on every path.
	 */
	public int writeSmsNo(String smsNo, byte useFlag) {
		int result = 0;
		try {
			String ret = "-2";
			if (!cardPowerOn()) {
				return Integer.parseInt(ret);
			} else {
				SimCardCommands cs = new SimCardCommands(this);
				result = cs.writeSmsNo(smsNo, useFlag);
			}
		} catch (Exception e) {
			e.printStackTrace();
			result = 0;
		} finally {
			cardPowerOff();
		}
		return result;
	}

	/**
	 * Reads type then ICCID in one session. A readCardType result of "-1" gives CARDTYPE "1", and
	 * an ICCID of "-1" gives the failed code and an empty ICCID. A failed power-on gives retCode
	 * "-2".
	 */
	public ICCardInfo readCardInfo() {
		ICCardInfo iccardInfo = new ICCardInfo();
		try {
			String ret = "-2";
			if (!cardPowerOn()) {
				iccardInfo.retCode = ret;
				return iccardInfo;
			}
			SimCardCommands cs = new SimCardCommands(this);
			ret = cs.readCardType();
			String iccid = cs.readIccid();
			if ("-1".equalsIgnoreCase(ret)) {
				iccardInfo.CARDTYPE = "1";
			} else {
				iccardInfo.CARDTYPE = "0";
			}
			if ("-1".equalsIgnoreCase(iccid)) {
				iccardInfo.retCode = ICCardInfo.RES_CARD_FAILED;
				iccardInfo.ICCID = "";
			} else {
				iccardInfo.retCode = ICCardInfo.RES_CARD_SUCCESS;
				iccardInfo.ICCID = iccid;
			}

		} catch (Exception e) {
			e.printStackTrace();
			iccardInfo.retCode = ICCardInfo.RES_CARD_FAILED;
		} finally {
			cardPowerOff();
		}
		return iccardInfo;
	}

	@Override
	public void cardPowerOff() {
		// Does nothing while service is null; a RemoteException is only printed.
		try {
			if (service != null)
				service.powerOff();
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean cardPowerOn() {
		boolean isPower = false;
		try {
			// The one-second sleep runs before every power-on, so each read or write here takes at
			// least a second. An interrupt is caught like any other failure and returns false.
			Thread.sleep(1000);
			if (service != null) {
				if (service.powerOn())
					isPower = true;
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
		return isPower;

	}

	public String readImsi() {
		String result = "0";
		if (!cardPowerOn()) {
			return "-2";
		} else {
			SimCardCommands cs = new SimCardCommands(this);
			result = cs.readImsi();
			cardPowerOff();
		}
		return result;
	}

	private int writeImsi(String imsi) {
		int result = 0;
		try {
			String ret = "-2";
			if (!cardPowerOn()) {
				return Integer.parseInt(ret);
			} else {
				SimCardCommands cs = new SimCardCommands(this);
				result = cs.writeImsi(imsi);
			}
		} catch (Exception e) {
			e.printStackTrace();
			result = 0;
		} finally {
			cardPowerOff();
		}
		return result;
	}

	public String readPhoneNumber() {
		String result = "0";
		if (!cardPowerOn()) {
			return "-2";
		} else {
			SimCardCommands cs = new SimCardCommands(this);
			result = cs.readPhoneNumber();
			cardPowerOff();
		}
		return result;
	}

	public String readCardStatus() {
		String result = ICCardInfo.RES_CARD_FAILED;
		if (!cardPowerOn()) {
			return ICCardInfo.RES_CARD_FAILED;
		} else {
			SimCardCommands cs = new SimCardCommands(this);
			result = cs.readCardStatus();
			cardPowerOff();
		}
		return result;
	}

	/**
	 * All three reads share one power-on, each later read running only after a "-1"; a failed
	 * power-on returns "-2".
	 */
	public String readCardNumber() {
		String result = "0";
		if (!cardPowerOn()) {
			return "-2";
		}
		SimCardCommands cs = new SimCardCommands(this);
		result = cs.readCardNumber();
		if (result.equals("-1")) {
			result = cs.readCardNumberFallback();
		}
		if (result.equals("-1")) {
			result = cs.readCardNumberLastFallback();
		}
		cardPowerOff();
		return result;
	}

	/**
	 * The early "-2" return still passes through finally, so cardPowerOff runs even when power-on
	 * failed; an exception gives "-1".
	 */
	public String readSerialNo() {
		String result = "0";
		try {
			String ret = "-2";
			if (!cardPowerOn())
				return ret;
			SimCardCommands cs = new SimCardCommands(this);
			result = cs.readSerialNo();
		} catch (Exception e) {

			e.printStackTrace();
			result = "-1";
		} finally {
			cardPowerOff();
		}
		return result;
	}

	/**
	 * Returns "-2" for a failed power-on and "-1" on an exception, powering off in finally on
	 * every path.
	 */
	public String readSubscriber() {
		String result = "0";
		try {
			String ret = "-2";
			if (!cardPowerOn())
				return ret;
			SimCardCommands cs = new SimCardCommands(this);
			result = cs.readSubscriber();
		} catch (Exception e) {
			e.printStackTrace();
			result = "-1";
		} finally {
			cardPowerOff();
		}
		return result;
	}
	/**
	 * 重新建立设备连接
	 * @return boolean 返回true，表示连接成功
	 */
	public boolean reconnect() {
		boolean rel = false;
		// When already connected, no bind is made; the callback fires directly and must be set.
		// Otherwise the result is bindShidaService's, and onReady follows later from
		// onServiceConnected.
		if(connected) {
			//手动调用一次回调函数
			callback.onReady();
			rel = true;
		} else {
			rel = bindShidaService();
		}
		return rel;
	}
	
	/**
	 * 清理掉回调函数的引用。
	 */
	public void clearCallback() {
		this.callback = null;
	}
	
	/**
	 * 创建设备连接。
	 * @return boolean 总是返回true
	 */
	public boolean connect() {
		// The bind result is ignored, so true does not mean the service was found.
		bindShidaService();
		return true;
	}
	


}
