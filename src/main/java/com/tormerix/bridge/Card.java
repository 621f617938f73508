/*
 * Drives the contactless reader through the PosCardManager instance taken once in the constructor.
 * openIDCardAndDetect opens the PICC reader, registers a listener and starts ISO 14443 detection.
 * transmitApduToIdCard exchanges commands with the card, and removeCard ends the session.
 * Detection results arrive only through the listener and the callback, never as a return value.
 */
package com.tormerix.bridge;

import android.content.Context;
import android.os.Bundle;

import com.pos.sdk.card.PosCardManager;
import com.pos.sdk.utils.PosByteArray;
import com.renletro.callback.CardOperationCallback;
import com.renletro.exception.ServiceException;
import com.renletro.language.LanguageManager;
import com.tormerix.core.module.BaseModule;

/** The terminal's card reader module of the bridge, on PosCardManager. */
public class Card extends BaseModule {
    private final PosCardManager cardManager;

    public Card(Context context) {
        this.context = context;
        this.cardManager = PosCardManager.getDefault();
    }

    /** Opens the contactless reader and looks for an ID card; the callback hears the result. */
    public void openIDCardAndDetect(int timeout, final CardOperationCallback callback) {
        cardManager.open(PosCardManager.POSCARD_READER_CATEGORY_PICC, null);
        // A new listener is registered on every call. onError passes the raw error code on, with
        // one message for the detect-timeout code and another for every other code.
        cardManager.registerListener(new PosCardManager.EventListener() {
            public void onCardDetected(PosCardManager mgr, int cardType) {
                callback.onSuccess(cardType);
            }

            public void onError(PosCardManager mgr, int cardType, int error) {
                callback.onError(error, error == PosCardManager.POSCARD_ERROR_DETECT_TIMEOUT
                        ? LanguageManager.getInstance().getText("寻卡超时", "No card found in time")
                        : LanguageManager.getInstance().getText("寻卡失败", "Card detection failed"));
            }

            public void onInfo(PosCardManager mgr, int type, int info) {
            }
        });
        Bundle info = new Bundle();
        info.putInt(PosCardManager.PICCCARD_READER_KEY_MODE, PosCardManager.PICCCARD_READER_DETECT_CARD_MODE_ISO14443);
        // The timeout goes to detectCard unchanged, without a checkParam guard.
        cardManager.detectCard(info, timeout);
    }

    /** Ends the card session: the card is let go and the reader closed. */
    public void removeCard() {
        Bundle info = new Bundle();
        info.putString(PosCardManager.PICCCARD_READER_KEY_MODE, "R");
        cardManager.removeCard(info);
        // The reader is closed after removal, so openIDCardAndDetect must run again before the
        // next card.
        cardManager.close();
    }

    /** Sends an APDU to the ID card; the answer holds the response data and the status word. */
    public PosByteArray transmitApduToIdCard(byte[] apdu) {
        PosByteArray response = new PosByteArray();
        // Any non-zero return from SidCardTransmitCmd becomes a ServiceException, so a response is
        // returned only on success. The status word inside that response is not checked here.
        if (cardManager.SidCardTransmitCmd(apdu, response) != 0) {
            throw new ServiceException(LanguageManager.getInstance().getText("身份证指令失败", "The ID card command failed"));
        }
        return response;
    }
}
