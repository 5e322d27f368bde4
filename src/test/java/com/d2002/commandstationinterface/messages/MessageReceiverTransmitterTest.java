/*
 * Exercises the message layer with a loop-back connector whose write answers at once by feeding
 * bytes back through processRxData. The test interface cuts the incoming byte stack into two-byte
 * frames and sends bytes unencoded, and Event is its only unrequested class. sendMessage waits for
 * an Answer that the request's isAnswer accepts. The tests cover finding an answer among other
 * frames, retrying after a timeout, and refusal once the interface is closed.
 */
package com.d2002.commandstationinterface.messages;

import static org.junit.jupiter.api.Assertions.*;

import com.d2002.commandstationinterface.AbstractCSIConnector;
import com.d2002.commandstationinterface.AbstractCommandStationInterface;
import com.d2002.commandstationinterface.ECommandStationInterfaceState;
import com.d2002.commandstationinterface.ICommandStationInterfaceListener;
import com.d2002.commandstationinterface.JPanelSettings;
import com.d2002.misc.Stack;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * The messenger of a CSI in binary mode: 2-byte frames, requests 10 nn answered by A0 nn, events
 * E0 nn sent by the hardware on its own.
 */
@Timeout(20)
class MessageReceiverTransmitterTest {

	public static class Answer extends AbstractMessageIncoming {
		public Answer(int[] data) throws MessageException {
			super(data);
			// Rejecting any other first byte in the constructor keeps an E0 frame, or any other
			// kind, from being taken as an Answer.
			if (data[0] != 0xA0) throw new MessageException("no answer");
		}
	}

	public static class Event extends AbstractMessageIncoming {
		public Event(int[] data) throws MessageException {
			super(data);
			if (data[0] != 0xE0) throw new MessageException("no event");
		}
	}

	static class Request extends AbstractMessageOutgoing {
		Request(int id) {
			super(new int[] { 0x10, id });
			// A 200 ms timeout with one retry means an unanswered request is written twice and
			// fails after at least 400 ms.
			setTimeout(200);
			setRetries(1);
		}

		@SuppressWarnings("unchecked")
		@Override
		public Class<? extends AbstractMessageIncoming>[] getAnswerClasses() {
			return new Class[] { Answer.class };
		}

		@Override
		public boolean isAnswer(AbstractMessageIncoming msg) {
			// Matches on the second byte only, so A0 09 is not taken as the answer to request 1.
			return msg.getData()[1] == getData()[1];
		}
	}

	/**
	 * Hardware: request 1 gets an event, an answer to another request, then its answer split in
	 * two chunks; request 2 gets nothing.
	 */
	static class LoopConnector extends AbstractCSIConnector {
		final List<String> written = Collections.synchronizedList(new ArrayList<String>());

		LoopConnector(AbstractCommandStationInterface<?> csi) {
			super(csi);
		}

		@Override
		public void open() {
		}

		@Override
		public void close() {
		}

		@Override
		public void write(byte[] data) {
			written.add(data[0] + "," + data[1]);
			if (data[1] == 1) {
				// The first chunk holds E0 05, then A0 09, then a lone A0; the second chunk
				// supplies 01, which completes A0 01. This checks that a frame split across two
				// reads is joined again.
				processRxData(new byte[] { (byte) 0xE0, 5, (byte) 0xA0, 9, (byte) 0xA0 });
				processRxData(new byte[] { 1 });
			}
		}
	}

	static class TestCSI extends AbstractCommandStationInterface<Object> {
		final LoopConnector connector = new LoopConnector(this);
		final List<AbstractMessageIncoming> unrequested = Collections.synchronizedList(new ArrayList<AbstractMessageIncoming>());

		@Override
		protected void openImpl() throws MessageException {
			try {
				startMessenger(connector, EMessageTransmissionMode.binary, 64, 32);
			} catch (Exception e) {
				throw new MessageException(e);
			}
			setState(ECommandStationInterfaceState.OPEN);
		}

		@Override
		protected void closeImpl() {
			setState(ECommandStationInterfaceState.CLOSED);
		}

		@Override
		public String getDescription(boolean detailed) {
			return "test";
		}

		@Override
		public Class<? extends JPanelSettings>[] getPanelSettingsClasses() {
			return null;
		}

		@Override
		public int[] decode(Stack stack) throws Exception {
			// Returns null until two bytes are waiting, so the lone A0 stays on the stack until
			// the next chunk arrives.
			return stack.getContentSize() < 2 ? null : stack.pop(2);
		}

		@Override
		public int[] encode(int[] bytes) {
			return bytes;
		}

		@SuppressWarnings("unchecked")
		@Override
		public Class<AbstractMessageIncoming>[] getUnrequestedMessageClasses() {
			return new Class[] { Event.class };
		}

		@Override
		public void processUnrequestedMessage(AbstractMessageIncoming msg) {
			unrequested.add(msg);
		}
	}

	private TestCSI csi;
	private final List<Exception> exceptions = Collections.synchronizedList(new ArrayList<Exception>());

	@BeforeEach
	void open() throws Exception {
		csi = new TestCSI();
		csi.addListener(new ICommandStationInterfaceListener() {
			public void onStateChange(ECommandStationInterfaceState state) {
			}

			public void onInternalException(Exception e) {
				// Records internal exceptions, such as an answer that no request is waiting for.
				exceptions.add(e);
			}
		});
		csi.open();
	}

	@AfterEach
	void close() throws Exception {
		csi.close();
	}

	@Test
	void answerIsMatchedAmongOtherFrames() throws Exception {
		Request request = new Request(1);
		csi.sendMessage(request);
		assertArrayEquals(new int[] { 0xA0, 1 }, request.getAnswer().getData());
		assertEquals(List.of("16,1"), csi.connector.written);
		// The frames before the answer: an event, and an answer nobody waits for
		assertEquals(1, csi.unrequested.size());
		assertArrayEquals(new int[] { 0xE0, 5 }, csi.unrequested.get(0).getData());
		// A0 09 matches no pending request and is not an unrequested class, so it is reported once
		// as an internal exception.
		assertEquals(1, exceptions.size());
		assertTrue(exceptions.get(0).getMessage().startsWith("Unexpected message"));
	}

	@Test
	void unansweredRequestIsRetriedThenFails() {
		long start = System.currentTimeMillis();
		assertThrows(MessageException.class, () -> csi.sendMessage(new Request(2)));
		// Two attempts of 200 ms each.
		assertTrue(System.currentTimeMillis() - start >= 400);
		assertEquals(List.of("16,2", "16,2"), csi.connector.written);
	}

	@Test
	void closeStopsTheMessenger() throws Exception {
		// Closed before sending, so the request is refused and nothing reaches the connector. The
		// AfterEach then closes the interface a second time, which must not throw.
		csi.close();
		assertEquals(ECommandStationInterfaceState.CLOSED, csi.getState());
		assertThrows(MessageException.class, () -> csi.sendMessage(new Request(1)));
		assertTrue(csi.connector.written.isEmpty());
	}
}
