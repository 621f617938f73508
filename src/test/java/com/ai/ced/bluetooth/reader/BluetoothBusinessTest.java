/*
 * Checks how BluetoothBusiness's handler treats each message code. Code 6 hands the card to the
 * listener and clears reading, and the failure codes show an alert dialog. In silent mode no
 * dialog is shown and the listener gets null instead.
 */
package com.ai.ced.bluetooth.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;

import com.pelvobex.reader.IdentityCard2;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class BluetoothBusinessTest {

    private final List<IdentityCard2> results = new ArrayList<>();
    private BluetoothBusiness business;

    /** What the message shows, or null when it shows nothing. */
    private String show(int what, Object obj) {
        // Dismissing first stops an earlier dialog that is still showing from being read as this
        // message's, which would happen when this message shows nothing.
        DialogUtils.dismiss();
        business.handler.obtainMessage(what, obj).sendToTarget();
        // Idling the main looper runs the handler before the dialog is inspected.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null || !dialog.isShowing() ? null : shadowOf(dialog).getMessage().toString();
    }

    @Test
    public void showsOrForwardsEachCode() {
        business = new BluetoothBusiness(Robolectric.buildActivity(Activity.class).setup().get());
        business.setListener((id, fingerPrint, fingerPrintCharacter) -> results.add(id));
        IdentityCard2 card = new IdentityCard2();
        business.reading = true;
        assertNull(show(6, card));
        assertFalse(business.reading);
        assertEquals(List.of(card), results);
        assertEquals("识别失败！", show(2, null));
        // Code 3 shows no dialog even when silent is off.
        assertNull(show(3, null));
        // For code 4, the text anyType{} is replaced by a fixed message, while any other text is
        // shown as given.
        assertEquals("读取失败。", show(4, "anyType{}"));
        assertEquals("证件已过期", show(4, "证件已过期"));
        assertEquals("身份验证超时", show(5, null));
        assertEquals("出现错误需要重试", show(-7, "出现错误需要重试"));
        assertEquals("服务器繁处理繁忙", show(-12, "服务器繁处理繁忙"));
        assertEquals(1, results.size());

        business.silent = true;
        for (int what : new int[] {2, 3, 4, 5, -7, -12}) {
            assertNull(show(what, "x"));
        }
        // Each of the six silent failures adds a null result, so the list grows from 1 to 7.
        assertEquals(7, results.size());
        assertNull(results.get(6));
        assertTrue(business.responded);
    }
}
