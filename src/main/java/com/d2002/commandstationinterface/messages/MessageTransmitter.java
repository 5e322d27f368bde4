package com.d2002.commandstationinterface.messages;

import com.d2002.misc.ExtendedThread;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Thread sending queued messages one at a time. Each is framed with the processor's encode and
 * written with txData, then the thread waits up to the message timeout for its answer, sending it
 * again up to the message retry count. A message is done with its answer, or fails with a
 * MessageException.
 */
public class MessageTransmitter extends ExtendedThread {

	private IMessageProcessor processor;

	private LinkedBlockingQueue<AbstractMessageOutgoing> queue = new LinkedBlockingQueue<AbstractMessageOutgoing>();

	/**
	 * Message waiting for its answer, guarded by this.
	 */
	private AbstractMessageOutgoing pending = null;
	private AbstractMessageIncoming pendingAnswer = null;

	/**
	 * Held by a message sequence for its whole run, so the messages of two sequences do not mix.
	 */
	private ReentrantLock sequenceLock = new ReentrantLock(true);

	public MessageTransmitter(IMessageProcessor processor) {
		super(processor.getName() + " Tx", 5000);
		this.processor = processor;
	}

	ReentrantLock getSequenceLock() {
		return sequenceLock;
	}

	/**
	 * Queues a message; AbstractMessageOutgoing.waitCompletion then gives its answer.
	 */
	void queue(AbstractMessageOutgoing msg) throws MessageException {
		if (getState() != eState.running) {
			throw new MessageException("Transmitter is not running, unable to send " + msg);
		}
		queue.add(msg);
		// Stopped meanwhile: the thread no longer empties the queue
		if (getState() != eState.running && queue.remove(msg)) {
			throw new MessageException("Transmitter is not running, unable to send " + msg);
		}
	}

	@Override
	protected void run() throws InterruptedException {
		AbstractMessageOutgoing msg = null;
		try {
			while (true) {
				msg = queue.take();
				send(msg);
				msg = null;
			}
		} finally {
			// Nobody may wait for ever on a message this thread will not send
			MessageException stopped = new MessageException("Transmitter stopped");
			if (msg != null) {
				msg.complete(null, stopped);
			}
			while ((msg = queue.poll()) != null) {
				msg.complete(null, stopped);
			}
			synchronized (this) {
				pending = null;
			}
		}
	}

	private void send(AbstractMessageOutgoing msg) throws InterruptedException {
		boolean answerExpected = msg.getAnswerClasses() != null && msg.getAnswerClasses().length > 0;
		for (int attempt = 0; attempt <= msg.getRetries(); attempt++) {
			synchronized (this) {
				pending = answerExpected ? msg : null;
				pendingAnswer = null;
			}
			try {
				processor.getMessageProcessorLog().logln("tx %s", msg);
				processor.txData(processor.encode(msg.getData()));
			} catch (Exception e) {
				synchronized (this) {
					pending = null;
				}
				msg.complete(null, new MessageException("Unable to send " + msg, e));
				return;
			}
			if (!answerExpected) {
				msg.complete(null, null);
				return;
			}
			AbstractMessageIncoming answer;
			synchronized (this) {
				long end = System.currentTimeMillis() + msg.getTimeout();
				long left;
				while (pendingAnswer == null && (left = end - System.currentTimeMillis()) > 0) {
					wait(left);
				}
				answer = pendingAnswer;
				pending = null;
			}
			if (answer != null) {
				msg.complete(answer, null);
				return;
			}
			processor.getMessageProcessorLog().logln("timeout %s (%d ms)", msg, msg.getTimeout());
		}
		msg.complete(null, new MessageException(String.format("No answer to %s after %d attempt(s)", msg, msg.getRetries() + 1)));
	}

	/**
	 * Takes a received frame as the answer of the pending message when it builds one of its
	 * answer classes and the message accepts it.
	 *
	 * @return True when the frame was that answer.
	 */
	synchronized boolean processAnswer(int[] frame) {
		if (pending == null || pendingAnswer != null) {
			return false;
		}
		AbstractMessageIncoming answer = MessageReceiver.newIncomingMessage(pending.getAnswerClasses(), frame);
		if (answer == null || !pending.isAnswer(answer)) {
			return false;
		}
		pendingAnswer = answer;
		notifyAll();
		return true;
	}
}
