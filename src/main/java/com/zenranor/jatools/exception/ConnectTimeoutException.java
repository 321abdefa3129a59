package com.zenranor.jatools.exception;

/**
 * Checked exception carrying a connect-timeout message; the message is optional.
 */
public class ConnectTimeoutException extends Exception {
	private static final long serialVersionUID = 1L;

	// Parameterless Constructor
	public ConnectTimeoutException() {
	}

	// Constructor that accepts a message
	public ConnectTimeoutException(String message) {
		super(message);
	}
}
