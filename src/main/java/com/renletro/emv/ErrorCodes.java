/*
 * Holds negative int error codes, each formed by subtracting its number from a shared base,
 * together with a nested enum of transaction modes. With the base at -32768, ERROR_1 is -32769 and
 * ERROR_212 is -32980, so every code lies below the range of a short and cannot collide with small
 * positive results. The numbers are not contiguous: for example 28, 29, 32 and 41 through 199 have
 * no constant. A constant's number and its value are tied only by its offset, not by its position
 * in the class.
 */
package com.renletro.emv;

// Error codes counted down from a negative base value.
public class ErrorCodes {

    /**
     * Because this field is not final, the codes derived from it are not compile-time constants.
     * They are filled in during class initialization, cannot be used as switch case labels, and
     * are not inlined into other classes.
     */
    private static int errorBase = -32768;


    /**
     * Worked value: -32768 - 1 = -32769.
     */
    public static final int ERROR_1 = errorBase - 1;

    public static final int ERROR_2 = errorBase - 2;

    public static final int ERROR_3 = errorBase - 3;

    public static final int ERROR_4 = errorBase - 4;

    public static final int ERROR_5 = errorBase - 5;

    public static final int ERROR_6 = errorBase - 6;

    public static final int ERROR_7 = errorBase - 7;

    public static final int ERROR_8 = errorBase - 8;

    public static final int ERROR_9 = errorBase - 9;

    public static final int ERROR_10 = errorBase - 10;

    public static final int ERROR_11 = errorBase - 11;

    public static final int ERROR_12 = errorBase - 12;

    public static final int ERROR_13 = errorBase - 13;

    public static final int ERROR_14 = errorBase - 14;

    public static final int ERROR_15 = errorBase - 15;

    public static final int ERROR_16 = errorBase - 16;

    public static final int ERROR_17 = errorBase - 17;

    public static final int ERROR_18 = errorBase - 18;

    public static final int ERROR_19 = errorBase - 19;

    public static final int ERROR_20 = errorBase - 20;

    public static final int ERROR_21 = errorBase - 21;

    public static final int ERROR_22 = errorBase - 22;

    public static final int ERROR_24 = errorBase - 24;

    public static final int ERROR_30 = errorBase - 30;

    public static final int ERROR_35 = errorBase - 35;

    public static final int ERROR_53 = errorBase - 53;

    public static final int ERROR_57 = errorBase - 57;

    public static final int ERROR_59 = errorBase - 59;

    /**
     * Declared after ERROR_59 but still derived by offset, so it is -32791 and falls between
     * ERROR_22 and ERROR_24 in value.
     */
    public static final int ERROR_23 = errorBase - 23;

    public static final int ERROR_25 = errorBase - 25;

    public static final int ERROR_26 = errorBase - 26;

    public static final int ERROR_27 = errorBase - 27;

    public static final int ERROR_31 = errorBase - 31;

    public static final int ERROR_33 = errorBase - 33;

    public static final int ERROR_34 = errorBase - 34;

    public static final int ERROR_36 = errorBase - 36;

    public static final int ERROR_37 = errorBase - 37;

    public static final int ERROR_38 = errorBase - 38;

    public static final int ERROR_39 = errorBase - 39;

    public static final int ERROR_40 = errorBase - 40;

   /**
    * Worked value: -32768 - 200 = -32968.
    */
   public static final int ERROR_200 =   errorBase - 200;

   public static final int ERROR_201 =   errorBase - 201;

    public static final int ERROR_202 =   errorBase - 202;

    public static final int ERROR_203 =   errorBase - 203;

    public static final int ERROR_204 =   errorBase - 204;

    public static final int ERROR_205 =   errorBase - 205;

    public static final int ERROR_206 =   errorBase - 206;

    public static final int ERROR_207 =   errorBase - 207;

    public static final int ERROR_208 =   errorBase - 208;

    public static final int ERROR_209 =   errorBase - 209;


    public static final int ERROR_210 = errorBase - 210;

    /**
     * Offset from ERROR_210 rather than from the base, giving -32978 - 1 = -32979, the same as
     * base minus 211. ERROR_210 must stay declared above this line for the value to hold.
     */
    public static final int ERROR_211 = ERROR_210 - 1;

    public static final int ERROR_212 = ERROR_210 - 2;


    /**
     * Six modes with no explicit values; nothing in this class maps them to ints.
     */
    public enum TransactionMode {
        SIMPLE,
        PBOC,
        ECASH,
        QPBOC,
        QPBOC_ONLINE,
        EC_QUERY;
    }

}
