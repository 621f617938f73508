package com.cyrelio.sdk;

import android.graphics.Bitmap;

/**
 * An ID card as the decode server gives it back; retCode 1 when read, else a code of CardCode.
 */
public class IDCardItem {

    public int retCode;
    public String partyName;
    /** "" a resident's card, "J" a Hong Kong, Macau or Taiwan resident's, "I" a foreigner's. */
    public String idCardType;
    public String englishName;
    public String gender;
    public String nation;
    public String nationCode;
    public String bornDay;
    public String certAddress;
    public String certNumber;
    public String certOrg;
    public String effDate;
    public String expDate;
    public String passNumber;
    public String numberOfIssues;
    public byte[] fingerprint;
    public Bitmap picBitmap;

    public IDCardItem(int retCode) {
        this.retCode = retCode;
    }
}
