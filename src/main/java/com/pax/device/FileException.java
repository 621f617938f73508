/*
 * Exception built only from an error text. If the text contains a no-support marker, both the
 * message and the code field are those of 0x64. Otherwise the message is the 0x63 one and the code
 * keeps its default 99, which is the same value.
 */
package com.pax.device;

/**
 * File exception class
 * 
 */
public class FileException extends Exception {
	/** code of File Exception */
	public byte code = 99;
	
	public FileException(String errMsg) 
	{
		// super() must run first, so the message comes from a static helper working on the text
		// rather than from the code field.
		super(messageFor(errMsg));
		// Example: a text containing "RpcNoSupportException" sets code 0x64 (100) and the message
		// "Not Support for this device". A null or any other text leaves the code at 99.
		if(ErrorMatcher.isNoSupportError(errMsg))
			this.code = (byte)0x64;
	}
	
	/**
	 * 0x01-0x0D are file-system results. 0x62-0x64 are parameter, RPC and no-support errors.
	 * 0xF2-0xFF are application and file installation results. Codes not listed give an empty
	 * string.
	 */
	private static String messageFor(byte code) {
		// Starting from an empty buffer makes an unlisted code return "" rather than null.
		StringBuffer message = new StringBuffer("");
		switch (code) {
		case (byte)0x01:
			message.append("Open as O_CREATE method if the file exist.");
			break;
		case (byte)0x02:
			message.append("File does not exist.");
			break;
		case (byte)0x03:
			message.append("No enough space");
			break;
		case (byte)0x04:
			message.append("Too many file handles, over 255, Can not create new files.");
			break;
		case (byte)0x05:
			message.append("Invalid file handle.");
			break;
		case (byte)0x06:
			message.append("mode is not O_RDWR or O_CREATE");
			break;
		case (byte)0x07:
			message.append("No file system");
			break;
		case (byte)0x08:
			message.append("File not opened");
			break;
		case (byte)0x09:
			message.append("File opened");
			break;
		case (byte)0x0A:
			message.append("Exceeding total length of file in backward moving");
			break;
		case (byte)0x0B:
			message.append("Overflow in forward moving");
			break;
		case (byte)0x0C:
			message.append("No permission");
			break;
		case (byte)0x0D:
			message.append("FS corrupt");
			break;
		case (byte)0x62:
			message.append("parameter cannot be null");
			break;
		case (byte)0x63:
			message.append("RPC I/O error");
			break;
		case (byte)0x64:
			message.append("Not Support for this device");
			break;
		case (byte)0xFF:
			message.append("Get application info error");
			break;
			
		case (byte)0xFE:
			message.append("File Not exist");
			break;
			
		case (byte)0xFD:
			message.append("File signature error");
			break;
			
		case ((byte)0xFC):
			message.append("Too many application");
			break;
			
		case ((byte)0xFB):
			message.append("Sub application has same name with application manager");
			break;
			
		case ((byte)0xFA):
			message.append("File type error");
			break;
			
		case ((byte)0xF9):
			message.append("Write file error");
			break;
			
		case ((byte)0xF8):
			message.append("Read file error");
			break;
			
		case ((byte)0xF7):
			message.append("No application name");
			break;
			
		case ((byte)0xF6):
			message.append("Too many file");
			break;
			
		case ((byte)0xF5):
			message.append("application not found");
			break;
			
		case ((byte)0xF4):
			message.append("Param error");
			break;
			
		case ((byte)0xF3):
			message.append("Font error");
			break;
			
		case ((byte)0xF2):
			message.append("File too big");
			break;
			
		default:
			break;
		}
		return message.toString();
	}
	
	private static String messageFor(String errMsg) 
	{
		// 0x63 ("RPC I/O error") is the fallback for every text with no no-support marker, null
		// included, since isNoSupportError returns false for null.
		byte code = 0x63;
		if(ErrorMatcher.isNoSupportError(errMsg)) {
			code = (byte)0x64;
		} 
		// Delegates to the byte table, so the wording comes from the same switch that holds the
		// 0x62-0x64 entries.
		return messageFor(code);
	}
}
