/*
 * Holds the fields of a health card record, either as an empty result carrying only a status code
 * or parsed from a fixed-layout byte array. The parsing constructor slices bytes at fixed offsets
 * up to 264, turning some ranges into text and others into hex strings, and sets retCode to 51 if
 * any step throws.
 */
package com.cyrelio.sdk;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.cyrelio.sdk.utils.Base16Utils;
import com.cyrelio.sdk.utils.ByteUtils;

import java.util.Arrays;

public class HealthCardItem {

    public int cardType;

    public String version;

    public String certOrg;

    public byte[] certOrgCode;

    public byte[] certificate;

    public String issuingTime;

    public String cardNo;

    public String safeCode;

    public String cityCode;

    public String issuingSerial;

    public int retCode = 0;
    /**
     * Builds an empty item whose only meaningful value is the status code; strings default to
     * empty and byte arrays to null.
     */
    public HealthCardItem(int retCode) {
        this.retCode = retCode;
        cardType = 0;
        version = "";
        certOrg = null;
        certOrgCode = null;
        issuingTime = "";
        cardNo = "";
        safeCode = null;
        certificate = null;
        cityCode = "";
        issuingSerial = "";
    }
	public HealthCardItem(byte btArray[]) {
        try {
            retCode = 0;
            // The byte is signed, so a first byte of 0x80 or above yields a negative card type.
            cardType = btArray[0];
            version = new String(Arrays.copyOfRange(btArray, 1, 5));
            // Offsets 35 to 46 hold an 11-byte code kept raw; 46 to 226 is a 180-byte certificate
            // block.
            certOrgCode = Arrays.copyOfRange(btArray, 35, 46);
            certificate = Arrays.copyOfRange(btArray, 46, 226);
            // Four bytes become eight hex characters, e.g. bytes 20 24 01 15 give "20240115" if
            // Base16Utils writes two digits per byte.
            issuingTime = Base16Utils.encode(Arrays.copyOfRange(btArray,226,230));
            cardNo = new String(Arrays.copyOfRange(btArray,230,248));
            safeCode = new String(Arrays.copyOfRange(btArray,248,251));
            issuingSerial = new String(Arrays.copyOfRange(btArray,251,261));
            // Arrays.copyOfRange throws only when the start exceeds the length, so an array
            // shorter than 261 bytes fails here while one of 261 to 263 bytes is padded with
            // zeros.
            cityCode = Base16Utils.encode(Arrays.copyOfRange(btArray,261,264));
            // Decoded last, so any earlier failure leaves certOrg null even when other fields were
            // already set.
            certOrg = new String(Arrays.copyOfRange(btArray,5,35),"GBK");
        } catch (Exception ex) {
            // Fields assigned before the exception keep their values; later ones stay at their
            // defaults.
            retCode = 51;
            ThrowableExtension.printStackTrace(ex);
        }
    }

	@Override
	public String toString() {
		// The certificate bytes are not included in this text.
		return "健康卡{" +
                "\n卡类型=" + cardType +
                "版本=" + version +
                "\n发卡机构=" + certOrg +
                "\n发卡机构编码=" + ByteUtils.formatData(certOrgCode, 100) +
				"\n发卡时间=" + issuingTime +
				"\n卡号=" + cardNo +
				"\n安全码=" + safeCode +
				"\n城市编码=" + cityCode +
				"\n发卡序列号='" + issuingSerial +
				"\n}";
	}
}
