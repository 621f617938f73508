/*
 * Handles one barcode-result broadcast. It reads the "code" string extra and unregisters itself
 * from the Context given at construction. It then reports either the scanned text through
 * onMessage or an empty result through onSuccess on the ScanCallback. A RemoteException thrown by
 * the callback is printed and not rethrown.
 */
package com.tormerix.bridge;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.RemoteException;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.renletro.log.LogUtil;
import com.renletro.scan.ScanCallback;

  public class BarcodeReceiver extends BroadcastReceiver{
       private ScanCallback callback = null;
       private Context context;
       private BarcodeReceiver nextReceiver = null;

       
       public BarcodeReceiver(ScanCallback callback, Context context){
           this.callback = callback;
           this.context = context;
       }

        @Override
        public void onReceive(Context receiverContext, Intent data) {
          LogUtil.info(getClass(), "进入BarcodeBroadcastReceiver");
          LogUtil.info(getClass(), "接收广播BarcodeResultAction");
          String code = data.getStringExtra("code");
          LogUtil.info(getClass(), code);
          // Unregistering before the callback makes this instance handle a single broadcast. The
          // Context used here must be the one it was registered on, or Android throws
          // IllegalArgumentException.
          context.unregisterReceiver(this);
          try {
              if (code != null && !code.equals("")) {
                  LogUtil.info(getClass(), "回调扫描结果给上层");
                  callback.onMessage(code);
              } else {
                  LogUtil.info(getClass(), "onFinish");
                  callback.onSuccess();
              }
          } catch (RemoteException e) {
              ThrowableExtension.printStackTrace(e);
          }
        }
  }
