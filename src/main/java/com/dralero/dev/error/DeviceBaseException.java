/*
 * Holds a short error code and a reason, both fixed at construction.
 */
package com.dralero.dev.error;

/**
 * A device service's failure: its (negative) error code and a reason.
 */
public class DeviceBaseException extends Exception {
	private final short errorId;
	private final String errorReason;

	/**
	 * Both fields take defaults: errorId 0 and a null reason, so getMessage is null too.
	 */
	public DeviceBaseException() {
		this((short) 0, null);
	}

	public DeviceBaseException(short errorId) {
		// For example, errorId -5 gives the reason "device error -5".
		this(errorId, "device error " + errorId);
	}

	public DeviceBaseException(String errorReason) {
		this((short) 0, errorReason);
	}

	private DeviceBaseException(short errorId, String errorReason) {
		super(errorReason);
		this.errorId = errorId;
		this.errorReason = errorReason;
	}

	public short getErrorId() {
		return errorId;
	}

	public String getErrorReason() {
		return errorReason;
	}
}
