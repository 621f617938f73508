/*
 * Manages one RFCOMM connection to a selected remote device and assembles incoming bytes into
 * frames. selectDevice must succeed before connect or connectAndReset. A successful connection
 * opens both streams and starts a ReadThread that is given this client. writeByte is the producer
 * side of a 4096-byte ring buffer, and readFrame drains it through readByte until a frame from
 * 0x04 to 0x06 is complete. send reconnects on demand; failed sends and connects end in
 * disconnect, which closes everything and sets broken.
 */
package com.pelvobex.reader;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.UUID;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class BluetoothClient {
	public static BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
	
	private Context context = null;
	BluetoothListener listener = null;
	BluetoothCallback callback = null;
	
	private static final byte[] syncBytes = {(byte)0x55, (byte)0x55, (byte)0x55, (byte)0x55, (byte)0x55, (byte)0x55, (byte)0x55, (byte)0x55};
	public final String pairingAction = "android.bluetooth.device.action.PAIRING_REQUEST";

	/**
	 * Ring buffer state: readPos is the next byte to take, writePos the next free slot, and
	 * available the count between them; the methods here change them only while holding the write
	 * lock.
	 */
	private int readPos;//数据接受要使用
	int available;//能够读取的有效数量
	int writePos;	
	
	boolean connected = false;
	private boolean hasDevice = false;
	private BluetoothDevice device = null;
	private BluetoothSocket socket = null;
	Handler handler = null;
	
	private OutputStream outputStream = null;
	InputStream inputStream = null;
	
	private String lastError = "";
	
	boolean broken = false;
	
	byte[] rxBuffer = new byte[4096];
	byte[] frameBuffer = new byte[11];
	int pending = 0;
	ReentrantReadWriteLock rwLock = new ReentrantReadWriteLock(); // 读写锁
	
	boolean paused = false;	
	
	//接收相关参数
	private int rxCount = 0;

	public BluetoothClient(){
		this.context = null;
	}

	public BluetoothClient(BluetoothListener listener){
		this.context = null;
		this.listener = listener;
	}
	
	//将接收到的一个字节写入环形缓冲区
	void writeByte(byte data){
		// Both the producer and the consumer change the indices, so each side takes the exclusive
		// write lock rather than the read lock.
		rwLock.writeLock().lock();
		// When the buffer is full, the new byte is dropped and unread data is never overwritten.
		if(available >= 4096) {
			Logger2.w("BluetoothClient", "蓝牙接收缓冲溢出!");
			rwLock.writeLock().unlock();
		} else {
			rxBuffer[writePos++] = data;
			writePos %= 4096;
			available++;
			rwLock.writeLock().unlock();
		}
	}
	
	private boolean readByte(byte[] data){
		// Returns false on an empty buffer instead of waiting; readFrame polls this method and
		// sleeps between attempts.
		rwLock.writeLock().lock();
		if(available == 0) {
			rwLock.writeLock().unlock(); 
			return false;
		}
		data[0] = rxBuffer[readPos++];
		readPos %= rxBuffer.length; 
		available--;
		rwLock.writeLock().unlock();
		return true;
	}
	
	void clearBroken() {
		broken = false;
	}
	
	//启动接收蓝牙反馈数据的线程
	private void startReadThread() {
		Logger2.e("BluetoothClient", "启动蓝牙数据接收线程...");
		 Thread readThread = new ReadThread(this);
		 readThread.start();
	}
	
	//连接断开时通知界面并关闭连接
	void onConnectionLost() {
		broken = true;
		connected = false;
		// When no handler is set, only the flags change and disconnect is not called.
		if (handler != null) {
			Message message = handler.obtainMessage();
			message.what = -6;
			message.arg1 = ReaderConstants.errorCodes[6];
			message.obj = ReaderConstants.statusMessages[6];
			handler.sendMessage(message);
			disconnect();
		}
	}
	
	/**
	 * Copies one frame, from start byte 0x04 to end byte 0x06, into cmdBuffer and returns its
	 * length. Returns 0 if no frame completes before timeout milliseconds pass.
	 */
	public int readFrame(byte[] cmdBuffer, int timeout)
	{
		int readBytes = 0,nTempPos = 0,nFrameLen = 0;
		boolean recv_over  = false;
		byte[] temp = new byte[1];
		//计算超时时间
		long deadline = timeout + SystemClock.uptimeMillis();  //超时时间+开机时间
		//判断是否接受到数据
		while(deadline >= SystemClock.uptimeMillis()) {
			if(true == readByte(temp)) {  //判断是否接收到数据
				if(nTempPos == 0) {
					// Bytes that arrive before a start byte, such as a preamble, are discarded.
					if (temp[0] == 0x04) {  //判断是否有包头
						Logger2.d("BluetoothClient", "接收到包头");
						cmdBuffer[nTempPos++] = temp[0];
					}
				}else {  //直到接收到包尾结束
					// On overflow, collection restarts and waits for the next 0x04.
					if(nTempPos >= cmdBuffer.length) {  //超出缓冲区长度, 丢弃当前报文
						Logger2.d("BluetoothClient", "报文超长, 丢弃");
						nTempPos = 0;
						continue;
					}
					cmdBuffer[nTempPos++] = temp[0];
					if(temp[0] == 0x06) {
						//收到包尾
						Logger2.d("BluetoothClient", "接收到包尾");
						// 0x06 can also appear inside the payload or the CRC, so a frame ends only
						// when the length field agrees. A length of 8 (bytes 0x08 0x00) needs
						// exactly 12 collected bytes; on a mismatch, collection continues.
						if(nTempPos > 3){
							nFrameLen = (cmdBuffer[1] & 0xFF) + (cmdBuffer[2] & 0xFF) * 256;  //nFrameLen为设备返回报文长度
							if(nTempPos == nFrameLen+4)  //包头＋长度2字节,包尾＋1, 全文报文＝nFrameLen+4
							{
								recv_over = true;
								readBytes = nTempPos;
								break;
							}
							else{
								Logger2.d("BluetoothClient", "长度不正确" + "nTempPos " +nTempPos + "nFrameLen = " +nFrameLen);
							}							
						}
					}
				}
			}else{
				// When the buffer is empty, wait 1 ms so the poll loop does not spin.
				SystemClock.sleep(1);
			}
		}
		if(recv_over == false)
		{
			Logger2.i("", "接收蓝牙RFID数据超时...");
		}
		
		return readBytes;
	}

	public void setListener(BluetoothListener listener){
		this.listener = listener;
	}
	
	public boolean isDeviceSet(){
		return hasDevice;
	}
	
	/**
	 * Only records the device and sets hasDevice; no connection is made here.
	 */
	public boolean selectDevice(String macAddr){
		device = adapter.getRemoteDevice(macAddr);
		if(device == null){
			hasDevice = false;
		}else{
			hasDevice = true;
		}
		return hasDevice;
	}
	
	
	public boolean send(byte[] data, int offset, int len) {
		boolean result = false;
		try {
			// A dropped link is restored through reconnect, which also clears the ring buffer.
			if(!connected){
				if(false == reconnect())
					return false;
			}

			Logger2.i("蓝牙发送", "蓝牙发送");
			HexUtil.logBytes(data, len, "蓝牙发送", 'v');
			outputStream.write(data, offset, len);
			outputStream.flush();
			Logger2.i("BluetoothClient", "蓝牙数据发送成功!");
			result = true;
		} catch (Exception e) {
			e.printStackTrace();
			disconnect();
			
			result = false;
			lastError = "蓝牙发送失败, 错误信息: " + e.toString();
		}
		
		return result;
	}

	public boolean isConnected() {
		return connected;
	}	
	
	//连接蓝牙
	public boolean connect(){
		boolean result = false;
		try{
			if(adapter.isDiscovering()){
				Logger2.i("BluetoothClient", "取消搜索蓝牙!");
				adapter.cancelDiscovery();
			}
			Logger2.e("BluetoothClient", "开始连接蓝牙...");
			socket = device.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
			
			socket.connect();
			connected = true;
			result = true;
		} catch(Exception e){
			e.printStackTrace();
			lastError = e.getMessage();
			// Only a failure whose message contains this text gets a second attempt, on a socket
			// created by reflection for channel 1. Every other failure disconnects and returns
			// false.
			if(!TextUtils.isEmpty(lastError) && lastError.contains("socket might closed or timeout")){
				//特殊处理, 不重启蓝牙, 用反射方式再尝试连接一次
				Method m;
				Logger2.e("BluetoothClient", "反射方式连接蓝牙...");
				try {
					socket.close();
					socket = null;
					m = device.getClass().getMethod("createRfcommSocket", new Class[] { int.class });
					socket = (BluetoothSocket) m.invoke(device, 1);
					socket.connect();
					// result is still false here, but control falls through to the stream setup
					// below, which sets it to true on success.
					connected = true;
				} catch (Exception e2) {
					e2.printStackTrace();
					disconnect();
					return result;
				}
			}else{
				disconnect();
				return result;
			}
		}
		
		try {
			Logger2.i("BluetoothClient", "蓝牙连接成功!");
			outputStream = socket.getOutputStream();
			inputStream = socket.getInputStream();
			// The read thread is started only after both streams have been obtained.
			startReadThread();
			result = true;
		} catch (Exception e) {
			e.printStackTrace();
			disconnect();
			result = false;
		}
		
		return result;		
	}	
	
	//连接蓝牙并复位
	public boolean connectAndReset(){
		boolean result = false;
		try{
			if(adapter.isDiscovering()){
				Logger2.i("BluetoothClient", "取消搜索蓝牙!");
				adapter.cancelDiscovery();
			}
			Logger2.e("BluetoothClient", "开始连接蓝牙...");
			socket = device.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
			
			socket.connect();
			connected = true;
			result = true;
		} catch(Exception e){
			e.printStackTrace();
			disconnect();
			lastError = "蓝牙连接失败, 错误信息: " + e.toString();
			Logger2.w("BluetoothClient", lastError);
			
			return result;
		}
		
		try {
			Logger2.i("BluetoothClient", "蓝牙连接成功!");
			outputStream = socket.getOutputStream();
			inputStream = socket.getInputStream();
			// Unlike connect, stale bytes left in the ring buffer are discarded before the new
			// read thread starts.
			resetBuffers();
			startReadThread();
			result = true;
		} catch (Exception e) {
			e.printStackTrace();
			disconnect();
			lastError = "蓝牙连接失败, 错误信息: " + e.toString();
			Logger2.w("BluetoothClient", lastError);
			result = false;
		}
		
		return result;
	}	
	
	public void disconnect() {
		// With no socket there is nothing to close, and broken is left unchanged.
		if(null == socket)
			return;
		
		broken = true;
		// Each close has its own try, so one failure does not stop the others; a field is set to
		// null only after its close succeeds.
		try {
			if (outputStream != null){
				outputStream.close();
				outputStream = null;
			}
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		try {
			if (inputStream != null){
				inputStream.close();
				inputStream = null;
					}
		} catch (Exception e2) {
			e2.printStackTrace();
		}
		try {
			if (socket != null){
				socket.close();
				socket = null;
			}
		} catch (Exception e3) {
			e3.printStackTrace();
		}
		this.connected = false;
		
	}
	
	public boolean reconnect(){
		try{
			Logger2.e("BluetoothClient", "蓝牙正在重连...");
			disconnect();
			// Waits 500 ms between closing the old connection and opening the new one.
			SystemClock.sleep(500);
			if(connectAndReset()){
				Logger2.i("BluetoothClient", "蓝牙重连成功!");
				return true;
			}
		} catch(Exception e){
			e.printStackTrace();
			lastError = "蓝牙重连失败!";
			Logger2.w("BluetoothClient", lastError);
		}
		
		return false;
	}
	
	
	public void resetBuffers() { //重置
		rwLock.writeLock().lock();  //加锁，只能其他线程等待
		readPos = 0;  //初始化
		writePos = 0;
		available = 0;
		rwLock.writeLock().unlock();  //解除锁，其余线程才能访问
	}
	
	private final BroadcastReceiver pairingReceiver = new BluetoothReceiver(this);
}
