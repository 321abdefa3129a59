package com.zenranor.jatools.exception;

/**
 * Checked exception whose message, when given, is its only payload.
 */
public class FileIOException extends Exception {
	private static final long serialVersionUID = 1L;

	// Parameterless Constructor
	public FileIOException() {
	}

	// Constructor that accepts a message
	public FileIOException(String message) {
		super(message);
	}
}
