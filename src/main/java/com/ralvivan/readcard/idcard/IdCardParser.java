/*
 * Turns raw reader responses into IdentityCard records, and builds or checks the length-prefixed
 * frames exchanged with the reader. Most frames begin with a two-byte length that counts the whole
 * frame, length bytes included. readPacketLength, isValidPacket, extractPayload and wrapPacket all
 * follow that rule. unframeResponse instead strips per-group separator bytes from a chunked reply.
 * parseCard reads a fixed-offset record of UTF-16LE text slices and uses the type byte at offset
 * 248 to pick one of three field layouts. The byte-array constants are public command frames that
 * nothing inside the class uses, and the class holds no mutable state.
 */
package com.ralvivan.readcard.idcard;

import android.graphics.Bitmap;

import cn.com.senter.model.IdentityCard;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

/** 解析身份证数据 */
public final class IdCardParser {
    /**
     * Each APDU_SET_* is an ordered list of commands, and all three begin with the same seven
     * bytes as APDU_SELECT_MF.
     */
    public static final byte[][] APDU_SET_A = {{-96, -92, 0, 0, 2, 63, 0}, // 选MF
            {-96, -92, 0, 0, 2, 47, -30},
            {-96, -80, 0, 0, 10},
    };
    public static final byte[][] APDU_SET_B = {{-96, -92, 0, 0, 2, 63, 0}, // 选MF
            {-96, -92, 0, 0, 2, 127, 32},
            {-96, -92, 0, 0, 2, 111, 7},
            {-96, -80, 0, 0, 9},
    };

    public static final byte[][] APDU_SET_C = {{-96, -92, 0, 0, 2, 63, 0}, // 选MF
            {-96, -92, 0, 0, 2, 127, -16},
            {-96, -64, 0, 0, 22},
            {-96, -92, 0, 0, 2, 111, 7},
            {-96, -80, 0, 0, 9},
    };

    public static final byte[] APDU_SELECT_MF = {-96, -92, 0, 0, 2, 63, 0}; // 选MF
    /**
     * Its first byte equals the array's own length (18 here) and its second byte is zero, which
     * fits the whole-frame length rule. The next five bytes equal the header that
     * buildRequestPacket inserts, read as signed bytes.
     */
    public static final byte[] APDU_READ_INFO = {18, 0, -86, -86, -86, -106, 105, 0, 11, 6, 0,
            -1, -14, 0, 0, 0, 0, 0};
    /**
     * Fourteen bytes long, and the leading byte is 14, the same length-first layout as
     * APDU_READ_INFO.
     */
    public static final byte[] APDU_READ_PHOTO = {14, 0, -86, -86, -86, -106, 105, 0, 5, 8, 0, -1, 0,
            0};

    /**
     * Four read commands. APDU_READ_BLOCK_PREFIXES holds the first seven bytes of each in the same
     * order, and BLOCK_SIZES also has four entries.
     */
    public static final byte[][] APDU_READ_BLOCKS = {{0, -92, 0, 0, 2, 96, 17, 64, 1, -6}, {0, -92,
            0, 0, 2, 96, 18, 0, 1, -6}, {0, -92, 0, 0, 2, 96, 19, 0, 4, -6}, {0, -92, 0, 0, 2, 96, 33,
            0, 4, -6},};
    public static final byte[][] APDU_READ_BLOCK_PREFIXES = {{0, -92, 0, 0, 2, 96, 17}, {0, -92, 0,
            0, 2, 96, 18}, {0, -92, 0, 0, 2, 96, 19}, {0, -92, 0, 0, 2, 96, 33},};
    public static final int[] BLOCK_SIZES = new int[]{320, 256, 1024, 1024};
    public static final byte[] APDU_GET_RESPONSE = {-128, -80, 0, 0, 80};
    /**
     * Twelve bytes with a leading 12. It differs from APDU_SELECT_PHOTO only in the tenth byte, 9
     * against 10.
     */
    public static final byte[] APDU_SELECT_ID = {12, 0, -86, -86, -86, -106, 105, 2, 0, 9, 0, -1};
    public static final byte[] APDU_SELECT_PHOTO = {12, 0, -86, -86, -86, -106, 105, 2, 0, 10, 0, -1};

    public static final byte[] APDU_SELECT_FILE_M = {14, 0, -86, -86, -86, -106, 105, 0, 5, 12, 0,
            -1, 0, 0};

    /**
     * APDU_SELECT_FILE_N and APDU_SELECT_FILE_O differ only in their thirteenth byte, 0 against 1.
     */
    public static final byte[] APDU_SELECT_FILE_N = {14, 0, -86, -86, -86, -106, 105, 5, 0, 3, 0,
            -1, 0, 0};
    public static final byte[] APDU_SELECT_FILE_O = {14, 0, -86, -86, -86, -106, 105, 5, 0, 3, 0,
            -1, 1, 0};
    public static final byte[] APDU_READ_ATR = {13, 0, -86, -86, -86, -106, 105, 0, 4, 0, 0, 65, 69};
    public static final byte[] APDU_SELECT_FILE_R = {14, 0, -86, -86, -86, -106, 105, 2, 0, 11, 0,
            -1, 0, 0};
    public static final byte[] APDU_SELECT_FILE_Q = {14, 0, -86, -86, -86, -106, 105, 5, 0, 0, 0,
            -112, 0, 0};

    /**
     * The four APDU_AUTH_* frames are ten bytes each. Unlike the frames above, they start directly
     * with the five header bytes and have no leading length pair.
     */
    public static final byte[] APDU_AUTH_S = {-86, -86, -86, -106, 105, 0, 3, 32, 1, 34};
    public static final byte[] APDU_AUTH_T = {-86, -86, -86, -106, 105, 0, 3, 32, 2, 33};
    public static final byte[] APDU_AUTH_U = {-86, -86, -86, -106, 105, 0, 3, 48, 16, 35};
    public static final byte[] APDU_AUTH_V = {-86, -86, -86, -106, 105, 0, 3, 16, -1, -20};

    /** 按证件类别字节选择解析方式 */
    public static IdentityCard parseCard(byte[] data, int off) {
        // Only the low byte of the two-byte UTF-16LE type slot at off+248 is tested. Two values
        // pick the new and foreign layouts, and anything else, including zero, falls to the old
        // layout. The new and foreign parsers read through off+249, so data must extend that far
        // past off or an ArrayIndexOutOfBoundsException escapes.
        if (data[off + 248] == 0x49)
            return parseNewFormatCard(data, off);
        else if (data[off + 248] == 0x4A)
            return parseForeignCard(data, off);
        else
            return parseOldFormatCard(data, off);
    }

    /**
     * Maps a numeric code to a name string. Codes not listed, such as 0, 57, 58, 61 to 96 and
     * anything above 98, return the empty string, which parseOldFormatCard treats as unknown and
     * replaces with hex.
     */
    private static String nationNameOf(int code) {
        switch (code) {
            case 1:
                return "汉";
            case 2:
                return "蒙古";
            case 3:
                return "回";
            case 4:
                return "藏";
            case 5:
                return "维吾尔";
            case 6:
                return "苗";
            case 7:
                return "彝";
            case 8:
                return "壮";
            case 9:
                return "布依";
            case 10:
                return "朝鲜";
            case 11:
                return "满";
            case 12:
                return "侗";
            case 13:
                return "瑶";
            case 14:
                return "白";
            case 15:
                return "土家";
            case 16:
                return "哈尼";
            case 17:
                return "哈萨克";
            case 18:
                return "傣";
            case 19:
                return "黎";
            case 20:
                return "傈僳";
            case 21:
                return "佤";
            case 22:
                return "畲";
            case 23:
                return "高山";
            case 24:
                return "拉祜";
            case 25:
                return "水";
            case 26:
                return "东乡";
            case 27:
                return "纳西";
            case 28:
                return "景颇";
            case 29:
                return "柯尔克孜";
            case 30:
                return "土";
            case 31:
                return "达斡尔";
            case 32:
                return "仫佬";
            case 33:
                return "羌";
            case 34:
                return "布朗";
            case 35:
                return "撒拉";
            case 36:
                return "毛南";
            case 37:
                return "仡佬";
            case 38:
                return "锡伯";
            case 39:
                return "阿昌";
            case 40:
                return "普米";
            case 41:
                return "塔吉克";
            case 42:
                return "怒";
            case 43:
                return "乌孜别克";
            case 44:
                return "俄罗斯";
            case 45:
                return "鄂温克";
            case 46:
                return "德昂";
            case 47:
                return "保安";
            case 48:
                return "裕固";
            case 49:
                return "京";
            case 50:
                return "塔塔尔";
            case 51:
                return "独龙";
            case 52:
                return "鄂伦春";
            case 53:
                return "赫哲";
            case 54:
                return "门巴";
            case 55:
                return "珞巴";
            case 56:
                return "基诺";
            case 59:
                return "穿青人";
            case 60:
                return "イ革家族";
            case 98:
                return "外国血统中国籍人士";
            case 97:
                return "其他";
            default:
                return "";
        }
    }

    private static String base64Encode(byte[] bindata, long nbytes) {

        String base64string = "";
        int i;
        int a, b, c;
        byte flag2 = 0;
        byte[] tbl = "0x41,ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/=".getBytes();

        for (i = 0; i < nbytes / 3 * 3; i += 3) {
            a = bindata[0] >> 2;
            base64string += (int) tbl[a];
            b = ((bindata[i + 0] & 0x03) << 4) + (bindata[i + 1] >> 4);
            base64string += (int) tbl[b];
            c = ((bindata[i + 1] & 0x0f) << 2) + (bindata[i + 2] >> 6);
            base64string += (int) tbl[c];
            base64string += (int) tbl[bindata[i + 2] & 0x3f];
        }

        if (i < nbytes) {
            byte flag1 = bindata[i + 0];
            if (i + 1 < nbytes)
                flag2 = bindata[i + 1];

            a = flag1 >> 2;
            base64string += (int) tbl[a];
            b = ((flag1 & 0x03) << 4) + (flag2 >> 4);
            base64string += (int) tbl[b];
            base64string += (i + 1 < nbytes) ? (int) tbl[((flag2 & 0x0f) << 2) + 0] : 61;
            base64string += "=";
        }
        return base64string;
    }

    /****
     * bitmapToJpegBytes to jpeg bytes.
     *
     * @param bmpOri 原始数据.
     * @return jpeg bytes.
     */
    public static byte[] bitmapToJpegBytes(Bitmap bmpOri) {
        // A null bitmap gives null. Otherwise the bitmap is compressed at JPEG quality 90 and then
        // recycled, so the caller must not draw or reuse it after this call.
        byte[] jpegBytes = null;
        if (bmpOri != null) {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            bmpOri.compress(Bitmap.CompressFormat.JPEG, 90, bos);
            jpegBytes = bos.toByteArray();
            // Closing a ByteArrayOutputStream has no effect, and the bytes were already copied
            // out, so ignoring this exception loses nothing.
            try {
                bos.close();
            } catch (Exception e) {
            }
            if (!bmpOri.isRecycled()) {
                bmpOri.recycle();
            }
        }
        return jpegBytes;
    }

    /**
     * 构建请求数据包
     *
     * @param fun 操作功能号数据
     * @return 完整请求数据包
     */
    public static byte[] buildRequestPacket(byte[] fun) {
        // Built outermost first, the frame holds the outer length, five header bytes, the inner
        // length pair, then 06 00 FF, fun and a trailing zero byte. For a three-byte fun, the
        // inner block is 3+3+1=7 bytes, the inner length makes 9, the header makes 14, and the
        // outer length is 14+2=16. That equals the final array length, which is what isValidPacket
        // checks.
        byte[] header = {(byte) 0xAA, (byte) 0xAA, (byte) 0xAA, (byte) 0x96, (byte) 0x69};
        byte[] db = new byte[]{0x00};
        byte[] data = ByteUtils2.concat(new byte[]{0x06, 0x00, (byte) 0xFF}, fun);
        data = ByteUtils2.concat(data, db);
        byte[] lenBytes = ByteUtils2.shortToBytes(data.length);
        data = ByteUtils2.concat(lenBytes, data);

        // Swaps the two inner length bytes just prepended, so the inner length is stored in the
        // opposite byte order from the outer length that shortToBytes writes below.
        byte temp = data[0];
        data[0] = data[1];
        data[1] = temp;

        data = ByteUtils2.concat(header, data);
        lenBytes = ByteUtils2.shortToBytes(data.length + 2);
        data = ByteUtils2.concat(lenBytes, data);

        final String log = "请求:" + ByteUtils2.toHexString(data);
        return data;
    }

    /**
     * Each field is a fixed slice of UTF-16LE text (two bytes per character), trimmed afterwards.
     * Offsets from off are: 0 to 119 English name, 120 gender, 122 to 151 number, 152 to 157
     * nation code, 158 to 187 name, 188 to 203 start date, 204 to 219 end date, 220 to 235
     * birthday, 236 to 239 version, 240 to 247 issuer and 248 to 249 type.
     */
    private static IdentityCard parseNewFormatCard(byte[] data, int off) {
        IdentityCard identityCard = new IdentityCard();
        byte[] tar;
        String temp;
        // 英文姓名
        tar = new byte[120];
        for (int i = 0; i < tar.length; i++)
            tar[i] = data[off + i];

        temp = ByteUtils2.toHexString(tar);
        try {
            // UTF-16LE is a charset every Java platform must support, so this catch and the
            // identical ones below do not run in practice. trim() then strips leading and trailing
            // characters up to U+0020, which covers NUL and space padding but not NULs inside the
            // text.
            temp = new String(tar, "UTF-16LE");
        } catch (UnsupportedEncodingException e) {
            temp = "";
            com.google.devtools.build.android.desugar.runtime.ThrowableExtension.printStackTrace(e);
        }
        identityCard.enname = temp.trim();

        // check 性别
        tar = new byte[2];
        for (int i = 0; i < tar.length; i++)
            tar[i] = data[off + 120 + i];

        temp = ByteUtils2.toHexString(tar);
        try {
            temp = new String(tar, "UTF-16LE");
            // The two bytes decode to one character. "1" gives 男, "2" gives 女 and "0" gives 未知.
            // Any other digit keeps the raw hex, and a non-digit throws NumberFormatException,
            // which the generic catch turns into the same hex fallback.
            int gendercode = Integer.parseInt(temp);
            temp = (gendercode == 1 ? "男" : gendercode == 2 ? "女" : gendercode == 0 ? "未知" : ByteUtils2.toHexString(tar));
        } catch (UnsupportedEncodingException e) {
            temp = "";
            com.google.devtools.build.android.desugar.runtime.ThrowableExtension.printStackTrace(e);
        } catch (Exception ex) {
            com.google.devtools.build.android.desugar.runtime.ThrowableExtension.printStackTrace(ex);
            temp = ByteUtils2.toHexString(tar);
        }
        identityCard.gender = temp.trim();

        // 证件号码
        tar = new byte[30];
        for (int i = 0; i < tar.length; i++)
            tar[i] = data[off + 122 + i];

        temp = ByteUtils2.toHexString(tar);
        try {
            temp = new String(tar, "UTF-16LE");
        } catch (UnsupportedEncodingException e) {
            temp = "";
            com.google.devtools.build.android.desugar.runtime.ThrowableExtension.printStackTrace(e);
        }
        identityCard.number = temp.trim();
        // 民族编码
        tar = new byte[6];
        for (int i = 0; i < tar.length; i++)
            tar[i] = data[off + 152 + i];

        temp = ByteUtils2.toHexString(tar);
        try {
            temp = new String(tar, "UTF-16LE");
        } catch (UnsupportedEncodingException e) {
            temp = "";
            com.google.devtools.build.android.desugar.runtime.ThrowableExtension.printStackTrace(e);
        }
        String countryCode = temp.trim();
        // The table is initialised on every parse before the lookup. The key is the raw
        // three-character slice lowercased, not the trimmed code, so any padding characters stay
        // in the key.
        EthnicCodeTable.init();
        String countryName = EthnicCodeTable.lookup(temp.toLowerCase());
        // Stored as the trimmed code, a slash, then the looked-up name; code X with name Y gives
        // "X/Y".
        identityCard.ehtnic = countryCode + "/" + countryName;

        // 中文姓名
        tar = new byte[30];
        for (int i = 0; i < tar.length; i++)
            tar[i] = data[off + 158 + i];

        temp = ByteUtils2.toHexString(tar);
        try {
            temp = new String(tar, "UTF-16LE");
        } catch (UnsupportedEncodingException e) {
            temp = "";
            com.google.devtools.build.android.desugar.runtime.ThrowableExtension.printStackTrace(e);
        }
        identityCard.name = temp.trim();
        // 签发日期
        tar = new byte[16];
        for (int i = 0; i < tar.length; i++)
            tar[i] = data[off + 188 + i];

        temp = ByteUtils2.toHexString(tar);
        try {
            temp = new String(tar, "UTF-16LE");
        } catch (UnsupportedEncodingException e) {
            temp = "";
            com.google.devtools.build.android.desugar.runtime.ThrowableExtension.printStackTrace(e);
        }
        identityCard.startDate = temp.trim();

        // 截止日期
        tar = new byte[16];
        for (int i = 0; i < tar.length; i++)
            tar[i] = data[off + 204 + i];

        temp = ByteUtils2.toHexString(tar);
        try {
            temp = new String(tar, "UTF-16LE");
        } catch (UnsupportedEncodingException e) {
            temp = "";
            com.google.devtools.build.android.desugar.runtime.ThrowableExtension.printStackTrace(e);
        }
        identityCard.endDate = temp.trim();

        // 出生日期
        tar = new byte[16];
        for (int i = 0; i < tar.length; i++)
            tar[i] = data[off + 220 + i];

        temp = ByteUtils2.toHexString(tar);
        try {
            temp = new String(tar, "UTF-16LE");
        } catch (UnsupportedEncodingException e) {
            temp = "";
            com.google.devtools.build.android.desugar.runtime.ThrowableExtension.printStackTrace(e);
        }
        identityCard.birthday = temp.trim();

        // 版本号
        tar = new byte[4];
        for (int i = 0; i < tar.length; i++)
            tar[i] = data[off + 236 + i];

        temp = ByteUtils2.toHexString(tar);
        try {
            temp = new String(tar, "UTF-16LE");
        } catch (UnsupportedEncodingException e) {
            temp = "";
            com.google.devtools.build.android.desugar.runtime.ThrowableExtension.printStackTrace(e);
        }
        identityCard.version = temp.trim();
        // 签发机关
        tar = new byte[8];
        for (int i = 0; i < tar.length; i++)
            tar[i] = data[off + 240 + i];

        temp = ByteUtils2.toHexString(tar);
        try {
            temp = new String(tar, "UTF-16LE");
        } catch (UnsupportedEncodingException e) {
            temp = "";
            com.google.devtools.build.android.desugar.runtime.ThrowableExtension.printStackTrace(e);
        }
        identityCard.signedBy = temp.trim();
        // 证件类别
        tar = new byte[2];
        // These are the same two bytes parseCard tested, so the first character of type carries
        // that dispatch byte.
        for (int i = 0; i < tar.length; i++)
            tar[i] = data[off + 248 + i];

        temp = ByteUtils2.toHexString(tar);
        try {
            temp = new String(tar, "UTF-16LE");
        } catch (UnsupportedEncodingException e) {
            temp = "";
            com.google.devtools.build.android.desugar.runtime.ThrowableExtension.printStackTrace(e);
        }
        identityCard.type = temp.trim();
        return identityCard;
    }

    /**
     * 判断读取卡应答是否反馈无卡
     *
     * @param in 读取卡应答
     * @return true:无卡
     */
    public static boolean isNoCardResponse(byte[] in) {
        // True only for a three-byte reply equal to {-1,-1,-1} or {3,0,-16}. Null, any other
        // length or any other content gives false.
        return ((in != null) && (in.length == 3) && (((in[0] == -1) && (in[1] == -1) && (in[2] == -1))))
                || ((in != null) && (in.length == 3) && (((in[0] == 3) && (in[1] == 0) && (in[2] == -16))));
    }

    /**
     * Offsets from off are: 0 to 29 name, 30 to 31 gender, 32 to 35 nation code, 36 to 51
     * birthday, 52 to 121 address, 122 to 157 number, 158 to 187 issuer, 188 to 203 start date and
     * 204 to 219 end date. English name and type are never read here and are set to empty strings.
     */
    private static IdentityCard parseOldFormatCard(byte[] data, int off) {
        IdentityCard identityCard = new IdentityCard();
        byte[] tar;
        String temp;
        // check 姓名
        tar = new byte[30];
        for (int i = 0; i < tar.length; i++)
            tar[i] = data[off + i];

        temp = ByteUtils2.toHexString(tar);
        try {
            temp = new String(tar, "UTF-16LE");
            // The text is cut at the first NUL only when that NUL lies past index 0. A NUL at
            // index 0 leaves the whole string, and trim() then removes NUL runs from both ends, so
            // an all-NUL name becomes empty.
            if (temp.indexOf("\0") > 0)
                temp = temp.substring(0, temp.indexOf("\0"));
        } catch (UnsupportedEncodingException e) {
            temp = "";
            com.google.devtools.build.android.desugar.runtime.ThrowableExtension.printStackTrace(e);
        }
        identityCard.name = temp.trim();

        // check 性别
        tar = new byte[2];
        for (int i = 0; i < tar.length; i++)
            tar[i] = data[off + 30 + i];

        temp = ByteUtils2.toHexString(tar);
        try {
            temp = new String(tar, "UTF-16LE");
            int gendercode = Integer.parseInt(temp);
            switch (gendercode) {
                case 0:
                    temp = "未知";
                    break;
                case 1:
                    temp = "男";
                    break;
                case 2:
                    temp = "女";
                    break;
                default:
                    temp = ByteUtils2.toHexString(tar);
            }
        } catch (UnsupportedEncodingException e) {
            temp = ByteUtils2.toHexString(tar);
            com.google.devtools.build.android.desugar.runtime.ThrowableExtension.printStackTrace(e);
        } catch (Exception ex) {
            com.google.devtools.build.android.desugar.runtime.ThrowableExtension.printStackTrace(ex);
            temp = ByteUtils2.toHexString(tar);
        }
        identityCard.gender = temp.trim();

        // check 民族
        tar = new byte[4];
        for (int i = 0; i < tar.length; i++)
            tar[i] = data[off + 32 + i];

        temp = ByteUtils2.toHexString(tar);
        try {
            temp = new String(tar, "UTF-16LE");
            // Two characters such as "01" parse to 1 and map through nationNameOf. An unlisted
            // code yields "", and a non-numeric slice throws; both fall back to the hex of the
            // four bytes.
            int nationCode = Integer.parseInt(temp);
            temp = nationNameOf(nationCode);
            if (temp.length() == 0)
                temp = ByteUtils2.toHexString(tar);
        } catch (UnsupportedEncodingException e) {
            temp = ByteUtils2.toHexString(tar);
            com.google.devtools.build.android.desugar.runtime.ThrowableExtension.printStackTrace(e);
        } catch (Exception ex) {
            com.google.devtools.build.android.desugar.runtime.ThrowableExtension.printStackTrace(ex);
            temp = ByteUtils2.toHexString(tar);
        }
        identityCard.ehtnic = temp.trim();

        // check 生日
        tar = new byte[16];
        // Sixteen bytes are eight characters, the width used for every date field in all three
        // layouts.
        for (int i = 0; i < tar.length; i++)
            tar[i] = data[off + 36 + i];

        temp = ByteUtils2.toHexString(tar);
        try {
            temp = new String(tar, "UTF-16LE");
        } catch (UnsupportedEncodingException e) {
            temp = "";
            com.google.devtools.build.android.desugar.runtime.ThrowableExtension.printStackTrace(e);
        }
        identityCard.birthday = temp.trim();
        // check 地址
        tar = new byte[70];
        for (int i = 0; i < tar.length; i++)
                        /* 指针从52开始 */
            tar[i] = data[off + 52 + i];

        temp = ByteUtils2.toHexString(tar);
        try {
            temp = new String(tar, "UTF-16LE");
            if (temp.indexOf("\0") > 0)
                temp = temp.substring(0, temp.indexOf("\0"));
        } catch (UnsupportedEncodingException e) {
            temp = "";
            com.google.devtools.build.android.desugar.runtime.ThrowableExtension.printStackTrace(e);
        }
        // Besides trimming the ends, this removes every U+0020 space inside the address; other
        // whitespace characters such as full-width spaces are kept.
        identityCard.address = temp.trim().replace(" ", "");
        // 证件号码
        tar = new byte[36];
        // The number here spans 36 bytes (18 characters), six bytes more than the new-format
        // number slice that starts at the same offset.
        for (int i = 0; i < tar.length; i++)
                        /* 指针从122开始 */
            tar[i] = data[off + 122 + i];

        temp = ByteUtils2.toHexString(tar);
        try {
            temp = new String(tar, "UTF-16LE");
        } catch (UnsupportedEncodingException e) {
            temp = "";
            com.google.devtools.build.android.desugar.runtime.ThrowableExtension.printStackTrace(e);
        }
        identityCard.number = temp.trim();
        // 签发机关
        tar = new byte[30];
        for (int i = 0; i < tar.length; i++)
                        /* 指针从158开始 */
            tar[i] = data[off + 158 + i];

        temp = ByteUtils2.toHexString(tar);
        try {
            temp = new String(tar, "UTF-16LE");
        } catch (UnsupportedEncodingException e) {
            temp = "";
            com.google.devtools.build.android.desugar.runtime.ThrowableExtension.printStackTrace(e);
        }
        identityCard.signedBy = temp.trim();
        // 签发日期
        tar = new byte[16];
        for (int i = 0; i < tar.length; i++)
                        /* 指针从188开始 */
            tar[i] = data[off + 188 + i];

        temp = ByteUtils2.toHexString(tar);
        try {
            temp = new String(tar, "UTF-16LE");
        } catch (UnsupportedEncodingException e) {
            temp = "";
            com.google.devtools.build.android.desugar.runtime.ThrowableExtension.printStackTrace(e);
        }
        identityCard.startDate = temp.trim();

        // 截止日期
        tar = new byte[16];
        for (int i = 0; i < tar.length; i++)
                        /* 指针从204开始 */
            tar[i] = data[off + 204 + i];

        temp = ByteUtils2.toHexString(tar);
        try {
            temp = new String(tar, "UTF-16LE");
        } catch (UnsupportedEncodingException e) {
            temp = "";
            com.google.devtools.build.android.desugar.runtime.ThrowableExtension.printStackTrace(e);
        }
        identityCard.endDate = temp.trim();

        identityCard.enname = "";
        identityCard.type = "";
        return identityCard;
    }

    /**
     * 读取CCID字段
     *
     * @param in 消息帧
     * @return 每字节高低半字节互换后的CCID字符串
     */
    public static String getCcidString(byte[] in) {
        // len is the frame's own length field. The value bytes run from index 2 up to len-2, so
        // len must be at least 4 and in must hold at least len bytes; otherwise copyOfRange or the
        // status check below throws.
        int len = ByteUtils2.bytesToShort(new byte[]{in[0], in[1]});
        byte[] temp = Arrays.copyOfRange(in, 2, len - 2); // 忽略最后的[144,0]

        String str = "bccid:" + ByteUtils2.toHexString(temp);

        String strCCID = "";
        // A value is built only when the last two bytes of the frame are the status pair;
        // otherwise the empty string is returned.
        if (in[len - 2] == -112 && in[len - 1] == 0) {
            strCCID = "";
            for (int i = 0; i < temp.length; i++) {
                // Formatter prints a negative byte as its unsigned value, so every byte gives
                // exactly two hex digits. The digits are emitted low first, so bytes 0x98 0x10
                // become "8901".
                String htemp = String.format("%02X", temp[i]);

                String high = htemp.substring(0, 1);

                String low = htemp.substring(1, 2);

                strCCID = strCCID + low + high;
            }
        }
        str = "strCCID:" + strCCID;

        return strCCID;
    }

    /**
     * 读取接收消息的长度
     *
     * @param in 消息帧
     * @return 解析出的长度
     */
    public static int readPacketLength(byte[] in) {
        // Null or empty input gives 0, but a one-byte array throws on in[1]. isValidPacket checks
        // the size before calling this.
        if (in == null || in.length == 0)
            return 0;
        return ByteUtils2.bytesToShort(new byte[]{in[0], in[1]});
    }

    /**
     * Uses the old layout for offsets 0 to 219, except that the nation slot 32 to 35 is skipped
     * and the nation field is set empty. It then reads 220 to 237 as the pass number, 238 to 241
     * as the issue count and 248 to 249 as the type. Bytes 242 to 247 are not read.
     */
    private static IdentityCard parseForeignCard(byte[] data, int off) {
        IdentityCard identityCard = new IdentityCard();
        byte[] tar;
        String temp;
        // check 姓名
        tar = new byte[30];
        for (int i = 0; i < tar.length; i++)
            tar[i] = data[off + i];

        temp = ByteUtils2.toHexString(tar);
        try {
            temp = new String(tar, "UTF-16LE");
            if (temp.indexOf("\0") > 0)
                temp = temp.substring(0, temp.indexOf("\0"));
        } catch (UnsupportedEncodingException e) {
            temp = "";
            com.google.devtools.build.android.desugar.runtime.ThrowableExtension.printStackTrace(e);
        }
        identityCard.name = temp.trim();

        // check 性别
        tar = new byte[2];
        for (int i = 0; i < tar.length; i++)
            tar[i] = data[off + 30 + i];

        temp = ByteUtils2.toHexString(tar);
        try {
            temp = new String(tar, "UTF-16LE");
            int gendercode = Integer.parseInt(temp);

            // Same mapping as the new format: 1, 2 and 0 map to names, and any other value or a
            // non-digit falls back to the hex of the two bytes.
            temp = (gendercode == 1 ? "男" : gendercode == 2 ? "女" : gendercode == 0 ? "未知" : ByteUtils2.toHexString(tar));
        } catch (UnsupportedEncodingException e) {
            temp = "";
            com.google.devtools.build.android.desugar.runtime.ThrowableExtension.printStackTrace(e);
        } catch (Exception ex) {
            com.google.devtools.build.android.desugar.runtime.ThrowableExtension.printStackTrace(ex);
            temp = ByteUtils2.toHexString(tar);
        }
        identityCard.gender = temp.trim();

        identityCard.ehtnic = "";

        // check 生日
        tar = new byte[16];
        for (int i = 0; i < tar.length; i++)
                        /* 指针从36开始 */
            tar[i] = data[off + 36 + i];

        temp = ByteUtils2.toHexString(tar);
        try {
            temp = new String(tar, "UTF-16LE");
        } catch (UnsupportedEncodingException e) {
            temp = "";
            com.google.devtools.build.android.desugar.runtime.ThrowableExtension.printStackTrace(e);
        }
        identityCard.birthday = temp.trim();
        // check 地址
        tar = new byte[70];
        for (int i = 0; i < tar.length; i++)
                        /* 指针从52开始 */
            tar[i] = data[off + 52 + i];

        temp = ByteUtils2.toHexString(tar);
        try {
            temp = new String(tar, "UTF-16LE");
            if (temp.indexOf("\0") > 0)
                temp = temp.substring(0, temp.indexOf("\0"));
        } catch (UnsupportedEncodingException e) {
            temp = "";
            com.google.devtools.build.android.desugar.runtime.ThrowableExtension.printStackTrace(e);
        }
        identityCard.address = temp.trim().replace(" ", "");
        // 证件号码
        tar = new byte[36];
        for (int i = 0; i < tar.length; i++)
                        /* 指针从122开始 */
            tar[i] = data[off + 122 + i];

        temp = ByteUtils2.toHexString(tar);
        try {
            temp = new String(tar, "UTF-16LE");
        } catch (UnsupportedEncodingException e) {
            temp = "";
            com.google.devtools.build.android.desugar.runtime.ThrowableExtension.printStackTrace(e);
        }
        identityCard.number = temp.trim();
        // 签发机关
        tar = new byte[30];
        for (int i = 0; i < tar.length; i++)
                        /* 指针从158开始 */
            tar[i] = data[off + 158 + i];

        temp = ByteUtils2.toHexString(tar);
        try {
            temp = new String(tar, "UTF-16LE");
        } catch (UnsupportedEncodingException e) {
            temp = "";
            com.google.devtools.build.android.desugar.runtime.ThrowableExtension.printStackTrace(e);
        }
        identityCard.signedBy = temp.trim();
        // 签发日期
        tar = new byte[16];
        for (int i = 0; i < tar.length; i++)
                        /* 指针从188开始 */
            tar[i] = data[off + 188 + i];

        temp = ByteUtils2.toHexString(tar);
        try {
            temp = new String(tar, "UTF-16LE");
        } catch (UnsupportedEncodingException e) {
            temp = "";
            com.google.devtools.build.android.desugar.runtime.ThrowableExtension.printStackTrace(e);
        }
        identityCard.startDate = temp.trim();

        // 截止日期
        tar = new byte[16];
        for (int i = 0; i < tar.length; i++)
                        /* 指针从204开始 */
            tar[i] = data[off + 204 + i];

        temp = ByteUtils2.toHexString(tar);
        try {
            temp = new String(tar, "UTF-16LE");
        } catch (UnsupportedEncodingException e) {
            temp = "";
            com.google.devtools.build.android.desugar.runtime.ThrowableExtension.printStackTrace(e);
        }
        identityCard.endDate = temp.trim();

        identityCard.enname = "";
        // 通行证号码
        tar = new byte[18];
        for (int i = 0; i < tar.length; i++)
                        /* 指针从220开始 */
            tar[i] = data[off + 220 + i];

        temp = ByteUtils2.toHexString(tar);
        try {
            temp = new String(tar, "UTF-16LE");
        } catch (UnsupportedEncodingException e) {
            temp = "";
            com.google.devtools.build.android.desugar.runtime.ThrowableExtension.printStackTrace(e);
        }
        identityCard.passnumber = temp.trim();

        // 签发次数
        tar = new byte[4];
        for (int i = 0; i < tar.length; i++)
                        /* 指针从238开始 */
            tar[i] = data[off + 238 + i];

        temp = ByteUtils2.toHexString(tar);
        try {
            temp = new String(tar, "UTF-16LE");
        } catch (UnsupportedEncodingException e) {
            temp = "";
            com.google.devtools.build.android.desugar.runtime.ThrowableExtension.printStackTrace(e);
        }
        identityCard.numberofissue = temp.trim();

        // 证件类别
        tar = new byte[2];
        for (int i = 0; i < tar.length; i++)
            tar[i] = data[off + 248 + i];

        temp = ByteUtils2.toHexString(tar);
        try {
            temp = new String(tar, "UTF-16LE");
        } catch (UnsupportedEncodingException e) {
            temp = "";
            com.google.devtools.build.android.desugar.runtime.ThrowableExtension.printStackTrace(e);
        }
        identityCard.type = temp.trim();

        return identityCard;
    }

    /** 从响应信息中提取出完整的一帧数据 */
    public static byte[] extractPayload(byte[] handle) {
        if (handle == null)
            return null;
        // The length field counts the whole frame, itself included. A negative value, or one
        // larger than the array, gives null. Otherwise bytes past the frame are dropped: a 20-byte
        // buffer whose length reads 16 yields its first 16 bytes. A one-byte buffer throws.
        int length = ByteUtils2.bytesToShort(new byte[]{handle[0], handle[1]});
        if (length < 0 || length > handle.length)
            return null;
        byte[] out = new byte[length];
        System.arraycopy(handle, 0, out, 0, length);
        return out;
    }

    /** 提取数据块 */
    public static byte[] extractDataField(byte[] handle) {
        byte[] out = null;
        // Bytes 4 to 7 hold a four-byte length and the data starts at byte 8. A zero, negative or
        // too-large length returns null, so a length of 10 needs at least 18 bytes. Null or arrays
        // shorter than eight bytes throw.
        int length = ByteUtils2.bytesToInt(new byte[]{handle[4], handle[5], handle[6], handle[7],});
        if (length > 0 && length <= handle.length - 8) {
            out = new byte[length];
            System.arraycopy(handle, 8, out, 0, length);
        }
        return out;
    }

    /** 封装数据包 */
    public static byte[] wrapPacket(byte[] data) {
        byte[] out;
        if (null == data) {
            out = null;
        } else {
            // The prefix is the data length plus 2 so that it counts its own two bytes, the same
            // whole-frame rule isValidPacket applies. Null data gives null.
            byte[] lenBytes = ByteUtils2.shortToBytes(data.length + 2);
            FileBuffer.Builder dataBuilder = FileBuffer.create();
            dataBuilder.append(lenBytes).append(data);
            out = dataBuilder.build();
        }
        return out;
    }

    /** 判断数据包是否有效 */
    public static boolean isValidPacket(byte[] handle) {
        // At least two bytes are required before the length is read, and the length must equal the
        // array size exactly, so a frame with trailing or missing bytes fails.
        return handle != null && handle.length >= 2 && readPacketLength(handle) == handle.length;
    }

    /**
     * 去除帧数据中每组的分组字节，并拼接AA/BB/CC标志之后的数据
     **/
    public static byte[] unframeResponse(byte[] handle) {
        byte[] dataField;

        // Unlike the other length readers here, this one reads bytes 1 and 2 in explicit
        // little-endian order, and byte 0 is never read. A length below 2 makes the data array
        // size negative further down.
        ByteBuffer lenBuffer = ByteBuffer.allocate(2);
        lenBuffer.order(ByteOrder.LITTLE_ENDIAN);
        lenBuffer.put(handle[1]);
        lenBuffer.put(handle[2]);
        short length = lenBuffer.getShort(0);

        // The frame is treated as 65-byte groups, so groups is the ceiling of length/65; length 66
        // gives 2.
        int groups = length / 65;
        if ((length % 65) > 0)
            groups++;
        // The marker scan starts past the framed part, at length plus one separator per group plus
        // one; for length 66 that is 66+2+1=69.
        int insertPos = length + groups + 1;
        int state = 0;
        for (int i = insertPos; i < handle.length; i++) {
            // 查找AA AA AA AA AA、BB BB BB BB BB或CC CC CC CC CC标志
            if (i + 5 > handle.length) {
                state = 0;// 没有插入
                break;
            } else if ((handle[i] == -86 && handle[i + 1] == -86 && handle[i + 2] == -86 && handle[i + 3] == -86 && handle[i + 4] == -86)
                    || (handle[i] == -69 && handle[i + 1] == -69 && handle[i + 2] == -69 && handle[i + 3] == -69 && handle[i + 4] == -69)
                    || (handle[i] == -52 && handle[i + 1] == -52 && handle[i + 2] == -52 && handle[i + 3] == -52 && handle[i + 4] == -52)
                    ) {
                state = i;
                break;
            }
        }

        // 如果有插入数据
        if (state != 0) {
            // When a marker is found, the group count becomes the ceiling of the marker index
            // divided by 65; a marker at 130 gives 2.
            if ((state % 65) > 0)
                groups = (state / 65) + 1;
            else
                groups = state / 65;
        }

        // 实际数据区长度为长度字段-2
        dataField = new byte[length - 2];
        // Group 0 copies up to 62 bytes from handle[3], just after byte 0 and the two length
        // bytes, and each later group copies up to 64. The handleIndex++ in the loop header skips
        // one separator byte between groups. For length 66, dataField is 64 bytes: handle[3..64]
        // are copied, handle[65] is skipped and handle[66..67] are copied. Copying stops as soon
        // as dataField is full.
        for (int g = 0, dataIndex = 0, handleIndex = 3; g < groups; g++, handleIndex++) {
            // 每组分开循环读取
            if (g == 0) {
                // 第一组最多62字节
                for (int i = 0; i < 62 && dataIndex != dataField.length; i++, dataIndex++, handleIndex++)
                    dataField[dataIndex] = handle[handleIndex];
            } else {
                // 其余组最多64字节
                for (int i = 0; i < 64 && dataIndex != dataField.length; i++, dataIndex++, handleIndex++)
                    dataField[dataIndex] = handle[handleIndex];
            }
        }
        // When a marker was found and groups+state is below the array length, everything from the
        // marker to the end of handle, marker bytes included, is appended after the unframed data.
        if (state != 0 && (groups + state) < handle.length) {
            dataField = ByteUtils2.concat(dataField,
                    Arrays.copyOfRange(handle, state, handle.length));
        }
        return dataField;
    }
}
