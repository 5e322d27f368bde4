package com.d2002.esu.ecos;

import com.d2002.commandstationinterface.messages.MessageException;

/**
 * A change the ECoS tells on its own to the viewers of an object: &lt;EVENT id&gt; ... &lt;END 0
 * (OK)&gt;.
 */
public class ECOSEvent extends ECOSMessageIncoming {

	private int objectId;

	public ECOSEvent(int[] data) throws MessageException {
		super(data);
		if (!getHeader().equals("EVENT")) {
			throw new MessageException("Not an ECoS event: " + this);
		}
		try {
			objectId = Integer.parseInt(getHeaderArgument());
		} catch (NumberFormatException e) {
			throw new MessageException("Invalid ECoS event object " + getHeaderArgument(), e);
		}
	}

	public int getObjectId() {
		return objectId;
	}
}
