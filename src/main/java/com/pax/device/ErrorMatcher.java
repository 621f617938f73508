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
}
