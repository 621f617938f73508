/*
 * Requests photos through "service_photograph" and hands results to a PhotographListener on the
 * main thread. initService creates a main-looper handler before registering PhotographCallback.
 * onPhotoReady runs on the binder thread and turns each result into a message. handleMessage then
 * calls onPhotoResult with the success code and either image bytes or a String.
 */
package com.renletro.device;

import android.os.Handler;
import android.os.Handler.Callback;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import org.apache.http.util.ByteArrayBuffer;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.renletro.api.PhotographManager;
import com.renletro.api.PhotographManager.PhotographListener;
import com.renletro.photograph.PhotographService;
import com.renletro.photograph.PhotographService.PhotographServiceStub;
import com.renletro.photograph.PhotographServiceCallback.PhotographCallbackStub;
import com.renletro.service.ServiceLocator;

/**
 * 拍照管理类。
 */
@SuppressWarnings("unused")
final class PhotographManagerImpl implements Callback, PhotographManager {
	private DeviceHost context;
	private PhotographService photographService;
	private PhotographListener listener;
	private Handler handler = null;
	private PhotographCallback callback = new PhotographCallback();

	/**
	 * 创建拍照管理。
	 */
	protected PhotographManagerImpl(PhotographListener listener) {
		this.listener = listener;
		context = DeviceHost.getInstance();
		if (context.isAvailable())
			initService();
	}

	private void initService() {
		ServiceLocator locator = context.getServiceLocator();
		try {
			IBinder binder = locator.getService("service_photograph");
			if (binder != null) {
				photographService = PhotographServiceStub.asInterface(binder);
				handler = null;
				handler = new Handler(Looper.getMainLooper(), this);
				photographService.registerCallback(callback);
			} else {
				context.reportError(String.format("不支持 %s能力！", "Photograph"));
			}
		} catch (RemoteException e) {
			ThrowableExtension.printStackTrace(e);
			context.reportError(e.getMessage());
		}
	}

	

	@Override
	public boolean handleMessage(Message msg) {
		if (listener != null) {
			byte[] imgs = null;
			String path = null;
			// A byte[] payload is passed as the image. A String payload, which is either the
			// service's result or an error text set in onPhotoReady, arrives in the path argument.
			if (msg.obj instanceof byte[])
				imgs = (byte[]) msg.obj;
			else if (msg.obj instanceof String)
				path = (String) msg.obj;
			listener.onPhotoResult(msg.arg1, imgs, path);
		}
		return false;
	}

	class PhotographCallback extends PhotographCallbackStub {

		@Override
		public void onPhotoReady(int success, String result) {
			if (handler != null) {
				final Message msg = handler.obtainMessage(0);
				msg.arg1 = success;
				// With success 1 the result is a file path, and the file is read whole into memory
				// and then deleted. A null path or a missing file turns the message into a
				// failure, with arg1 set to 0 and an explanatory text. Any other code passes the
				// result string through unchanged.
				if (success == 1) {
					if (result != null) {
						final File imgFile = new File(result);
						if (imgFile.exists()) {
							final ByteArrayBuffer baf = new ByteArrayBuffer(0);
							FileInputStream fis = null;
							try {
								fis = new FileInputStream(imgFile);
								byte[] buff = new byte[1024]; // Buffer 字节
								int len = 0;
								// The loop ends when read returns -1 at end of file, and it also
								// stops on 0. ByteArrayBuffer starts at capacity 0 and grows as
								// chunks are appended.
								while ((len = fis.read(buff)) > 0) {
									baf.append(buff, 0, len);
								}

								msg.obj = baf.toByteArray();
							} catch (Exception e) {
								// If reading fails, obj stays unset, so the listener gets success
								// 1 with neither image nor path.
								ThrowableExtension.printStackTrace(e);
							} finally {
								if (fis != null) {
									try {
										fis.close();
									} catch (IOException e) {
										ThrowableExtension.printStackTrace(e);
									}
								}
								// This sits in finally, so the file is deleted whether or not
								// reading succeeded.
								imgFile.delete(); //删除文件；
							}
						} else {
							msg.arg1 = 0;
							msg.obj = "照片文件不存在！";
						}
					} else {
						msg.arg1 = 0;
						msg.obj = "照片保存失败！";
					}
				} else {
					msg.obj = result;
				}
				handler.sendMessage(msg);
			}
		}

	}
}
