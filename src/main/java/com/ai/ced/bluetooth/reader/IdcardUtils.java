/*
 * Static helpers used around ID card reading: hex decoding, mapping an ethnicity code to its name,
 * encoding a Bitmap as one-line Base64, resolving a host name, widening bytes to chars, keeping a
 * reader's Bluetooth address and name in SharedPreferences, and comparing a validity date with
 * another date. The methods share no state except the preferences file, which saveBluetoothAddress
 * writes and loadBluetoothAddress reads under the same keys.
 */
package com.ai.ced.bluetooth.reader;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;

public class IdcardUtils {
	public static int CODE_0 = 0;
	public static int CODE_1 = 1;
	public static int CODE_2 = 2;
	public static int CODE_3 = 3;
	public static int CODE_4 = 4;
	public static int CODE_5 = 5;

	// 把十六进制字符串转换为字节数组
	public static  byte[] hexToBytes(String hex) {
		// Two characters make one byte, so the input must have even length; an odd length throws
		// StringIndexOutOfBoundsException at the last charAt.
		byte[] ret = new byte[hex.length() / 2];
		for (int i = 0, j = 0; i < hex.length(); i += 2, j++) {
			ret[j] = hexPairToByte(hex.charAt(i), hex.charAt(i + 1));
		}
		return ret;
	}

	/**
	 * Adds the high nibble times 16 to the low nibble in byte arithmetic, so overflow wraps to the
	 * right bit pattern: "FF" gives -16 + 15 = -1, which is 0xFF, and "3f" gives 48 + 15 = 63. A
	 * character that is not hex counts as 0.
	 */
	public static  byte hexPairToByte(char first, char last) {
		byte ret = 0;
		for (int i = 0; i < 2; i++) {
			char ch = (i == 0) ? first : last;
			byte hex = 0;
			switch (ch) {
				case '0':
				case '1':
				case '2':
				case '3':
				case '4':
				case '5':
				case '6':
				case '7':
				case '8':
				case '9':
					hex = (byte) ((byte) ch - (byte) '0');
					break;
				case 'A':
				case 'B':
				case 'C':
				case 'D':
				case 'E':
				case 'F':
					hex = (byte) ((byte) ch - (byte) 'A' + 0XA);
					break;
				case 'a':
				case 'b':
				case 'c':
				case 'd':
				case 'e':
				case 'f':
					hex = (byte) ((byte) ch - (byte) 'a' + 0XA);
					break;
				default:
					break;
			}
			if (i == 0) {
				hex = (byte) (hex * 16);
			}
			ret += hex;
		}
		return ret;
	}

	/**
	 * Codes 1 to 56 each map to one name; every other code, including 0 and negatives, yields
	 * "其他".
	 */
	public static String ethnicityName(int numNation) {
		String name = "";
		switch (numNation) {
			case 1:
				name = "汉族";
				break;
			case 2:
				name = "蒙古族";
				break;
			case 3:
				name = "回族";
				break;
			case 4:
				name = "藏族";
				break;
			case 5:
				name = "维吾尔族";
				break;
			case 6:
				name = "苗族";
				break;
			case 7:
				name = "彝族";
				break;
			case 8:
				name = "壮族";
				break;
			case 9:
				name = "布依族";
				break;
			case 10:
				name = "朝鲜族";
				break;
			case 11:
				name = "满族";
				break;
			case 12:
				name = "侗族";
				break;
			case 13:
				name = "瑶族";
				break;
			case 14:
				name = "白族";
				break;
			case 15:
				name = "土家族";
				break;
			case 16:
				name = "哈尼族";
				break;
			case 17:
				name = "哈萨克族";
				break;
			case 18:
				name = "傣族";
				break;
			case 19:
				name = "黎族";
				break;
			case 20:
				name = "傈僳族";
				break;
			case 21:
				name = "佤族";
				break;
			case 22:
				name = "畲族";
				break;
			case 23:
				name = "高山族";
				break;
			case 24:
				name = "拉祜族";
				break;
			case 25:
				name = "水族";
				break;
			case 26:
				name = "东乡族";
				break;
			case 27:
				name = "纳西族";
				break;
			case 28:
				name = "景颇族";
				break;
			case 29:
				name = "柯尔克孜族";
				break;
			case 30:
				name = "土族";
				break;
			case 31:
				name = "达斡尔族";
				break;
			case 32:
				name = "仫佬族";
				break;
			case 33:
				name = "羌族";
				break;
			case 34:
				name = "布朗族";
				break;
			case 35:
				name = "撒拉族";
				break;
			case 36:
				name = "毛难族";
				break;
			case 37:
				name = "仡佬族";
				break;
			case 38:
				name = "锡伯族";
				break;
			case 39:
				name = "阿昌族";
				break;
			case 40:
				name = "普米族";
				break;
			case 41:
				name = "塔吉克族";
				break;
			case 42:
				name = "怒族";
				break;
			case 43:
				name = "乌孜别克族";
				break;
			case 44:
				name = "俄罗斯族";
				break;
			case 45:
				name = "鄂温克族";
				break;
			case 46:
				name = "崩龙族";
				break;
			case 47:
				name = "保安族";
				break;
			case 48:
				name = "裕固族";
				break;
			case 49:
				name = "京族";
				break;
			case 50:
				name = "塔塔尔族";
				break;
			case 51:
				name = "独龙族";
				break;
			case 52:
				name = "鄂伦春族";
				break;
			case 53:
				name = "赫哲族";
				break;
			case 54:
				name = "门巴族";
				break;
			case 55:
				name = "珞巴族";
				break;
			case 56:
				name = "基诺族";
				break;
			default:
				name = "其他";
				break;
		}
		return name;
	}

	public static String bitmapToBase64(Bitmap bitmap) {
		// Stays null for a null bitmap or when an IOException is caught.
		String result = null;
		ByteArrayOutputStream baos = null;
		try {
			if (bitmap != null) {
				baos = new ByteArrayOutputStream();
				bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);

				baos.flush();
				baos.close();

				byte[] bitmapBytes = baos.toByteArray();
				result = Base64.encodeToString(bitmapBytes, Base64.DEFAULT);
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if (baos != null) {
					baos.flush();
					baos.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		if (result == null) {
			return null;
		}
		// Base64.DEFAULT breaks its output into lines, so the line breaks are stripped to give a
		// single-line string.
		return result.replace("\n", "").replace("\r", "");
	}

	/**
	 * 根据主机名称获取IP
	 */
	public static String getHostIp(String hostname) {
		// Stays empty when the name cannot be resolved; the lookup may go to the network and
		// blocks the calling thread.
		String ip = "";
		try {
			ip = InetAddress.getByName(hostname).getHostAddress();
		} catch (UnknownHostException e) {
			e.printStackTrace();
		}
		return ip;
	}
	public static String bytesToString( byte[] rel) {
		String text = null;
		// A null or empty array returns null rather than an empty string.
		int len = rel == null ? 0 : rel.length;
		if (rel != null && len > 0) {
			char[] chars = new char[len];
			for (int i = 0; i < len; i++) {
				// Each byte is sign-extended, not decoded: bytes 0 to 127 map to the same char,
				// while a negative byte such as -1 becomes char 0xFFFF, so only ASCII text
				// converts faithfully.
				chars[i] = (char) rel[i];
			}
			text = String.valueOf(chars);
		}
		return text;
	}
	/**
	 * 保存蓝牙地址到文件
	 */
	public static  void saveBluetoothAddress(Context context, String address, String name) {
		SharedPreferences sp = context.getSharedPreferences("Bluetoothadress",
				context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		// A null or empty value is skipped, so whatever was stored earlier under that key stays.
		if (address != null && !address.equals("")) {
			editor.putString("adress", address);
		}
		if (name != null && !name.equals("")) {
			editor.putString("name", name);
		}
		editor.commit();
	}

	public static String[] loadBluetoothAddress(Context context) {
		SharedPreferences sp = context.getSharedPreferences("Bluetoothadress",
				context.MODE_PRIVATE);
		// Slot 0 holds the address and slot 1 the name; a slot stays null when nothing was saved.
		String[] rests = new String[2];
		String adress = sp.getString("adress", "");
		String name = sp.getString("name", "");

		if (adress != null && !adress.equals("")) {
			rests[0] = adress;
		}
		if (name != null && !name.equals("")) {
			rests[1] = name;
		}
		return rests;
	}

	/**
	 * 效验 是否过期
	 */
	public static boolean isNotExpired(String limitTime, String oldTime) {
		// Either argument empty counts as expired.
		if (limitTime.equals("") || oldTime.equals("")) {
			return false;
		}
		// Spaces are removed only from limitTime; oldTime must already be a plain yyyyMMdd string,
		// and either one shorter than eight characters throws.
		String limit = limitTime.replace(" ", "");
		boolean isNotExpired = true;
		// A limit containing 长期 never expires.
		if (!limitTime.contains("长期")) {
			int limitY = Integer.parseInt(limit.substring(0, 4));
			int oldY = Integer.parseInt(oldTime.substring(0, 4));

			int limitM = Integer.parseInt(limit.substring(4, 6));
			int oldM = Integer.parseInt(oldTime.substring(4, 6));

			int limitD = Integer.parseInt(limit.substring(6, 8));
			int oldD = Integer.parseInt(oldTime.substring(6, 8));

			// Compares year, then month, then day, and only a strictly earlier limit expires, so
			// equal dates stay valid; with equal years, limit month 3 and old month 4 returns
			// false.
			if (limitY < oldY) {
				isNotExpired = false;
			} else if (limitY <= oldY) {
				if (limitM < oldM) {
					isNotExpired = false;
				} else if (limitM <= oldM) {
					if (limitD < oldD) {
						isNotExpired = false;
					}
				}
			}
		}
		return isNotExpired;
	}

}
