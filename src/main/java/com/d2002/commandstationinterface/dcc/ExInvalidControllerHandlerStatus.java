package com.d2002.commandstationinterface.dcc;

import com.d2002.commandstationinterface.messages.MessageException;
import com.d2002.commandstationinterface.resources.Messages;

/**
 * The handler does not hold the control of its controller.
 */
public class ExInvalidControllerHandlerStatus extends MessageException {

	private static final long serialVersionUID = 1L;

	public ExInvalidControllerHandlerStatus() {
		super(Messages.ExInvalidControllerHandlerStatus_0);
	}
}
