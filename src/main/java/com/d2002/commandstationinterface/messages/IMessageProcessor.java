package com.d2002.commandstationinterface.messages;

import com.d2002.misc.Log;
import com.d2002.misc.Stack;

/**
 * What the receiver and transmitter threads need from a CSI: framing of the wire protocol, the
 * link to the hardware and the handling of messages nobody asked for.
 */
public interface IMessageProcessor {

	public String getName();

	/**
	 * Formats data for the logs.
	 */
	public String toString(int[] data);

	public Log getMessageProcessorLog();

	public void notifyOnInternalException(Exception e);

	public MessageReceiver getMessageReceiver();

	public MessageTransmitter getMessageTransmitter();

	/**
	 * Sends an encoded frame to the hardware.
	 */
	public void txData(int[] packet) throws Exception;

	public void sendMessage(AbstractMessageOutgoing... messages) throws MessageException;

	public void sendImportantMessage(AbstractMessageOutgoing... messages) throws MessageException;

	/**
	 * Pops one complete frame from the received bytes. Returns null, leaving the bytes in place,
	 * while no complete frame is there.
	 */
	public int[] decode(Stack stack) throws Exception;

	/**
	 * Frames the data of a message for the wire (header, checksum, line end...).
	 */
	public int[] encode(int[] bytes) throws Exception;

	/**
	 * Classes tried, in order, for a frame that answers no pending request. Each has a public
	 * constructor taking the frame (int[]) that throws when the frame is not of its kind. May be
	 * null.
	 */
	public Class<AbstractMessageIncoming>[] getUnrequestedMessageClasses();

	/**
	 * Runs in the receiver thread: messages sent from here go through an asynchronous sequence,
	 * since this thread must stay free to receive their answers.
	 */
	public void processUnrequestedMessage(AbstractMessageIncoming msg);
}
