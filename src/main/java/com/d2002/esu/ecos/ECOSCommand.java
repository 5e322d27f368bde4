package com.d2002.esu.ecos;

import com.d2002.commandstationinterface.messages.AbstractMessageIncoming;
import com.d2002.commandstationinterface.messages.AbstractMessageOutgoing;
import com.d2002.misc.Misc;

import java.nio.charset.StandardCharsets;

/**
 * A command to the ECoS, e.g. "get(1, status)". Its answer is the reply repeating the command. The
 * command is sent once: sending "create" again would make a second locomotive.
 */
public class ECOSCommand extends AbstractMessageOutgoing {

	private String command;

	public ECOSCommand(String command) {
		super(Misc.byte2Int(command.getBytes(StandardCharsets.ISO_8859_1)));
		this.command = command;
		setRetries(0);
	}

	public String getCommand() {
		return command;
	}

	@SuppressWarnings("unchecked")
	@Override
	public Class<? extends AbstractMessageIncoming>[] getAnswerClasses() {
		return new Class[] { ECOSReply.class };
	}

	/**
	 * The reply answers this command when it repeats it, blanks aside.
	 */
	@Override
	public boolean isAnswer(AbstractMessageIncoming msg) {
		return ((ECOSReply) msg).getCommand().replaceAll("\\s", "").equals(command.replaceAll("\\s", ""));
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + " " + command;
	}
}
