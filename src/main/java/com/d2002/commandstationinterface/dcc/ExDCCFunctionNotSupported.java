package com.d2002.commandstationinterface.dcc;

import com.d2002.commandstationinterface.messages.MessageException;

/**
 * The command station does not offer the function named in the message.
 */
public class ExDCCFunctionNotSupported extends MessageException {

	private static final long serialVersionUID = 1L;

	public ExDCCFunctionNotSupported(String function) {
		super(function);
	}
}
