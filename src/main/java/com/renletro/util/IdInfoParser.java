/*
 * Turns a text block into a string map: it hands the block to IdCardParser.parseCard from offset 0
 * and copies the fields of the result under fixed keys. Every key is written on every call. In a
 * reused map, the values of an earlier card are therefore overwritten, even for fields that this
 * card's type does not carry.
 */
package com.renletro.util;

import cn.com.senter.model.IdentityCard;

import com.ralvivan.readcard.idcard.IdCardParser;

import java.util.HashMap;
import java.util.Map;

/**
 * The fields of an ID card's 256-byte text block (resident, "J" or "I" by its type at 0xF8),
 * decoded by com.ralvivan's IdCardParser, under the readers' keys.
 */
public final class IdInfoParser {

    private IdInfoParser() {
    }

    /**
     * Fills into (a new map when null) and returns it: ID_NAME (the English name on "I" cards,
     * whose Chinese name is ID_CHINESE_NAME), ID_GENDER_NAME, ID_NATION_NAME, ID_BIRTHDAY,
     * ID_ADDRESS, ID_NUMBER, ID_ASSIGN_ORG, ID_VALID_FROM, ID_VALID_TO, and on "J" cards
     * ID_ACESSNUM (pass number) and ID_SIGNNUM (times issued).
     */
    public static Map<String, String> parse(byte[] text, Map<String, String> into) {
        Map<String, String> info = into == null ? new HashMap<String, String>() : into;
        IdentityCard card = IdCardParser.parseCard(text, 0);
        // Only type "I" moves the English name into ID_NAME; "J" cards and resident cards keep the
        // Chinese name there.
        boolean foreigner = "I".equals(card.type);
        info.put("ID_NAME", foreigner ? card.enname : card.name);
        info.put("ID_CHINESE_NAME", card.name);
        info.put("ID_GENDER_NAME", card.gender);
        info.put("ID_NATION_NAME", card.ehtnic);
        info.put("ID_BIRTHDAY", card.birthday);
        info.put("ID_ADDRESS", card.address);
        info.put("ID_NUMBER", card.number);
        info.put("ID_ASSIGN_ORG", card.signedBy);
        info.put("ID_VALID_FROM", card.startDate);
        info.put("ID_VALID_TO", card.endDate);
        info.put("ID_ACESSNUM", card.passnumber);
        info.put("ID_SIGNNUM", card.numberofissue);
        return info;
    }
}
