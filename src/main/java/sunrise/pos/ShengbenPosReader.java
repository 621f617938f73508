/*
 * Drives a SIM card through the PosCardManager SDK and exposes it as a CardChannel, handing itself
 * to SimCardCommands for card reads and writes. Each public read or write follows one pattern:
 * cardPowerOn resets the card, a fresh SimCardCommands is built on this object, one operation
 * runs, and cardPowerOff removes the card. "-2" (or -2) means power-on failed. startCardDetect
 * opens the manager and registers eventListener, whose onCardDetected calls the stored callback,
 * so setCallback must come before detection starts. The shared cardManager field is null when the
 * SDK could not be loaded.
 */
package sunrise.pos;

import android.os.Build;
import android.os.Bundle;

import com.pos.sdk.card.PosCardManager;
import com.pos.sdk.utils.PosByteArray;
import com.renletro.icardreader.model.ICCardInfo;
import com.renletro.reader.Logger2;
import com.renletro.simcard.CardChannel;
import com.renletro.simcard.SimCardCommands;

import sunrise.wangpos.ReaderCallback;

public class ShengbenPosReader implements CardChannel 
{
	private PosCardManager cardManager;
	private ReaderCallback callback;
	private String tag = getClass().getName();
	/**
	 * Compares Build.MODEL, ignoring case, against the two model names; any other model gives
	 * false.
	 */
	public boolean isP2000Model() {
		return Build.MODEL.toString().equalsIgnoreCase("P2000") || Build.MODEL.toString().equalsIgnoreCase("P2000L");
	}
	
	/**
	 * Any Throwable, including a missing SDK class, is swallowed so the object can still be built;
	 * cardManager then stays null until startCardDetect fetches it again.
	 */
	public ShengbenPosReader() {
		try {
			cardManager = PosCardManager.getDefault();
		} catch (Throwable e) {
			Logger2.debug(tag, "no ShengbenPosReader");
		}
	}
	
	public boolean writeImsiAndSms(String imsi, String smsNo) {
		Logger2.info("写入IMSI:" + imsi + ",smsNo:" + smsNo);
		// The && short-circuits, so the SMS number is written only when the IMSI write returned 1.
		// Each write runs its own power-on and power-off cycle.
		return writeImsi(imsi) == 1 && writeSmsNo(smsNo, (byte) 0) == 1;
	}

	/**
	 * Maps readCardInfo onto an int. It gives 1 when CARDTYPE is "1" (readCardType returned "-1")
	 * and 0 when it is "0", copying the ICCID bytes in both cases; any retCode other than "0"
	 * gives -1. The caller's array must hold every ICCID byte, e.g. 20 bytes for a 20-character
	 * ICCID. A shorter array makes System.arraycopy throw before changing the array, and the catch
	 * turns that into -1.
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

	/**
	 * Returns "-2" without reading when power-on fails; otherwise returns the readField value
	 * after powering the card off.
	 */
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

	/**
	 * Behaves exactly like readFieldByKey; both pass their argument to SimCardCommands.readField.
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

	public void setCallback(ReaderCallback callback) {
		this.callback = callback;
	}

	/**
	 * Only onCardDetected acts: it calls callback.onReady, which throws if setCallback has not
	 * been called. Error and info events are only logged.
	 */
	public PosCardManager.EventListener eventListener = new PosCardManager.EventListener() {

		@Override
		public void onCardDetected(PosCardManager manager, int category) {

			Logger2.debug(tag, "onCardDetected category=" + category);
			callback.onReady();
		}

		@Override
		public void onError(PosCardManager manager, int what, int extra) {

			Logger2.debug(tag, "onError what= " + what + ", extra= " + extra);
		}

		@Override
		public void onInfo(PosCardManager manager, int what, int extra) {

			Logger2.debug(tag, "onInfo what=" + what + ", extra= " + extra);
		}
	};

	/**
	 * Refetches the manager, closes any earlier session, opens it, registers eventListener and
	 * starts detection with a timeout argument of 300000. True means detection was started, not
	 * that a card was found; a found card is reported later through onCardDetected.
	 */
	public boolean startCardDetect() {
		boolean result = false;
		try {
			cardManager = PosCardManager.getDefault();
			if (cardManager != null) {
				// Closing first unregisters the listener and closes the manager, so each call
				// starts from a closed manager before the listener is registered again.
				closeReader();
				if (cardManager.open(1, null) == 0) {
					cardManager.registerListener(eventListener);
					Bundle params = new Bundle();
					params.putInt("picccard-mode", 1);
					cardManager.detectCard(params, 300000);
					result = true;
				} else {
					result = false;
				}
			} else { 
				result = false;
			}
		} catch (ExceptionInInitializerError e) {
			e.printStackTrace();
			Logger2.debug(tag, "not shengben_pos");
		} catch (NoClassDefFoundError e) {
			Logger2.debug(tag, "no shengben_pos");
		} catch (Exception e) {
			e.printStackTrace();
		}catch (Throwable e) {
		}
		return result;
	}

	public void closeReader() {
		if (cardManager != null) {
			cardManager.unregisterListener(eventListener);
			cardManager.close();
		}
	}

	/**
	 * Returns null when cardManager is null or the transmit throws.
	 */
	@Override
	public byte[] transmitCard(byte[] command) {
		byte[] result = null;
		if (cardManager != null) {
			try {
				PosByteArray rapdu = new PosByteArray();
				PosByteArray sapdu = new PosByteArray();
				cardManager.transmitApduToCard(command, command.length, rapdu,
						sapdu);
				// 响应数据在前，状态字在后
				if (rapdu.buffer != null)
				{
					// For example, 3 response bytes and a 2-byte status give a 5-byte result with
					// the status at indexes 3 and 4. With no response buffer, only the status
					// bytes are returned.
					result = new byte[rapdu.buffer.length + sapdu.buffer.length];
					System.arraycopy(rapdu.buffer, 0, result, 0,
							rapdu.buffer.length);
					System.arraycopy(sapdu.buffer, 0, result,
							rapdu.buffer.length, sapdu.buffer.length);
				} else {
					result = sapdu.buffer;
				}

			} catch (Exception e) {
				e.printStackTrace();
				result = null;
			} catch (Throwable e) {
			}
		}
		return result;
	}

	/**
	 * Gives -2 (parsed from "-2") when power-on fails, 0 on an exception, and otherwise the
	 * SimCardCommands result. The finally block powers off even after the early return.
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
	 * Reads card type and ICCID in one power-on session. A readCardType result of "-1" sets
	 * CARDTYPE "1" and anything else sets "0". An ICCID of "-1" sets the failed code and an empty
	 * ICCID. When power-on fails, retCode is "-2" and CARDTYPE and ICCID keep the values a new
	 * ICCardInfo holds.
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
		Bundle params = new Bundle();
		params.putString("picccard-mode", "h");
		cardManager.removeCard(params);
	}

	@Override
	public boolean cardPowerOn() {
		boolean result = false;
		// Only a resetCard return of 0 counts as a powered card.
		if (cardManager.resetCard() == 0) {
			result = true;
		}
		return result;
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

	/**
	 * Returns -2 when power-on fails, 0 on an exception, and otherwise the SimCardCommands result;
	 * writeImsiAndSms treats only 1 as success.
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
	 * All three reads share one power-on. Each later read runs only if the one before returned
	 * "-1".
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
	 * The early return of "-2" still runs the finally block, so cardPowerOff is called even when
	 * power-on failed. An exception gives "-1".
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
	 * Follows the readSerialNo pattern: "-2" for failed power-on, "-1" on exception, and power-off
	 * in finally on every path.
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
	
}
