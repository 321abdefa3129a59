package com.zenranor.jatools.exception;

/**
 * Thrown when receiving times out or the read fails.
 */
public class ReceiveTimeoutException extends Exception {
	private static final long serialVersionUID = 1L;

	// Parameterless Constructor
	public ReceiveTimeoutException() {
	}

	// Constructor that accepts a message
	public ReceiveTimeoutException(String message) {
		super(message);
	}
}
