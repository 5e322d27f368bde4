/*
 * Thrown by DCCController.provideHandler when the controller's status is DELETED; its message text
 * comes from the Messages resources.
 */
package com.d2002.commandstationinterface.dcc;

import com.d2002.commandstationinterface.messages.MessageException;
import com.d2002.commandstationinterface.resources.Messages;

/**
 * The controller is deleted or gone.
 */
public class ExInvalidControllerStatus extends MessageException {

	private static final long serialVersionUID = 1L;

	public ExInvalidControllerStatus() {
		super(Messages.ExInvalidControllerStatus_0);
	}
}
