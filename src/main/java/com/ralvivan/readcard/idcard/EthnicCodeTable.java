/*
 * Maps three-letter country codes to Chinese names, borrowing the reader's shared countryNames
 * map.
 */
package com.ralvivan.readcard.idcard;

import com.ai.ced.bluetooth.reader.BluetoothIdReader;

import java.util.Map;

/** 外国人永久居留证的国籍代码 (ISO 3166 三字母) 与中文国名 */
public final class EthnicCodeTable {

    private static Map<String, String> names;

    private EthnicCodeTable() {
    }

    public static void init() {
        if (names == null) {
            // Takes the map reference once, on first use. lookup calls init first, so callers need
            // not.
            names = BluetoothIdReader.countryNames;
        }
    }

    /** 不分大小写; 未知代码返回 "" */
    public static String lookup(String iso3) {
        init();
        // trim and toUpperCase let " usa" match "USA".
        String name = names.get(iso3.trim().toUpperCase());
        return name == null ? "" : name;
    }
}
