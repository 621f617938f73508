/*
 * Pulls frames out of a 4096-byte circular receive buffer. readByte takes one byte at readPos, and
 * readFrame collects bytes from a 0x5A start marker to a 0x5B end marker whose little-endian
 * length field matches. CardReader uses it as transport 3.
 */
package com.pelvobex.reader;

import android.os.SystemClock;

public class FrameReader {
    private byte[] buffer;
    private int readPos;
    private int available;
    private String tag;
    private BluetoothListener listener;
    private static final byte[] idleBytes =
        { 0x55, 0x55, 0x55, 0x55, 0x55,
        		0x55, 0x55, 0x55 };

    /**
     * Advances readPos modulo 4096 and returns false without touching b when nothing is available.
     */
    private boolean readByte(byte[] b) {
        boolean read = false;
        if (0 != this.available) {
            b[0] = this.buffer[this.readPos++];
            this.readPos %= 4096;
            this.available -= 1;
            read = true;
        }
        return read;
    }

 
	/**
	 * Returns the frame length, or 0 once timeout milliseconds pass; an empty buffer is polled
	 * every 500 ms, so the wait can run up to that much past the deadline.
	 */
	public int readFrame(byte[] frame, int timeout) {
        int size = 0;
        long deadline = timeout + SystemClock.uptimeMillis();
        byte[] b = new byte[1];
        boolean seekingStart = true;
        int nTempPos = 0;
        while (deadline >= SystemClock.uptimeMillis()) {
            
        	boolean gotByte = readByte(b);

            if(!gotByte) {
                SystemClock.sleep(500L);
                continue; 
            }

            if (seekingStart) { 
                if (b[0] == 0x5A && frame.length > 0) { // Skip bytes until 'Z'
                    frame[nTempPos] = b[0];
                    seekingStart = false;
                    nTempPos++;
                }
                continue;
            }

            // A frame that fills the caller's array without ending is dropped, and the search for
            // 0x5A starts again.
            if (nTempPos >= frame.length) {
                seekingStart = true;
                nTempPos = 0;
                continue;
            }

            frame[nTempPos] = b[0];
            nTempPos++;

            if (b[0] == 0x5B && nTempPos > 3) {
                // Bytes 1 and 2 hold the payload length, low byte first. The start byte, two
                // length bytes and end byte add 4, so length 5 completes at 9 bytes. A 0x5B at any
                // other count is logged and kept as data.
                int packageLength = ((frame[1] & 0xff) + (frame[2] & 0xff) * 256);
                if (nTempPos == (packageLength + 4)) {
                    size = nTempPos;
                    return size;
                } else {
                    Logger2.debug(this.tag,
                                    "长度不正确n" + "TempPos " + nTempPos
                                            + "nFrameLen = " + packageLength);
                    // 长度不正确
                }
            }
        }
        Logger2.info("", "数据超时...");
        return size;
    }

  
	public void setListener(BluetoothListener l) {
        this.listener = l;
    }
	
	public boolean isReady() {
        return true;
    }

    public boolean writeData(byte[] data, int offset, int length) {
        boolean sent = false;
        byte[] packet = new byte[2048];
        System.arraycopy(data, offset, packet, 0, length);
        
        return sent;
    }
    
    public int readFrameCompat(byte[] frame, int timeout) {
    	return readFrame(frame, timeout);
    }
    
    public boolean isConnected() {
    	return true;
    }

	public void close() {
		
	}
}
