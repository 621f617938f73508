/*
 * Wraps a SIM reader device as a card channel, so a SIM card operator built on this object sends
 * its APDUs through transmitCard to the reader's transceive. The constructor initialises the
 * device holder, takes its manager info (or a new one when it has none) and builds the reader from
 * that info, the handler and the context. Each card operation first powers the card on, returns
 * the failure code if that fails, and otherwise runs a fresh operator. Stopping turns the reader
 * manager's debug mode off and stops the reader, either at once or after a delay.
 */
package sunrise.helper;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.renletro.card.ICardChannel;
import com.renletro.card.SimCardOperator;
import com.renletro.device.SimReaderDevice;
import com.renletro.icardreader.model.ICCardInfo;
import com.renletro.reader.DeviceHolder;
import com.renletro.reader.Logger2;
import com.renletro.reader.ManagerInfo;

import sunrise.manager.ReaderManager;

public class PosReaderHelper implements ICardChannel {
	private String logTag = "SRXGDMposReaderHelper";

	private Handler handler;
	private Context context;
	private SimReaderDevice reader;
	private ManagerInfo managerInfo;

	public PosReaderHelper(Handler handler, Context context) {
		this.handler = handler;
		this.context = context;
		// 初始化读卡器
		DeviceHolder.init(this.context);
		this.managerInfo = DeviceHolder.getInstance().getManagerInfo();
		// Falls back to an empty ManagerInfo, so the reader is never built with a null one.
		if (this.managerInfo == null) {
			this.managerInfo = new ManagerInfo();
		}
		this.initReader();
	}

	private void powerOffDelayed(long countdown) {

		// Posted to the main looper rather than the given handler, so the stop runs on the main
		// thread whatever thread scheduled it.
		new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
			@Override
			public void run() {
				ReaderManager.getInstance().setDebugMode(false);
				reader.stop();
			}
		}, countdown);

	}

	private void initReader() {
		this.reader = new SimReaderDevice(this.handler, this.context, this.managerInfo);
	}

	public int setImsi(String imsi) {
		return this.reader.setImsi(imsi);
	}

	/**
	 * Returns the operator's code, 0 if an exception was thrown, or the parsed failure code when
	 * power-on fails; this method does not power the card off afterwards.
	 */
	public int writeFile(String content, byte fileId) {
		int res = 0;
		try {
			if (!this.cardPowerOn()) {
				Logger2.error(this.logTag, "上电失败");
				return Integer.parseInt(ICCardInfo.RES_CARD_FAILED);
			}

			SimCardOperator helper = new SimCardOperator(this);
			res = helper.writeFile(content, fileId);

		} catch (Exception e) {
			ThrowableExtension.printStackTrace(e);
		}
		return res;
	}

	@Override
	public void cardPowerOff() {
		this.closeSession();
	}

	@Override
	public boolean cardPowerOn() {
		return this.checkPower();
	}

	@Override
	public byte[] transmitCard(byte[] apdu) {
		return this.transceive(apdu);
	}

	public void stopReader() {

		ReaderManager.getInstance().setDebugMode(false);

		this.reader.stop();

	}

	/**
	 * For example, 3 seconds becomes a 3000 ms delay.
	 */
	public void stopReaderAfter(int seconds) {
		this.powerOffDelayed(seconds * 1000);
	}

	/**
	 * The SMS number is written to file id 0 only after the IMSI write returned 1, so a failed
	 * IMSI write skips it; the result is true only when both writes returned 1.
	 */
	public boolean writeImsiAndSms(String imsi, String smsNo) {
		Logger2.info("写入IMSI:" + imsi + ",smsNo:" + smsNo);

		boolean success = false;
		int res = this.writeImsi(imsi);
		if (res == 1) {
			if (this.writeFile(smsNo, (byte) 0X00) == 1) {
				success = true;
			}
		}
		return success;
	}

	public byte[] transceive(byte[] data) {
		return this.reader.transceive(data);
	}

	public int writeImsi(String imsi) {
		int res = 0;
		try {

			boolean bopen = this.checkPower();
			if (!bopen) {
				return Integer.parseInt(ICCardInfo.RES_CARD_FAILED);
			}
			SimCardOperator writer = new SimCardOperator(this);
			res = writer.writeImsi(imsi);

		} catch (Exception e) {
			ThrowableExtension.printStackTrace(e);
		}
		return res;
	}

	/**
	 * iccid must be at least as long as the ICCID bytes, or arraycopy throws; that is caught and
	 * -1 is returned. The result is 1 when the IMSI query gave "-1", 0 when it did not, and -1 on
	 * any failure.
	 */
	public int readIccid(byte[] iccid) {

		int cardtype = -1;
		try {
			ICCardInfo info = this.readCardInfo();
			if (info.retCode.equals("0")) {
				if (info.CARDTYPE.equals("1")) {
					byte[] iccidBytes = info.ICCID.getBytes();
					System.arraycopy(iccidBytes, 0, iccid, 0, iccidBytes.length);
					return 1;
				} else if (info.CARDTYPE.equals("0")) {
					byte[] iccidBytes = info.ICCID.getBytes();
					System.arraycopy(iccidBytes, 0, iccid, 0, iccidBytes.length);
					return 0;
				}
			}
		} catch (Exception e) {
			ThrowableExtension.printStackTrace(e);

		}
		return cardtype;
	}

	public void startSession() {

		this.reader.start();

	}

	public boolean checkPower() {
		return this.reader.powerOn();
	}

	public void closeSession() {
		this.reader.powerOff();
	}

	/**
	 * The card type comes only from the IMSI query and retCode only from the ICCID query, so an
	 * ICCID answer of "-1" gives a failure even when the IMSI was read. An exception sets a failed
	 * retCode but keeps whatever fields were already set.
	 */
	public ICCardInfo readCardInfo() {
		ICCardInfo info = new ICCardInfo();

		try {
			boolean bopen = this.cardPowerOn();
			if (!bopen) {
				info.retCode = ICCardInfo.RES_CARD_FAILED;
				return info;
			}

			SimCardOperator helper = new SimCardOperator(this);

			String ims = helper.queryImsi();

			String iccid = helper.queryIccid();

			if ("-1".equalsIgnoreCase(ims)) {
				info.CARDTYPE = "1";
			} else {
				info.CARDTYPE = "0";
			}
			if ("-1".equalsIgnoreCase(iccid)) {
				info.retCode = ICCardInfo.RES_CARD_FAILED;
				info.ICCID = "";
			} else {
				info.retCode = ICCardInfo.RES_CARD_SUCCESS;
				info.ICCID = iccid;
			}

		} catch (Exception e) {
			ThrowableExtension.printStackTrace(e);
			info.retCode = ICCardInfo.RES_CARD_FAILED;
		}
		return info;
	}

	/**
	 * Enables the reader manager and flags the reader for reset before stopping it; stopReader
	 * then turns debug mode off.
	 */
	public void restartReader() {
		ReaderManager.getInstance().setEnabled(true);
		this.reader.setReset(true);
		this.stopReader();
	}
}
