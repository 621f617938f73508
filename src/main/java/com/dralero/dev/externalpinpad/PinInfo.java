/*
 * Writes to a Parcel exactly as GetPinCmd does, keyIndex then cardNo, since it adds no fields or
 * methods.
 */
package com.dralero.dev.externalpinpad;

import com.dralero.dev.pinpad.GetPinCmd;

/**
 * A PIN entry on the external pad: the internal pad's GetPinCmd (the PIN key's index and the card
 * number) under the name IExternalPinPad uses.
 */
public class PinInfo extends GetPinCmd {
    public PinInfo(int keyIndex, String cardNo) {
        super(keyIndex, cardNo);
    }
}
