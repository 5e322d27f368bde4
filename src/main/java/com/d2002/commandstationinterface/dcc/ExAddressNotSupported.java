package com.d2002.commandstationinterface.dcc;

import com.d2002.commandstationinterface.messages.MessageException;
import com.d2002.commandstationinterface.resources.Messages;

/**
 * The address is out of range or of a form the command station does not handle.
 */
public class ExAddressNotSupported extends MessageException {

	private static final long serialVersionUID = 1L;

	public ExAddressNotSupported() {
		super(Messages.ExAddressNotSupported_0);
	}

	public ExAddressNotSupported(String message) {
		super(message);
	}
}
