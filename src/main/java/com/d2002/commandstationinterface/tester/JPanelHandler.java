/*
 * Builds a control panel around one DCCControllerHandler. User actions reach the single
 * actionPerformed, which tells them apart by identity, or by an Integer tag for function boxes,
 * and hands each command to the tester. Handler events come back through the listener methods, and
 * each widget change is queued on the event thread. The updating flag keeps those refreshes from
 * sending commands back. The closed flag, set by close when the owning window closes, lets close
 * run only once and stops queued status refreshes.
 */
package com.d2002.commandstationinterface.tester;

import com.d2002.commandstationinterface.dcc.DCCAddress;
import com.d2002.commandstationinterface.dcc.DCCAddressConsist;
import com.d2002.commandstationinterface.dcc.DCCController;
import com.d2002.commandstationinterface.dcc.DCCControllerHandler;
import com.d2002.commandstationinterface.dcc.DCCSpeedAndDirection;
import com.d2002.commandstationinterface.dcc.EDCCControllerStatus;
import com.d2002.commandstationinterface.dcc.EDCCDirection;
import com.d2002.commandstationinterface.dcc.EDCCServiceMode;
import com.d2002.commandstationinterface.dcc.EDCCSpeedStepMode;
import com.d2002.commandstationinterface.dcc.IDCCHandlerListener;
import com.d2002.misc.Logger;
import com.d2002.misc.swing2.BasicAction;
import com.d2002.misc.swing2.IActionPerformer;
import com.d2002.misc.swing2.JPanelBasicGrid;

import java.awt.FlowLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Drives one controller through one of its handlers: control, speed and direction, functions F0
 * to F12, and configuration variables on the main track or in a service mode. Every command goes
 * through the tester's test method, so the diagnostics table counts it. The handler is deleted
 * when the window holding this panel closes.
 */
@SuppressWarnings("serial")
public class JPanelHandler extends JPanelBasicGrid implements IDCCHandlerListener, IActionPerformer {

	/**
	 * F0 to F12; box i and bit i of the function mask share the index, so the array length and the
	 * bit range both come from this count.
	 */
	private static final int FUNCTIONCOUNT = 13;
	/**
	 * First item of the CV mode combo; it is not an EDCCServiceMode, so getServiceMode turns it
	 * into null.
	 */
	private static final String MAINTRACK = "Main track";

	private final DCCControllerHandler handler;
	private final JFrameCSITester tester;

	/**
	 * Every action names this panel as its performer, so actionPerformed receives them all and
	 * compares the action against these fields.
	 */
	private BasicAction actionRequestControl = BasicAction.newAction("Request control", null, true,
			true, this);
	private BasicAction actionSynchronize = BasicAction.newAction("Synchronize", null, true, true,
			this);
	private BasicAction actionSpeed = BasicAction.newAction("Speed", null, true, true, this);
	private BasicAction actionStop = BasicAction.newAction("Stop", null, true, true, this);
	private BasicAction actionEmergencyStop = BasicAction.newAction("Emergency stop", null, true,
			true, this);
	private BasicAction actionReadCV = BasicAction.newAction("Read", null, true, true, this);
	private BasicAction actionWriteCV = BasicAction.newAction("Write", null, true, true, this);

	private JLabel jLabelStatus;
	private JCheckBox jCheckBoxForce;
	private JComboBox jComboBoxSpeedStepMode;
	private JRadioButton jRadioButtonForward;
	private JRadioButton jRadioButtonReverse;
	private JSlider jSliderSpeed;
	private JLabel jLabelSpeed;
	private JCheckBox[] jCheckBoxFunctions = new JCheckBox[FUNCTIONCOUNT];
	private JComboBox jComboBoxCVMode;
	private JTextField jTextFieldCV;
	private JTextField jTextFieldCVMask;
	private JTextField jTextFieldCVValue;

	/**
	 * Set while the widgets are refreshed from an event, so the refresh sends no command back.
	 */
	private boolean updating = false;
	/**
	 * Set by the first close, so a later close returns at once and queued status refreshes skip
	 * the label.
	 */
	private boolean closed = false;

	private final WindowAdapter windowAdapter = new WindowAdapter() {
		// Both events call close because a window may report either one alone; close ignores the
		// repeat.
		@Override
		public void windowClosing(WindowEvent e) {
			close();
		}

		@Override
		public void windowClosed(WindowEvent e) {
			close();
		}
	};

	public JPanelHandler(DCCControllerHandler handler, JFrameCSITester tester) {
		super();
		this.handler = handler;
		this.tester = tester;

		// Control
		jLabelStatus = addLabel(3, 1, "");
		addButton(1, 1, null, FlowLayout.LEFT, actionRequestControl);
		jCheckBoxForce = addCheckBox(1, 1, "Force");
		addButton(1, 1, null, FlowLayout.LEFT, actionSynchronize);
		nextLine();

		// Speed and direction
		jComboBoxSpeedStepMode = addComboBox(1, 1, "Steps", LABELPOSITION_LEFT,
				(Object[]) EDCCSpeedStepMode.values());
		jComboBoxSpeedStepMode.setSelectedItem(EDCCSpeedStepMode.STEP28);
		ButtonGroup buttonGroupDirection = new ButtonGroup();
		jRadioButtonForward = addRadioButton(1, 1, "Forward", buttonGroupDirection);
		jRadioButtonReverse = addRadioButton(1, 1, "Reverse", buttonGroupDirection);
		addButton(1, 1, null, FlowLayout.LEFT, actionStop);
		addButton(1, 1, null, FlowLayout.LEFT, actionEmergencyStop);
		nextLine();
		// The maximum starts at STEP28's top step to match the preset in the step combo; the combo
		// listener below keeps it in line after that.
		jSliderSpeed = new JSlider(0, EDCCSpeedStepMode.STEP28.getMaximumStep(), 0);
		jSliderSpeed.setOpaque(false);
		addComponent(6, 1, jSliderSpeed);
		jLabelSpeed = addLabel(1, 1, "0");
		nextLine();
		jComboBoxSpeedStepMode.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Changing the maximum fires the slider's change listener, so choosing another
				// mode also sends the speed, clamped to the new maximum when it was higher, unless
				// updating is set.
				jSliderSpeed.setMaximum(getSpeedStepMode().getMaximumStep());
			}
		});
		// The speed is sent once the slider is released; each direction button sends it too.
		jSliderSpeed.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				jLabelSpeed.setText(Integer.toString(jSliderSpeed.getValue()));
				// The label follows every move, but a command goes out only when the drag ends and
				// the change does not come from an event refresh.
				if (!updating && !jSliderSpeed.getValueIsAdjusting()) {
					actionSpeed.actionPerformed(new ActionEvent(jSliderSpeed,
							ActionEvent.ACTION_PERFORMED, ""));
				}
			}
		});
		// Clicking a direction button sends the current slider speed in that direction.
		jRadioButtonForward.addActionListener(actionSpeed);
		jRadioButtonReverse.addActionListener(actionSpeed);

		// Functions: check box i switches function Fi, which is bit i of the function state.
		JPanel jPanelFunctions = new JPanel(new FlowLayout(FlowLayout.LEFT));
		jPanelFunctions.setOpaque(false);
		jPanelFunctions.setBorder(BorderFactory.createTitledBorder("Functions"));
		for (int i = 0; i < FUNCTIONCOUNT; i++) {
			// The tag i lets actionPerformed find the function number and sets these boxes apart
			// from the panel's other actions.
			jCheckBoxFunctions[i] = new JCheckBox(BasicAction.newAction("F" + i, null, true, true,
					this, i));
			jCheckBoxFunctions[i].setOpaque(false);
			jPanelFunctions.add(jCheckBoxFunctions[i]);
		}
		addComponent(7, 1, jPanelFunctions);
		nextLine();

		// Configuration variables: on the main track through the controller, or on the service
		// track in the chosen mode.
		Object[] cvModes = new Object[EDCCServiceMode.values().length + 1];
		cvModes[0] = MAINTRACK;
		// Items are the main-track entry at index 0, then every service mode in enum order.
		System.arraycopy(EDCCServiceMode.values(), 0, cvModes, 1, EDCCServiceMode.values().length);
		jComboBoxCVMode = addComboBox(1, 1, "CV on", LABELPOSITION_LEFT, cvModes);
		jTextFieldCV = addTextField(1, 1, "CV", LABELPOSITION_LEFT, "1");
		jTextFieldCVMask = addTextField(1, 1, "Mask", LABELPOSITION_LEFT, "255");
		nextLine();
		jTextFieldCVValue = addTextField(1, 1, "Value", LABELPOSITION_LEFT, "");
		addButton(1, 1, null, FlowLayout.LEFT, actionReadCV);
		addButton(1, 1, null, FlowLayout.LEFT, actionWriteCV);
		nextLine();

		// The status is shown before listening starts, so the label is filled even if no event
		// ever arrives.
		refreshStatus(handler.getStatus());
		handler.addListener(this);
	}

	private EDCCSpeedStepMode getSpeedStepMode() {
		return (EDCCSpeedStepMode) jComboBoxSpeedStepMode.getSelectedItem();
	}

	private EDCCDirection getDirection() {
		return jRadioButtonReverse.isSelected() ? EDCCDirection.REVERSE : EDCCDirection.FORWARD;
	}

	/**
	 * Null stands for the main track.
	 */
	private EDCCServiceMode getServiceMode() {
		Object mode = jComboBoxCVMode.getSelectedItem();
		return mode instanceof EDCCServiceMode ? (EDCCServiceMode) mode : null;
	}

	@Override
	public void addNotify() {
		// A window ancestor exists only once the panel sits in a displayed hierarchy. Removing the
		// listener first keeps a repeated addNotify from registering it twice.
		super.addNotify();
		Window window = SwingUtilities.getWindowAncestor(this);
		if (window != null) {
			window.removeWindowListener(windowAdapter);
			window.addWindowListener(windowAdapter);
		}
	}

	/**
	 * Stops listening and deletes the handler; a second call does nothing.
	 */
	void close() {
		if (closed) {
			return;
		}
		closed = true;
		// The listener goes before the handler is deleted, so this panel gets no more handler
		// events.
		handler.removeListener(this);
		handler.delete();
	}

	@Override
	public void actionPerformed(BasicAction action, ActionEvent e) throws Exception {
		// tester.test has already counted, logged and displayed a failure when it rethrows it, so
		// the catches below only undo what the panel showed, or log a number that cannot be read.
		if (action.equals(actionRequestControl)) {
			try {
				Boolean granted = tester.test("requestControl", handler, jCheckBoxForce.isSelected());
				if (!granted) {
					Logger.logln(JFrameCSITester.LOG, "Control refused to %s", handler);
				}
			} catch (Exception ex) {
			}
		}
		if (action.equals(actionSynchronize)) {
			try {
				tester.test("synchronize", handler);
			} catch (Exception ex) {
			}
		}
		if (action.equals(actionSpeed)) {
			try {
				tester.test("setSpeedAndDirection", handler, DCCSpeedAndDirection.buildFromNumericValue(
						getSpeedStepMode(), getDirection(), jSliderSpeed.getValue()));
			} catch (Exception ex) {
			}
		}
		if (action.equals(actionStop) || action.equals(actionEmergencyStop)) {
			// Stop sends step 0 in the current mode and direction; emergency stop builds the
			// emergency value for the same mode and direction.
			DCCSpeedAndDirection speedAndDirection = action.equals(actionStop) ? DCCSpeedAndDirection
					.buildFromNumericValue(getSpeedStepMode(), getDirection(), 0)
					: DCCSpeedAndDirection.buildEmergencyStop(getSpeedStepMode(), getDirection());
			try {
				// The change event then brings the slider back to 0.
				tester.test("setSpeedAndDirection", handler, speedAndDirection);
			} catch (Exception ex) {
			}
		}
		// Only the function boxes carry an Integer tag.
		if (action.getTag() instanceof Integer) {
			final JCheckBox jCheckBox = (JCheckBox) e.getSource();
			// Example: tag 3 gives 8; a checked box sends (8, 8) to switch F3 on and an unchecked
			// one sends (0, 8). The mask 8 leaves every other function as it is.
			int function = 1 << (Integer) action.getTag();
			try {
				tester.test("setFunctions", handler, jCheckBox.isSelected() ? function : 0, function);
			} catch (Exception ex) {
				// The click has already toggled the box, so a failed command flips it back on the
				// event thread.
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						jCheckBox.setSelected(!jCheckBox.isSelected());
					}
				});
			}
		}
		if (action.equals(actionReadCV)) {
			EDCCServiceMode mode = getServiceMode();
			// The CV and mask are parsed before test is called, so bad text throws
			// NumberFormatException and is only logged, not counted as a test.
			try {
				// On the service track no controller is named: the decoder on the track answers.
				final Integer value = tester.test("getDCCConfigurationVariable", null,
						mode == null ? handler.getController() : null, mode,
						Integer.valueOf(jTextFieldCV.getText().trim()),
						Integer.valueOf(jTextFieldCVMask.getText().trim()));
				// The read value is written to the field on the event thread.
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						jTextFieldCVValue.setText(value.toString());
					}
				});
			} catch (NumberFormatException ex) {
				Logger.logln(JFrameCSITester.LOG, "Invalid number: %s", ex.getMessage());
			} catch (Exception ex) {
			}
		}
		if (action.equals(actionWriteCV)) {
			EDCCServiceMode mode = getServiceMode();
			try {
				// Write arguments run CV, value, mask, while the read call takes CV, mask.
				tester.test("setDCCConfigurationVariable", null,
						mode == null ? handler.getController() : null, mode,
						Integer.valueOf(jTextFieldCV.getText().trim()),
						Integer.valueOf(jTextFieldCVValue.getText().trim()),
						Integer.valueOf(jTextFieldCVMask.getText().trim()));
			} catch (NumberFormatException ex) {
				Logger.logln(JFrameCSITester.LOG, "Invalid number: %s", ex.getMessage());
			} catch (Exception ex) {
			}
		}
	}

	private void refreshStatus(EDCCControllerStatus status) {
		// The handler's display name is in bold, followed by the status.
		jLabelStatus.setText(String.format("<html><b>%s</b> : %s", handler.displayName(), status));
	}

	// ---------------- IDCCHandlerListener ----------------
	// Events may come from any thread, so the widgets are changed on the event thread.

	@Override
	public void onDCCControllerStatusChange(final EDCCControllerStatus status) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				if (!closed) {
					refreshStatus(status);
				}
			}
		});
	}

	@Override
	public void onDCCAddressChange(DCCAddress address) {
		// The label shows the handler's display name, so an address change redraws it with the
		// current status.
		onDCCControllerStatusChange(handler.getStatus());
	}

	/**
	 * No widget shows a consist address.
	 */
	@Override
	public void onDCCConsistAddressChange(DCCAddressConsist consistAddress) {
	}

	@Override
	public void onDCCNameChange(String name) {
		// A new name changes the display name in the status label.
		onDCCControllerStatusChange(handler.getStatus());
	}

	@Override
	public void onDCCSpeedAndDirectionChange(final DCCSpeedAndDirection speedAndDirection) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				// The combo selection below fires its listener and resets the slider maximum, and
				// setValue fires the slider listener. The updating flag keeps both from sending
				// the speed back.
				updating = true;
				jComboBoxSpeedStepMode.setSelectedItem(speedAndDirection.getSpeedStepMode());
				jRadioButtonReverse.setSelected(speedAndDirection.getDirection().equals(
						EDCCDirection.REVERSE));
				jRadioButtonForward.setSelected(speedAndDirection.getDirection().equals(
						EDCCDirection.FORWARD));
				// The slider maximum was already set from the event's mode by the combo listener,
				// so the value fits that mode's range.
				jSliderSpeed.setValue(speedAndDirection.getNumericValue());
				updating = false;
			}
		});
	}

	@Override
	public void onDCCFunctionStateChange(final int functions) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				for (int i = 0; i < FUNCTIONCOUNT; i++) {
					// setSelected fires no action event, so refreshing the boxes sends no function
					// command and needs no updating flag.
					jCheckBoxFunctions[i].setSelected((functions & (1 << i)) != 0);
				}
			}
		});
	}

	@Override
	public void onDCCConfigurationVariableChange(final int CV, final int value, int mask) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				// The value goes into the field only while the CV field still names that CV. For
				// example, with field "29", an event for CV 29 with value 6 shows 6, and events
				// for other CVs are ignored.
				if (jTextFieldCV.getText().trim().equals(Integer.toString(CV))) {
					jTextFieldCVValue.setText(Integer.toString(value));
				}
			}
		});
	}
}
