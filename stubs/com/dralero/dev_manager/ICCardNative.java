// Stand-in for the version 1 terminals' native IC card library (JNI in the original): the same
// calls, in plain Java, over the card that the run inserts. A reply starts with 0x00 and the data
// on success, or with 0x01 and two error bytes: 03 01 no card, 03 02 reader not open, 03 03 card
// not powered.
package com.dralero.dev_manager;

import standin.ContactCard;

public class ICCardNative {

    private static ContactCard card;
    private boolean open;
    private boolean powered;

    /** Puts a card in the reader (null takes it out). */
    public static void insert(ContactCard inserted) {
        card = inserted;
    }

    public int devOpen() {
        open = true;
        return 0;
    }

    public int devClose() {
        open = false;
        powered = false;
        return 0;
    }

    /** 0 no card, 1 card present, 2 card powered. */
    public int checkCard() {
        return card == null ? 0 : powered ? 2 : 1;
    }

    public byte[] resetCard() {
        byte[] error = error(false);
        if (error != null) {
            return error;
        }
        powered = true;
        return ok(card.atr());
    }

    public byte[] operateCard(byte[] apdu) {
        byte[] error = error(true);
        return error != null ? error : ok(card.transmit(apdu));
    }

    /** Command 0x09 powers the card off and answers nothing; any other command is refused. */
    public byte[] doCmdSync(int cmd, byte[] data) {
        if (cmd != 0x09) {
            return new byte[] {0x01, 0x03, 0x04};
        }
        powered = false;
        return null;
    }

    private byte[] error(boolean needsPower) {
        if (card == null) {
            return new byte[] {0x01, 0x03, 0x01};
        }
        if (!open) {
            return new byte[] {0x01, 0x03, 0x02};
        }
        return needsPower && !powered ? new byte[] {0x01, 0x03, 0x03} : null;
    }

    private static byte[] ok(byte[] data) {
        byte[] reply = new byte[data.length + 1];
        System.arraycopy(data, 0, reply, 1, data.length);
        return reply;
    }
}
