/*
 * Checked exception carrying the message of a device-service SecurityException.
 */
package com.braletec.cashier.device.abcpos;

public class DeviceSecurityException extends Exception {
	
	private static final long serialVersionUID = 1L;

	public DeviceSecurityException(String detailMessage) {
		super(detailMessage);
	}

}
