/*
 * Drives two modal dialogs through a Swing Timer that clicks their buttons while the modal loop
 * runs on the event thread. The error box must show the cause after ">>" and no longer show the
 * outer message. The message box must return the flag of the button that was clicked.
 */
package com.d2002.misc;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.text.JTextComponent;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * Needs a display (e.g. xvfb-run): the error box walks the cause chain, the message box
 * returns the flag of the pressed button.
 */
@Timeout(30)
class DialogsTest
{
	/** Presses the buttons with the given texts, in order, in the modal dialog once it shows. */
	private static Timer press(AtomicReference<String> seen, String... texts)
	{
		// A Swing Timer fires on the event thread, so it still runs while the modal dialog blocks
		// the call that opened it.
		Timer timer = new Timer(200, null);
		timer.addActionListener(e -> {
			for (Window w : Window.getWindows())
				if (w instanceof JDialog && w.isShowing())
				{
					// Stops at the first showing dialog, so the clicks are made only once.
					timer.stop();
					for (String text : texts)
					{
						find(w, AbstractButton.class, text).doClick();
						// After each click the dialog's texts are appended after a "|".
						if (seen != null) seen.set(seen.get() + "|" + texts(w));
					}
					return;
				}
		});
		timer.start();
		return timer;
	}

	private static String texts(Container c)
	{
		StringBuilder res = new StringBuilder();
		for (Component child : c.getComponents())
		{
			// Collects the text of every text component, depth first.
			if (child instanceof JTextComponent) res.append(((JTextComponent) child).getText()).append(' ');
			if (child instanceof Container) res.append(texts((Container) child));
		}
		return res.toString();
	}

	private static <T extends Component> T find(Container c, Class<T> type, String text)
	{
		for (Component child : c.getComponents())
		{
			// With a non-null text the child is cast to AbstractButton, so this is only used to
			// search for buttons.
			if (type.isInstance(child) && (text == null || text.equals(((AbstractButton) child).getText()))) return type.cast(child);
			if (child instanceof Container)
			{
				T found = find((Container) child, type, text);
				if (found != null) return found;
			}
		}
		return null;
	}

	@Test
	void errorBoxWalksTheCauseChain() throws Exception
	{
		AtomicReference<String> seen = new AtomicReference<String>("");
		// The press timer is started before the modal box opens, on the same event-thread call.
		SwingUtilities.invokeAndWait(() -> {
			press(seen, ">>", "Close");
			ErrorBox.display(new Exception("outer", new IllegalStateException("inner")));
		});
		// After ">>" the box shows the cause; after "Close" nothing changes any more.
		String shown = seen.get().split("\\|")[1];
		assertTrue(shown.contains("java.lang.IllegalStateException: inner") && !shown.contains("outer"), shown);
	}

	@Test
	void messageBoxReturnsThePressedButton() throws Exception
	{
		AtomicReference<Integer> result = new AtomicReference<Integer>();
		SwingUtilities.invokeAndWait(() -> {
			press(null, "No");
			// The flags are combined with |, and the result is the flag of the button that was
			// pressed.
			result.set(MessageBox.display("Continue?", MessageBox.YesButton | MessageBox.NoButton | MessageBox.QuestionIcon));
		});
		assertEquals(MessageBox.NoButton, result.get());
	}
}
