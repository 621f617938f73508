/*
 * Drives a card reader over one of three transports picked by connectionMode (1 Bluetooth client,
 * 2 channel link, 3 FrameReader) and reaches a server through a SocketLink. The command methods
 * build a frame with FrameBuilder, send it through sendData, wait on receiveFrame, parse it with
 * FrameParser, and treat a first reply byte of 0 as success. preOccupy runs a login-then-query
 * exchange and polls the step and replyCode fields, which it waits for other code to change.
 * Failures go to notifyError, which posts a Message to the handler and may close the transports.
 * setServer or setServerWithAuth must run before connectLink or preOccupy, because they use the
 * link it creates.
 */
package com.pelvobex.reader;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Random;

import com.pelvobex.frame.FrameBuilder;
import com.pelvobex.packet.PacketParser;

/**
 * As a BluetoothListener it gets onAuxEvent and onMainEvent callbacks from whichever transport
 * preOccupy registers it on.
 */
public class CardReader implements BluetoothListener
{
	/**
	 * Reply wait in milliseconds for the 030B, 030C and 030F commands; readDeviceNumber waits 3000
	 * instead.
	 */
	private static int DEFAULT_TIMEOUT = 15000;
	SocketLink link;
	ChannelLink channel = null;
	BluetoothClient bluetoothChannel = null;
	FrameReader frameChannel = null;
	/**
	 * Card id handed to the packet encoders; preOccupy resets it to "FFFF" before each login
	 * packet.
	 */
	String cardId = "FFFF";
	/**
	 * Read on every call by sendData, receiveFrame and preOccupy; with any value other than 1, 2
	 * or 3, sendData returns false and receiveFrame returns 0.
	 */
	int connectionMode = 1;
	/**
	 * preOccupy state: 0 sends a login, 1 waits, 3 starts a new outer attempt, 4 resends the
	 * login, and any other value sends the 05/01 query.
	 */
	int step = 0;
	/**
	 * Outer attempt counter for preOccupy; notifyError posts a non-critical error only once it is
	 * 0 or below.
	 */
	private int retryCount = 3;
	Handler handler;
	FrameParser frameParser = new FrameParser();
	public int status = 1;
	private int lastError = 0;
	/**
	 * Static, so shared by every reader; preOccupy sets it to 1 when it sends a login.
	 */
	public static int stage = 0;
	private Context context;
	private String serverHost;
	private int serverPort;
	private String authKey;
	private int authType;
	private String deviceAddress = null;
	CryptoCipher crypto = null;
	byte[] receiveBuffer = new byte[2048];
	short[] shortBuffer = new short[1];
	byte[] pendingData = null;
	/**
	 * Volatile so the spin-wait in preOccupy sees values written on other threads; 0 means no
	 * reply yet, 1 ends preOccupy and 10 lets it repeat the query.
	 */
	volatile int replyCode = 0;
	private int busyFlag = 0;
	int retryLimit = 5;
	IdentityCard2 session;

	/**
	 * Static and rewritten by initDeviceId in each constructor, so the newest reader decides the
	 * id that every instance sends.
	 */
	public static String deviceId = "0";

	/**
	 * The handler receives the error Messages from notifyError and is also passed to the Bluetooth
	 * client and socket link.
	 */
	public CardReader(Handler handler, Context context)
	{

		this.context = context;
		this.handler = handler;
		this.initDeviceId();
	}

	/**
	 * Draws each of len characters uniformly from 0 to 9 with a new Random per call; len 0 gives
	 * an empty string.
	 */
	public static String randomDigits(int len)
	{
		Random random = new Random();
		String digits = "0123456789";
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < len; i++)
		{
			sb.append(digits.charAt(random.nextInt(digits.length())));
		}
		return sb.toString();
	}

	void notifyError(int error, boolean critical)
	{
		// A non-critical error is posted only after the outer attempts are used up; every call in
		// this file passes critical true.
		if (this.retryCount <= 0 || critical)
		{
			Message msg = this.handler.obtainMessage();
			msg.what = error;
			// Codes run from 0 down to -12 and their negation is the index, so -7 posts arg1
			// errorCodes[7] = -7 and obj statusMessages[7]. A positive code or one below -12
			// throws ArrayIndexOutOfBoundsException.
			msg.arg1 = ReaderConstants.errorCodes[0 - error];
			msg.obj = ReaderConstants.statusMessages[0 - error];
			this.handler.sendMessage(msg);
			this.replyCode = 3;
			// In mode 2 the link is left open because onReady has an empty body; other modes close
			// every transport.
			if (this.connectionMode == 2)
			{
				this.onReady();
			} else
				this.disconnect();
		}
		this.replyCode = -1;
	}

	public static String getDeviceId()
	{
		return CardReader.deviceId;
	}

	/**
	 * Each call starts a new thread running MainReaderTask on this reader, concurrent with the
	 * caller.
	 */
	private void startMainThread()
	{

		new Thread(new MainReaderTask(this)).start();
	}

	/**
	 * Each call starts a new thread running ReaderTask on this reader.
	 */
	private void startAuxThread()
	{
		new Thread(new ReaderTask(this)).start();
	}


	/**
	 * Returns 1 only when the send succeeds, a non-empty reply parses and its status byte is 0;
	 * every other path returns -1.
	 */
	public int writeSmscId(byte[] smscId)
	{
		int ret = -1;
		int err = 0;
		byte[] pkgBuffer = new byte[1024];
		int[] pkgSize = new int[1];
		byte[] receiveReply = new byte[1024];
		byte[] replyParam = new byte[1024];
		int[] replyParamSize = new int[1];
		byte byteZero = 0;
		byte byteOne = 0;

		byte[] param = new byte[256];
		int[] paramSize = new int[1];
		paramSize[0] = 0;

		// Two-byte little-endian length: byteZero is 0 for the first shift and byteOne is 1 for
		// the second, so a 20-byte id gives 0x14, 0x00.
		param[paramSize[0]++] = (byte)(smscId.length >> byteZero);
		byteOne++;

		param[paramSize[0]++] = (byte)(smscId.length >> (byteOne * 8));
		byteOne++;

		// param holds 256 bytes, so an id longer than 254 bytes throws here.
		System.arraycopy(smscId, 0, param, paramSize[0], smscId.length);
		paramSize[0] += smscId.length;

		// Command 3, sub-command 12, which the logs call 030C.
		pkgSize[0] = FrameBuilder.buildFrame((byte) 3, (byte) 12, param, paramSize[0], pkgBuffer);

		if (!sendData(pkgBuffer, 0, pkgSize[0]))
		{
			Logger2.error("", "send 030C(Mini_psam_id_get_mid) packet failed!");
			err = -1;
		} else
		{
			int size = this.receiveFrame(receiveReply, DEFAULT_TIMEOUT);

			if (size == 0)
			{
				Logger2.error("", "recv 030C(Mini_psam_id_get_mid) reply failed!");
				err = -1;
			} else if (FrameParser.parse(receiveReply, size, replyParam, replyParamSize) != 0)
			{
				Logger2.error("", "analyse 030C(Mini_sim_smsc_write_mid) packet failed!");
				err = -1;
			} else
			{

				if (replyParam[0] != 0)
				{
					err = -1;
				}

				if (err != 0)
				{
					Logger2.error("", "030C(Mini_sim_smsc_write_mid) failed!");
				} else
				{
					ret = 1;
				}
			}
		}

		return ret;
	}

	/**
	 * Blocks in the selected transport for up to timeout milliseconds; a result of 0 is what every
	 * caller treats as no reply.
	 */
	public int receiveFrame(byte[] buffer, int timeout)
	{
		int size = 0;

		if (this.connectionMode == 1)
		{
			size = this.bluetoothChannel.readFrame(buffer, timeout);

		} else if (this.connectionMode == 2)
		{
			size = this.channel.readFrame(buffer, timeout);

		} else if (this.connectionMode == 3)
		{
			size = this.frameChannel.readFrameCompat(buffer, timeout);
		}

		return size;
	}

	/**
	 * Returns 1 and fills iccid and iccidSize[0] on success, -1 otherwise.
	 */
	public int readIccid(byte[] iccidSize, byte[] iccid)
	{
		int ret = -1;
		int err = 0;
		byte[] pkgBuffer = new byte[1024];
		int[] pkgSize = new int[1];
		byte[] receiveReply = new byte[1024];
		byte[] replyParam = new byte[1024];
		int[] replyParamSize = new int[1];
		byte[] param = new byte[256];
		int[] paramSize = new int[1];
		paramSize[0] = 0;

		pkgSize[0] = FrameBuilder.buildFrame((byte) 3, (byte) 15, param, paramSize[0], pkgBuffer);

		if (!sendData(pkgBuffer, 0, pkgSize[0]))
		{
			Logger2.error("", "send 030F(Mini_psam_id_get_mid) packet failed!");
			err = -1;
		} else
		{
			int recvSize = this.receiveFrame(receiveReply, DEFAULT_TIMEOUT);

			if (recvSize == 0)
			{
				Logger2.error("", "recv 030F(Mini_psam_id_get_mid) reply failed!");
				err = -1;
			} else if (FrameParser.parse(receiveReply, recvSize, replyParam, replyParamSize) != 0)
			{
				Logger2.error("", "analyse 030F(Mini_sim_iccid_get_mid) packet failed!");
				err = -1;
			} else
			{

				// Reply layout: byte 0 status, byte 1 length, ICCID from byte 2. For a length of
				// 10, bytes 2 to 11 are copied. The length is a signed byte, so values 128 and up
				// read as negative and are rejected.
				if (replyParam[0] != 0)
				{
					err = -1;
				} else if (replyParam[1] < 0 || replyParam[1] > iccid.length)
				{
					err = -1;
				} else
				{
					iccidSize[0] = replyParam[1];
					System.arraycopy(replyParam, 2, iccid, 0, iccidSize[0]);
				}

				if (err != 0)
				{
					Logger2.error("", "030F(Mini_sim_iccid_get_mid) failed!");
				} else
				{
					ret = 1;
				}
			}
		}

		return ret;
	}

	/**
	 * The listener is cleared so the reply is taken by the synchronous receiveFrame call;
	 * preOccupy sets it back to this before its own sends. Data is always sent from index 0 and
	 * offset is not used.
	 */
	public boolean sendData(byte[] data, int offset, int length)
	{
		boolean sent = false;
		if (this.connectionMode == 1)
		{
			this.bluetoothChannel.setListener(null);
			sent = this.bluetoothChannel.send(data, 0, length);

		} else if (this.connectionMode == 2)
		{
			this.channel.setListener(null);
			sent = this.channel.send(data, 0, length);

		} else if (this.connectionMode == 3)
		{
			this.frameChannel.setListener(null);
			sent = this.frameChannel.writeData(data, 0, length);
		}
		return sent;
	}

	/**
	 * Three paths: with no client, a new one is made and connected; a connected client only has
	 * its buffers reset, and state stays true; a disconnected client is replaced only when
	 * reconnect fails.
	 */
	public boolean connect(String deviceAddress)
	{
		boolean state = true;
		if (this.bluetoothChannel == null)
		{
			this.bluetoothChannel = new BluetoothClient(this);

			this.bluetoothChannel.selectDevice(deviceAddress);
			state = this.bluetoothChannel.connect();

		} else if (this.bluetoothChannel.isConnected())
		{
			this.bluetoothChannel.resetBuffers();

		} else if (!this.bluetoothChannel.reconnect())
		{
			this.bluetoothChannel = new BluetoothClient(this);

			this.bluetoothChannel.selectDevice(deviceAddress);
			state = this.bluetoothChannel.connect();
		}
		// Runs on every path, so even a reused client gets the current handler.
		this.bluetoothChannel.handler = this.handler;
		return state;
	}

	/**
	 * Makes a new SocketLink on every call, dropping any earlier one without closing it.
	 */
	public void setServer(String host, int port)
	{
		this.serverHost = host;
		this.serverPort = port;
		this.link = new SocketLink(this);

		this.link.setHandler(handler);
	}

	public void setServerWithAuth(String host, int port, String authKey, int type)
	{
		this.authKey = authKey;
		this.authType = type;
		setServer(host, port);
	}

	/**
	 * Param layout: a length byte, imsi, a length byte, imsi1; two 8-byte values give 18 bytes.
	 * Lengths are cast to byte, and a total above 256 throws.
	 */
	public int writeImsi(byte[] imsi, byte[] imsi1)
	{
		int ret = -1;
		int err = 0;
		byte[] pkgBuffer = new byte[1024];
		int[] pkgSize = new int[1];
		byte[] receiveReply = new byte[1024];
		byte[] replyParam = new byte[1024];
		int[] replyParamSize = new int[1];

		byte[] param = new byte[256];
		int[] paramSize = new int[1];
		paramSize[0] = 0;

		param[paramSize[0]++] = (byte)imsi.length;

		System.arraycopy(imsi, 0, param, paramSize[0], imsi.length);
		paramSize[0] += imsi.length;

		param[paramSize[0]++] = (byte)imsi1.length;

		System.arraycopy(imsi1, 0, param, paramSize[0], imsi1.length);
		paramSize[0] += imsi1.length;
		// Command 3, sub-command 11, logged as 030B.
		pkgSize[0] = FrameBuilder.buildFrame((byte) 3, (byte) 11, param, paramSize[0], pkgBuffer);

		if (!sendData(pkgBuffer, 0, pkgSize[0]))
		{
			Logger2.error("", "send 030B(Mini_psam_id_get_mid) packet failed!");
			err = -1;
		} else
		{
			int receiveSize = this.receiveFrame(receiveReply, DEFAULT_TIMEOUT);

			if (receiveSize == 0)
			{
				Logger2.error("", "recv 030B(Mini_psam_id_get_mid) reply failed!");
				err = -1;
			} else if (FrameParser.parse(receiveReply, receiveSize, replyParam, replyParamSize) != 0)
			{
				Logger2.error("", "analyse 030B(Mini_sim_imsi_write_mid) packet failed!");
				err = -1;
			} else
			{

				if (replyParam[0] != 0)
				{
					err = -1;
				}

				if (err != 0)
				{
					Logger2.error("", "030B(Mini_sim_imsi_write_mid) failed!");
				} else
				{
					ret = 1;
				}
			}
		}

		return ret;
	}

	/**
	 * Takes effect on the next send or receive, since the dispatch reads the mode each time.
	 */
	public void setMode(int mode)
	{
		this.connectionMode = mode;
	}

	/**
	 * Returns false if setServer has not given it host and port values to use; preOccupy reports
	 * that as error -11.
	 */
	public boolean connectLink()
	{
		return this.link.connect(this.serverHost, this.serverPort);
	}

	public void onReady()
	{

	}

	/**
	 * Closes the server link, the Bluetooth client if a device is set and connected, and the
	 * channel; the channel first gets a close packet when crypto exists. An IOException skips the
	 * remaining steps and only prints a trace.
	 */
	public void disconnect()
	{
		try
		{
			if (this.link != null)
			{
				this.link.close();
			}
			if (this.bluetoothChannel != null)
			{
				if (this.bluetoothChannel.isDeviceSet() && this.bluetoothChannel.isConnected())
					this.bluetoothChannel.disconnect();
				this.bluetoothChannel = null;
			}
			if (this.channel != null)
			{

				if (this.crypto != null)
				{
					byte[] pkgData = new byte[4096];
					int size = CryptoCipher.buildClosePacket(pkgData, this.cardId);
					this.channel.send(pkgData, 0, size);
				}
				this.channel.close();
				this.channel = null;
			}
		} catch (IOException ioe)
		{
			ioe.printStackTrace();
		}

	}

	/**
	 * Returns without a Message when replyCode reaches 1. Failure to connect the link posts -11; a
	 * failed send or readiness check posts -6, and timeouts post -7.
	 */
	public void preOccupy()
	{
		this.session = new IdentityCard2();

		if (!connectLink())
		{
			notifyError(-11, true);
			return;
		}

		this.retryLimit = 5;
		if (this.crypto == null) {
	        this.crypto = new CryptoCipher();
	    }

		// Despite its name this is a deadline 30 s ahead, checked by both loops and by the reply
		// wait.
		long startTime = SystemClock.uptimeMillis() + 30000L;
		long stepTime = 0L;
		boolean firstDelay = true;
		this.retryCount = 3;
		outer:
		while (true)
		{
			// Decremented before the check, so starting from 3 the outer loop runs at most three
			// attempts (2, 1, 0).
			this.retryCount--;
			if (startTime < SystemClock.uptimeMillis() || this.retryCount < 0)
			{
				break;
			}
			this.step = 0;
			// Local counter that shadows the field. Login sends happen at 3, 2, 1 and 0 before the
			// decrement, so up to four are sent (logged 2, 1, 0, -1) before the check sees -1.
			int retryCount = 3;
			while (true)
			{
				byte[] loginBuffer = new byte[1024];

				if (startTime < SystemClock.uptimeMillis() || retryCount < 0)
				{
					break;
				}
				if (this.step == 0)
				{
					retryCount--;
					// The first login goes out at once; every later one waits 500 ms first.
					if (!firstDelay)
					{
						SystemClock.sleep(500L);
					}
					firstDelay = false;
					Logger2.info("", "发起预占[" + retryCount + "]");
					this.cardId = "FFFF";
					stage = 1;
					this.step = 0;
					byte[] key = new byte[8];
					// Key bytes: 0 holds the key length 8, bytes 2 and 3 are 1, the rest stay 0.
					key[0] = (byte)key.length;
					key[2] = 1;
					key[3] = (byte)1;
					int dataSize = PacketParser.buildPacket(key, key.length, deviceId, loginBuffer, this.cardId, true);
					// Window of 3 s during which the query below may be repeated while the reply
					// code is 10.
					stepTime = SystemClock.uptimeMillis() + 3000L;
					this.step = 1;
					this.link.send(loginBuffer, 0, dataSize);
					continue;
				}
				// This method never moves step off 1 itself, so it sleeps here until other code
				// changes step or the deadline ends the inner loop.
				if (this.step == 1)
				{
					SystemClock.sleep(300L);
					continue;
				}
				if (this.step == 4)
				{
					this.step = 0;
					SystemClock.sleep(300L);
					continue;
				}
				// Step 3 skips this block and reaches continue outer, starting a new outer attempt
				// with step 0.
				if (this.step != 3)
				{
					this.step = 0;

					do
					{
						byte[] data = new byte[4096];
						new CommandEncoder();
						// Builds an empty-payload frame with command 5 and sub-command 1, encoded
						// with the current cardId.
						CommandFrame frame = new CommandFrame();
						frame.reset();
						frame.setCommand((byte) 5);
						frame.setSubCommand((byte) 1);
						frame.setLength(0);
						frame.setDataLength(frame.getLength());
						frame.pack();
						byte[] encoded = new byte[4000];
						int packetSize = CommandEncoder.encode(frame, encoded, 1, this.cardId);
						System.arraycopy(encoded, 0, data, 0, packetSize);

						// Cleared before sending so the wait below ends only on a new reply code.
						replyCode = 0;
						if (this.connectionMode == 2)
						{
							if (this.channel != null)
							{
								// The listener is set to this so the reply arrives as a callback
								// rather than through receiveFrame; sendData clears it again.
								this.channel.setListener(this);
								if (!this.channel.send(data, 0, packetSize))
								{
									this.channel.close();
									notifyError(-6, true);
									return;
								}
							}
						} else if (this.connectionMode == 1)
						{
							if (this.bluetoothChannel != null)
							{
								this.bluetoothChannel.setListener(this);
								if (!this.bluetoothChannel.send(data, 0, packetSize))
								{
									notifyError(-6, true);
									try
									{
										this.bluetoothChannel.disconnect();
									} catch (Exception e)
									{
										System.out.println("蓝牙socket null");
										e.printStackTrace();
									}
									return;
								}
							}
						} else if (this.connectionMode == 3)
						{
							if (this.frameChannel != null)
							{
								if (!this.frameChannel.isReady())
								{
									Logger2.info("", "透传打开失败...");
									notifyError(-6, true);
									return;
								}
								this.frameChannel.setListener(this);
								if (!this.frameChannel.writeData(data, 0, packetSize))
								{
									notifyError(-6, true);
									if (this.frameChannel.isConnected())
										;
									return;
								}
							}
						}
						// Spins without sleeping until replyCode becomes non-zero; only the 30 s
						// deadline ends it otherwise.
						do
						{
							if (startTime < SystemClock.uptimeMillis())
							{
								Logger2.info("", " she 数据超时...");
								notifyError(-7, true);
								if (this.connectionMode == 3)
									if (this.frameChannel.isConnected());
								return;
							}
						} while (this.replyCode == 0);

						if (this.replyCode == 1)
						{
							if (this.connectionMode == 3)
								if (this.frameChannel.isConnected());
							return;
						}

						// After 1 s, any code other than 10 breaks out to a new outer attempt; 10
						// repeats the query while stepTime has not passed.
						SystemClock.sleep(1000L);
						if (this.replyCode != 10)
						{
							break;
						}
						if (this.replyCode == 3)
							return;
					} while (stepTime >= SystemClock.uptimeMillis());
				}
				continue outer;
			}
			// The inner loop is left only by the deadline or by using up the login count, and both
			// post -7.
			Logger2.info("", "预占交互中,数据超时...");
			notifyError(-7, true);
			return;
		}
		// When the outer loop ends because its attempts ran out before the deadline, the method
		// returns without posting anything.
		if (startTime < SystemClock.uptimeMillis())
		{
			Logger2.info("", "总次数或者时间超时...");
			notifyError(-7, true);
			return;
		}
	}

	@Override
	public void onAuxEvent()
	{
		startAuxThread();
	}

	@Override
	public void onMainEvent()
	{
		startMainThread();
	}

	/**
	 * Returns the number as hex text from HexUtil, or null on any failure or a zero length.
	 */
	public String readDeviceNumber()
	{
		String dn = null;

		byte[] pkgBuffer = new byte[1024];
		int[] pkgSize = new int[1];
		byte[] receiveReply = new byte[1024];
		byte[] replyParam = new byte[1024];
		int[] replyParamSize = new int[1];
		int err = 0;
		byte[] param = new byte[256];
		int[] paramSize = new int[1];
		paramSize[0] = 0;

		pkgSize[0] = FrameBuilder.buildFrame((byte) 13, (byte) 2, param, paramSize[0], pkgBuffer);
		byte[] dnBytes = new byte[1024];
		byte[] dnSize = new byte[1];
		if (!sendData(pkgBuffer, 0, pkgSize[0]))
		{
			Logger2.error("", "send 0D02(Mini_dn_get_mid) packet failed!");
			err = -1;
		} else
		{
			// Uses a 3000 ms wait instead of DEFAULT_TIMEOUT.
			int receiveSize = this.receiveFrame(receiveReply, 3000);

			if (receiveSize == 0)
			{
				Logger2.error("", "recv 0D02(Mini_dn_get_mid) reply failed!");
				err = -1;
			} else if (FrameParser.parse(receiveReply, receiveSize, replyParam, replyParamSize) != 0)
			{
				Logger2.error("", "analyse 0D02(Mini_dn_get_mid) packet failed!");
				err = -1;
			} else
			{

				// Reply layout: byte 0 status, byte 1 length, data from byte 3, so byte 2 is
				// skipped.
				if (replyParam[0] != 0)
				{
					err = -1;
				} else if (replyParam[1] < 0 || replyParam[1] > dnBytes.length)
				{
					err = -1;
				} else
				{
					dnSize[0] = replyParam[1];
					System.arraycopy(replyParam, 3, dnBytes, 0, dnSize[0]);
				}

				if (err != 0)
				{
					Logger2.error("", "0D02(Mini_dn_get_mid) failed!");
				} else if (dnSize[0] > 0)
				{
					dn = HexUtil.toHexString(dnBytes, 0, dnSize[0]);
				}
			}
		}
		return dn;
	}

	/**
	 * Builds the id from three random digits plus the formatted time with its four-digit year cut
	 * off (MMddhhmmssSSS, hh being the 12-hour clock), 16 characters in all.
	 */
	public void initDeviceId()
	{
		String deviceIdentifier = "000000000000000";
		if ("000000000000000".contains("000000000000000"))
		{
			SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddhhmmssSSS");
			System.out.println("Date to String " + formatter.format(new Date(System.currentTimeMillis())));
			String prefix = randomDigits(3);

			deviceIdentifier = prefix + formatter.format(new Date(System.currentTimeMillis())).substring(4);
			System.out.println("Date to String " + deviceIdentifier);
		}
		CardReader.deviceId = deviceIdentifier == null ? "2015102615231234" : deviceIdentifier;
	}
}
