/*
 * Drives a smart card through the Telpo SmartCardReader and exposes it as a CardChannel, with
 * transmitCard passing APDUs straight to the reader. openReader opens the reader in a background
 * AsyncTask. Once the reader is open, the task sets the card mode and calls the stored callback's
 * onReady, so setCallback should come before it. Each read or write then powers the card on,
 * setting the mode again, runs one SimCardCommands operation on this object, and powers the card
 * off; "-2" marks a failed power-on. closeReader drops the callback and closes the reader.
 */
package sunrise.pos;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;

import com.renletro.icardreader.model.ICCardInfo;
import com.renletro.reader.Logger2;
import com.renletro.simcard.CardChannel;
import com.renletro.simcard.SimCardCommands;
import com.telpo.tps550.api.TelpoException;
import com.telpo.tps550.api.reader.SmartCardReader;

import sunrise.wangpos.ReaderCallback;

/**
 * TPS 通用设备
 * TPS900
 */
public class TpsPosReader implements CardChannel {
	private SmartCardReader smartCardReader;
	private TelpoCardMode telpoHelper;
	private ReaderCallback callback;
	private Context context;

	/**
	 * Linkage and load errors are caught and logged so construction still succeeds on other
	 * devices; the two fields then stay null.
	 */
	public TpsPosReader(Context context) {
		this.context = context;
		try {
			smartCardReader = new SmartCardReader(this.context);
			telpoHelper = new TelpoCardMode(this.context);
		} catch (UnsatisfiedLinkError e) {
			Logger2.debug("TPSPOSReader", e.getMessage());
		} catch (NoClassDefFoundError e) {
			Logger2.debug("TPSPOSReader", e.getMessage());
		} catch (Throwable e) {
			Logger2.debug("TPSPOSReader", e.getMessage());
		}
	}

	/**
	 * Upper-cases Build.MODEL and compares it with "TPS900".
	 */
	public boolean isTps900Model() {
		return Build.MODEL.toUpperCase().equals("TPS900");
	}
	
	public boolean writeImsiAndSms(String imsi, String smsNo) {
		Logger2.info("写入IMSI:" + imsi + ",smsNo:" + smsNo);
		// Short-circuits, so the SMS number is written only after an IMSI write that returned 1.
		return writeImsi(imsi) == 1 && writeSmsNo(smsNo, (byte) 0) == 1;
	}

	/**
	 * Returns 1 for CARDTYPE "1" and 0 for "0", both after copying the ICCID, and -1 otherwise. An
	 * array too short for the ICCID bytes makes arraycopy throw, and the catch turns that into -1.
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

	public void setCallback(ReaderCallback callback) {
		this.callback = callback;
	}

	/**
	 * Returns true at once. Whether the reader opened shows only through onReady being called, or
	 * through the log when it was not.
	 */
	public boolean openReader() {
		new OpenReaderTask().execute();
		return true;
	}

	public byte[] sendApdu(byte[] apdu) {
		Logger2.info("TPSPOSReader", "sendAPDU2IC");
		return smartCardReader.transmit(apdu);
	}

	/**
	 * doInBackground runs open off the main thread. onPostExecute runs on the main thread, so
	 * onReady is delivered there.
	 */
	private class OpenReaderTask extends
			AsyncTask<Void, Void, Boolean> {

		@Override
		protected Boolean doInBackground(Void... params) {

			return smartCardReader.open();
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (result) {
				try {
					// A TelpoException from setting the mode is logged, and onReady is then not
					// called.
					telpoHelper.setMode(0, 0);
					Logger2.info("TPSPOSReader", "tps ready");
					if (callback != null) {
						callback.onReady();
					}
				} catch (TelpoException e) {
					Logger2.error("TPSPOSReader", e.getMessage());
				}
			} else {
				Logger2.info("TPSPOSReader", "tps not ready");
			}
		}

	}

	/**
	 * With callback cleared, an OpenReaderTask still running will not notify after the close.
	 */
	public void closeReader() {
		callback = null;
		smartCardReader.close();
	}

	@Override
	public byte[] transmitCard(byte[] command) {
		return this.sendApdu(command);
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
	 * an ICCID of "-1" gives the failed code with an empty ICCID. A failed power-on returns
	 * retCode "-2".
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
		smartCardReader.iccPowerOff();
	}

	/**
	 * The mode is set before every power-on. A TelpoException there skips iccPowerOn and returns
	 * false.
	 */
	@Override
	public boolean cardPowerOn() {
		boolean isPower = false;
		try {
			telpoHelper.setMode(0, 0);
			isPower = smartCardReader.iccPowerOn();

		} catch (TelpoException e) {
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

	/**
	 * Returns -2 on failed power-on and 0 on an exception; the finally block powers off on every
	 * path.
	 */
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
	 * Three reads are tried in order, each one only when the previous returned "-1", and a failed
	 * power-on returns "-2".
	 */
	public String readCardNumber() {
		String result = "0";
		if (!cardPowerOn()) {
			return "-2";
		} else {
			SimCardCommands cs = new SimCardCommands(this);
			result = cs.readCardNumber();
			if (result.equals("-1")) {
				result = cs.readCardNumberFallback();
			}
			if (result.equals("-1")) {
				result = cs.readCardNumberLastFallback();
			}
			cardPowerOff();
		}
		return result;
	}

	/**
	 * Behaves exactly like readFieldByKey; both pass their argument to readField.
	 */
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
}
