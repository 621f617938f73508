package com.pelvobex.reader;

import android.os.SystemClock;

/**
 * Reads frames out of a 4096-byte ring buffer.
 */
public class FrameReader {
    private byte[] buffer;
    private int readPos;
    private int available;
    private String tag;
    private BluetoothListener listener;
    private static final byte[] idleBytes =
        { 0x55, 0x55, 0x55, 0x55, 0x55,
        		0x55, 0x55, 0x55 };

    private boolean readByte(byte[] b) {
        boolean bool = false;
        if (0 != this.available) {
            b[0] = this.buffer[this.readPos++];
            // Wraps at 4096, so buffer must be exactly that size.
            this.readPos %= 4096;
            this.available -= 1;
            bool = true;
        }
        return bool;
    }

 
	/**
	 * A frame starts with 0x5A, carries a little-endian length in bytes 1-2, and ends with 0x5B at
	 * index length+3. A length of 5 gives a 9-byte frame. A 0x5B at any other position is kept as
	 * data. Overflowing the buffer restarts the search for 0x5A. Returns 0 on timeout.
	 */
	public int readFrame(byte[] paramArrayOfByte, int paramInt) {
        int i = 0;
        long l = paramInt + SystemClock.uptimeMillis();
        byte[] b = new byte[1];
        boolean bool = true;
        int nTempPos = 0;
        while (l >= SystemClock.uptimeMillis()) {
            
        	boolean idle = readByte(b);

            if(!idle) {
                // With no data it sleeps 500 ms, so a frame can be seen up to 500 ms late.
                SystemClock.sleep(500L);
                continue; 
            }

            if (bool) { 
                if (b[0] == 0x5A && paramArrayOfByte.length > 0) { // Skip bytes until 'Z'
                    paramArrayOfByte[nTempPos] = b[0];
                    bool = false;
                    nTempPos++;
                }
                continue;
            }

            if (nTempPos >= paramArrayOfByte.length) {
                bool = true;
                nTempPos = 0;
                continue;
            }

            paramArrayOfByte[nTempPos] = b[0];
            nTempPos++;

            if (b[0] == 0x5B && nTempPos > 3) {
                int packageLength = ((paramArrayOfByte[1] & 0xff) + (paramArrayOfByte[2] & 0xff) * 256);
                if (nTempPos == (packageLength + 4)) {
                    i = nTempPos;
                    return i;
                } else {
                    Logger2.debug(this.tag,
                                    "长度不正确n" + "TempPos " + nTempPos
                                            + "nFrameLen = " + packageLength);
                    // 长度不正确
                }
            }
        }
        Logger2.info("", "数据超时...");
        return i;
    }

  
	public void setListener(BluetoothListener l) {
        this.listener = l;
    }
	
	public boolean isReady() {
        return true;
    }

    public boolean writeData(byte[] paramArrayOfByte, int paramInt1, int paramInt2) {
        boolean bool = false;
        byte[] paramArrayOfBytes = new byte[2048];
        System.arraycopy(paramArrayOfByte, paramInt1, paramArrayOfBytes, 0, paramInt2);
        
        return bool;
    }
    
    public int readFrameCompat(byte[] buf2, int timeout) {
    	return readFrame(buf2, timeout);
    }
    
    public boolean isConnected() {
    	return true;
    }

	public void close() {
		
	}
}
