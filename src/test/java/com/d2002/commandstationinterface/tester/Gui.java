package com.d2002.commandstationinterface.tester;

import static org.junit.jupiter.api.Assertions.fail;

import com.d2002.commandstationinterface.ECommandStationInterfaceState;
import com.d2002.commandstationinterface.emulator.EmulatorCSI;
import com.d2002.misc.Classes;

import java.awt.Component;
import java.awt.Container;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;
import javax.swing.JComponent;

import com.d2002.misc.swing2.JProgressReportDialog;
import com.d2002.misc.swing2.MouseListenerForPopup;

/**
 * Drives the tester's Swing windows from a test thread. Modal dialogs block the thread that
 * opens them, so every click is queued on the event thread and the test polls for its effect.
 */
final class Gui {

	private Gui() {
	}

	static <T> T onEdt(Callable<T> callable) throws Exception {
		FutureTask<T> task = new FutureTask<>(callable);
		SwingUtilities.invokeAndWait(task);
		return task.get();
	}

	static void waitUntil(String what, BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				fail("Timed out waiting for " + what);
			}
			Thread.sleep(50);
		}
	}

	static <T extends Component> T find(Container root, Class<T> type, Predicate<T> predicate) {
		for (Component component : root.getComponents()) {
			if (type.isInstance(component) && predicate.test(type.cast(component))) {
				return type.cast(component);
			}
			if (component instanceof Container) {
				T found = find((Container) component, type, predicate);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/**
	 * Waits for a showing window holding a component of the given type.
	 */
	static <T extends Component> T showing(Class<T> type, Predicate<T> predicate) throws InterruptedException {
		Object[] found = new Object[1];
		waitUntil("a window with " + type.getSimpleName(), () -> {
			for (Window window : Window.getWindows()) {
				if (window.isShowing()) {
					if (type.isInstance(window) && predicate.test(type.cast(window))) {
						found[0] = window;
						return true;
					}
					T component = find(window, type, predicate);
					if (component != null) {
						found[0] = component;
						return true;
					}
				}
			}
			return false;
		});
		return type.cast(found[0]);
	}

	static <T extends Component> T showing(Class<T> type) throws InterruptedException {
		return showing(type, c -> true);
	}

	static AbstractButton button(Container root, String text) {
		return find(root, AbstractButton.class, b -> text.equals(b.getText()));
	}

	static JComponent titled(Container root, String title) {
		return find(root, JComponent.class, c -> c.getBorder() instanceof TitledBorder
				&& title.equals(((TitledBorder) c.getBorder()).getTitle()));
	}

	static void click(AbstractButton button) {
		SwingUtilities.invokeLater(button::doClick);
	}

	/**
	 * Closes the next showing window of the given type, such as an error box.
	 */
	static void dismiss(Class<? extends Window> type) throws InterruptedException {
		Window window = showing(type);
		SwingUtilities.invokeLater(window::dispose);
		waitUntil("closing " + type.getSimpleName(), () -> !window.isShowing());
	}

	/**
	 * Answers the showing question or information dialog with its OK button.
	 */
	static void answerOK() throws InterruptedException {
		AbstractButton ok = showing(AbstractButton.class, b -> "OK".equals(b.getText()) && b.isShowing());
		click(ok);
		waitUntil("the dialog to close", () -> !ok.isShowing());
	}

	/**
	 * Types the answer into the showing question dialog and confirms it.
	 */
	static void answer(String text) throws Exception {
		JProgressReportDialog dialog = showing(JProgressReportDialog.class);
		JTextField field = find(dialog, JTextField.class, JTextField::isVisible);
		onEdt(() -> {
			field.setText(text);
			return null;
		});
		answerOK();
	}

	/**
	 * Starts the tester as its user does: setVisible(true) runs the modal wizard.
	 */
	static JWizardOpenCSI startTester() throws Exception {
		JFrameCSITester tester = onEdt(JFrameCSITester::new);
		new Thread(() -> tester.setVisible(true), "show tester").start();
		return showing(JWizardOpenCSI.class);
	}

	static void next(JWizardOpenCSI wizard) {
		SwingUtilities.invokeLater(() -> wizard.getNextAction().actionPerformed(
				new ActionEvent(wizard, ActionEvent.ACTION_PERFORMED, "")));
	}

	/**
	 * Selects the emulator and goes to the connect page, which opens it.
	 */
	static void connectEmulator(JWizardOpenCSI wizard) throws Exception {
		JComboBox<?> combo = find(wizard, JComboBox.class, c -> true);
		onEdt(() -> {
			combo.setSelectedItem(Classes.getDisplayClassName(EmulatorCSI.class, "???"));
			return null;
		});
		next(wizard);
		// The page disables Next before its worker opens the CSI, and the worker enables it again
		// once the description is read, so Next is read last.
		waitUntil("the connection", () -> wizard.getCurrentJPanelWizard() instanceof JPanelWizardConnectCSI
				&& wizard.getJFrameCSITester().getCSI() != null
				&& wizard.getJFrameCSITester().getCSI().getState() == ECommandStationInterfaceState.OPEN
				&& wizard.isNextButtonEnabled());
	}

	static JFrameCSITester openTester() throws Exception {
		JWizardOpenCSI wizard = startTester();
		connectEmulator(wizard);
		JFrameCSITester tester = wizard.getJFrameCSITester();
		next(wizard);
		waitUntil("the tester", tester::isShowing);
		return tester;
	}

	static JList<?> controllerList(JFrameCSITester tester) {
		return find(tester, JList.class, l -> true);
	}

	/**
	 * Right-clicks a controller of the list and picks an item of its popup.
	 */
	static void popup(JFrameCSITester tester, int index, String item) throws Exception {
		JList<?> list = controllerList(tester);
		MouseListenerForPopup listener = null;
		for (MouseListener l : list.getMouseListeners()) {
			if (l instanceof MouseListenerForPopup) {
				listener = (MouseListenerForPopup) l;
			}
		}
		MouseListenerForPopup popupListener = listener;
		onEdt(() -> {
			Rectangle cell = list.getCellBounds(index, index);
			list.dispatchEvent(new MouseEvent(list, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(),
					InputEvent.BUTTON3_DOWN_MASK, cell.x + 2, cell.y + 2, 1, true, MouseEvent.BUTTON3));
			return null;
		});
		AbstractButton menuItem = find(popupListener.getJPopupMenu(), AbstractButton.class,
				b -> item.equals(b.getText()));
		SwingUtilities.invokeLater(() -> {
			popupListener.getJPopupMenu().setVisible(false);
			menuItem.doClick();
		});
	}

	/**
	 * Exec, N.S, M.E and J.E counts of a diagnostics row, or null when the row does not exist.
	 */
	static int[] diagnostic(JFrameCSITester tester, String function) {
		JTable table = find(tester, JTable.class, t -> true);
		try {
			return onEdt(() -> {
				for (int row = 0; row < table.getModel().getRowCount(); row++) {
					if (function.equals(table.getModel().getValueAt(row, 0))) {
						int[] counts = new int[4];
						for (int i = 0; i < 4; i++) {
							counts[i] = (Integer) table.getModel().getValueAt(row, i + 1);
						}
						return counts;
					}
				}
				return null;
			});
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
