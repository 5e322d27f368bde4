package com.d2002.misc.swing2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.d2002.misc.ErrorBox;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.nio.file.Path;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.text.JTextComponent;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * The modal dialogs answer what the user picks; the progress dialog closes for good when
 * disposed. Runs under Xvfb.
 */
class JProgressReportDialogTest {

	@TempDir
	static Path home;

	@BeforeAll
	static void isolateHome() {
		System.setProperty("user.home", home.toString());
	}

	private static Window showing(Class<?> type) throws Exception {
		Window[] found = new Window[1];
		SwingUtilities.invokeAndWait(() -> {
			for (Window w : Window.getWindows())
				if (type.isInstance(w) && w.isShowing())
					found[0] = w;
		});
		return found[0];
	}

	/**
	 * Asks on a worker thread, as the programs do, acts on the dialog on the event thread, and
	 * returns the answer.
	 */
	private static <T> T answer(Callable<T> ask, Class<?> type, Consumer<Window> act) throws Exception {
		FutureTask<T> task = new FutureTask<>(ask);
		new Thread(task).start();
		Window window;
		while ((window = showing(type)) == null)
			Thread.sleep(50);
		Window w = window;
		SwingUtilities.invokeAndWait(() -> act.accept(w));
		return task.get(20, TimeUnit.SECONDS);
	}

	private static boolean holdsText(Container c, String text) {
		for (Component child : c.getComponents())
			if ((child instanceof JTextComponent && ((JTextComponent) child).getText().contains(text))
					|| (child instanceof Container && holdsText((Container) child, text)))
				return true;
		return false;
	}

	@Test
	@Timeout(60)
	void dialogsReturnTheUsersAnswer() throws Exception {
		assertEquals("typed", answer(() -> JProgressReportDialog.displayQuestion("Name?", "Question", Color.BLUE, "abc"),
				JProgressReportDialog.class, w -> {
					JProgressReportDialog d = (JProgressReportDialog) w;
					assertEquals("abc", d.jTextFieldMessage.getText());
					d.jTextFieldMessage.setText("typed");
					d.jButtonOK.doClick();
				}));
		assertEquals("", answer(() -> JProgressReportDialog.displayQuestion("Sure?", "Question", Color.BLUE),
				JProgressReportDialog.class, w -> ((JProgressReportDialog) w).jButtonCancel.doClick()));
		assertEquals("a/c", answer(() -> JProgressReportDialog.displayTree("Pick", "Tree", Color.BLUE, new String[] { "a/b", "a/c" }),
				JProgressReportDialog.class, w -> {
					JProgressReportDialog d = (JProgressReportDialog) w;
					assertFalse(d.jButtonOK.isEnabled());
					d.jTreeViewMessage.setSelectionPath(d.jTreeViewMessage.getChild("a").getChild("c"));
					// the leaf enables OK from a worker thread
					new Timer(50, e -> {
						if (d.jButtonOK.isEnabled()) {
							((Timer) e.getSource()).stop();
							d.jButtonOK.doClick();
						}
					}).start();
				}));
		// an action whose target fails shows the failure in an ErrorBox
		BasicAction failing = BasicAction.newAction("Fail", null, true, false, (action, e) -> {
			throw new IllegalStateException("outer", new Exception("inner"));
		});
		answer(() -> {
			failing.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, ""));
			return null;
		}, ErrorBox.class, w -> {
			assertTrue(holdsText((Container) w, "outer"));
			w.dispose();
		});
	}

	@Test
	@Timeout(30)
	void progressDialogDisposedBeforeItShowsStaysClosed() throws Exception {
		JProgressReportDialog working = new JProgressReportDialog("Working", Color.BLUE);
		working.displayProgressReport("working", 50);
		while (!working.isShowing())
			Thread.sleep(50);
		working.dispose();

		// A quick job disposes the dialog at once. The tree lock, held until after dispose, makes
		// any show started elsewhere come late, as it does when that thread is scheduled late.
		JProgressReportDialog quick = new JProgressReportDialog("Working", Color.BLUE);
		SwingUtilities.invokeAndWait(() -> {
			synchronized (quick.getTreeLock()) {
				quick.displayProgressReport("quick", 50);
				quick.dispose();
			}
		});
		Thread.sleep(500);
		SwingUtilities.invokeAndWait(() -> {
		});
		assertFalse(quick.isShowing());
		assertFalse(working.isShowing());
	}
}
