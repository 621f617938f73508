package com.pax.device;

public class ErrorMatcher {
	/**
	 * Returns false for null. Otherwise returns true only if one of the three no-support markers
	 * appears anywhere in the text.
	 */
	protected static boolean isNoSupportError(String errMsg) {
		return ((errMsg !=null) &&
				((errMsg.indexOf("NO SUPPORT ERROR")>=0) || (errMsg.indexOf("RpcNoSupportException")>=0) ||
				(errMsg.indexOf("RPC NoSupport")>=0)));
	}

	/**
	 * The text the device exceptions share: 0x62-0x64 are parameter, RPC and support failures;
	 * any other code gives an empty text.
	 */
	static String messageFor(int code) {
		switch (code) {
		case 0x62:
			return "parameter cannot be null";
		case 0x63:
			return "RPC I/O error";
		case 0x64:
			return "Not Support for this device";
		default:
			return "";
		}
	}
}
