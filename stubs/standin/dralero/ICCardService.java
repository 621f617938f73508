// Stand-in for the terminal's contact IC card service (hardware; binder dralero_device_iccard)
// over the card that the run gives it. Codes: -1 no card, -2 card not powered.
package standin.dralero;

import com.dralero.dev.base.BinderRet;
import com.dralero.dev.iccard.IICCard;

import standin.ContactCard;

public class ICCardService extends IICCard.Stub {

    public static final int ERR_NO_CARD = -1;
    public static final int ERR_NOT_POWERED = -2;

    private final ContactCard card;
    private boolean powered;

    /** card: the card in the reader, null for none. */
    public ICCardService(ContactCard card) {
        this.card = card;
    }

    @Override
    public int state() {
        return card == null ? 0 : powered ? 2 : 1;
    }

    @Override
    public BinderRet reset() {
        if (card == null) {
            return new BinderRet(ERR_NO_CARD, null);
        }
        powered = true;
        return new BinderRet(0, card.atr());
    }

    @Override
    public BinderRet apdu(byte[] command) {
        if (card == null || !powered) {
            return new BinderRet(card == null ? ERR_NO_CARD : ERR_NOT_POWERED, null);
        }
        return new BinderRet(0, card.transmit(command));
    }

    @Override
    public int halt() {
        if (card == null) {
            return ERR_NO_CARD;
        }
        powered = false;
        return 0;
    }
}
