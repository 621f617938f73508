/*
 * Checks that IdCardParser.parseCard maps a card's text, built from key=value lines by
 * CardSDKTest.card, onto the fields of IdentityCard. Each test covers one card type. Sex codes
 * become Chinese gender words, and some values are moved into fields with different names.
 */
package com.ralvivan.readcard.idcard;

import static org.junit.Assert.assertEquals;

import cn.com.senter.model.IdentityCard;

import com.ralvivan.readcard.openapi.CardSDKTest;

import org.junit.Test;

public class IdCardParserTest {

    @Test
    public void parsesAHongKongMacaoTaiwanResidenceCard() throws Exception {
        IdentityCard card = IdCardParser.parseCard(CardSDKTest.card("type=J", "name=陈大文", "sex=2", "birth=19850203",
                "address=广东省深圳市", "idNumber=810000198502031234", "issuer=深圳市公安局", "validStart=20200101",
                "validEnd=20250101", "passNumber=H12345678", "issueCount=01").text(), 0);
        assertEquals("J", card.type);
        assertEquals("陈大文", card.name);
        // sex=2 is shown as 女, while the next test's sex=1 is shown as 男.
        assertEquals("女", card.gender);
        // This card has no nation line, so the ethnicity field is the empty string.
        assertEquals("", card.ehtnic);
        assertEquals("810000198502031234", card.number);
        assertEquals("H12345678", card.passnumber);
        assertEquals("01", card.numberofissue);
        assertEquals("20250101", card.endDate);
    }

    @Test
    public void parsesAForeignPermanentResidenceCard() throws Exception {
        IdentityCard card = IdCardParser.parseCard(CardSDKTest.card("type=I", "englishName=SMITH JOHN", "sex=1",
                "idNumber=CAN110090010101", "nation=CAN", "name=约翰", "validStart=20200101", "validEnd=20300101",
                "birth=19900101", "version=01", "issuer=1500").text(), 0);
        assertEquals("I", card.type);
        assertEquals("SMITH JOHN", card.enname);
        assertEquals("男", card.gender);
        // The nation code CAN is expanded to the code, a slash, and the country's Chinese name.
        assertEquals("CAN/加拿大", card.ehtnic);
        assertEquals("约翰", card.name);
        assertEquals("CAN110090010101", card.number);
        // The issuer line for this card type goes into signedBy.
        assertEquals("1500", card.signedBy);
    }
}
