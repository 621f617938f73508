/*
 * Power control and raw APDU exchange for one card; cardPowerOn reports success as a boolean.
 */
package com.renletro.card;

/** A reader's link to the SIM on it: power and APDUs (the reply ends with SW1 SW2). */
public interface ICardChannel {

    void cardPowerOff();

    boolean cardPowerOn();

    byte[] transmitCard(byte[] apdu);
}
