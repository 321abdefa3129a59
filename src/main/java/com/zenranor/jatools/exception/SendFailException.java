package com.zenranor.jatools.exception;

/**
 * Thrown when a send fails, including SSL certificate rejections.
 */
public class SendFailException extends Exception {
	private static final long serialVersionUID = 1L;

	// Parameterless Constructor
	public SendFailException() {
	}

	// Constructor that accepts a message
	public SendFailException(String message) {
		super(message);
	}
}
