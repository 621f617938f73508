/*
 * Opens a data channel to the "service_biz" service for this app and delivers incoming bytes as
 * UTF-8 strings to a DataChannelListener on the main thread. connect binds the proxy, creates the
 * main-looper handler and registers a DataCallback, which posts what 2 messages. handleMessage
 * also routes what 0 and what 1 messages, each carrying a DataResultListener and a String, to
 * onSuccess or onFailure.
 */
package com.renletro.device;

import android.os.Handler;
import android.os.Handler.Callback;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;

import java.io.UnsupportedEncodingException;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.renletro.api.DataChannel;
import com.renletro.api.DataChannel.DataChannelListener;
import com.renletro.api.DataChannel.DataResultListener;
import com.renletro.service.DataService;
import com.renletro.service.DataService.DataServiceStub;
import com.renletro.service.DataServiceCallback.DataCallbackStub;
import com.renletro.service.ServiceLocator;

final class DataChannelImpl implements Callback, DataChannel {
	private DeviceHost context;
	private DataService service;
	private boolean connected = false;
	private Handler handler = null;
	private DataChannelListener listener;

	/**
	 * 创建业务数据传输通道。
	 */
	protected DataChannelImpl(DataChannelListener listener) {
		this.listener = listener;
		context = DeviceHost.getInstance();
		if (context.isAvailable())
			connect();
	}

	/**
	 * 连接到数据通道。
	 */
	void connect() {
		// connected becomes true only after service.connect returns. A missing binder or a
		// RemoteException therefore leaves the channel unconnected, and a later call tries again.
		// Once connected, further calls do nothing. Each successful attempt registers a fresh
		// DataCallback.
		if (context.isReady() && !connected) {
			ServiceLocator locator = context.getServiceLocator();
			try {
				IBinder binder = locator.getService("service_biz");
				if (binder != null) {
					service = DataServiceStub.asInterface(binder);
					handler = null;
					// The handler exists before connect registers DataCallback, so messages the
					// service pushes at once are not dropped.
					handler = new Handler(Looper.getMainLooper(), this);
					service.connect(context.getAppId(), new DataCallback());
					connected = true;
				} else {
					context.reportError(String.format("不支持 %s能力！", "DataChannel"));
				}
			} catch (RemoteException e) {
				ThrowableExtension.printStackTrace(e);
				context.reportError(e.getMessage());
			}
		}
	}

	class DataCallback extends DataCallbackStub {

		@Override
		public void onMessage(byte[] bytes) {
			try {
				// Bytes are decoded as UTF-8 on the binder thread, and only the resulting String
				// crosses to the main thread.
				String result = new String(bytes, "UTF-8");
				if (handler != null) {
					Message msg = handler.obtainMessage(2);
					msg.obj = result;
					handler.sendMessage(msg);
				}
			} catch (UnsupportedEncodingException e) {
				ThrowableExtension.printStackTrace(e);
			}
		}

	}

	@Override
	public boolean handleMessage(Message msg) {
		Object[] data;
		switch (msg.what) {
		case 0: // 发送数据回调。
			data = (Object[]) msg.obj;
			if (data != null) {
				// This local listener shadows the DataChannelListener field. The reply goes to the
				// per-call listener stored in the message.
				DataResultListener listener = (DataResultListener) data[0];
				String result = (String) data[1];
				if (listener != null)
					listener.onSuccess(result);
			} else {
				Log.e("Weipos", "缺少回调类和结果！");
			}
			msg.obj = null;
			break;
		case 1: // 发送数据回调错误。
			data = (Object[]) msg.obj;
			if (data != null) {
				DataResultListener listener = (DataResultListener) data[0];
				String result = (String) data[1];
				if (listener != null)
					listener.onFailure(result);
			} else {
				Log.e("Weipos", "缺少回调类和结果！");
			}
			break;
		case 2:
			String result = (String) msg.obj;
			if (listener != null)
				listener.onMessage(result);
			break;
		}
		return false;
	}

	
}
