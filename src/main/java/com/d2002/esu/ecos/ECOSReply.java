package com.d2002.esu.ecos;

import com.d2002.commandstationinterface.messages.MessageException;

/**
 * The ECoS answer to a command: &lt;REPLY command&gt; ... &lt;END code (text)&gt;.
 */
public class ECOSReply extends ECOSMessageIncoming {

	public ECOSReply(int[] data) throws MessageException {
		super(data);
		if (!getHeader().equals("REPLY")) {
			throw new MessageException("Not an ECoS reply: " + this);
		}
	}

	/**
	 * The command answered, as the ECoS repeats it.
	 */
	public String getCommand() {
		return getHeaderArgument();
	}
}
