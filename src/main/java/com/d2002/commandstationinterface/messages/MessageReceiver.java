package com.d2002.commandstationinterface.messages;

import com.d2002.misc.ExtendedThread;
import com.d2002.misc.Stack;

import java.lang.reflect.InvocationTargetException;

/**
 * Thread turning received bytes into messages. Bytes are pushed on a stack; the thread pops
 * frames with the processor's decode and gives each one to the transmitter as the answer of its
 * pending message, or else builds an unrequested message for the processor.
 */
public class MessageReceiver extends ExtendedThread {

	private IMessageProcessor processor;

	private Stack stack;

	/**
	 * Set when bytes arrived that the thread has not decoded yet.
	 */
	private boolean dataPending = false;

	public MessageReceiver(IMessageProcessor processor, int stackSize, int cleaningThreshold) {
		super(processor.getName() + " Rx", 5000);
		this.processor = processor;
		this.stack = new Stack(stackSize, cleaningThreshold);
	}

	/**
	 * Queues received bytes for decoding. A full stack is emptied and reported: the frames in it
	 * are lost.
	 */
	public void processReceivedBytes(int[] data) {
		synchronized (stack) {
			try {
				stack.push(data);
			} catch (Exception e) {
				stack.clear();
				processor.notifyOnInternalException(new MessageException("Reception stack overflow, received data dropped", e));
			}
			dataPending = true;
			stack.notifyAll();
		}
	}

	@Override
	protected void run() throws InterruptedException {
		while (true) {
			synchronized (stack) {
				while (!dataPending) {
					stack.wait();
				}
				dataPending = false;
			}
			int[] frame;
			while ((frame = decode()) != null) {
				processFrame(frame);
			}
		}
	}

	/**
	 * One frame from the stack, or null. A decoding failure empties the stack, so reception
	 * starts again with the next bytes.
	 */
	private int[] decode() {
		synchronized (stack) {
			try {
				return processor.decode(stack);
			} catch (Exception e) {
				stack.clear();
				processor.notifyOnInternalException(new MessageException("Unable to decode received data", e));
				return null;
			}
		}
	}

	void processFrame(int[] frame) {
		processor.getMessageProcessorLog().logln("rx %s", processor.toString(frame));

		// An answer to the pending request first
		MessageTransmitter transmitter = processor.getMessageTransmitter();
		if (transmitter != null && transmitter.processAnswer(frame)) {
			return;
		}

		// Then a message sent by the hardware on its own
		AbstractMessageIncoming msg = newIncomingMessage(processor.getUnrequestedMessageClasses(), frame);
		if (msg != null) {
			processor.getMessageProcessorLog().logln("unrequested %s", msg);
			try {
				processor.processUnrequestedMessage(msg);
			} catch (Exception e) {
				processor.notifyOnInternalException(e);
			}
			return;
		}

		processor.notifyOnInternalException(new MessageException("Unexpected message " + processor.toString(frame)));
	}

	/**
	 * Builds the frame as the first of the classes whose (int[]) constructor accepts it, or
	 * returns null.
	 */
	static AbstractMessageIncoming newIncomingMessage(Class<? extends AbstractMessageIncoming>[] classes, int[] frame) {
		if (classes == null) {
			return null;
		}
		for (Class<? extends AbstractMessageIncoming> clazz : classes) {
			try {
				return clazz.getConstructor(int[].class).newInstance((Object) frame);
			} catch (InvocationTargetException e) {
				// Not a message of this class
			} catch (Exception e) {
				throw new IllegalArgumentException("Class " + clazz.getName() + " needs a public constructor taking an int[]", e);
			}
		}
		return null;
	}
}
