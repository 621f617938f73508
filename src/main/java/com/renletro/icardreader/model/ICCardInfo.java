/*
 * Result holder whose retCode starts as failed and whose strings start empty, so a read that sets
 * nothing still reports failure.
 */
package com.renletro.icardreader.model;

/** A SIM read: retCode (RES_CARD_*), CARDTYPE ("1" blank, "0" written) and ICCID. */
public class ICCardInfo {
    public static final String RES_CARD_SUCCESS = "0";
    public static final String RES_CARD_FAILED = "-1";
    public static final String RES_CARD_NO_DERVICE = "-2";

    public String retCode = RES_CARD_FAILED;
    public String CARDTYPE = "";
    public String ICCID = "";
}
