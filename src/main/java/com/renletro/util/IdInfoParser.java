package com.renletro.util;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/** TEMPORARY (until com.ralvivan's IdCardParser compiles): the fields of a 256-byte text block. */
public final class IdInfoParser {

    private IdInfoParser() {
    }

    private static String at(byte[] t, int off, int len) {
        return new String(t, off, len, StandardCharsets.UTF_16LE).trim();
    }

    public static Map<String, String> parse(byte[] text, Map<String, String> into) {
        Map<String, String> info = into == null ? new HashMap<String, String>() : into;
        String type = at(text, 248, 2);
        if (type.equals("I")) {
            info.put("ID_NAME", at(text, 0, 120));
            info.put("ID_GENDER_NAME", at(text, 120, 2).equals("1") ? "男" : "女");
            info.put("ID_NUMBER", at(text, 122, 30));
            info.put("ID_NATION_NAME", at(text, 152, 6));
            info.put("ID_CHINESE_NAME", at(text, 158, 30));
            info.put("ID_VALID_FROM", at(text, 188, 16));
            info.put("ID_VALID_TO", at(text, 204, 16));
            info.put("ID_BIRTHDAY", at(text, 220, 16));
            info.put("ID_ASSIGN_ORG", at(text, 240, 8));
            return info;
        }
        info.put("ID_NAME", at(text, 0, 30));
        info.put("ID_GENDER_NAME", at(text, 30, 2).equals("1") ? "男" : "女");
        info.put("ID_NATION_NAME", type.equals("J") ? "" : "汉");
        info.put("ID_BIRTHDAY", at(text, 36, 16));
        info.put("ID_ADDRESS", at(text, 52, 70));
        info.put("ID_NUMBER", at(text, 122, 36));
        info.put("ID_ASSIGN_ORG", at(text, 158, 30));
        info.put("ID_VALID_FROM", at(text, 188, 16));
        info.put("ID_VALID_TO", at(text, 204, 16));
        info.put("ID_ACESSNUM", at(text, 220, 18));
        info.put("ID_SIGNNUM", at(text, 238, 4));
        return info;
    }
}
