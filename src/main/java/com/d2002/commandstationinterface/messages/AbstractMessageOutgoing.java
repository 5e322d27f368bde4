package com.d2002.commandstationinterface.messages;

import com.d2002.misc.Misc;

/**
 * A message to the hardware. The transmitter sends its data (framed by the CSI's encode), then
 * waits up to the timeout for a frame that builds one of the answer classes and that isAnswer
 * accepts; without an answer it sends again, up to the retry count.
 */
public abstract class AbstractMessageOutgoing {

	public static final int DEFAULTTIMEOUT = 1000;
	public static final int DEFAULTRETRIES = 2;

	private int[] data;
	private int timeout = DEFAULTTIMEOUT;
	private int retries = DEFAULTRETRIES;

	private AbstractMessageIncoming answer = null;
	private MessageException failure = null;
	private boolean completed = false;

	public AbstractMessageOutgoing(int[] data) {
		this.data = data;
	}

	public int[] getData() {
		return data;
	}

	/**
	 * Milliseconds to wait for the answer after each sending.
	 */
	public int getTimeout() {
		return timeout;
	}

	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	/**
	 * Number of sendings after the first one when no answer comes.
	 */
	public int getRetries() {
		return retries;
	}

	public void setRetries(int retries) {
		this.retries = retries;
	}

	/**
	 * Classes an answer may have, each with a public constructor taking the frame. Null or empty:
	 * the message expects no answer and is done once sent.
	 */
	public abstract Class<? extends AbstractMessageIncoming>[] getAnswerClasses();

	/**
	 * Tells whether a message built from one of the answer classes answers this one (e.g. the
	 * same CV number). Every such message does by default.
	 */
	public boolean isAnswer(AbstractMessageIncoming msg) {
		return true;
	}

	/**
	 * The answer received, or null.
	 */
	public AbstractMessageIncoming getAnswer() {
		return answer;
	}

	/**
	 * Ends the message: with its answer (or null when none is expected), or with a failure.
	 */
	synchronized void complete(AbstractMessageIncoming answer, MessageException failure) {
		if (completed) {
			return;
		}
		this.answer = answer;
		this.failure = failure;
		this.completed = true;
		notifyAll();
	}

	/**
	 * Waits until the transmitter is done with this message; returns the answer or throws the
	 * failure.
	 */
	synchronized AbstractMessageIncoming waitCompletion() throws MessageException {
		while (!completed) {
			try {
				wait();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				throw new MessageException("Interrupted while waiting for " + this, e);
			}
		}
		if (failure != null) {
			throw failure;
		}
		return answer;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + " " + Misc.byteArrayToString(data);
	}
}
