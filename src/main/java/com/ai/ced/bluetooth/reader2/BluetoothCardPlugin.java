/*
 * Connects Cordova callbacks to a Bluetooth card reader and an NFC reader for reading ID cards,
 * reading a SIM card's ICCID and writing a SIM card. An ID read, over Bluetooth in readIdCard or
 * over NFC through NfcReadTask, yields a string: a short number is a reader status code that
 * handleReaderCode turns into a "6003" reply, and anything else is card JSON that handleCardJson
 * loads into an IdCardInfo for sendIdCardInfo to format. ID results go to responseCallback, while
 * SIM operations and handler messages use readCallback. The readers share the static handler and
 * the server address set by configureServer.
 */
package com.ai.ced.bluetooth.reader2;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import cn.com.senter.helper.ShareReferenceSaver;

import com.ai.ced.bluetooth.reader.IdcardUtils;
import com.ai.wsl.js.LogUtil;
import com.velsaren.encrylib.EncrylibInterface;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.Executors;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BluetoothCardPlugin  {

	/**
	 * Receives SIM read and write replies and the failures ReaderHandler reports; writeCard,
	 * readIccid and setEncryption each replace it.
	 */
	CallbackContext readCallback;
	private EncrylibInterface encryptor;
	/**
	 * Formats today's date as eight digits, year then month then day, so sendIdCardInfo can
	 * compare it with a card's end date in the same form.
	 */
	private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");

	Activity activity;
	/**
	 * Receives ID-card data and reader status replies; readIdCard and startReading replace it, and
	 * handleReaderCode stays silent while it is null.
	 */
	CallbackContext responseCallback;
	long lastReadTime = 0;
	long lastWriteTime = 0;
	long lastConnectTime = 0;
	/**
	 * The handler is created first because both readers are handed it, and nfcAdapter is null on a
	 * device without NFC. Without a Bluetooth adapter only a toast is shown, so connection and
	 * cardOperator stay null; readIdCard, writeCard, readIccid and release call them unchecked and
	 * so need an adapter.
	 */
	public BluetoothCardPlugin(Activity activity) {
		this.activity = activity;
		handler = new ReaderHandler(activity);
		nfcAdapter = NfcAdapter.getDefaultAdapter(this.activity.getApplicationContext());

		//检查设备是否支持蓝牙
		// 1、获取蓝牙适配器，判断是否为null
		bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

		if (bluetoothAdapter == null) {
			Toast.makeText(activity, "Bluetooth is not available", Toast.LENGTH_LONG).show();
		} else {
			nfcBusy = false;
			stopped = false;
			connection = new NfcCardReader(activity, handler);
			cardOperator = new BluetoothSimReader(activity, handler);
			bluetoothAddress = ShareReferenceSaver.getData(activity, "CN.COM.SENTER.BLUEADDRESS");

			// configureServer runs last because it calls setServerAddress on connection, which
			// must be built by then.
			configureServer();
		}
	}
	int readRetryCount = 0;
	int writeRetryCount = 0;
	int connectRetryCount = 0;
	/**
	 * When non-empty, sendIdCardInfo adds encrypted name, ID number and address using the
	 * encryptor from setEncryption.
	 */
	private String encryptKey;

	/**
	 * Builds an IdCardInfo from reader JSON and passes it to sendIdCardInfo. Type "" becomes card
	 * type "0" and "J" becomes "5" with pass and issue numbers; "I" and any other type keep card
	 * type "", which sendIdCardInfo answers with "9999". For "I" the ethnicity key is stored as
	 * the address under the label 国籍. A missing key stops parsing where it occurs, yet the photo
	 * is still decoded and the partial record sent.
	 */
	private void handleCardJson(String json) {
		try{
			IdCardInfo idCardInfo = new IdCardInfo();
			// Fixed 20480-byte photo buffer; bytes past the avatar stay zero, and an avatar with
			// more entries throws out of the loop into the outer catch, so nothing is sent.
			byte[] photoBytes = new byte[20 * 1024];
			
			try {
				JSONObject jsonObject = new JSONObject(json);
				String type = jsonObject.getString("type");
				if(type.equals("I")) {
					idCardInfo.setName(jsonObject.getString("name"));
					idCardInfo.setEnglishName(jsonObject.getString("enname"));
					idCardInfo.setNationLabel("");
					idCardInfo.setAddressLabel("国籍");
					idCardInfo.setNationName("");
					idCardInfo.setAddress(jsonObject.getString("ethnicity"));
					idCardInfo.setIssueNo("");
					idCardInfo.setPassNo("");
					idCardInfo.setCardType("");
				} else if(type.equals("")) {
					idCardInfo.setNationLabel("民族");
					idCardInfo.setAddressLabel("住址");
					idCardInfo.setName(jsonObject.getString("name"));
					idCardInfo.setAddress(jsonObject.getString("address"));
					idCardInfo.setNationName(jsonObject.getString("ethnicity"));
					idCardInfo.setIssueNo("");
					idCardInfo.setPassNo("");
					idCardInfo.setCardType("0");
				} else if(type.equals("J")) {
					idCardInfo.setNationLabel("民族");
					idCardInfo.setAddressLabel("住址");
					idCardInfo.setName(jsonObject.getString("name"));
					idCardInfo.setAddress(jsonObject.getString("address"));
					idCardInfo.setNationName(jsonObject.getString("ethnicity"));
					idCardInfo.setIssueNo(jsonObject.getString("numberofissue"));
					idCardInfo.setPassNo(jsonObject.getString("passnumber"));
					idCardInfo.setCardType("5");
				}
				idCardInfo.setSex(jsonObject.getString("gender"));
				idCardInfo.setBirth(jsonObject.getString("birth"));
				idCardInfo.setCardNo(jsonObject.getString("cardNo"));
				idCardInfo.setAuthority(jsonObject.getString("authority"));
				idCardInfo.setValidPeriod(jsonObject.getString("period"));
				JSONArray photoArray = jsonObject.getJSONArray("avatar");
				int photoLength =  photoArray.length();
				for(int i = 0 ; i < photoLength ; i ++) {
					int j = photoArray.getInt(i);
					// The cast keeps the low eight bits, so 255 and -1 both become byte -1.
					photoBytes[i] = (byte)j;
				}
				
			} catch (JSONException e) {
				
				e.printStackTrace();
			}
			
			InputStream is = null;
			try {
				Log.e("", "图片成功");
				
				BitmapFactory.Options opts = new BitmapFactory.Options();
                opts.inSampleSize = 1;
				is = new ByteArrayInputStream(photoBytes);
				// The SoftReference is read back at once, so bitmap is simply the decode result,
				// or null when the bytes are not an image.
				Bitmap bitmap = new SoftReference<Bitmap>(BitmapFactory.decodeStream(is, null, opts)).get();
				idCardInfo.setPhoto(IdcardUtils.bitmapToBase64(bitmap));
				sendIdCardInfo(idCardInfo);

				Log.e("", "图片成功");
			} catch (Exception e1) {
				e1.printStackTrace();
			} finally {
				try {
					if (is != null) {
						is.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}catch (Exception e){
			e.printStackTrace();
		}
	}


	/**
	 * Sends an OK result with keepCallback set, so the same JavaScript callback stays open for
	 * later replies, such as a status code followed by card data; callbackContext must be
	 * non-null.
	 */
	private void sendResponse(JSONObject responseJson, CallbackContext callbackContext) {
		LogUtil.logDebug("BluetoothDevicePlugin", "sendRespInfo......" + responseJson.toString());
		PluginResult result = new PluginResult(PluginResult.Status.OK, responseJson);
		result.setKeepCallback(true);
		callbackContext.sendPluginResult(result);
	}




	String pendingJson="";
	String pendingData="";

	/**
	 * Maps a reader status code to a "6003" reply on responseCallback: 1 asks to place the card,
	 * -1 server connection failed, 2 and 4 read failed, 3 network timeout, 5 photo decode failed,
	 * -2 no result. Other numbers such as 0 send nothing, and a non-numeric string throws
	 * NumberFormatException.
	 */
	private void handleReaderCode(String data) {
		switch (Integer.parseInt(data)) {
			case 1:
				Log.i("", "请放置身份证!");
				if(responseCallback!=null){
					sendCodeResponse("6003", "请放置身份证!", responseCallback);
				}
				break;
			case -1:
				Log.i("", "服务器连接失败!");
				if(responseCallback!=null){
					sendCodeResponse("6003", "服务器连接失败!", responseCallback);
				}
				break;
			case 2:
				Log.i("", "读卡失败!");
				if(responseCallback!=null){
					sendCodeResponse("6003", "读卡失败!", responseCallback);
				}
				break;
			case 3:
				Log.i("", "网络超时!");
				if(responseCallback!=null){
					sendCodeResponse("6003", "网络超时!", responseCallback);
				}
				break;
			case 4:
				Log.i("", "读卡失败!");
				if(responseCallback!=null){
					sendCodeResponse("6003", "读卡失败!", responseCallback);
				}
				break;
			case 5:
				Log.i("", "照片解码失败!");
				if(responseCallback!=null){
					sendCodeResponse("6003", "照片解码失败!", responseCallback);
				}
				break;
			case -2:
				Log.i("", "无返回结果!");
				if(responseCallback!=null){
					sendCodeResponse("6003", "无返回结果!", responseCallback);
				}
				break;
			default:
				break;
		}
	}
	/**
	 * Tells status codes from card data by trying Integer.parseInt: "3" parses and becomes a
	 * timeout reply, while "{...}" throws NumberFormatException and the catch hands it to
	 * handleCardJson. A null result is answered directly with "9999" on callBack.
	 */
	private void handleReadResult(String result,CallbackContext callBack) {
		try {
			if(result==null){
				sendCodeResponse("9999", "无法读取信息请重试!", callBack);
			} else {
				// a plain number is a reader status code, anything else is the card JSON
				Integer.parseInt(result);
				handleReaderCode(result);
			}
		} catch (Exception e) {
			handleCardJson(result);
		}

	}
	/**
	 * Counts bytes before the first zero and adds one for the terminator, so {0x41,0x42,0,0} gives
	 * 3. With no zero it returns length + 1, e.g. {1,2} gives 3; null or empty gives 0.
	 */
	public int nullTerminatedLength(byte[] byteArray) {
		if (byteArray == null || byteArray.length == 0)
			return 0;
		int len = 0;
		while (len < byteArray.length && byteArray[len] != 0) {
			len++;
		}
		return len + 1;
	}

	/**
	 * Restarts connection when startReading has set reading, creates and configures connection
	 * when the constructor left it null, then enables NFC reader mode for NFC-A and NFC-B tags.
	 */
	public void startNfcReader(){
		if(reading &&connection != null) {
			connection.start();
		}
		if(connection == null) {
			Log.d("","激活");
			connection = new NfcCardReader(activity, handler);
			configureServer();
		}

		// Reader mode is skipped on a device without NFC, leaving only the connection setup above.
		if (nfcAdapter != null)
			nfcAdapter.enableReaderMode(activity, new NfcAdapter.ReaderCallback() {
				@Override
				public void onTagDiscovered(Tag tag) {
					// A tag starts a task only while none is pending; nfcTask returns to null when
					// the task's result is handled, so tags arriving in the meantime are ignored.
					if(nfcTask== null){
						// Each discovered tag gets a new cached thread pool to run on; the empty
						// Void array is what doInBackground receives.
						nfcTask = new NfcReadTask(tag).executeOnExecutor(Executors.newCachedThreadPool(), new Void[0]);
						Log.d("nfcTask", nfcTask+"");
					}

				}
			}, nfcReaderFlags, null);
	}

	/**
	 * Formats a card for responseCallback: birth YYYY年MM月DD日 becomes YYYYMMDD, nation "01/汉" gives
	 * code "01" and name "汉", and a period YYYY.MM.DD-YYYY.MM.DD gives start and end as YYYYMMDD.
	 * An empty card type yields "9999" instead.
	 */
	public void sendIdCardInfo(IdCardInfo idCardInfo) {
		try {
			if(!idCardInfo.getCardType().equals("")){
				JSONObject o = new JSONObject();
				JSONObject data = new JSONObject();
				o.put("respCode","0000");
				o.put("respDesc","信通读取身份证成功");
				data.put("name",idCardInfo.getName());
				// Only the exact string 男 maps to sexCode "1"; anything else, including an empty
				// sex, gives "0".
				data.put("sexCode",idCardInfo.getSex().equals("男")?"1":"0");
				data.put("sexName",idCardInfo.getSex());
				data.put("birth",idCardInfo.getBirth()
						.replace("年","")
						.replace("月","")
						.replace("日","").replace(" ",""));
				// the reader gives the nation as "code/name" where the card holds a code
				String[] nation = idCardInfo.getNationName().split("/");
				data.put("nationCode",nation.length > 1 ? nation[0] : "");
				data.put("nationName",nation[nation.length - 1]);
				data.put("address",idCardInfo.getAddress());
				data.put("idNum",idCardInfo.getCardNo());
				data.put("signOffice",idCardInfo.getAuthority());
				// aaa[1] needs a "-" in the period; otherwise the ArrayIndexOutOfBoundsException
				// is caught below and no reply goes out.
				String[] aaa = idCardInfo.getValidPeriod().split("-");
				data.put("usefulStartDate",aaa[0].replace(".",""));
				data.put("usefulEndDate",aaa[1].replace(".",""));
				String nowDate = dateFormat.format(new Date());
				// A false flag takes the expired branch below; IdcardUtils receives the end date
				// and today in the same eight-digit form.
				boolean flag = IdcardUtils.isNotExpired(aaa[1].replace(".",""),nowDate);

				data.put("cardType",idCardInfo.getCardType());
				data.put("passNo",idCardInfo.getPassNo());
				data.put("issueNo",idCardInfo.getIssueNo());
				data.put("pic",idCardInfo.getPhoto());
				// encryptor must be set whenever encryptKey is, since both come from
				// setEncryption. Spaces are removed from name and address, not from the ID number,
				// before encrypting.
				if(!TextUtils.isEmpty(encryptKey)){
					Log.d("BluetoothDevicePlugin","encryptKey is set");
					String name = encryptor.encryptData(encryptKey,idCardInfo.getName().replaceAll(" ",""));
					String idNum = encryptor.encryptData(encryptKey,idCardInfo.getCardNo());
					String address = encryptor.encryptData(encryptKey,idCardInfo.getAddress().replaceAll(" ",""));
					data.put("nameEncript",name);
					data.put("idNumEncript",idNum);
					data.put("addressEncript",address);

				}

				if(!flag){
					//过期
					o = new JSONObject();
					o.put("data",data);
					o.put("respCode","0100");
					o.put("respDesc","身份证已过期，不允许办理此业务!");
				}else{
					//未过有效期
					o.put("data",data);
				}
				sendResponse(o,responseCallback);
			}else{
				JSONObject o = new JSONObject();
				o.put("respCode","9999");
				o.put("respDesc","读取身份证失败外国人身份证不支持");
				sendResponse(o,responseCallback);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sets the key and encryptor used by sendIdCardInfo and also replaces readCallback, so later
	 * ReaderHandler failures go to this callback.
	 */
	public void setEncryption(String _encryptKey,EncrylibInterface _encryptor,CallbackContext callback){
		this.encryptKey = _encryptKey;
		this.encryptor = _encryptor;
		this.readCallback  = callback;
	}

	/**
	 * Handles reader messages on the Looper of the thread that built the plugin. Only 113
	 * (connection failed), 90000009 (cannot read) and 90000001 (server unreachable) reply, each
	 * with "6005" on readCallback; the other codes only log. The activity is held weakly, and
	 * messages arriving after it is collected are ignored.
	 */
	class ReaderHandler extends Handler
	{
		private WeakReference<Activity> activityRef;

		public ReaderHandler(Activity activity) {
			this.activityRef = new WeakReference(activity);
		}

		@Override
		public void handleMessage(Message message)
		{
			try {
				Activity activity = this.activityRef.get();
				if (activity != null)
					switch (message.what) {
						case 128:
							String msg = (String)message.obj;
							Log.i("", msg+"断开连接成功");
							String susMsg = msg+"断开连接成功!";
							break;
						case 129:
							String failMsg = (String)message.obj;
							Log.i("", failMsg+"断开连接失败");
							String failmessage = failMsg+"断开连接失败!";
							break;
						case 113:
							String msgstr = (String)message.obj;
							Log.i("", msgstr+"连接失败!");
							String readFailMessage = msgstr+"连接失败!";
							if(readCallback!=null)
								sendCodeResponse("6005",readFailMessage,readCallback);
							break;
						case 112:
							String susstr = (String)message.obj;
							Log.i("", susstr+"连接成功!");
							String susMessage = susstr+"连接成功!";
							// For 112 the failure text is only logged, and only when readCallback
							// is null.
							if(readCallback==null){
								Log.i("", susstr+"连接失败!");
							}
							break;

						case 144:
							String linkstr = (String)message.obj;
							Log.i("", linkstr+"连接成功!");
							String linkMessage = linkstr+"连接成功!";
							break;

						case 20000002:
							// 20000002 expects an Integer in obj; anything else raises
							// ClassCastException, which the catch below logs.
							int process = (Integer)message.obj;
							Log.i("", "正在读卡......");
							break;
						case 10000001:
							Log.i("", "正在读卡......");
							break;

						case 90000009:

							Log.i("", "无法读取信息请重试!");
							if(readCallback!=null){
								sendCodeResponse("6005", "无法读取信息请重试!", readCallback);
							}
							break;
						case 90000001:
							Log.i("", "服务器连接失败! 请检查网络。");
							if(readCallback!=null){
								sendCodeResponse("6005", "服务器连接失败! 请检查网络。", readCallback);
							}
							break;
					}
			}catch (Exception e){
				e.printStackTrace();
				System.out.println("MyHandler..."+e.getMessage());
			}
		}
	}

	/**
	 * Wraps code and description into {respCode, respDesc} for sendResponse; a JSONException is
	 * only logged, and callback must be non-null.
	 */
	public void sendCodeResponse(String code,String desc,CallbackContext callback) {
		try {
			Log.d("BluetoothDevicePlugin", "sendRespInfo......" + desc+"-"+code);
			System.out.println("callbackContext......" + desc+"-"+code);
			JSONObject o = new JSONObject();
			o.put("respCode", code);
			o.put("respDesc", desc);
			sendResponse(o,callback);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}


	/**
	 * Rejects a null or empty mac with "6004", then registers the device with cardOperator and
	 * returns if that fails, sending nothing from here. readCard blocks the calling thread; only
	 * the result handling moves to the UI thread.
	 */
	public void readIdCard(String mac,final CallbackContext callback) {
		this.responseCallback  = callback;
		if(mac==null){
			if(responseCallback!=null){
				sendCodeResponse("6004", "请选择蓝牙设备，再读卡!", responseCallback);
			}
			return;
		}else{
			if(mac.length()<=0){
				if(responseCallback!=null){
					sendCodeResponse("6004", "请选择蓝牙设备，再读卡!", responseCallback);
				}
				return;
			}
		}
		if(!cardOperator.registerBlueCard(mac)){
			return;
		}
		final String data = cardOperator.readCard();
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Reads responseCallback when the Runnable runs, so a readIdCard or startReading
				// call in between redirects the reply.
				handleReadResult(data,responseCallback);
			}
		});
	}

	/**
	 * Marks reading so a later startNfcReader restarts connection, and clears nfcBusy before
	 * starting connection now.
	 */
	public void startReading(CallbackContext callback){
		this.responseCallback = callback;
		reading = true;
		nfcBusy = false;
		if(connection != null) {
			connection.start();
		}
	}

	/**
	 * Host and port are loaded only while serverHost is empty. Stored preferences fall back to
	 * "senter-online.cn" and 10002, and a non-numeric stored port throws NumberFormatException.
	 * connection must already exist; cardOperator is null on a device without Bluetooth.
	 */
	public void configureServer() {
		if(serverHost.length() <= 0) {
			if(ShareReferenceSaver.getData(activity, "CN.COM.SENTER.SERVER_KEY1").trim().length() <= 0)
				serverHost = "senter-online.cn";
			else
				serverHost = ShareReferenceSaver.getData(activity, "CN.COM.SENTER.SERVER_KEY1");
			if(ShareReferenceSaver.getData(activity, "CN.COM.SENTER.PORT_KEY1").trim().length() <= 0)
				serverPort = 10002;
			else
				serverPort = Integer.valueOf(ShareReferenceSaver.getData(activity, "CN.COM.SENTER.PORT_KEY1"));
		}
		if (cardOperator != null) {
			cardOperator.setServerAddress(serverHost);
			cardOperator.setServerPort(serverPort);
		}
		connection.setServerAddress(serverHost);
		connection.setServerPort(serverPort);
	}

	/**
	 * 写卡
	 */
	public void writeCard(String mac,String imsi,String smsCenterNo,final CallbackContext callback) {
		// Checks run in order SMS center number, IMSI, then mac, each answering "6003" when null
		// or empty; callback must be non-null.
		this.readCallback  = callback;
		if(smsCenterNo==null){
			sendCodeResponse("6003", "请输入短信中心号码，再写卡!",readCallback);
			return;
		}else{
			if(smsCenterNo.length()<=0){
				sendCodeResponse("6003", "请输入短信中心号码，再写卡!",readCallback);
				return;
			}
		}
		if(imsi==null){
			sendCodeResponse("6003", "请输入IMSI，再写卡!",readCallback);
			return;
		}else{
			if(imsi.length()<=0){
				sendCodeResponse("6003", "请输入IMSI，再写卡!",readCallback);
				return;
			}
		}
		if(mac==null){
			sendCodeResponse("6003", "请选择蓝牙设备，再读卡!",readCallback);
			return;
		}else{
			if(mac.length()<=0){
				sendCodeResponse("6003", "请选择蓝牙设备，再读卡!",readCallback);
				return;
			}
		}
		if(!cardOperator.registerBlueCard(mac)){
			return;
		}
		String code;
		String desc;
		// A result of 1 maps to "0000", -1 to a wrong SMS center number reply, and 0 or any other
		// value to "9999" write failed.
		switch (cardOperator.writeSimCard(imsi, smsCenterNo)) {
			case -1:
				code = "9999";
				desc = "短信中心号码不对";
				break;
			case 0:
				code = "9999";
				desc = "写卡失败!";
				break;
			case 1:
				code = "0000";
				desc = "写卡成功!";
				break;
			default:
				code = "9999";
				desc = "写卡失败!";
				break;
		}
		sendCodeResponse(code, desc, readCallback);
	}



	/**
	 * 读卡
	 */
	public void readIccid(String mac,String _mobileNo,String _verifyToken,final CallbackContext callback) throws JSONException {
		// Clears reading, so startNfcReader does not restart connection until startReading runs
		// again. A null or empty mac answers "6002" and a failed simInit "9999".
		this.readCallback  = callback;
		reading = false;
		JSONObject resultObj = new JSONObject();
		if(mac==null){
			sendCodeResponse("6002", "请选择蓝牙设备，再读卡!",readCallback);
			return;
		}else{
			if(mac.length()<=0){
				sendCodeResponse("6002", "请选择蓝牙设备，再读卡!",readCallback);
				return;
			}
		}
		if(!cardOperator.registerBlueCard(mac)){
			return;
		}
		if(!cardOperator.simInit()){
			sendCodeResponse("9999", "读卡操作初始化失败!", readCallback);
			return;
		}
		byte[] pResp = new byte[128];
		//0是白卡，1是成卡
		String type = "";
		// readSimIccid fills pResp and returns 0 for a blank card, 1 for a finished card, -1 on
		// failure; any other value leaves type empty yet still reports success.
		int result = cardOperator.readSimIccid(pResp);
		switch (result) {
			case 0:
				type = "白卡";
				break;
			case 1:
				type = "成卡";
				break;
			case -1:
				type = "读卡失败";
				break;
			default:
				break;
		}
		int i =nullTerminatedLength(pResp);
		byte[] bb = new byte[i];
		System.arraycopy(pResp, 0, bb, 0, i);
		// The ICCID string comes from the whole 128-byte buffer with NUL characters removed, so
		// "123\0\0" becomes "123".
		String ic =new String(pResp).toString();
		ic = ic.replace("\0","");
		if(type.equals("读卡失败")){
			resultObj.put("respCode", "9999");
			resultObj.put("respDesc", "读卡失败");
		}else{
			resultObj.put("respCode", "0000");
			resultObj.put("respDesc", "信通读取iccid成功");
			JSONObject data = new JSONObject();
			data.put("iccid",ic);
			data.put("strcardtype",type);
			resultObj.put("data", data);
		}
		sendResponse(resultObj,readCallback);
		Log.d("writeCardBlueTooth",new String(pResp)+ " 卡类型: "+type);
	}
	/**
	 * Reads one NFC tag off the UI thread: onPreExecute posts 10000001, doInBackground calls
	 * connection.readCardWithIntent, and onPostExecute passes the string to handleResult on the UI
	 * thread.
	 */
	private class NfcReadTask extends AsyncTask{

		private Tag tag = null;
		public NfcReadTask(Tag tag){
			this.tag = tag;
		}
		protected String readTag(Void... args){
			return connection.readCardWithIntent(tag);
		}
		//读取卡中身份信息
		protected void handleResult(String readRespStr){
			// An empty result posts 90000009, which ReaderHandler answers with "6005" on
			// readCallback. Each branch clears nfcTask so the next tag can start a task.
			if(TextUtils.isEmpty(readRespStr)){
				handler.sendEmptyMessage(90000009);
				nfcTask = null;
			}
			else{
				// Two characters hold every code handleReaderCode knows, such as "-2" or "5";
				// longer strings go to handleCardJson.
				if(readRespStr.length()<=2){
					handleReaderCode(readRespStr);
					nfcTask = null;
				}else{
					handleCardJson(readRespStr);
					nfcTask = null;
					super.onPostExecute(readRespStr);
				}
			}
		}
		@Override
		protected void onPreExecute() {
			handler.sendEmptyMessage(10000001);
			super.onPreExecute();
		}
		@Override
		protected Object doInBackground(Object[] params) {
			// The cast holds because startNfcReader passes a Void[] as the whole argument array.
			return readTag((Void[]) params);
		}
		@Override
		protected void onPostExecute(Object results) {
			handleResult((String)results);
		}
	}
	/**
	 * NDEF checking is skipped, so a tag is handed over without the platform probing it for NDEF
	 * data.
	 */
	public static int nfcReaderFlags = NfcAdapter.FLAG_READER_NFC_A | NfcAdapter.FLAG_READER_NFC_B | NfcAdapter.FLAG_READER_SKIP_NDEF_CHECK;

	private NfcAdapter nfcAdapter;


	public NfcCardReader connection = null;
	private BluetoothSimReader cardOperator = null;
	/**
	 * Non-null while an NfcReadTask is pending; startNfcReader ignores tags until handleResult
	 * clears it.
	 */
	private AsyncTask<Void, Void, String> nfcTask = null;
	private boolean nfcBusy;
	private boolean stopped;

	private BluetoothAdapter bluetoothAdapter = null;

	private int readerState = 1;
	private String bluetoothAddress = null;
	private boolean readerReady = false;

	private PowerManager.WakeLock wakeLock = null;
	private String serverHost = "";
	private int serverPort = 0;
	/**
	 * Static, so each new plugin replaces the handler used by every instance; release clears its
	 * queued messages.
	 */
	public static Handler handler;
	/**
	 * Set by startReading, cleared by readIccid, and read by startNfcReader.
	 */
	private boolean reading;
	/**
	 * Calls onDestroy on both readers, which must be non-null, then drops queued handler messages
	 * and posted callbacks.
	 */
	public void release(){
		connection.onDestroy();
		cardOperator.onDestroy();
		if(handler!= null){
			handler.removeCallbacksAndMessages(null);
		}



	}

}
