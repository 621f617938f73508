// Stand-in for the POS terminal itself: its four system services ("com.pos.service.card",
// ".accessory", ".emvcore", ".security") and the card slot they share. Robolectric is the Android
// host here, so register() puts the services into Robolectric's ServiceManager, where
// android.os.ServiceManager.getService finds them for com.pos.sdk's managers.
package com.pos.service;

import android.os.IInterface;

import com.pos.sdk.accessory.IPosAccessoryService;
import com.pos.sdk.card.IPosCardService;
import com.pos.sdk.emvcore.IPosEmvCoreService;
import com.pos.sdk.security.IPosSecurityService;

public class PosTerminal {
    public final CardService card = new CardService(this);
    public final AccessoryService accessory = new AccessoryService();
    public final EmvCoreService emv = new EmvCoreService(this);
    public final SecurityService security = new SecurityService(this);

    /** The card in the slot or the field, null when there is none. */
    PosCard inserted;

    /** A terminal whose services are registered: the managers reach them from now on. */
    public static PosTerminal register() {
        PosTerminal terminal = new PosTerminal();
        try {
            java.lang.reflect.Method add = Class.forName("org.robolectric.shadows.ShadowServiceManager")
                    .getMethod("addBinderService", String.class, Class.class, IInterface.class);
            add.invoke(null, "com.pos.service.card", IPosCardService.class, terminal.card);
            add.invoke(null, "com.pos.service.accessory", IPosAccessoryService.class, terminal.accessory);
            add.invoke(null, "com.pos.service.emvcore", IPosEmvCoreService.class, terminal.emv);
            add.invoke(null, "com.pos.service.security", IPosSecurityService.class, terminal.security);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("the POS terminal stand-in runs under Robolectric", e);
        }
        return terminal;
    }

    /** Puts a card into the slot (or the field); the next detection finds it. */
    public void insert(PosCard card) {
        inserted = card;
        card.reset();
    }

    /** Takes the card away. */
    public void remove() {
        inserted = null;
    }

    public PosCard card() {
        return inserted;
    }
}
