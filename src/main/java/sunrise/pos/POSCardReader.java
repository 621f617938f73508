/*
 * Chooses a point-of-sale card reader by device model and exposes it both as a card channel for
 * SIM operations and as the host that an NFC ID-card reader calls back into. Construction
 * initialises the device holder, takes its manager info, picks the POS reader and then builds the
 * ID-card reader on this object. An ID-card read is started by readCardWithIntent; the ID-card
 * reader later calls readIDSuccess or handlerError. Each of these callbacks posts a message to the
 * handler and notifies mKey, which readCardSync waits on. SIM queries power the card on, run a
 * fresh operator over transmitCard and stop card finding in a finally block.
 */
package sunrise.pos;

import android.content.Context;
import android.nfc.NfcAdapter;
import android.os.Build;
import android.os.Handler;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.renletro.card.ICardChannel;
import com.renletro.card.IDCardReaderHost;
import com.renletro.card.SimCardOperator;
import com.renletro.icardreader.model.ICCardInfo;
import com.renletro.icardreader.model.IdentityCardZ;
import com.renletro.nfc.Reader;
import com.renletro.reader.DeviceHolder;
import com.renletro.reader.DeviceUtils;
import com.renletro.reader.IDecodeIDServerListener;
import com.renletro.reader.LogHelper;
import com.renletro.reader.Logger2;
import com.renletro.reader.ManagerInfo;
import com.renletro.reader.ServerAddress;
import com.renletro.reader.ServerSelector;
import com.renletro.reader.pos.BaifuPosReader;
import com.renletro.reader.pos.ESAPOSReader;
import com.renletro.reader.pos.HuazhirongPosReader;
import com.renletro.reader.pos.IPOSCardReader;
import com.renletro.reader.pos.JBPosNFC;
import com.renletro.reader.pos.YifengPosReader;
import com.renletro.util.ByteArrays;

import java.util.Map;

import sunrise.manager.ReaderManager;

public class POSCardReader implements IDCardReaderHost, ICardChannel {
	/**
	 * Compared with Build.MODEL in whichPos, case-insensitively, except E5_FNT, which is matched
	 * as a prefix.
	 */
	private static final String YF_F133 = "YF-F133";
	private static final String BASEWINP2000 = "P2000";
	private static final String BASEWINP2000L = "P2000L";
	private static final String E5_FNT = "E5_FNT";
	private static final String NEW9210 = "NEW9210";
	private static final String NEW9220 = "NEW9220"; 
	private static final String PAXA920 = "A920";

	private String TAG = "POSCardReader";

	ManagerInfo mManagerInfo;
	private IPOSCardReader iposCardReader;
	private Reader nfcReader;

	/**
	 * Last error code from handlerError; readCardSync resets it before each read and copies it
	 * into the result.
	 */
	private int mErrorCode;
	private Map<Integer, String> errorMap;

	/**
	 * Monitor shared by the wait in readCardSync and the notifies in readIDSuccess and
	 * handlerError.
	 */
	private Object mKey = new Object();

	private Handler _handle;
	private Context _context;
	/**
	 * Set by readIDSuccess from a callback and read by readCardSync after its wait.
	 */
	protected IdentityCardZ info;
	/**
	 * Set only when whichPos matches a model; on any other device it stays false and
	 * iposCardReader stays null.
	 */
	public boolean isEnable = false;
	private com.renletro.card.NfcIDCardReader nfcIDCardReader;

	String server_ip;
	int server_port;
 

	public POSCardReader(Handler handler,Context context) { 
		this._handle = handler;
		this._context = context;		
		DeviceHolder.init(_context);
		this.mManagerInfo = DeviceHolder.getInstance().getManagerInfo();
		if(mManagerInfo==null){
			mManagerInfo = new ManagerInfo();
		}
		this.initReader();
	}

	private void initErrorMap() {
		errorMap = DeviceUtils.getErrorMap();
	}
 
	/**
	 * The error map and the POS reader are set up before the ID-card reader that will call back
	 * into this object.
	 */
	private void initReader() {
		nfcReader = new Reader();
		this.initErrorMap();
		this.whichPos();
		nfcIDCardReader = new com.renletro.card.NfcIDCardReader(this);
	}

	// --------------------------------------
	private String queryImsi() {
		String res = "";
		try {
			boolean bopen = this.cardPowerOn();
			if (!bopen) {
				return ICCardInfo.RES_CARD_FAILED;
			}
			SimCardOperator helper = new SimCardOperator(this);
			res = helper.queryImsi();

		} catch (Exception e) {
			ThrowableExtension.printStackTrace(e);
			res = "-1";
		} finally {
			 
			this.closeReader();

		}
		return res;

	}

	/**
	 * Same flow as queryImsi, but it reads the ICCID.
	 */
	private String queryUsimNo() {
		String res = "";
		try {
			boolean bopen = this.cardPowerOn();
			if (!bopen) {
				return ICCardInfo.RES_CARD_FAILED;
			}
			SimCardOperator helper = new SimCardOperator(this);
			res = helper.queryIccid();

		} catch (Exception e) {
			ThrowableExtension.printStackTrace(e);
			res = "-1";
		} finally {
			 
			this.closeReader();

		}
		return res;
	}

	/**
	 * Same logic as the helper's readCardInfo, except that card finding is stopped afterwards in
	 * every case.
	 */
	private ICCardInfo readCardInfoTem() {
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
		} finally {

			this.closeReader();

		}
		return info;
	}

	/**
	 * The three commands are sent in order, and only the last answer is kept, as hex; an empty
	 * answer at any step ends the loop with "". The type is appended as text to the last command,
	 * and every "900000" is then removed, so for example an answer of "0102900000" gives "0102".
	 */
	private String readIDDN(String type) {
		String str = "";
		byte[] rsp = new byte[0];

		String[] apdu = { "A0A40000023F00", "A0A40000026002", "A0B00000" + type };
		for (int i = 0; i < apdu.length; i++) {
			rsp = iposCardReader.transceive(ByteArrays.hexToBytes(apdu[i]));
			str = ByteArrays.toHexString(rsp, 0, 0, rsp.length);
			if (str == null || str.equals("")) {
				str = "";
				break;
			}
		}
		str = str.replace("900000", "");
		return str;

	}

	// --------------------------------------
	@Override
	public byte[] authId(byte[] apduSAMID) {
		byte[] resApdu = null;
		try {
			resApdu = nfcReader.authId(iposCardReader, apduSAMID);
		} catch (Exception e) {
			ThrowableExtension.printStackTrace(e);
		}
		return resApdu;
	}

	@Override
	public void cardPowerOff() {
		iposCardReader.icCardPowerOff();
	}

	@Override
	public boolean cardPowerOn() {
		return iposCardReader.icCardPowerOn();
	}

	public void closeReader() {
		iposCardReader.stopFindIDCard();
	}

	/**
	 * false clears the server selector with a null host and port 0, and true sets a fixed host and
	 * port.
	 */
	public void enableAutoServer(boolean status) {
		if (!status) {
			ServerSelector.getInstance().setServer(null, 0);
		} else {
			ServerSelector.getInstance().setServer("id.server.example", 6100);
		}
	}

	public String getAPIVersion() {
		return this.mManagerInfo.getApiVersion();
	}

	public String getDeviceId() {
		return DeviceUtils.getDeviceId(_context);
	}

	public int getFailCode() {
		return nfcReader.getFailCode();
	}

	@Override
	public ManagerInfo getManagerInfo() {
		return mManagerInfo;
	}

	public String getMsgIDInfo() {
		return nfcIDCardReader.getIDInfoJson();
	}

	public String getSoftVersion() {
		return this.mManagerInfo.getSoftVersion();
	}

	@Override
	public Context getmContext() {
		return this._context;
	}

	/**
	 * Called back by the ID-card reader on failure. The code fills what, arg1 and arg2, and the
	 * mapped text, which may be null, is the obj. The notify then ends readCardSync's wait early.
	 */
	@Override
	public void handlerError(int erroCode) {

		try {
			mErrorCode = erroCode;
			String result = errorMap.get(erroCode);
			if (result == null)
				result = errorMap.get(erroCode);
			_handle.obtainMessage(mErrorCode, erroCode, erroCode, result).sendToTarget();
		} catch (Exception e) {
			ThrowableExtension.printStackTrace(e);
		}
		synchronized (mKey) {
			mKey.notifyAll();
		}
	}

	/**
	 * what, arg1 and arg2 all carry result.
	 */
	public void handlerMessage(int result, Object info) {

		_handle.obtainMessage(result, result, result, info).sendToTarget();

	}

	public void isAutoDServer(boolean status) {

		mManagerInfo.setAutoServer(false);

	}

	@Override
	public byte[] openId() {
		byte[] resApdu = null;
		try {
			resApdu = nfcReader.openId(iposCardReader);
		} catch (Exception e) {
			ThrowableExtension.printStackTrace(e);
		}
		return resApdu;
	}

	public boolean openReader(NfcAdapter.ReaderCallback callback) {
		return iposCardReader.findIDCard(callback);
	}

	/**
	 * Blocks for at most 30 seconds, returning sooner when the read succeeds or fails (mKey is
	 * notified). An interrupt is swallowed and the result is read anyway.
	 */
	public IdentityCardZ readCardSync() {

		synchronized (mKey) {
			// This read's result or error only, not those of an earlier read.
			this.info = null;
			mErrorCode = 0;
			// Started while mKey is held, so that its result can't notify before the wait.
			readCardWithIntent();
			try {
				mKey.wait(30 * 1000);

			} catch (InterruptedException e) {
				ThrowableExtension.printStackTrace(e);
			}
		}

		// There are three outcomes. With no callback, or with only an error, a fresh card holds
		// mErrorCode, which stays 0 on a plain timeout. A card without an avatar gets mErrorCode,
		// or -8 when no error was recorded. A card with an avatar is returned as it is.
		IdentityCardZ info = null;
		if (this.info == null || this.info.avatar == null) {
			if (this.info == null) {
				this.info = new IdentityCardZ();
			} else if (mErrorCode == 0) {
				mErrorCode = -8;
			}
			this.info.resCode = mErrorCode;
			info = this.info;

		} else {
			info = this.info;
		}
		return info;
	}

	/**
	 * Debug mode is turned off, status is reset to 0, and the device id, model and serial number
	 * (skipped for models starting with E5_FNT) are recorded before the ID-card reader starts. The
	 * result arrives later through the callbacks.
	 */
	public void readCardWithIntent() {

		ReaderManager.getInstance().setDebugMode(false);
		this.mManagerInfo.setStatus(0);

		this.mManagerInfo.setDeviceId(getDeviceId());
		mManagerInfo.setModel(Build.MODEL);
		if(!Build.MODEL.startsWith(E5_FNT))
		mManagerInfo.setSerialNo(DeviceUtils.INSTANCE.getSerialNo(this._context));
		nfcIDCardReader.startRead();

	}

	/**
	 * With the manager enabled, readIDSuccess posts the card's JSON text instead of the card
	 * object.
	 */
	public void readIDCardByJson() {

		ReaderManager.getInstance().setEnabled(true);

		this.readCardWithIntent();

	}

	@Override
	public void readIDSuccess(IdentityCardZ idInfo) {
		// The DN is read through the POS reader before the card is stored, so readCardSync sees dn
		// already set. The message with what 0 carries the JSON when the manager is enabled and
		// the card otherwise.
		String dn = this.readIDDN("20");
		idInfo.dn = dn;
		this.info = idInfo;
 
		if (ReaderManager.getInstance().isEnabled()) {
			String json = getMsgIDInfo();
			_handle.obtainMessage(0, 0, 0, json).sendToTarget();
		} else {
			_handle.obtainMessage(0, 0, 0, info).sendToTarget();
		}
		synchronized (mKey) {
			mKey.notifyAll();
		}
	}

	@Override
	public byte[] readInfo(byte[] cmd) {
		byte[] dataByte = null;
		try {
			dataByte = nfcReader.readInfo(iposCardReader, cmd);
		} catch (Exception e) {
			ThrowableExtension.printStackTrace(e);
		}
		return dataByte;
	}
	
	/**
	 * The new app key is a hash of the current app key, the serial number and the secret joined as
	 * text, so each call builds on the previous key.
	 */
	public void  setAppSecretKey(String appSecretKey){
		String deviceId = mManagerInfo.getAppKey();
		String SerialNo = mManagerInfo.getSerialNo();
		this.mManagerInfo.setAppKey(DeviceUtils.hash(deviceId + SerialNo + appSecretKey));
	}

	public void setDecodeServerListener(IDecodeIDServerListener listener) {
		nfcIDCardReader.setDecodeServerListener(listener);
	}

	/**
	 * Replaces all stored servers with this one.
	 */
	public void setTheServer(String server_ip, int server_port) {

		mManagerInfo.clearServers();
		mManagerInfo.addServer(new ServerAddress().setHost(server_ip).setPort(server_port));

	}

	/**
	 * Replaces all stored servers with these two, in this order.
	 */
	public void setTheServer(String server_ip, int server_port, String ip2, int port2) {

		mManagerInfo.clearServers();
		mManagerInfo.addServer(new ServerAddress().setHost(server_ip).setPort(server_port));
		mManagerInfo.addServer(new ServerAddress().setHost(ip2).setPort(port2));


	}

	/**
	 * Spaces are stripped before hex conversion, so "01 02" becomes "0102". A null answer gives
	 * "", and both the command and the answer are logged.
	 */
	public String transmitAPDUtoString(String apdu) {
		Logger2.debug("transmitAPDU", "apdu:" + apdu);
		LogHelper.write("transmitAPDU apdu:" + apdu);
		byte[] resp = this.transmitCard(ByteArrays.hexToBytes(apdu.replaceAll(" ", "")));
		String result = "";
		if (resp != null) {
			Logger2.debug("transmitAPDU", "result:" + ByteArrays.toHexString(resp, 0, 0, resp.length));
			LogHelper.write("transmitAPDU result:" + ByteArrays.toHexString(resp, 0, 0, resp.length));
			result = ByteArrays.toHexString(resp, 0, 0, resp.length);
		} else {
			Logger2.debug("transmitAPDU", "result:null");
			LogHelper.write("transmitAPDU result:null");
			result = "";
		}
		return result;
	}

	@Override
	public byte[] transmitCard(byte[] cmd) {
		return iposCardReader.icCardTransmitApdu(cmd);
	}


	/**
	 * The first match wins: the two P2000 names, then the reader class's own device check, then
	 * YF-F133, then NEW9220 or NEW9210, then the E5_FNT prefix. Each branch builds its reader,
	 * calls init and sets isEnable.
	 */
	private void whichPos() {
		if (Build.MODEL.equalsIgnoreCase(POSCardReader.BASEWINP2000) || Build.MODEL.equalsIgnoreCase(POSCardReader.BASEWINP2000L)) {
			iposCardReader = new JBPosNFC();
			iposCardReader.init();
			isEnable = true;
		} 
		else if (BaifuPosReader.isBaifuPos()) {
			iposCardReader = new BaifuPosReader();
			iposCardReader.init();
			isEnable = true;
		} 
		else if (Build.MODEL.equalsIgnoreCase(POSCardReader.YF_F133)) {
			iposCardReader = new YifengPosReader(_context);
			iposCardReader.init();
			isEnable = true;
		}  
		else if(Build.MODEL.equalsIgnoreCase(POSCardReader.NEW9220) || Build.MODEL.equalsIgnoreCase(POSCardReader.NEW9210)){
			iposCardReader = new HuazhirongPosReader(_context);
			iposCardReader.init();
			isEnable = true;
		}
		else if (Build.MODEL.startsWith(POSCardReader.E5_FNT)) {
			iposCardReader = new ESAPOSReader();
			iposCardReader.init();
			isEnable = true;
		} 
	}
}
