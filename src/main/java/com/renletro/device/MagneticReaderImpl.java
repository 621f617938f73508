/*
 * Reads a magnetic card track through the "service_magnetic" service and decodes it locally.
 * readTrack gets raw bytes from readRawData, which first rebinds if the stored binder is dead.
 * decodeTrackSegment cuts out a fixed window, and decodeTrack searches it for the longest readable
 * character run built from 5-bit groups.
 */
package com.renletro.device;

import android.os.DeadObjectException;
import android.os.IBinder;
import android.os.RemoteException;

import java.util.Arrays;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.renletro.api.MagneticReader;
import com.renletro.magnetic.MagneticService;
import com.renletro.magnetic.MagneticService.MagneticServiceStub;
import com.renletro.service.ServiceLocator;

/**
 * 磁条卡读卡器。
 */
final class MagneticReaderImpl implements MagneticReader {
	private DeviceHost context;
	private MagneticService reader;

	static final char[] charTableLow = ("0123456789:;<=>?").toCharArray();
	static final char[] charTableHigh = (" !'#$%&'()*+,-./0123456789:;<=>?@ABCDEFGHIJKLMNOPQRSTUVWXYZ[\\]^_").toCharArray();

	private static final byte[] bitPattern = new byte[] { 1, 0, 0, 1, 0, 1, 1, 0, 0, 1, 1, 0, 1, 0, 0, 1 };
	private static final byte[] invertedBitPattern = new byte[bitPattern.length];
	static {
		for (int i = 0; i < bitPattern.length; ++i) {
			// Entry i holds bitPattern[i] in bit 4 and i in the low four bits, so every entry
			// passes checkParity.
			invertedBitPattern[i] = (byte) ((bitPattern[i] << 4) | i);
		}
	}

	/**
	 * 创建一个磁条卡读卡器。
	 */
	protected MagneticReaderImpl() {
		context = DeviceHost.getInstance();
		if (context.isAvailable())
			bindService();
	}

	private static int findTerminatorIndex(byte[] arr) {
		for (int i = 0; i < arr.length; i++) {
			if (decodeNibble(arr[i]) == '\0')
				return i;
		}
		return arr.length;
	}

	private static int findDoubleIndex(byte[] arr, byte pattern) {
		for (int i = 0; i < arr.length - 1; i++) {
			if (arr[i] == pattern && arr[i + 1] == pattern)
				return i;
		}
		// Returns 0, not -1, when no pair is found. decodeTrack treats any index up to 4 as having
		// no data.
		return 0;
	}

	private static boolean checkParity(int nibble) {
		// Passes only when bit 4 equals bitPattern at the low four bits. For example, 0x10 has bit
		// 4 set and bitPattern[0] is 1, so decodeNibble maps it to '0', while 0x00 decodes to
		// '\0'.
		return (nibble >> 4) == bitPattern[nibble & 0xF];
	}

	/**
	 * Bits are read MSB-first within each byte, and the first bit read becomes bit 0 of the group.
	 * Reverse mode starts at bitIndex-1 and walks downward. For example, byte 0x80 read forward
	 * from bit 0 to bit 8 gives one group with value 1.
	 */
	private static byte[] extractBits(byte[] arr, int bitIndex, int endBitIndex) {
		byte[] out;

		if (bitIndex <= endBitIndex) {
			// Normal forward processing
			out = new byte[(endBitIndex - bitIndex) / 5];
			for (int i = 0; i < out.length; i++, bitIndex += 5) {
				int val = 0;
				for (int j = 0; j < 5; j++)
					val |= ((arr[(bitIndex + j) >> 3] >> (7 - ((bitIndex + j) & 7))) & 1) << j;
				out[i] = (byte) val;
			}
		} else {
			// Reverse processing
			out = new byte[(bitIndex - endBitIndex) / 5];
			for (int i = 0; i < out.length; i++, bitIndex -= 5) {
				int val = 0;
				for (int j = 0; j < 5; j++)
					val |= ((arr[(bitIndex - j - 1) >> 3] >> (7 - ((bitIndex - j - 1) & 7))) & 1) << j;
				out[i] = (byte) val;
			}
		}

		return out;
	}

	private static char decodeNibble(int nibble) {
		return checkParity(nibble) ? charTableLow[nibble & 0xF] : '\0';
	}

	private static void invertBytes(byte[] arr) {
		for (int i = 0; i < arr.length; i++)
			arr[i] ^= 0xff;
	}

	private static String decodeTrack(byte[] coded) {
		String longest;

		// Only the bytes before the first 0xff pair are decoded, and they are inverted first.
		final int index = findDoubleIndex(coded, (byte) 0xff);
		if (index <= 4) {
			longest = null;
		} else {
			byte[] d = Arrays.copyOf(coded, index);
			invertBytes(d);
			longest = "";

			// 取最优结果
			for (int i = 0; i < 8; i++) {
				byte[] dec = extractBits(d, d.length * 8 - i, 0);

				if (decodeNibble(dec[0]) != ';' || decodeNibble(dec[1]) == '\0')
					continue;

				int foundIndex = findTerminatorIndex(dec);
				StringBuilder sb = new StringBuilder();
				for (int j = 1; j < foundIndex; j++) {
					char c = decodeNibble(dec[j]);
					if (c == '\0' || c == '?')
						break;
					sb.append(c);
				}

				if (longest.length() < sb.length())
					longest = sb.toString();
			}

			// If the reverse passes gave four characters or fewer, one forward pass from bit 0 is
			// tried. It replaces the result whenever it starts with ';', even if it is shorter.
			if (longest.length() <= 4) {
				byte[] dec = extractBits(d, 0, d.length * 8);
				if (decodeNibble(dec[0]) == ';' && decodeNibble(dec[1]) != '\0') {
					int foundIndex = findTerminatorIndex(dec);
					StringBuilder sb = new StringBuilder();
					for (int j = 1; j < foundIndex; j++) {
						char c = decodeNibble(dec[j]);
						if (c == '\0' || c == '?')
							break;
						sb.append(c);
					}
					longest = sb.toString();
				}
			}

			if (longest == null || longest.length() < 4)
				return null;
		}

		return longest;
	}

	private void bindService() {
		ServiceLocator locator = context.getServiceLocator();
		try {
			IBinder binder = locator.getService("service_magnetic");
			if (binder != null) {
				reader = MagneticServiceStub.asInterface(binder);
				if (reader != null)
					reader.open(context.getAppId());
			} else {
				context.reportError(String.format("不支持 %s能力！", "MagneticReader"));
			}
		} catch (RemoteException e) {
			ThrowableExtension.printStackTrace(e);
			context.reportError(e.getMessage());
		}
	}

	private static String decodeTrackSegment(byte[] coded) {
		// Input shorter than 270 bytes gives null. Otherwise bytes 90 through 177 are decoded.
		if (coded.length < 270)
			return null;
		final int start = 90;
		final int count = 88;
		return decodeTrack(Arrays.copyOfRange(coded, start, start + count));
	}

	private void ensureConnected() {
		if (context.isAvailable()) {
			if (reader != null) {
				IBinder binder = reader.asBinder();
				// A proxy is kept only if its binder is alive and answers a ping. Otherwise the
				// service is rebound, and reportMissing is called if that fails. Nothing happens
				// when the host is unavailable.
				if (binder.isBinderAlive() && binder.pingBinder())
					return;
			}
			reader = null;
			bindService();
			if (reader == null)
				context.reportMissing(getClass().getName());
		}
	}

	@Override
	public String readTrack() {
		byte[] raw = readRawData();
		return raw != null ? decodeTrackSegment(raw) : null;
	}

	/**
	 * 读取磁卡原始数据。
	 * 
	 * @return 磁条卡原始数据。
	 */
	public byte[] readRawData() {
		ensureConnected();
		if (reader != null) {
			try {
				return reader.readTrack();
			} catch (DeadObjectException e) {
				ThrowableExtension.printStackTrace(e);
			} catch (Exception e) {
				ThrowableExtension.printStackTrace(e);
			}
		}
		return null;
	}

	
}
