/*
 * Turns result codes posted to its Handler into either a listener callback or a message dialog.
 * Every message first sets responded and dismisses any open dialog; codes 0 and 6 clear reading
 * and hand the IdentityCard2 in msg.obj to the listener. Failure codes report an all-null result
 * when silent is set, and otherwise show a dialog with fixed text or the String in msg.obj.
 * setListener must run before any message arrives, since the handler calls the listener directly.
 */
package com.ai.ced.bluetooth.reader;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.pelvobex.reader.IdentityCard2;

public class BluetoothBusiness {
	protected Context context;

	private 		String			tag = "Busi_Idcard_device";
	private 		BusinessCallback listener;
	private String title = "提示";
	
	public BluetoothBusiness(Context c) {
		this.context = c;
	}
	
	public void setListener(BusinessCallback l) {
		this.listener = l;
	}
	protected boolean responded = false;
	public boolean reading = false;
	public boolean retry = false;

	public boolean silent = false;
	/**
	 * Created without a Looper argument, so it binds to the looper of the thread that constructs
	 * this object.
	 */
	public Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			responded = true;
			DialogUtils.dismiss();
			switch (msg.what) {
				case 0:
				case 6: // 读卡自动读取的信息
					reading = false;
					IdentityCard2 id = (IdentityCard2) msg.obj;
					listener.onResult(id, null, null);
					break;
				// When not silent, code 3 only closes the dialog and reports nothing.
				case 3:
					if (silent) {
						listener.onResult(null, null, null);
					}
					break;
				case 2:
					if (silent) {
						listener.onResult(null, null, null);
					} else {
						DialogUtils.showMessage(context, title, "识别失败！");
					}
					break;
				case -3:
				case -4:
				case -5:
				case -6:
				case -7:
				case -8:
					if (silent) {
						listener.onResult(null, null, null);
					} else {
						System.out.println("msg.what=" + msg.what + "msg.org="+msg.obj);
						// These codes expect a String in msg.obj; any other type throws
						// ClassCastException here.
						String rel = (String )msg.obj;
						DialogUtils.showMessage(context, title, rel);
					}
					break;
				case -1:
				case -2:
				case -9:
				case -10:
				case -11:
				case -12:
					if (silent) {
						listener.onResult(null, null, null);
					} else {
						System.out.println("msg.what=" + msg.what + "msg.org="+msg.obj);
						String rel = (String )msg.obj;
						DialogUtils.showMessage(context, title, rel);
					}
					break;
				case 4:
					if (silent) {
						listener.onResult(null, null, null);
					} else {
						String rel = (String )msg.obj;
						// An empty reply or the literal "anyType{}" falls back to a generic
						// failure text.
						rel = (TextUtils.isEmpty(rel) ||"anyType{}".equals(rel)) ? "读取失败。" : rel;
						DialogUtils.showMessage(context, title, rel);
					}
					break;
				case 5:
					if (silent) {
						listener.onResult(null, null, null);
					} else {
						DialogUtils.showMessage(context, title, "身份验证超时");
					}
					break;
			}
		}
	};
}
