// Stand-in for the POS terminal itself: its four system services ("com.pos.service.card",
// ".accessory", ".emvcore", ".security") and the card slot they share. Robolectric is the Android
// host here, so register() puts the services into Robolectric's ServiceManager, where
// android.os.ServiceManager.getService finds them for com.pos.sdk's managers.
package com.pos.service;

import com.pos.sdk.accessory.IPosAccessoryService;
import com.pos.sdk.card.IPosCardService;
import com.pos.sdk.emvcore.IPosEmvCoreService;
import com.pos.sdk.security.IPosSecurityService;

import org.robolectric.shadows.ShadowServiceManager;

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
        ShadowServiceManager.addBinderService("com.pos.service.card", IPosCardService.class, terminal.card);
        ShadowServiceManager.addBinderService("com.pos.service.accessory", IPosAccessoryService.class, terminal.accessory);
        ShadowServiceManager.addBinderService("com.pos.service.emvcore", IPosEmvCoreService.class, terminal.emv);
        ShadowServiceManager.addBinderService("com.pos.service.security", IPosSecurityService.class, terminal.security);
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
