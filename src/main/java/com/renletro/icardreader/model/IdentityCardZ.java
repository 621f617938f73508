/*
 * Holds one ID card read as public fields that readers fill and callers read directly; nothing is
 * checked on assignment. The format methods turn eight-digit dates into display text and leave any
 * other value untouched. extract decodes a UTF-16LE slice of a card's text block, and the two map
 * methods hand the whole block to IdInfoParser, which fills and returns the caller's map.
 */
package com.renletro.icardreader.model;

import com.renletro.util.IdInfoParser;

import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * An ID card as the readers give it: resident cards, "J" (Hong Kong/Macau/Taiwan residents) and
 * "I" (foreigners). resCode is 0 for a card read, else the error code.
 */
public class IdentityCardZ {
    public int resCode;
    public String idType;
    public String CertType;
    public String name;
    public String chineseName;
    public String englishName;
    public String gender;
    public String ethnicity;
    public String nationality;
    public String birth;
    public String birthPrim;
    public String address;
    public String cardNo;
    public String authority;
    public String authorityCode;
    public String period;
    public String periodPrim;
    public String periodStart;
    public String periodEnd;
    public String issuanceDate;
    public String expiryDate;
    public String PassCardNo;
    public String PassNu;
    public String dn;
    public byte[] avatar;
    public byte[] originalBytes;
    public String originalString;

    /** "19900101" as "1990年01月01日"; anything else as it is. */
    public String formatBirth(String date) {
        // Null, and anything but exactly eight digits, such as "1990-01-01", is returned
        // unchanged.
        if (date == null || !date.matches("\\d{8}")) {
            return date;
        }
        return date.substring(0, 4) + "年" + date.substring(4, 6) + "月" + date.substring(6) + "日";
    }

    /** "20200101", "20400101" as "2020.01.01-2040.01.01"; a date not of 8 digits ("长期") as it is. */
    public String formatPeriod(String from, String to) {
        return dotted(from) + "-" + dotted(to);
    }

    private static String dotted(String date) {
        // Null stays null, and string joining then prints it as "null": formatPeriod(null,
        // "20400101") gives "null-2040.01.01".
        if (date == null || !date.matches("\\d{8}")) {
            return date;
        }
        return date.substring(0, 4) + "." + date.substring(4, 6) + "." + date.substring(6);
    }

    /** len bytes from off of a text block, UTF-16LE, trimmed. */
    public static String extract(byte[] data, int off, int len) {
        // UTF-16LE takes two bytes a character, so an odd len leaves a last byte that decodes to a
        // replacement character; trim drops leading and trailing spaces and control characters.
        return new String(data, off, len, StandardCharsets.UTF_16LE).trim();
    }

    /** The fields of a "J" card's text block (see IdInfoParser.parse). */
    public static Map<String, String> extractGATIDInfo(byte[] text, Map<String, String> into) {
        // Same parser as the "I" block: both card types go through identical parsing.
        return IdInfoParser.parse(text, into);
    }

    /** The fields of an "I" card's text block (see IdInfoParser.parse). */
    public static Map<String, String> extractFPRIDInfo(byte[] text, Map<String, String> into) {
        return IdInfoParser.parse(text, into);
    }
}
