/*
 * Turns card data into text: raw bytes become a hex string, and a decoded IdentityCardZ becomes a
 * JSON object built by reflecting over its public fields.
 */
package com.renletro.card;

import com.renletro.codec.ByteEncoder;
import com.renletro.icardreader.model.IdentityCardZ;
import com.renletro.util.HexConverter;

import java.lang.reflect.Field;

import org.json.JSONException;
import org.json.JSONObject;

public final class CardDataFormatter {

    private CardDataFormatter() {
    }

    /** The raw card data in upper-case hex. */
    public static String format(byte[] data) {
        // data must not be null, because its length is read before the conversion.
        return HexConverter.toHexString(data, 0, data.length).toUpperCase();
    }

    /** The card as JSON: each field that is set under its name, byte arrays (photo) in Base64. */
    public static String toJson(IdentityCardZ card) {
        JSONObject json = new JSONObject();
        try {
            for (Field field : IdentityCardZ.class.getFields()) {
                Object value = field.get(card);
                // putOpt skips null values, so a field left unset adds no key. getFields also
                // returns public static fields, and for those the value does not depend on card.
                json.putOpt(field.getName(), value instanceof byte[] ? ByteEncoder.encode((byte[]) value) : value);
            }
        } catch (IllegalAccessException | JSONException err) {
            throw new IllegalStateException(err);
        }
        return json.toString();
    }
}
