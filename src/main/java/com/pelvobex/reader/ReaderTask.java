/*
 * Handles one reply from the platform for its CardReader owner: it reads bytes from owner.link,
 * parses them with PacketParser, and acts on the units the reply contains. Failures are reported
 * through owner.notifyError with a negative code, and status failures also set owner.step to 4. A
 * 01/01 result sets both step and the static stage to 2. A module 0x02 unit is re-framed and
 * forwarded over the channel chosen by connectionMode. A module 0x04 unit fills owner.session and
 * posts it to the UI handler.
 */
package com.pelvobex.reader;

import android.os.SystemClock;

import com.pelvobex.protocol.PacketParser;

final class ReaderTask implements Runnable {
	final CardReader owner;

	ReaderTask(final CardReader owner) {
		this.owner = owner; //传入的CardReader参数赋值给owner
	}

	@Override
	public final void run() {
		//开始接收
		try {
			final byte[] rxBuf = new byte[4096];
			// Only the bytes reported as received are copied out, so the parser sees an array of
			// exact length.
			final int rxLen = owner.link.readByte(rxBuf); //接收到的数据长度
			final byte[] data = new byte[rxLen];
			System.arraycopy(rxBuf, 0, data, 0, rxLen);
			final ResponseFrame responseFrame = PacketParser.parse(data);
			final ResponseBody body = responseFrame.getBody();
			if(!body.has("0201")) {
				owner.notifyError(-7, false);
				Logger2.w("0201(0)", "缺少必要的回应单元");
				owner.step = 4;
				return;
			}
			final byte[] result0201 = body.get("0201");
			// The first four bytes of unit 0201 are a little-endian status, and a nonzero value
			// means failure. A unit shorter than four bytes throws into the outer catch, which
			// reports -6.
			owner.status = HexUtil.bytesToIntLe(new byte[]{result0201[0],result0201[1],result0201[2],result0201[3]}); //处理数据结果
			if (owner.status != 0) {
				if (result0201.length > 4) {
					try {
						// Byte 4 holds a message length and the GBK text starts at byte 5.
						// Math.min caps the copy to what is present: a length of 10 with only 6
						// bytes after it copies 6.
						byte[] message = new byte[Math.min(result0201[4] & 0xFF, result0201.length - 5)];
						System.arraycopy(result0201, 5, message, 0, message.length);
						Logger2.w("0201(1)", new String(message, "GBK"));
						owner.notifyError(-7, false);
					} catch (final Exception e) {
						owner.notifyError(-7, false);
						Logger2.w("0201(2)", "交易失败,未知失败信息" + e.getMessage());
						e.printStackTrace();
					}
					owner.step = 4;
				} else {
					// When no message text is present, a different code, -12, is reported.
					owner.notifyError(-12, false);
					owner.step = 4;
				}
				return;
			}

			// Any ResultA/ResultB pair other than 00/11 is processed further; 00/11 ends the task
			// with no action.
			if (!responseFrame.getResultA().equals("00") || !responseFrame.getResultB().equals("11")) {
				owner.cardId = responseFrame.getCardId(); //获取cardid
				if (responseFrame.getResultA().equals("01") && responseFrame.getResultB().equals("01")) {
					CardReader.stage = 2;
					owner.step = 2;
					Logger2.i("","预占成功");
				} else if ((body.has("0102")) || body.has("0101")) {
					byte[] bBuf;
					// 0102 is used in preference to 0101 when both units exist.
					if (body.has("0102"))
						bBuf = body.get("0102");
					else
						bBuf = body.get("0101");
					final int nLen = bBuf.length;
					// The unit is copied into a 4096-byte buffer so the fixed offsets read below
					// stay in range. A unit longer than 4096 bytes throws into the catch.
					final byte[] tempBuf = new byte[4096];
					System.arraycopy(bBuf, 0, tempBuf, 0, nLen);
					if (nLen >= 8) {
						// Byte 1 selects the module: 0x02 is forwarded to the device and 0x04
						// carries identity data. Other values are ignored.
						switch (tempBuf[1]) {
						case 0x02: {
							//转发给设备
							byte[] btFrameBuf = new byte[4096];
							int nFrameLen = FrameParser.parse(tempBuf,nLen,btFrameBuf);
							// In modes 1 and 2, a failed write reports -6 and closes that channel;
							// mode 3 ignores the write result.
							if (owner.connectionMode == 1)
							{
								if (owner.bluetoothChannel != null && !owner.bluetoothChannel.send(btFrameBuf,0,nFrameLen))
								{
									owner.notifyError(-6, false);
									owner.bluetoothChannel.disconnect();
								}
							}
							else if (owner.connectionMode == 2)
							{
								if (owner.channel != null && !owner.channel.writeData(btFrameBuf,0,nFrameLen))
								{
									owner.notifyError(-6, false);
									owner.channel.close();
								}
							}
							else if (owner.connectionMode == 3)
							{
								if (owner.frameChannel != null) {
									owner.frameChannel.writeData(btFrameBuf,0,nFrameLen);
								}
							}
							break;
						}
						case 0x04:
							// Byte 5 is the module's result: 0x01 means error and 0x00 means data
							// follows. Any other value does nothing.
							if (tempBuf[5] == 0x01)
							{
								Logger2.w("","----------模块号04,返回错误----------");
								owner.notifyError(-7, false);
							} else if (tempBuf[5] == 0x00)
							{
								IdentityParser identityParser = IdentityParser.parse(tempBuf);
								owner.session = new IdentityCard2();
								owner.session.name = identityParser.name;
								owner.session.sex = identityParser.sex;
								// Copies exactly 1024 photo bytes into the session's photo array.
								System.arraycopy(identityParser.photo, 0, owner.session.photo, 0, 1024);
								owner.session.nation = identityParser.nation;
								owner.session.birthday = identityParser.birthday;
								owner.session.address = identityParser.address;
								owner.session.idNumber = identityParser.idNumber;
								owner.session.issuer = identityParser.issuer;
								owner.session.validity = identityParser.validity;
								owner.pendingData = identityParser.extraData;
								
								byte[] btParsedBuf = new byte[4096];
								// The encrypted reply built from cardId is sent over the active
								// channel, and a 100 ms pause follows before readDeviceNumber is
								// called.
								int nSize = owner.crypto.encrypt(btParsedBuf, owner.cardId);

								if (owner.connectionMode == 2)
								{
									owner.channel.writeData(btParsedBuf, 0, nSize);

								}
								else if (owner.connectionMode == 1)
								{
									owner.bluetoothChannel.send(btParsedBuf, 0, nSize);
								}	
								else if (owner.connectionMode == 3)
								{
									Logger2.w("GetIdInfoUtil","当前发送数据为 :");
									HexUtil.logBytes(btParsedBuf, nSize,"GetIdInfoUtil",'e');
									owner.frameChannel.writeData(btParsedBuf, 0, nSize);
								}
								SystemClock.sleep(100);
								
								//获取设备物理卡号
								owner.session.deviceNumber = owner.readDeviceNumber();
								Logger2.w("GetIdInfoUtil", "mIdentityCard.dn" + owner.session.deviceNumber);
								
								//返回身份信息到UI
								owner.replyCode = 1;
								// Message 6 carries the filled session to the UI. Afterwards, mode
								// 2 stays connected through onReady, and every other mode
								// disconnects.
								owner.handler.obtainMessage(6, owner.session).sendToTarget();
								
								if (owner.connectionMode == 2)
									owner.onReady();
								else
									owner.disconnect();
							}
							break;
						default:
							break;
						}
					}
				} else {
					// The reply was neither 01/01 nor carried a 0101/0102 unit, so -5 is reported.
					owner.notifyError(-5, false);
					Logger2.i("","平台返回命令非法");
				}
			}
		} catch (Exception e) {
			// Any exception, including parse and index errors, reports -6 and leaves step
			// unchanged.
			owner.notifyError(-6, false);
			e.printStackTrace();
		}
	}
}
