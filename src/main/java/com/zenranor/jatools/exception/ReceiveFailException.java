package com.zenranor.jatools.exception;

/**
 * Checked exception for a failed receive; the message describes the cause.
 */
public class ReceiveFailException extends Exception {
	private static final long serialVersionUID = 1L;

	// Parameterless Constructor
	public ReceiveFailException() {
	}

	// Constructor that accepts a message
	public ReceiveFailException(String message) {
		super(message);
	}
}
