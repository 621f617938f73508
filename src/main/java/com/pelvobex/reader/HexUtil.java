/*
 * Static helpers for little-endian integer packing, hex text for logs and display, hex parsing and
 * packed BCD. Every hex form writes each byte as two lowercase digits.
 */
package com.pelvobex.reader;

/**
 * Hex相关的工具
 */
public final class HexUtil {
	
	/**
	 * 将一个字节数组组装为integer(小端格式)
	 *
	 * @param bytes 字节数组, 左边是最低有效字节
	 * @return bytes组装成的int值
	 */
	public static int bytesToIntLe(final byte[] bytes) {
		return bytesToIntLe(bytes, bytes.length);
	}
	
	
	public static int bytesToIntLe(final byte[] bytes, int len) {
		int ret = 0;
		
		// Walks from the last byte down, so the first byte ends up lowest: {0x01, 0x02} gives
		// 0x0201 = 513. Bytes past index 3 are shifted out of the int.
		for(int i = len - 1; i >= 0; --i) {
			ret = (ret << 8) | (bytes[i] & 0xff);  //byte & 0xFF转int
		}
		
		return ret;
	}
	
	/**
	 * 将字节数组打印到系统Debug Log
	 * 
	 * @param bytes 字节数组
	 * @param len要打印的字节数
	 * @param level 打印级别, 'i' - 长信息, 其他 - 调试
	 * @return 0成功, -1 参数错误
	 */
	public static int logBytes(final byte[] bytes, int len, String msg, char level){
		StringBuffer text;
		int i;
		String ms;

		// When logging is disabled, this returns 0 even for a null array.
		if (!Logger2.enabled)
			return 0;
		
		if(bytes != null){
			text = new StringBuffer();
			for (i = 0; i < len; ++i) {
				ms = Integer.toHexString(bytes[i]&0xFF);  //字节和0xFF,后转化为int.toHexString
				if (ms.length() == 1)
					ms = '0' + ms;
				text.append(ms);
				text.append(' ');
			}
			
			// Each byte takes three characters, so a 1024-character chunk can split a byte's
			// digits across two lines; the length left is also logged at each step, and the
			// remainder is logged last. Any level other than 'i' logs at warning level.
			if(level =='i'){ // info,长信息
				ms = text.toString();
				len = ms.length();
				i = 0;
				while(len > 1024) {
					String ss = String.valueOf(len);
					Logger2.w("", ss);
					i += 1024;
					Logger2.i(msg, ms.substring(i - 1024, i));  //太长的信息分为 1024 characters per line 打印
					len -= 1024;
				}
				
				Logger2.i(msg, ms.substring(i, ms.length()));
			}
			else
				Logger2.w(msg, text.toString());
			
			return 0;
		}else{
			return -1;
		}
	}	
	
	/**
	 * 将字节数组转换为Hex字符串
	 * 
	 * @param bytes 字节数组
	 * @param off 转换起始偏移量
	 * @param len 要转换的字节数
	 * @return 转换后的Hex字符串, 如果有任何参数为null或越界, 则为null
	 */
	public static String toHexString(final byte[] bytes, int off, int len) {
		String ms;
		// Returns null when fewer than len bytes remain after off.
		if ((bytes != null) && ((bytes.length - off) >= len)) {
			final StringBuffer text = new StringBuffer();
			for (int i = off; i < off + len; ++i) {
				ms = Integer.toHexString(bytes[i]&0xFF);
				if (ms.length() == 1)
					ms = '0' + ms;
				text.append(ms);
			}
			return text.toString();
		} else
			return null;
	}
	
	/**
	 * 将一个字节数组转换为Hex字符串，添加分隔符
	 * 
	 * @param bytes 字节数组
	 * @param separator称分隔符，一个字节一个分隔符
	 * @return 转换后的Hex字符串, 如果bytes为null, 则为null
	 */
	public static String toHexWithSeparator(byte[] bytes, String separator) {
		String ms;
		if (bytes != null) {
			int len = bytes.length;
			final StringBuffer text = new StringBuffer();
			for (int i = 0; i < len; ++i) {
				ms = Integer.toHexString(bytes[i]&0xFF);
				if (ms.length() == 1)
					ms = '0' + ms;
				text.append(ms);
				text.append(separator);
			}
			
			return text.toString();
		} else
			return null;
	}	
	
	
	//int转4字节数组(小端格式)
	public static byte[] intToBytes(int data) {
		// Little-endian order: 0x12345678 gives {0x78, 0x56, 0x34, 0x12}.
		byte[] mBytes = new byte[4];
	    mBytes[0] = (byte)(0xff&data);
	    mBytes[1] = (byte)((0xff00&data)>>8);
	    mBytes[2] = (byte)((0xff0000&data)>>16);
	    mBytes[3] = (byte)((0xff000000&data)>>24);
	    return mBytes;
	}
	
	
	public static byte[] hexToBytes(String hexString) {   
        // An odd length returns null; a non-hex pair makes parseInt throw NumberFormatException.
        if(hexString.length() % 2 != 0) return null;
	       
        byte[] bytes = new byte[hexString.length() / 2];   
        
        for (int i = 0; i < bytes.length; i++) {   
            bytes[i] = (byte) Integer   
                    .parseInt(hexString.substring(i * 2, i * 2 + 2), 16);   
        }   
        return bytes;   
    } 
	
	
	//2字节小端，转换成大端
	public static String toHexLittleEndian(final byte[] bytes, int off, int len) {
		String ms;
		// Only two-byte input is accepted, and the bytes are swapped: {0x34, 0x12} yields "1234".
		if ((len == 2) && ((bytes.length - off) >= len)) {
			StringBuffer text = new StringBuffer();
			byte[] sendByte = new byte[2];	
			
			sendByte[0] = bytes[off + 1];
			sendByte[1] = bytes[off];
						
			for (int i = 0; i < len; ++i) {
				ms = Integer.toHexString(sendByte[i]&0xFF);
				if (ms.length() == 1)
					ms = '0' + ms;
				text.append(ms);
			}
			return text.toString();
		} else
			return null;
	}
	
	public static byte[] packBcd(byte[] data) {
	    int len = data.length;
	    // The input digits are ASCII, so subtracting 0x30 gives each value; two digits go into
	    // each byte, high nibble first.
	    int bcdLen = len % 2 == 0 ? len / 2 : len / 2 + 1;
	    byte[] bcdBuf = new byte[bcdLen];
	    for (int i = 0; i < bcdLen; i++) {
	        byte high, low;
	        high = (i * 2 + 1 == len ? 0 : (byte) ((data[i * 2] - 0x30) << 4));
	        //奇数长度时最后一个数字放在低半字节
	        low = (byte) (data[i * 2 + 1 == len ? i * 2 : i * 2 + 1] - 0x30);
	        // Example: "123" packs to {0x12, 0x03}.
	        bcdBuf[i] = (byte) (high | low);
	    }
	    return bcdBuf;
	}
}
