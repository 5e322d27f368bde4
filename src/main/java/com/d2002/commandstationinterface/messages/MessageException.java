package com.d2002.commandstationinterface.messages;

/**
 * Failure of an exchange with a command station, or of an operation it refuses.
 */
public class MessageException extends Exception {

	private static final long serialVersionUID = 1L;

	public MessageException() {
		super();
	}

	public MessageException(String message) {
		super(message);
	}

	public MessageException(Throwable cause) {
		super(cause);
	}

	public MessageException(String message, Throwable cause) {
		super(message, cause);
	}
}
