/*
 * Builds byte payloads for an external PIN pad. formartStr maps a string to display bytes:
 * single-byte characters pass through as they are, and any other character becomes its bzHANZILIB
 * index plus 127. It then adds a 128 terminator unless the flag turns it off, and zero-pads the
 * result to a multiple of 8. getAuthCode zero-pads SN, Data and the optional BVER into 8-byte
 * blocks and chains them through SecurityUtil with a 16-byte key split into halves.
 * ExternalPINPadVersion holds the fields of a 50-byte version record.
 */
package com.dralero.dev.externalpinpad;

import com.dralero.dev.util.SecurityUtil;

import java.io.ByteArrayOutputStream;

/**
 * 描述: 外置键盘辅助类
 */
public class ExternalPINpadUtil {
    /**
     * A character's position in this string plus 127 is its output byte, so inserting or
     * reordering characters changes the codes of every character after it.
     */
    private static final String bzHANZILIB ="￥请输入密码余额元您的再金银联欢迎光临福建升腾资讯";//对中文进行编码, 编码值为索引加127

    /**
     * 格式化汉字
     */
    public static byte[] formartStr(String str) throws Exception{
    	ByteArrayOutputStream ba = new ByteArrayOutputStream(); 
    	for(int i=0;i<str.length();i++){
    		char hanzi=str.charAt(i);
    		String charText= String.valueOf(hanzi);
    		 // A character that takes more than one byte in the platform default charset must
    		 // appear in bzHANZILIB, or the whole conversion throws a bare Exception.
    		 if(charText.getBytes().length>1){//汉字
    			 int index=bzHANZILIB.indexOf(hanzi);
				if(index==-1)
					throw new Exception();
				else
					ba.write(index+127);
			}
			else
				ba.write(charText.getBytes());
    	}  	
    	ba.write(128); 
    	byte[] b=ba.toByteArray();
    	if(b.length%8!=0){
    		// The bound reads b, the snapshot taken before padding, so it stays fixed while ba
    		// grows. Example: "ab" plus the 128 marker is 3 bytes, so 5 zeros follow.
    		for(int i=0;i<8-b.length%8;i++)
    			ba.write(0);
    	}
    	return ba.toByteArray();
    	
    }
    
    public static byte[] formartStr(String str,boolean flag) throws Exception{
    	ByteArrayOutputStream ba = new ByteArrayOutputStream(); 
    	for(int i=0;i<str.length();i++){
    		char hanzi=str.charAt(i);
    		String charText= String.valueOf(hanzi);
    		 if(charText.getBytes().length>1){//汉字
    			 int index=bzHANZILIB.indexOf(hanzi);
				if(index==-1)
					throw new Exception();
				else
					ba.write(index+127);
			}
			else
				ba.write(charText.getBytes());
    	}
    	if(flag)  	
    		ba.write(128); 
    	byte[] b=ba.toByteArray();
    	if(b.length%8!=0){
    		for(int i=0;i<8-b.length%8;i++)
    			ba.write(0);
    	}
    	return ba.toByteArray();
    	
    }

    /**
     * 计算认证码
     */
    public static byte[] getAuthCode(byte[] key, byte[] SN, byte[] Data, byte[] BVER) throws Exception{
    	byte[] leftKey=new byte[8];
    	byte[] rightKey=new byte[8];
    	// key needs at least 16 bytes; bytes 0-7 form leftKey and bytes 8-15 form rightKey.
    	System.arraycopy(key, 0, leftKey, 0, 8);
    	System.arraycopy(key, 8, rightKey, 0, 8);
    	int dataLength=SN.length+Data.length;
    	if(BVER!=null)
    		dataLength+=BVER.length;
    		ByteArrayOutputStream ba = new ByteArrayOutputStream(); 	
    	ba.write(SN);
    	ba.write(Data);
    	if(BVER!=null)
    		ba.write(BVER);
    	// Example: a 16-byte SN, 5-byte Data and null BVER give 21 bytes, which 3 zeros pad to 24,
    	// making three blocks.
    	if(dataLength%8!=0){
    		for(int i=0;i<8-dataLength%8;i++)
    			ba.write(0);
    	}
    	byte[][] blocks= new byte[ba.toByteArray().length/8][8];//8个字节为一个分组
    	for(int i=0;i<ba.toByteArray().length/8;i++){
    		System.arraycopy(ba.toByteArray(), i*8, blocks[i], 0, 8);
    	}
    	// Each block after the first is xored with the previous result before encryption, so every
    	// block shapes the code. Input of zero bytes leaves no blocks[0], and this line throws.
    	byte[] result=SecurityUtil.encryptDes(leftKey, blocks[0]);
    	for(int i=1;i<ba.toByteArray().length/8;i++){
    		result=SecurityUtil.encryptDes(leftKey, xor(result,blocks[i]));
    	}
    	// The chain ends with a decrypt under rightKey and then an encrypt under leftKey.
    	result=SecurityUtil.decryptDes(rightKey, result);
    	result=SecurityUtil.encryptDes(leftKey, result);
        return result;
    }

    //异或运算
    private static byte[] xor(byte[] array1, byte[] array2) throws Exception{
    	if(array1.length!=array2.length)
    		throw new Exception();
    	byte[] result=new byte[array1.length];
    	for(int i=0;i<result.length;i++){
    		int j=(array1[i]^array2[i])&0xff;
    		result[i]=(byte)j;
    	}
    	return result;
    }

    /**
     * The field sizes 8+16+8+8+2+8 add up to the 50 bytes that ExternalPinPadManager.getVersion
     * slices into them, in this order. The setters store the array as given.
     */
    public static class ExternalPINPadVersion {
        private byte[] hardware = new byte[8];
        private byte[] sn = new byte[16];
        private byte[] id = new byte[8];
        private byte[] ax = new byte[8];
        private byte[] no = new byte[2];
        private byte[] firm = new byte[8];

        public byte[] getAx() {
            return ax;
        }

        public void setAx(byte[] ax) {
            this.ax = ax;
        }

        public void setFirm(byte[] firm) {
            this.firm = firm;
        }

        public byte[] getFirm() {
            return firm;
        }

        public byte[] getHardware() {
            return hardware;
        }

        public void setHardware(byte[] hardware) {
            this.hardware = hardware;
        }

        public byte[] getId() {
            return id;
        }

        public void setId(byte[] id) {
            this.id = id;
        }

        public byte[] getNo() {
            return no;
        }

        public void setNo(byte[] no) {
            this.no = no;
        }

        public byte[] getSn() {
            return sn;
        }

        public void setSn(byte[] sn) {
            this.sn = sn;
        }
    }
}
