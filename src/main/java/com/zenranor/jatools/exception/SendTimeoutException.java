package com.zenranor.jatools.exception;

/**
 * Thrown for send failures that are not certificate errors.
 */
public class SendTimeoutException extends Exception {
	private static final long serialVersionUID = 1L;

	// Parameterless Constructor
	public SendTimeoutException() {
	}

	// Constructor that accepts a message
	public SendTimeoutException(String message) {
		super(message);
	}
}
