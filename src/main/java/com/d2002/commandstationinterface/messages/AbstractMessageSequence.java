package com.d2002.commandstationinterface.messages;

/**
 * A run of messages that belong together (e.g. a CV read: enter, request, result). The messages
 * of one sequence are not mixed with those of another.
 */
public abstract class AbstractMessageSequence {

	private String name;

	private IMessageProcessor processor = null;

	public AbstractMessageSequence(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	/**
	 * Sends the messages of the sequence through sendMessage.
	 */
	protected abstract void runSequence() throws MessageException;

	/**
	 * Sends a message and waits until it is answered.
	 *
	 * @return The answer, or null for a message expecting none.
	 * @throws MessageException When sending fails or no answer comes.
	 */
	protected AbstractMessageIncoming sendMessage(AbstractMessageOutgoing message) throws MessageException {
		MessageTransmitter transmitter = processor.getMessageTransmitter();
		if (transmitter == null) {
			throw new MessageException("No messenger running, unable to send " + message);
		}
		transmitter.queue(message);
		return message.waitCompletion();
	}

	/**
	 * Runs the sequence. Synchronously, a failure is thrown to the caller; asynchronously, the
	 * sequence runs in its own thread and a failure goes to the processor's listeners.
	 */
	public void run(IMessageProcessor processor, boolean asynchronous) throws MessageException {
		this.processor = processor;
		if (asynchronous) {
			Thread thread = new Thread(new Runnable() {
				public void run() {
					try {
						runLocked();
					} catch (MessageException e) {
						AbstractMessageSequence.this.processor.notifyOnInternalException(e);
					}
				}
			}, name);
			thread.setDaemon(true);
			thread.start();
		} else {
			runLocked();
		}
	}

	private void runLocked() throws MessageException {
		MessageTransmitter transmitter = processor.getMessageTransmitter();
		if (transmitter == null) {
			throw new MessageException("No messenger running, unable to run sequence " + name);
		}
		transmitter.getSequenceLock().lock();
		try {
			runSequence();
		} finally {
			transmitter.getSequenceLock().unlock();
		}
	}
}
