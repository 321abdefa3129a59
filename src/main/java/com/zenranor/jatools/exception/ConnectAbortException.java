package com.zenranor.jatools.exception;

/**
 * Signals that a connection was cancelled through abortConnection.
 */
public class ConnectAbortException extends Exception {
	private static final long serialVersionUID = 1L;

	// Parameterless Constructor
	public ConnectAbortException() {
	}

	// Constructor that accepts a message
	public ConnectAbortException(String message) {
		super(message);
	}
}
