package com.zenranor.jatools.exception;

/**
 * Thrown when connecting fails, including when the overall timeout elapses.
 */
public class ConnectFailException extends Exception {
	private static final long serialVersionUID = 1L;

	// Parameterless Constructor
	public ConnectFailException() {
	}

	// Constructor that accepts a message
	public ConnectFailException(String message) {
		super(message);
	}
}
