package com.pax.device;

import android.util.Log;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import java.io.IOException;

import pax.util.DeviceService;
import pax.util.OsPaxApi;

/**
 * Singleton wrapper for the contactless (PICC) reader. Every native reader call runs while holding
 * service.lock.
 */
public class PiccManager {
	private static PiccManager instance = null;
	private DeviceService service;

	private PiccManager() throws PiccException {
		try {
			service = DeviceService.getInstance();
		} catch (ServiceException e) {
			ThrowableExtension.printStackTrace(e);
			throw new PiccException(e.getMessage());
		}
		DeviceService.register(this, true);
	}

	public static PiccManager getInstance() throws PiccException {
		// Builds the instance on the first call. It builds a new one after finalize() has reset
		// instance to null.
		if (instance == null) {
			instance = new PiccManager();
		}
		return instance;
	}

	/**
	 * PICC Card
	 */
	public class PiccCard {
		/** Card type */
		public byte cardType;
		/** UID buffer */
		public byte[] uid = null;
		/** status buffer */
		public byte status;
		/** Answer TO Select buffer */
		public byte[] ats = null;

		/**
		 * Keeps only element 0 of cardType and status, so both arrays need at least one element.
		 * uid and ats are stored as the same array references.
		 */
		public PiccCard(byte[] cardType, byte[] uid, byte[] status, byte[] ats) {
			super();
			this.cardType = cardType[0];
			this.uid = uid;
			this.status = status[0];
			this.ats = ats;
		}
	}

	/**
	 * Get the card information
	 * 
	 * @param mode
	 *            card mode
	 * @return the detected card, or null when the reader returns 0x03
	 */
	public PiccCard detectCard(byte mode) throws PiccException {
		// Result 0 returns a card. Result 0x03 returns null. Any other result is thrown as a
		// PiccException carrying that code.
		PiccCard card = null;
		byte[] cardType = new byte[1];
		byte[] status = new byte[1];
		// Byte 0 is the UID length and the UID bytes follow it. For example, temp_uid[0] = 7 gives
		// a 7-byte uid copied from temp_uid[1..7].
		byte[] temp_uid = new byte[0x20];
		// The full 300-byte buffer is handed to the card as-is, without trimming.
		byte[] ats = new byte[300]; 
		synchronized (service.lock) {
			try {
			  byte result = OsPaxApi.PiccDetect(mode, cardType, temp_uid, status, ats);
			  if (result == 0) {
			  	// first byte of the buffer holds the UID length
			  	byte[] uid = new byte[temp_uid[0]];
				System.arraycopy(temp_uid, 1, uid, 0, uid.length);
				card = new PiccCard(cardType, uid, status, ats);
			  } else if(result != 0x03) {
			  	throw new PiccException(result);
			  }
			} catch (IOException ioe) {
				Log.e("PiccManager", ioe.getMessage());
				throw new PiccException(ioe.getMessage());
			} catch (UnsatisfiedLinkError e) {
				throw new PiccException((byte)0x64); //0x64~100
			}
		}
		return card;
	}

	/**
	 * open Picc Reader
	 * 
	 */
	public void open() throws PiccException {

		synchronized (service.lock) {
			try {
				// Any non-zero status is thrown with that status as its code.
				byte status  = OsPaxApi.PiccOpen();
				if (status != 0x0) {
					throw new PiccException(status);
				} 
			} catch (IOException ioe) {
				Log.e("PiccManager", ioe.getMessage());
				throw new PiccException(ioe.getMessage());
			} catch (UnsatisfiedLinkError e) {
				throw new PiccException((byte)0x64);  //0x64~100
			}
		}
	}

	/**
	 * close Picc Reader. After call this method, open() should be called if
	 * transact with Picc is needed
	 * 
	 */
	public void close() throws PiccException {
		synchronized (service.lock) {
			try {
		        // The return value is not checked, so only I/O and link errors reach the caller.
		        OsPaxApi.PiccClose();
			} catch (IOException ioe) {
				Log.e("PiccManager", ioe.getMessage());
				throw new PiccException(ioe.getMessage());
			} catch (UnsatisfiedLinkError e) {
				throw new PiccException((byte)0x64);  //0x64~100
			}
		}
	}

	@Override
	public void finalize() throws PiccException {
		try {
			// The null check makes a second finalize() do nothing. A failure at any step is
			// rethrown as code 0x63.
			if (service != null) {
				System.out.println("PiccManager finalize()");
				DeviceService.register(this, false);
				service.finalize();
				service = null;
				instance = null;
				super.finalize();
			}
		} catch (Throwable e) {
			ThrowableExtension.printStackTrace(e);
			throw new PiccException((byte)0x63); //0x63~99
		}
	}
}
