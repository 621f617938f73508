/*
 * Wraps an NFCardReader that reads a card from an NFC Tag, and turns on NFC foreground dispatch
 * for the hosting screen. start only enables dispatch; the caller must obtain the Tag itself and
 * pass it to readCardWithIntent. The Context must be an Activity, since enabling dispatch casts it
 * to one.
 */
package com.ai.ced.bluetooth.reader2;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Handler;
import android.widget.Toast;

import cn.com.senter.mediator.NFCardReader;

public class NfcCardReader {

    private Context context;
    private NFCardReader reader;

    public NfcCardReader(Context context, Handler handler) {
        this.context = context;
        reader = new NFCardReader(handler, context);
    }

    public String readCardWithIntent(Tag tag) {
        return reader.readCardWithIntent_Sync(tag);
    }

    public void start() {
        enableForegroundDispatch();
    }

    public void setServerPort(int port) {
        reader.setServerPort(port);
    }


    public void setServerAddress(String host) {
        reader.setServerAddress(host);
    }


    /**
     * 开启前台调度模式
     */
    public boolean enableForegroundDispatch() {
        boolean isOk = false;
        //检查当前设备是否支持NFC功能
        if (context.getSystemService(Context.NFC_SERVICE) == null) {
            Toast.makeText(context, "手机不支持NFC!", Toast.LENGTH_LONG).show();
        } else {
            //判断当前设备NFC是否可用
            NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(context);
            if (nfcAdapter == null || !nfcAdapter.isEnabled()) {
                Toast.makeText(context, "请打开NFC!", Toast.LENGTH_LONG).show();
            } else {
                PendingIntent pendingIntent;
                // The intent targets the Context's own class with SINGLE_TOP, so scanned tags are
                // delivered to the running activity instead of starting a new copy.
                pendingIntent = PendingIntent.getActivity(context, 0, new Intent(context, context.getClass()).addFlags(
                        Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);
                IntentFilter[] filters = new IntentFilter[]{};
                if (nfcAdapter != null) {
                    // Throws ClassCastException if the Context passed to the constructor is not an
                    // Activity.
                    nfcAdapter.enableForegroundDispatch((Activity) context, pendingIntent,
                            filters, null);
                    isOk = true;
                }
            }
        }
        // True only when dispatch was enabled; either toast branch leaves it false.
        return isOk;
    }

    public void onDestroy() {
        // Releases the reader.
        reader.OnDestroy();
    }
}
