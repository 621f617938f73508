package com.cyrelio.sdk.bt;

import android.content.Context;
import android.util.Base64;

import com.brisara.client.IdCardItem;
import com.brisara.client.ReaderClient;
import com.cyrelio.sdk.IDCardItem;
import com.cyrelio.sdk.KaerReadClient;
import com.cyrelio.sdk.utils.SharedConfig;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The SDK's client for its Bluetooth reader: the reader's own operations through com.brisara.client.ReaderClient,
 * the card's decoding through the decode server (KaerReadClient). Codes are CardCode's.
 */
public class BtReadClient extends KaerReadClient {

	private static BtReadClient instance;
	private ReaderClient reader;
	private final JSONObject app = new JSONObject();

	public static synchronized BtReadClient getInstance() {
		if (instance == null) {
			instance = new BtReadClient();
		}
		return instance;
	}

	/** Keeps the app's credentials and the decode server's address (settings "host" and "port"); 1 when done. */
	public int init(Context context, String appId, int babyType, String appKey, String appSecret, boolean wss) {
		SharedConfig config = SharedConfig.getInstance(context);
		setServer(config.readString("host", "localhost"), config.readInt("port", 6890), wss, appSecret);
		try {
			app.put("appId", appId).put("appKey", appKey).put("babyType", babyType);
		} catch (JSONException e) {
			return 5;
		}
		if (reader == null) {
			reader = new ReaderClient(context);
		}
		return 1;
	}

	public boolean connectBt(String mac) {
		boolean connected = reader != null && reader.connectDevice(mac);
		if (clientCallback instanceof OnBluetoothListener) {
			((OnBluetoothListener) clientCallback).connectResult(connected);
		}
		return connected;
	}

	/** Reads the card on the reader and has the decode server decode it. */
	public IDCardItem readCert(int protocolType) {
		if (reader == null) {
			return new IDCardItem(3);
		}
		IdCardItem card = reader.readIdCard();
		if (!card.decoded) {
			return new IDCardItem(card.errorCode == 3 ? 3 : 2);
		}
		try {
			return decode(new JSONObject(app.toString()).put("protocolType", protocolType)
					.put("text", Base64.encodeToString(card.textBytes, Base64.NO_WRAP))
					.put("wlt", Base64.encodeToString(card.photoBytes, Base64.NO_WRAP)).toString());
		} catch (JSONException e) {
			return new IDCardItem(5);
		}
	}

	/** Writes the IMSI, and a second one when given (15 digits each), to the blank SIM: 1, or 65 no blank SIM. */
	public int WriteIMSI(byte[] imsi, byte[] second) {
		return reader == null ? -2 : reader.writeData(imsi, second);
	}

	/** Writes the SMS centre (11 digits) to the SIM: 1 when done. */
	public int WriteSMSC(String smsc, byte type) {
		return reader == null ? -2 : reader.setDeviceString(smsc, type);
	}

	/** The SIM's ICCID; "" when not connected, null when the reader gives none. */
	public String readICCID() {
		return reader == null ? "" : reader.readReaderSerial();
	}
}
