/*
 * Maps the GSM field reads of its base class to the method names the POS readers call, and most
 * methods pass straight through. readField picks a reader by field name or file id. The ICCID
 * fallbacks, readPhoneNumber and readCardStatus build on the base class's read helper, and a read
 * that gets no reply becomes "-1" or RES_CARD_FAILED.
 */
package com.renletro.simcard;

import com.renletro.icardreader.model.ICCardInfo;

/**
 * The SIM's fields by the names the POS readers call, on the GSM commands of
 * com.renletro.card.SimCardCommands; a field that can't be read is "-1".
 */
public class SimCardCommands extends com.renletro.card.SimCardCommands {

    public SimCardCommands(CardChannel channel) {
        super(channel);
    }

    /** A field by its name (iccid, imsi, msisdn) or its file's id (2FE2, 6F07, 6F40). */
    public String readField(String field) {
        // Case-insensitive, so "imsi" and "6f07" both choose readImsi; a null field throws before
        // the switch is reached.
        switch (field.toUpperCase()) {
            case "ICCID":
            case "2FE2":
                return readIccid();
            case "IMSI":
            case "6F07":
                return readImsi();
            case "MSISDN":
            case "6F40":
                return readPhoneNumber();
            default:
                return "-1";
        }
    }

    /** The IMSI, "-1" for a blank card. */
    public String readCardType() {
        return getCardType();
    }

    public String readImsi() {
        return queryImsi();
    }

    /** The subscriber's identity: the IMSI. */
    public String readSubscriber() {
        return queryImsi();
    }

    /** The SIM's serial number: its ICCID. */
    public String readSerialNo() {
        return queryIccid();
    }

    /** The number of the card, its ICCID, by GSM commands. */
    public String readCardNumber() {
        return queryIccid();
    }

    /** The ICCID by UICC commands (class 00), for a card that refuses GSM ones. */
    public String readCardNumberFallback() {
        return iccid("00A40000");
    }

    /** The ICCID by UICC commands that ask for the files' control parameters. */
    public String readCardNumberLastFallback() {
        return iccid("00A40004");
    }

    private String iccid(String select) {
        // Both fallbacks read 10 bytes of 2FE2 under 3F00 with the same read command and differ
        // only in their select command.
        String hex = read(select, "00B00000", 10, "3F00", "2FE2");
        return hex == null ? "-1" : digits(hex);
    }

    /**
     * The phone number in EF_MSISDN's first record (3F00/7F10/6F40), "+" before an international
     * one; "-1" when there is none.
     */
    public String readPhoneNumber() {
        String hex = read("A0A40000", "A0B20104", 14, "3F00", "7F10", "6F40");
        // The first reply byte gives the length; a null reply counts as 0, and a length below 2
        // leaves no digit bytes after the byte that is tested for 91.
        int len = hex == null ? 0 : Integer.parseInt(hex.substring(0, 2), 16);
        if (len < 2 || len > 11) {
            return "-1";
        }
        // For a reply starting 07 91, the result is "+" followed by digits of hex characters 4 to
        // 16, which are the six bytes after the 91 byte.
        return (hex.startsWith("91", 2) ? "+" : "") + digits(hex.substring(4, 2 + 2 * len));
    }

    /** RES_CARD_SUCCESS when the card answers STATUS (of its current directory), else RES_CARD_FAILED. */
    public String readCardStatus() {
        // Only whether a reply came back matters; its content is not examined.
        return read("A0A40000", "A0F20000", 22) == null ? ICCardInfo.RES_CARD_FAILED : ICCardInfo.RES_CARD_SUCCESS;
    }

    /** Writes the file useFlag names (0x00: the SMS centre number, see writeFile); 1 when written. */
    public int writeSmsNo(String smsNo, byte useFlag) {
        return runCommand(smsNo, useFlag);
    }
}
