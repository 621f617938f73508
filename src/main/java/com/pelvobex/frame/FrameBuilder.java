/*
 * Writes one outgoing frame into the caller's buffer and returns its length, which is always len +
 * 17, so frame must hold at least that many bytes.
 */
package com.pelvobex.frame;

public final class FrameBuilder {
	static private byte padByte = 0;
	static public int buildFrame(byte type, byte tag, byte[] data, int len, byte[] frame) {
		int rightLen = 0;
		char crc = 0;
		int i = 0;
		
		//构造前导符
		for(i=0;i<8;i++)
		{
			frame[i] = (byte)0x55;
		}
		//起始符
		frame[i++] = 0x04;
		//包长度
		rightLen = len + 5;
		frame[i++] = (byte)(rightLen>>0);
		frame[i++] = (byte)(rightLen>>8);
		//Padding域
		frame[i++] = 0x00;
		//包类型/子类型
		frame[i++] = type;
		frame[i++] = tag;
		//发送数据
		if(len != 0) {
			System.arraycopy(data, 0, frame, i, len);
			i += len;
		}
		//校验码
		crc = CrcUtil.compute(frame, 9, i - 9);
		frame[i++] = (byte)(crc & 0xFF);
		frame[i++] = (byte)((crc>>8) & 0xFF);
		//结束符
		frame[i++] = 0x06;
		
		return i;
	}
}
