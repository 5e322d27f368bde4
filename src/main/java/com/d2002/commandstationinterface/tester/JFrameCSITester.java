/*
 * A Swing test window for command station interface (CSI) implementations. The user picks a CSI
 * class, opens it, and then works on DCC controllers by address through actions, a controller list
 * and mode lights. The chosen CSI class and one settings object per class live in a metadata file.
 * That file is loaded lazily and saved each time the frame is hidden. Events from the open CSI
 * reach dccListener, which logs them, repaints the state and mode lights, and updates the
 * controller list on the event thread. Most operations go through test(), which calls a method by
 * name and counts its outcomes per function in the Results table.
 */
package com.d2002.commandstationinterface.tester;

import com.d2002.commandstationinterface.ECommandStationInterfaceState;
import com.d2002.commandstationinterface.JPanelCSI;
import com.d2002.commandstationinterface.dcc.AbstractCommandStationInterfaceDCC;
import com.d2002.commandstationinterface.dcc.DCCAddress;
import com.d2002.commandstationinterface.dcc.DCCAddressConsist;
import com.d2002.commandstationinterface.dcc.DCCController;
import com.d2002.commandstationinterface.dcc.DCCControllerHandler;
import com.d2002.commandstationinterface.dcc.DCCSpeedAndDirection;
import com.d2002.commandstationinterface.dcc.EDCCAddressType;
import com.d2002.commandstationinterface.dcc.EDCCControllerStatus;
import com.d2002.commandstationinterface.dcc.EDCCMode;
import com.d2002.commandstationinterface.dcc.EDCCServiceMode;
import com.d2002.commandstationinterface.dcc.ExDCCFunctionNotSupported;
import com.d2002.commandstationinterface.dcc.IDCCListener;
import com.d2002.commandstationinterface.messages.MessageException;
import com.d2002.commandstationinterface.resources.Library;
import com.d2002.misc.AbstractLibrary;
import com.d2002.misc.Classes;
import com.d2002.misc.ErrorBox;
import com.d2002.misc.ILogger;
import com.d2002.misc.JLogPanel;
import com.d2002.misc.Logger;
import com.d2002.misc.MetaDataProvider;
import com.d2002.misc.Misc;
import com.d2002.misc.Properties;
import com.d2002.misc.SwingActionListener;
import com.d2002.misc.VectorList;
import com.d2002.misc.resources.ResourceManager;
import com.d2002.misc.swing2.BasicAction;
import com.d2002.misc.swing2.IActionPerformer;
import com.d2002.misc.swing2.ImageIcon2;
import com.d2002.misc.swing2.JLayeringPanel;
import com.d2002.misc.swing2.JLightButton;
import com.d2002.misc.swing2.JPanelBasic;
import com.d2002.misc.swing2.JPanelBasicGrid;
import com.d2002.misc.swing2.JProgressReportDialog;
import com.d2002.misc.swing2.MouseListenerForPopup;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.io.File;
import java.net.URL;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListCellRenderer;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.table.AbstractTableModel;
import javax.swing.text.AttributeSet;

/**
 * The frame is also the IActionPerformer of every BasicAction it creates, so each action lands in
 * actionPerformed. There it is matched against the action fields one branch at a time.
 */
public class JFrameCSITester extends JFrame implements IActionPerformer {

	private static final long serialVersionUID = 1L;
	/**
	 * Log category used by test() and dccListener; the frame's logger gives lines in this category
	 * a fixed dark cyan style.
	 */
	public static final String LOG = "csit";
	/**
	 * Metadata key holding the chosen CSI Class object. It and METACSISETTINGSMAP are prefixed
	 * with this class's canonical name.
	 */
	public static final String METASELECTEDCSI = JFrameCSITester.class.getCanonicalName()
			+ ".selectedcsi";
	/**
	 * Metadata key for the HashMap from CSI class to its settings object, which getCSISettings
	 * creates on first use.
	 */
	public static final String METACSISETTINGSMAP = JFrameCSITester.class.getCanonicalName()
			+ ".csisettingsmap";
	public static final String METADCCADDRESS = JFrameCSITester.class.getCanonicalName()
			+ ".dccaddress";
	/**
	 * Relative path that both saveMetaData and getMetaDataProvider resolve against the default
	 * storing directory, so loading and saving use the same file.
	 */
	private static final String FILEMETADATA = "CSI/metadata.xml";
	/**
	 * Every action passes this frame as its performer, so clicks from buttons or the popup menu
	 * all go to actionPerformed.
	 */
	private BasicAction actionNewController = BasicAction.newAction("New", null, true,
			true, this);
	private BasicAction actionFindController = BasicAction.newAction("Find", null, true,
			true, this);
	private BasicAction actionDetect = BasicAction.newAction("Detect", null, true, true, this);
	/**
	 * iconDeleted is declared further down but is static, so it is already set when instance
	 * fields such as this one are initialised.
	 */
	private BasicAction actionDeleteController = BasicAction.newAction("Delete", iconDeleted, true,
			true, this);
	private BasicAction actionOpenHandler = BasicAction.newAction("Open handler", null, true,
			true, this);
	private BasicAction actionRequestControl = BasicAction.newAction(
			"Request control", null, true, true, this);
	private BasicAction actionChangeName = BasicAction.newAction(
			"Change name", null, true, true, this);
	private BasicAction actionChangeAddr= BasicAction.newAction(
			"Change address", null, true, true, this);
	/**
	 * The open CSI. Only openCSI sets it and only deleteCSI clears it; null means no CSI is open.
	 */
	private AbstractCommandStationInterfaceDCC commandStationInterface;
	private MetaDataProvider metaDataProvider;
	private JPanel jContentPane = null;
	private JPanel jPanelCSIHolder = null;
	/**
	 * Created by getJPanelCSIHolder. The constructor's content-pane build creates it before
	 * buildCSI or deleteCSI switch cards with it.
	 */
	private CardLayout cardLayoutCSIHolder =null;
	private JPanelCSI jPanelCSI = null;
	private JLayeringPanel jLayeringPanel = null;

	public JFrameCSITester() {
		super();
		initialize();
	}

	/**
	 * The content pane is built first because it creates every lazily built panel, including the
	 * controller list model and the state panel reused on the next lines.
	 */
	private void initialize() {
		this.setContentPane(getJContentPane());
		this.setJMenuBar(new JMenuBar());
		this.getJMenuBar().add(new JMenu("Options")).add(getJCheckBoxForceReload());
		// getJPanelState returns the instance already placed in the grid, since the content pane
		// was built above.
		this.jLayeringPanel = new JLayeringPanel(getJPanelState(), 10);
		this.jLayeringPanel.setBackground(Color.red);
		this.jLayeringPanel.setTransparency(32);
		this.jLayeringPanel.setVisible(false);
		this.setTitle("Command Station Interface Tester "
				+ AbstractLibrary.getInstance(Library.class).getVersion()
						.getVersionAndBuild());
		// With DISPOSE_ON_CLOSE, closing the window calls the overridden dispose, which runs the
		// hide path below.
		this.setDefaultCloseOperation(JFrameCSITester.DISPOSE_ON_CLOSE);
	}

	@Override
	public void setVisible(boolean visible) {
		// The show path runs the opening wizard and shows the frame only if a CSI is open
		// afterwards. The hide path saves metadata, closes and drops the CSI, and unregisters the
		// logger.
		if (visible) {
			// Registered on each opening of a hidden frame, as hiding the frame removes it.
			if (!isVisible()) {
				Logger.addLogger(logger);
			}
			JWizardOpenCSI wiz = new JWizardOpenCSI(this);
			wiz.setVisible(true);
			// If no CSI was opened through the wizard, dispose re-enters setVisible(false), which
			// saves and cleans up before this return.
			if (this.getCSI() == null) {
				this.dispose();
				return;
			}
			// A non-null CSI means buildCSI has already added its panel to the holder, so the pack
			// includes that panel.
			Misc.packAndCenterWindow(this);
		} else {
			// Saves the metadata
			try {
				// Saving runs in its own try, so a failure there does not skip closing, deleting or
				// removing the logger. super.setVisible still runs afterwards.
				try {
					saveMetaData();
				} catch (Exception e) {
					ErrorBox.display(e);
				}
				// The CSI is closed here whatever its state. deleteCSI then closes it again only
				// when its state is not CLOSED.
				if (this.getCSI() != null) {
					this.getCSI().close();
				}
				// deleteCSI also switches the holder back to the "closed" card and removes
				// dccListener from the CSI.
				this.deleteCSI();
				Logger.removeLogger(logger);
			} catch (Exception e) {
				ErrorBox.display(e);
			}
		}
		// Reached by both branches, except the early return after dispose on a failed open.
		super.setVisible(visible);
	}

	/**
	 * Closing the window disposes the frame, so the hide path runs first: it saves the metadata,
	 * closes the CSI and removes the logger.
	 */
	@Override
	public void dispose() {
		// setVisible(false) has no check on the current visibility, so every dispose call saves
		// the metadata and removes the logger again.
		setVisible(false);
		super.dispose();
	}

	@Override
	public void actionPerformed(BasicAction action, ActionEvent e) throws Exception {
		// Each branch disables its own action while it runs and enables it again afterwards.
		// Errors are shown in an ErrorBox rather than thrown to the caller.
		if (action.equals(actionDetect)) {
			actionDetect.setEnabled(false);
			try {
				// The detected address is written into the address panel; setDCCAddress shows any
				// failure in the text field in red.
				this.setDCCAddress(this.getCSI().detectControllerAddressOnServiceTrack());
			} catch (Exception ex) {
				ErrorBox.display(ex);
			}
			actionDetect.setEnabled(true);
		}
		if (action.equals(actionNewController)) {
			actionNewController.setEnabled(false);
			try {
				// Proposes "new " followed by the current address as a default name. A cancelled
				// (null) or empty answer creates nothing.
				String name = JProgressReportDialog.displayQuestion("Controller name",
						"Create a new controller", Color.BLUE, "new " + this.getDCCAddress());
				if (name != null && name.length() > 0) {
					this.getCSI().createNewController(this.getDCCAddress(), name);
				}
			} catch (Exception ex) {
				ErrorBox.display(ex);
			}
			actionNewController.setEnabled(true);
		}
		if (action.equals(actionFindController)) {
			actionFindController.setEnabled(false);
			try {
				// Searches the CSI for the panel's address and always reports the count. Only the
				// first match is selected and scrolled into view.
				DCCController[] controllers = this.getCSI().getControllers(this.getDCCAddress());
				JProgressReportDialog.displayInformation(String.format(
						"%d controller(s) detected", controllers.length), "Find a controller",
						Color.BLUE);
				if (controllers.length > 0) {
					// Setting the selection does not change currentController, which only the
					// list's mouse listener assigns.
					this.getJListControllers().setSelectedValue(controllers[0], true);
				}
			} catch (Exception ex) {
				ErrorBox.display(ex);
			}
			actionFindController.setEnabled(true);
		}
		if (action.equals(actionOpenHandler)) {
			actionOpenHandler.setEnabled(false);
			try {
				// currentController is the entry under the last mouse event on the list, so a
				// controller selected only by Find is not the target here.
				if (this.currentController == null) {
					JProgressReportDialog.displayExclamation("No controller selected",
							"Open handler", Color.RED);
				} else {
					this.openHandler(currentController);
				}
			} catch (Exception ex) {
				ErrorBox.display(ex);
			}
			actionOpenHandler.setEnabled(true);
		}
		if (action.equals(actionRequestControl)) {
			actionRequestControl.setEnabled(false);
			try {
				if (this.currentController == null) {
					JProgressReportDialog.displayExclamation("No controller selected",
							"Open handler", Color.RED);
				} else {
					// Called directly rather than through test(), so requesting control adds no
					// row to the Results table.
					this.currentController.requestControl(true);
				}
			} catch (Exception ex) {
				ErrorBox.display(ex);
			}
			actionRequestControl.setEnabled(true);
		}
		if (action.equals(actionChangeName)) {
			actionChangeName.setEnabled(false);
			try {
				if (this.currentController == null) {
					JProgressReportDialog.displayExclamation("No controller selected",
							actionChangeName.getName(), Color.RED);
				} else if (this.currentController.getStatus().equals(EDCCControllerStatus.CONTROL)
						|| this.currentController.getStatus().equals(EDCCControllerStatus.NOTSUPPORTED)) {
					String newName = JProgressReportDialog.displayQuestion("New controller name",
							actionChangeName.getName(), Color.red,this.currentController.getNameLocal());
					if (newName != null && newName.length() > 0) {
						try {
							// Routed through test(), so the call is counted under the key
							// "setName", because a String first parameter adds nothing to the key.
							this.test("setName", this.currentController, newName);
						} catch (Exception ex) {
							ErrorBox.display(ex);
						}
					}
				} else {
					JProgressReportDialog.displayExclamation("Controller shall be in control",
							actionChangeName.getName(), Color.RED);	
				}
			} catch (Exception ex) {
				ErrorBox.display(ex);
			}
			actionChangeName.setEnabled(true);
		}
		if (action.equals(actionChangeAddr)) {
			actionChangeAddr.setEnabled(false);
			try {
				if (this.currentController == null) {
					JProgressReportDialog.displayExclamation("No controller selected",
							actionChangeAddr.getName(), Color.RED);
				} else if (this.currentController.getStatus().equals(EDCCControllerStatus.CONTROL)
						|| this.currentController.getStatus().equals(EDCCControllerStatus.NOTSUPPORTED)) {
					// The panel starts from the current controller. The Apply listener is attached
					// before the dialog is shown.
					final JPanelChangeAddrName jPanel = new JPanelChangeAddrName(this.currentController);
					JButton jButtonApply=new JButton("Apply");
					final JDialog jDlg=Misc.showInDialog(actionChangeAddr.getName(), true, jPanel,new JButton[]{jButtonApply});
					jButtonApply.addActionListener(new ActionListener(){
						public void actionPerformed(ActionEvent e) {
							try {
								// setAddress is only sent when the entered address differs from
								// getAddressLocal. The dialog is disposed either way, including
								// after an error.
								if (!jPanel.getDCCAddress().equals(currentController.getAddressLocal()))
									test("setAddress", currentController, jPanel.getDCCAddress());
							} catch (Exception ex) {
								ErrorBox.display(ex);
							}
							jDlg.dispose();
						}	
					});
					jDlg.setVisible(true);
				} else {
					JProgressReportDialog.displayExclamation("Controller shall be in control",
							actionChangeAddr.getName(), Color.RED);	
				}
			} catch (Exception ex) {
				ErrorBox.display(ex);
			}
			actionChangeAddr.setEnabled(true);
		}
		
		if (action.equals(actionDeleteController)) {
			actionDeleteController.setEnabled(false);
			try {
				if (this.currentController == null) {
					JProgressReportDialog.displayExclamation("No controller selected",
							"Open handler", Color.RED);
				} else {
					// Nothing here edits the list; the entry leaves vecController only when
					// onDCCControllerAddedDeleted reports the deletion.
					this.currentController.delete();
				}
			} catch (Exception ex) {
				ErrorBox.display(ex);
			}
			actionDeleteController.setEnabled(true);
		}
	}

	/**
	 * Registered with Logger each time a hidden frame is shown and removed when it is hidden. It
	 * writes every log line and exception into the log panel.
	 */
	ILogger logger = new ILogger() {

		@Override
		public void log(String category, String msg, AttributeSet style) {
			if (category.equals(LOG)) {
				// Lines in the LOG category replace the caller's style with a fixed dark cyan one;
				// other categories keep the style they were given.
				style = Misc.createSimpleAttributeSet(Color.CYAN.darker().darker(), true, false);
			}
			getJLogPanel().addText("[" + category + "]\t" + msg, style);
		}

		@Override
		public void logSystemMessage(String title, String message) {
		}

		@Override
		public void logException(boolean warning, Throwable t) {
			getJLogPanel().addText(ErrorBox.toString(t, false),
					Misc.createSimpleAttributeSet(Color.RED, true, false));
		}

	};

	/**
	 * Added to the CSI by openCSI and removed by deleteCSI. List changes are posted to the event
	 * thread with invokeLater, while the state and mode lights are painted directly in the calling
	 * thread.
	 */
	private IDCCListener dccListener = new IDCCListener() {

		@Override
		public void onDCCConfigurationVariableChange(DCCController controller, int CV, int value,
				int mask) {
			Logger.logln(LOG, "Configuration variable %s.%d change to : \t[%d|%d|%d]", controller, CV,
					value, value, mask);
		}

		@Override
		public void onDCCConsistAddressChange(DCCController controller,
				DCCAddressConsist consistAddress) {
		}

		@Override
		public void onDCCFunctionStateChange(DCCController controller, int functions) {
			Logger.logln(LOG, "Function state %s change to : \t[%x]", controller, functions);
		}

		@Override
		public void onDCCModeChange(EDCCMode mode) {
			Logger.logln(LOG, "Command station mode change to : \t[%s]", mode.toString());
			// Paints the mode lights; getDCCMode reads the current mode back from the red light.
			setDCCMode(mode);
		}

		@Override
		public void onDCCSpeedAndDirectionChange(DCCController controller,
				DCCSpeedAndDirection speedAndDirection) {
			Logger.logln(LOG, "Speed and direction %s change to : \t[%s]", controller,
					speedAndDirection);
		}

		@Override
		public void onStateChange(ECommandStationInterfaceState state) {
			Logger.logln(LOG, "Command station state change to : \t[%s]", state.toString());
			// Relies on the state lights having been built in enum order, so index equals ordinal.
			// For a state with ordinal 2, light 2 turns red and all others black.
			for (int i = 0; i < ECommandStationInterfaceState.values().length; i++) {
				jLightButtonState[i]
						.setForeground(i == state.ordinal() ? Color.RED : Color.BLACK);
			}
		}

		@Override
		public void onInternalException(Exception e) {
			// Internal CSI failures are logged in orange and also shown in an ErrorBox.
			Logger.logln(LOG, "WARNING >>> " + e.toString(),
					Misc.createSimpleAttributeSet(Color.orange, false, false));
			ErrorBox.display(e);
		}

		@Override
		public void onDCCControllerStatusChange(DCCController controller,
				EDCCControllerStatus status) {
			Logger.logln(LOG, "Controller status  %s change to : \t[%s]", controller, status);
			// fireEntryChange makes the list redraw this entry, so the renderer picks up the new
			// status icon.
			SwingUtilities.invokeLater(() -> vecController.fireEntryChange(controller));
		}

		@Override
		public void onDCCAddressChange(DCCController controller, DCCAddress address) {
			Logger.logln(LOG, "Controller address  %s change to : \t[%s]", controller, address);
			SwingUtilities.invokeLater(() -> vecController.fireEntryChange(controller));
		}

		@Override
		public void onDCCNameChange(DCCController controller, String name) {
			Logger.logln(LOG, "Controller name  %s change to : \t[%s]", controller, name);
			SwingUtilities.invokeLater(() -> vecController.fireEntryChange(controller));
		}

		@Override
		public void onDCCControllerAddedDeleted(DCCController controller, boolean added) {
			// The log line is written in the event's thread; only the list change is deferred.
			Logger.logln(LOG, "Controller %s %s", controller, added ? "added" : "deleted");
			// The list model mirrors the CSI's controllers through these add and delete events. They
			// come from the station's or a worker's thread, so the list changes on the event thread.
			SwingUtilities.invokeLater(() -> {
				if (added) {
					vecController.add(controller);
				} else {
					vecController.remove(controller);
				}
			});
		}

		// A handler change alters the handler count shown in the list entry, so the owning
		// controller's entry is redrawn. If getController throws, the event is only logged.
		public void onDCCHandlerAddedDeleted(DCCControllerHandler handler, boolean added) {
			Logger.logln(LOG, "Handler %s %s", handler, added ? "added" : "deleted");
			try {
			DCCController controller = handler.getController();
			SwingUtilities.invokeLater(() -> vecController.fireEntryChange(controller));
			} catch (Exception e) {
				
			}
		}
	};
	private JPanelBasicGrid jPanelBasicGrid = null;
	private JPanelBasic jPanelState = null;

	/**
	 * Saves the chosen CSI class and its settings beside the other settings.
	 */
	public void saveMetaData() throws Exception {
		// File.toURI ends a directory's URI with a slash, so the relative path resolves inside it,
		// e.g. file:/data/ becomes file:/data/CSI/metadata.xml.
		URL url = new URL(Properties.getDefaultStoringDirectory().toURI().toURL(),
				FILEMETADATA);
		// Saves the same provider instance that getMetaDataProvider loaded, including the settings
		// map registered by getCSISettings.
		this.getMetaDataProvider().save(new File(url.toURI()));
	}

	/**
	 * Loads the provider on first use. If loading fails, the error is displayed and the process
	 * ends with System.exit(0).
	 */
	public MetaDataProvider getMetaDataProvider() {
		if (metaDataProvider == null) {
			try {
				URL url = new URL(Properties.getDefaultStoringDirectory().toURI().toURL(),
						FILEMETADATA);
				File file = new File(url.toURI());
				metaDataProvider = MetaDataProvider.load(file);
			} catch (Exception e) {
				ErrorBox.display(e);
				System.exit(0);
			}
		}
		return this.metaDataProvider;
	}

	/**
	 * The Class object itself is stored as metadata and is saved with the file on the next hide.
	 */
	public void setSelectedCSIClass(Class<? extends AbstractCommandStationInterfaceDCC> clazz) {
		this.getMetaDataProvider().setMetaData(METASELECTEDCSI, clazz);
	}

	public Class<? extends AbstractCommandStationInterfaceDCC> getSelectedCSIClass() {
		// Reads with a null default, so before any class has been selected this returns null.
		return (Class<? extends AbstractCommandStationInterfaceDCC>) this.getMetaDataProvider()
				.getMetaData(METASELECTEDCSI, (Object) null);
	}

	/**
	 * Keeps one settings object per CSI class in a map stored in the metadata, so settings survive
	 * between runs. The map is created and registered on first use.
	 */
	Object getCSISettings(Class<? extends AbstractCommandStationInterfaceDCC> clazz) {
		@SuppressWarnings("unchecked")
		HashMap<Class, Object> csiClassSettingMap = (HashMap<Class, Object>) this
				.getMetaDataProvider().getMetaData(METACSISETTINGSMAP, (Object) null);
		if (csiClassSettingMap == null) {
			csiClassSettingMap = new HashMap<Class, Object>();
			this.getMetaDataProvider().setMetaData(METACSISETTINGSMAP, csiClassSettingMap);
		}
		Object settings = csiClassSettingMap.get(clazz);
		if (settings == null) {
			// On a cache miss, a throwaway instance made with the no-argument constructor supplies
			// the default settings. If that fails, null is returned and nothing is cached, so the
			// next call tries again.
			try {
				AbstractCommandStationInterfaceDCC csi = clazz.newInstance();
				settings = csi.getSettings();
				csiClassSettingMap.put(clazz, settings);
			} catch (Exception e) {
				// Do nothing
			}
		}
		return settings;
	}

	/**
	 * Builds but does not register. Any existing CSI is deleted first, and the new one gets the
	 * name "No Name", the cached settings for its class and its panel shown as the "csi" card.
	 * openCSI stores the result and adds the listener.
	 */
	public AbstractCommandStationInterfaceDCC buildCSI(
			Class<? extends AbstractCommandStationInterfaceDCC> clazz)
			throws InstantiationException, IllegalAccessException {
		// Destroy the csi if already exist
		this.deleteCSI();
		// Needs an accessible no-argument constructor; a class without one fails here with the
		// declared exceptions.
		AbstractCommandStationInterfaceDCC csi = clazz.newInstance();
		csi.setName("No Name");
		csi.setSettings(getCSISettings(clazz));
		this.jPanelCSI = csi.getJPanelCSI();
		getJPanelCSIHolder().add(this.jPanelCSI, "csi");
		this.cardLayoutCSIHolder.show(getJPanelCSIHolder(), "csi");
		// Clears the previous CSI's controllers. New entries arrive only through controller-added
		// events.
		this.vecController.removeAllElements();
		return csi;
	}

	/**
	 * Does nothing when no CSI is open. Otherwise it shows the "closed" card, closes the CSI if it
	 * is not already CLOSED, removes the listener and clears the field.
	 */
	public void deleteCSI() {
		if (this.commandStationInterface != null) {
			this.jPanelCSI = null;
			this.cardLayoutCSIHolder.show(getJPanelCSIHolder(), "closed");
			if (!this.commandStationInterface.getState()
					.equals(ECommandStationInterfaceState.CLOSED)) {
				// A close failure is only displayed, so the listener is still removed and the
				// field still cleared.
				try {
					this.commandStationInterface.close();
				} catch (Exception e) {
					ErrorBox.display(e);
				}
			}
			this.commandStationInterface.removeListener(dccListener);
			commandStationInterface = null;
		}
	}

	public AbstractCommandStationInterfaceDCC getCSI() {
		return commandStationInterface;
	}

	/**
	 * Requires that no CSI is open and that setSelectedCSIClass has stored a class. The class is
	 * read from metadata, not passed in.
	 */
	public void openCSI() throws Exception {
		if (this.commandStationInterface == null) {
			this.commandStationInterface = this.buildCSI(getSelectedCSIClass());
			// If buildCSI throws, this line is skipped and the field stays null, so getCSI still
			// reports no CSI.
			this.commandStationInterface.addListener(dccListener);
		} else {
			throw new Exception("CSI already open");
		}
	}

	/**
	 * Assumes the mode lights were built in EDCCMode order, so index equals ordinal.
	 */
	void setDCCMode(EDCCMode mode) {
		for (int i = 0; i < EDCCMode.values().length; i++) {
			jLightButtonMode[i].setForeground(i == mode.ordinal() ? Color.RED : Color.BLACK);
		}
	}

	/**
	 * The lights' colours are the only record of the current mode. Returns the mode whose light is
	 * red, or null if none is.
	 */
	EDCCMode getDCCMode() {
		for (int i = 0; i < EDCCMode.values().length; i++) {
			if (jLightButtonMode[i].getForeground().equals(Color.RED))
				return EDCCMode.values()[i];
		}
		return null;
	}

	/**
	 * This method initializes jContentPane
	 * 
	 * @return javax.swing.JPanel
	 */
	private JPanel getJContentPane() {
		// Holds the whole grid in the centre of a BorderLayout.
		if (jContentPane == null) {
			jContentPane = new JPanel();
			jContentPane.setLayout(new BorderLayout());
			jContentPane.add(getJPanelBasicGrid(), BorderLayout.CENTER);
		}
		return jContentPane;
	}

	private JCheckBoxMenuItem jCheckBoxForceReload;

	/**
	 * Mirrors the static flag AbstractCommandStationInterfaceDCC.FORCERELOAD. The flag is read
	 * once for the initial check state and written on each toggle, affecting every CSI that reads
	 * it.
	 */
	private JCheckBoxMenuItem getJCheckBoxForceReload() {
		if (jCheckBoxForceReload == null) {
			jCheckBoxForceReload = new JCheckBoxMenuItem();
			jCheckBoxForceReload.setText("Force reload");
			jCheckBoxForceReload.setSelected(AbstractCommandStationInterfaceDCC.FORCERELOAD);
			jCheckBoxForceReload.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent e) {
					AbstractCommandStationInterfaceDCC.FORCERELOAD = getJCheckBoxForceReload()
							.isSelected();
				}
			});
		}
		return jCheckBoxForceReload;
	}

	/**
	 * This method initializes jPanelBasicGrid
	 * 
	 * @return com.d2002.misc.swing2.JPanelBasicGrid
	 */
	private JPanelBasicGrid getJPanelBasicGrid() {
		// Rows from top to bottom: state lights beside results, the address panel, controllers
		// beside the CSI holder, a label, and the log panel.
		if (jPanelBasicGrid == null) {
			jPanelBasicGrid = new JPanelBasicGrid();
			jPanelBasicGrid.addComponent(2, 1, getJPanelState());
			jPanelBasicGrid.addComponent(1, 2, getJPanelResults());
			jPanelBasicGrid.nextLine();
			jPanelBasicGrid.addComponent(2, 1, getJPanelAddress());
			jPanelBasicGrid.nextLine();
			jPanelBasicGrid.addComponent(2, 1, getJPanelControllers());
			jPanelBasicGrid.addComponent(1, 3, getJPanelCSIHolder());
			jPanelBasicGrid.nextLine();
			jPanelBasicGrid.addComponent(2, 1, new JLabel("3"));
			jPanelBasicGrid.nextLine();
			jPanelBasicGrid.setLineWeight(1);
			jPanelBasicGrid.addComponent(2, 1, getJLogPanel());
			jPanelBasicGrid.nextLine();
		}
		return jPanelBasicGrid;
	}

	private JLightButton jLightButtonState[] = null;
	private JLightButton jLightButtonMode[] = null;

	/**
	 * Builds one light per ECommandStationInterfaceState value and one per EDCCMode value, in
	 * declaration order. That order lets onStateChange and setDCCMode index the arrays by ordinal.
	 */
	private JPanelBasic getJPanelState() {
		if (jPanelState == null) {
			jPanelState = new JPanelBasic();
			jPanelState.setOpaque(false);
			jPanelState.setBorder(BorderFactory.createTitledBorder("State"));
			jLightButtonState = new JLightButton[ECommandStationInterfaceState.values().length];
			for (int i = 0; i < ECommandStationInterfaceState.values().length; i++) {
				jLightButtonState[i] = new JLightButton(
						ECommandStationInterfaceState.values()[i].toString());
				// State lights only display the state; their click handler does nothing.
				jLightButtonState[i].addActionListener(new SwingActionListener() {

					@Override
					protected void swingActionPerformed(ActionEvent e) throws Exception {
					};

				});
			}
			jPanelState.add(20, 20, jLightButtonState);
			jLightButtonMode = new JLightButton[EDCCMode.values().length];
			for (int i = 0; i < EDCCMode.values().length; i++) {
				// A fresh final local on each pass gives each mode light's handler its own mode.
				final EDCCMode mode = EDCCMode.values()[i];
				jLightButtonMode[i] = new JLightButton(mode.toString());
				jLightButtonMode[i].addActionListener(new SwingActionListener() {

					@Override
					protected void swingActionPerformed(ActionEvent e) throws Exception {
						// The lights are not repainted here; they change only when the CSI reports
						// onDCCModeChange. The call is counted under "setDCCMode" plus the mode,
						// for example "setDCCMode " followed by the mode name.
						test("setDCCMode", getCSI(), mode);
					};
				});
			}
			jPanelState.add(20, 20, jLightButtonMode);

		}
		return jPanelState;
	}

	private JPanelBasicGrid jPanelAddress = null;

	private ButtonGroup buttonGroup = new ButtonGroup();
	private JRadioButton jButtonMF7 = null;
	private JRadioButton jButtonMF14 = null;
	private JRadioButton jButtonCS = null;
	private JTextField jTextFieldAddressValue = null;
	private JButton jButtonNewController = null;
	private JButton jButtonFindController = null;
	private JButton jButtonDetectAddress = null;
	private JList jListController;
	private VectorList<DCCController> vecController;
	private DCCController currentController;
	private JPanel jPanelControllers;

	/**
	 * Short form (MF7) is selected by default and the address field starts at "3". The radio
	 * labels show each type's min..max range.
	 */
	private JPanelBasicGrid getJPanelAddress() {
		if (jPanelAddress == null) {
			jPanelAddress = new JPanelBasicGrid();
			jPanelAddress.setOpaque(false);
			jPanelAddress.setBorder(BorderFactory.createTitledBorder("Address"));
			jButtonMF7 = jPanelAddress.addRadioButton(1, 1, String.format(
					"Short form Address (%d..%d)", EDCCAddressType.MF7.getMin(),
					EDCCAddressType.MF7.getMax()), buttonGroup);
			jButtonMF14 = jPanelAddress.addRadioButton(1, 1, String.format(
					"Long form Address (%d..%d)", EDCCAddressType.MF14.getMin(),
					EDCCAddressType.MF14.getMax()), buttonGroup);
			jButtonCS = jPanelAddress.addRadioButton(1, 1,
					String.format("Command Station Address"), buttonGroup);
			jButtonMF7.setSelected(true);
			jPanelAddress.nextLine();
			jTextFieldAddressValue = jPanelAddress.addTextField(2, 1, "Address", 2, "3");
			jPanelAddress.nextLine();
			jButtonNewController = jPanelAddress.addButton(1, 1, null, 0, actionNewController);
			jButtonFindController = jPanelAddress.addButton(1, 1, null, 0, actionFindController);
			jButtonDetectAddress = jPanelAddress.addButton(1, 1, null, 0, actionDetect);
		}
		return jPanelAddress;
	}

	/**
	 * Resets the field colour first, so red left by an earlier error is cleared. A failure, such
	 * as a null address, puts the exception message in red into the field.
	 */
	void setDCCAddress(DCCAddress address) {
		try {
			jTextFieldAddressValue.setForeground(UIManager.getColor("TextField.foreground"));
			jTextFieldAddressValue.setText(Integer.toString(address.getAddressValue()));
			jButtonMF7.setSelected(address.getAddressType().equals(EDCCAddressType.MF7));
			jButtonMF14.setSelected(address.getAddressType().equals(EDCCAddressType.MF14));
		} catch (Exception e) {
			jTextFieldAddressValue.setText(e.getMessage());
			jTextFieldAddressValue.setForeground(Color.red);
		}
	}

	/**
	 * For MF7 and MF14 the text is parsed with Integer.valueOf, so non-numeric text throws
	 * NumberFormatException to the calling action. Command station mode leaves the parsing to the
	 * CSI's toDCCAddress.
	 */
	DCCAddress getDCCAddress() throws Exception {
		if (this.jButtonMF7.isSelected()) {
			return DCCAddress.newInstance(EDCCAddressType.MF7,
					Integer.valueOf(jTextFieldAddressValue.getText()));
		} else if (this.jButtonMF14.isSelected()) {
			return DCCAddress.newInstance(EDCCAddressType.MF14,
					Integer.valueOf(jTextFieldAddressValue.getText()));
		} else if (this.jButtonCS.isSelected()) {
			return this.getCSI().toDCCAddress(jTextFieldAddressValue.getText());
		}
		return null;
	}

	/**
	 * This method initializes jListController
	 * 
	 * @return javax.swing.JList
	 */

	private JList getJListControllers() {
		// vecController is created together with the list. Listener callbacks use it, and the
		// constructor's content-pane build creates it before any CSI opens.
		if (jListController == null) {
			vecController = new VectorList<DCCController>();
			jListController = new JList();
			jListController.setModel(vecController);
			jListController.setCellRenderer(new ControllerListCellRenderer());
			JPopupMenu popup = new JPopupMenu();
			popup.add(actionOpenHandler);
			popup.add(actionRequestControl);
			popup.add(actionChangeName);
			popup.add(actionChangeAddr);
			popup.add(actionDeleteController);
			jListController.addMouseListener(new MouseListenerForPopup(popup) {

				@Override
				protected boolean mouseEventImpl(MouseEvent e) {
					// Every mouse event on the list moves currentController and the selection to
					// the entry under the pointer, so popup actions act on the clicked entry.
					currentController = (DCCController) getTargetedObject(
							jListController, e, DCCController.class);
					jListController.setSelectedValue(currentController, true);
					// Double click opens the handler of the controller
					if (e.getID() == MouseEvent.MOUSE_RELEASED && e.getButton() == 1
							&& e.getClickCount() == 2) {
						actionOpenHandler.actionPerformed(e);
						return true;
					}

					return false;
				}

				@Override
				protected void formatPopup(MouseEvent e) {
				}
			});
		}
		return jListController;
	}

	private JPanel getJPanelControllers() {
		if (jPanelControllers == null) {
			jPanelControllers = new JPanel(new BorderLayout());
			jPanelControllers.setOpaque(false);
			jPanelControllers.setBorder(BorderFactory.createTitledBorder("Controllers"));
			jPanelControllers.add(new JScrollPane(this.getJListControllers()), BorderLayout.CENTER);
			jPanelControllers.setPreferredSize(new Dimension(200, 150));
		}
		return jPanelControllers;
	}

	private JPanelBasic jPanelResults = null;

	private JPanelBasic getJPanelResults() {
		if (jPanelResults == null) {
			jPanelResults = new JPanelBasic();
			jPanelResults.setOpaque(false);
			jPanelResults.setBorder(BorderFactory.createTitledBorder("Results"));
			jPanelResults.add(getJScrollPane(), null);
			jPanelResults.setPreferredSize(new Dimension(500, 200));
		}
		return jPanelResults;
	}

	private JLogPanel jLogPanel = null;

	public JLogPanel getJLogPanel() {
		if (jLogPanel == null) {
			jLogPanel = new JLogPanel();
			jLogPanel.setPreferredSize(new Dimension(100, 150));
		}
		return jLogPanel;
	}

	/**
	 * This method initializes jScrollPane
	 * 
	 * @return javax.swing.JScrollPane
	 */
	private JScrollPane jScrollPane = null;

	private JScrollPane getJScrollPane() {
		if (jScrollPane == null) {
			jScrollPane = new JScrollPane();
			jScrollPane.setViewportView(getJTable());
		}
		return jScrollPane;
	}

	/**
	 * This method initializes jPanelCSIHolder
	 * 
	 * @return javax.swing.JPanel
	 */
	private JPanel getJPanelCSIHolder() {
		// The "closed" label card is shown whenever no CSI panel is active; buildCSI adds the
		// "csi" card next to it.
		if (jPanelCSIHolder == null) {
			cardLayoutCSIHolder = new CardLayout();
			jPanelCSIHolder = new JPanel(cardLayoutCSIHolder);
			jPanelCSIHolder.setBorder(BorderFactory.createTitledBorder("CSI Control"));
			jPanelCSIHolder.add(new JLabel("closed"), "closed");
		}
		return jPanelCSIHolder;
	}

	/**
	 * This method initializes jTable
	 * 
	 * @return javax.swing.JTable
	 */
	private JTable jTable = null;
	private DiagnostocTableModel jTableModel = null;

	/**
	 * Widths are set for the five name and counter columns; the sixth, Error, keeps its default
	 * width. Clicking a cell that holds an Exception, which only the Error column can, opens it in
	 * an ErrorBox.
	 */
	private JTable getJTable() {
		if (jTable == null) {
			jTable = new JTable();
			jTableModel = new DiagnostocTableModel();
			jTable.setModel(jTableModel);
			jTable.getColumnModel().getColumn(0).setPreferredWidth(128);
			jTable.getColumnModel().getColumn(1).setPreferredWidth(32);
			jTable.getColumnModel().getColumn(2).setPreferredWidth(32);
			jTable.getColumnModel().getColumn(3).setPreferredWidth(32);
			jTable.getColumnModel().getColumn(4).setPreferredWidth(32);
			jTable.addMouseListener(new MouseListenerForPopup() {

				@Override
				protected boolean mouseEventImpl(MouseEvent e) {
					Exception ex = (Exception) getTargetedObject(jTable, e, Exception.class);
					if (ex != null) {
						ErrorBox.display(ex);
					}
					return true;
				}
			});
		}
		return jTable;
	}

	/**
	 * Gets a handler from the controller and shows it in a dialog titled with the controller's
	 * display name. Any failure is displayed, not thrown.
	 */
	private void openHandler(DCCController controller) {
		try {
			DCCControllerHandler handler = controller.provideHandler();
			JPanelHandler h = new JPanelHandler(handler, this);
			Misc.showInDialog(controller.displayName(), false, h).setVisible(true);;
		} catch (Exception e) {
			ErrorBox.display(e);
		}
	}

	/**
	 * One Diagnostic per call key built in test(). The Results table reads its rows from this map.
	 */
	private HashMap<String, Diagnostic> diagnosticMap = new HashMap<String, Diagnostic>();

	/**
	 * One counter per outcome. lastException is set only on the message-exception and
	 * Java-exception paths, not on not-supported.
	 */
	class Diagnostic {
		String functionName;
		int invocationCounter;
		int notSupportedCounter;
		int messageExceptionCounter;
		int javaExceptionCounter;
		Exception lastException;
	}

	@SuppressWarnings("unchecked")
	public <T> T test(String functionName, Object source, Object... parameters) throws Exception {
		if (source == null)
			source = getCSI();
		// The progress dialog is built for this call only and disposed in finally.
		final JProgressReportDialog jprd=new JProgressReportDialog("Working",Color.red);
		jprd.displayProgressReport("Executing "+functionName, -1);
		jprd.pack();
		String fullFunctionName = functionName;
		// The key adds detail from the parameters. For example, test("setAddress", c,
		// anMF7Address) is counted under "setAddress MF7", and an EDCCMode first parameter adds
		// the mode's name.
		if (parameters.length > 0 && parameters[0] instanceof DCCAddress) {
			fullFunctionName += " " + ((DCCAddress) parameters[0]).getAddressType().toString();
		}
		if (parameters.length > 0 && parameters[0] instanceof EDCCMode) {
			fullFunctionName += " " + ((EDCCMode) parameters[0]).toString();
		}
		if (parameters.length > 1 && parameters[1] instanceof EDCCServiceMode) {
			fullFunctionName += " " + ((EDCCServiceMode) parameters[1]).toString();
		}
		Diagnostic diagnostic = diagnosticMap.get(fullFunctionName);
		if (diagnostic == null) {
			diagnostic = new Diagnostic();
			diagnostic.functionName = fullFunctionName;
			diagnosticMap.put(fullFunctionName, diagnostic);
		}
		try {
			// Counted before the call, so failures also count as executions; Exec minus the three
			// failure columns gives the successes.
			diagnostic.invocationCounter++;
			T res= (T) Classes.invokePrivateMethod(source, functionName, parameters);
			Logger.logln(LOG, "[%s.%s]\t\t[OK]", source.getClass(), functionName);
			jTableModel.fireTableDataChanged();
			return res;
		} catch (ExDCCFunctionNotSupported e) {
			diagnostic.notSupportedCounter++;
			Logger.logln(LOG, "[%s.%s]\t\t[NOT SUPPORTED]", source.getClass(), functionName);
			jTableModel.fireTableDataChanged();
			ErrorBox.display(e);
			throw e;
		} catch (MessageException e) {
			diagnostic.messageExceptionCounter++;
			diagnostic.lastException = e;
			Logger.logln(LOG, "[%s.%s]\t\t[%s]", source.getClass(), functionName, e.toString());
			jTableModel.fireTableDataChanged();
			ErrorBox.display(e);
			throw e;
		} catch (Exception e) {
			diagnostic.javaExceptionCounter++;
			diagnostic.lastException = e;
			Logger.logln(LOG, "[%s]\t[EXCEPTION: %s.%s]", source.getClass(), functionName,
					e.toString());
			jTableModel.fireTableDataChanged();
			Logger.logException(e);
			ErrorBox.display(e);
			throw e;
		} catch (Throwable e) {
			diagnostic.javaExceptionCounter++;
			diagnostic.lastException = new Exception(e);
			Logger.logln(LOG, "[%s]\t[THROWABLE: %s.%s]", source.getClass(), functionName,
					e.toString());
			jTableModel.fireTableDataChanged();
			Logger.logException(e);
			ErrorBox.display(e);
			throw diagnostic.lastException;
		} finally {
			// Runs on success and on every failure path, so the progress dialog never outlives the
			// call.
			jprd.dispose();
		}
	}

	/**
	 * Six columns come from splitting one semicolon-separated string. The row count is the size of
	 * diagnosticMap.
	 */
	class DiagnostocTableModel extends AbstractTableModel {

		private static final String columnNames = "Function;Exec;N.S;M.E;J.E;Error";

		@Override
		public String getColumnName(int column) {
			return columnNames.split(";")[column];
		}

		@Override
		public int getColumnCount() {
			return columnNames.split(";").length;
		}

		@Override
		public int getRowCount() {
			return diagnosticMap.size();
		}

		@Override
		public Object getValueAt(int rowIndex, int columnIndex) {
			// Every cell request copies and sorts all diagnostics by function name. Rows are
			// therefore alphabetical and do not depend on HashMap order.
			Diagnostic[] diagnostics = diagnosticMap.values().toArray(new Diagnostic[0]);
			Arrays.sort(diagnostics, new Comparator<Diagnostic>() {
				public int compare(Diagnostic o1, Diagnostic o2) {
					return o1.functionName.compareTo(o2.functionName);
				}
			});
			switch (columnIndex) {
			case 0:
				return diagnostics[rowIndex].functionName;
			case 1:
				return diagnostics[rowIndex].invocationCounter;
			case 2:
				return diagnostics[rowIndex].notSupportedCounter;
			case 3:
				return diagnostics[rowIndex].messageExceptionCounter;
			case 4:
				return diagnostics[rowIndex].javaExceptionCounter;
			case 5:
				// The Error column returns the Exception object itself, which the table's mouse
				// listener finds and opens.
				return diagnostics[rowIndex].lastException;
			}
			return null;
		}
	}

	/**
	 * 16x16 icons, one per controller status drawn by ControllerListCellRenderer; iconDeleted also
	 * serves as the Delete action's icon.
	 */
	public static final ImageIcon2 iconNotFound = new ImageIcon2(ResourceManager.pngErrorCircle16,16,16,null);
	public static final ImageIcon2 iconNotSupported = new ImageIcon2(ResourceManager.pngError64,16,16,null);
	public static final ImageIcon2 iconControl = new ImageIcon2(ResourceManager.pngBulletGreen16,16,16,null);
	public static final ImageIcon2 iconOutOfControl = new ImageIcon2(ResourceManager.pngBulletEmpty16,16,16,null);
	public static final ImageIcon2 iconOffLine = new ImageIcon2(ResourceManager.pngBulletRed16,16,16,null);
	public static final ImageIcon2 iconDeleted = new ImageIcon2(ResourceManager.pngDelete16,16,16,null);
	/**
	 * One JLabel is reused for every cell and reset on each call. The text is the display name,
	 * the address in brackets and the handler count, e.g. "name[?] (0)" when getAddress throws.
	 */
	class ControllerListCellRenderer extends JLabel implements ListCellRenderer {

		public Component getListCellRendererComponent(JList list, Object value, int index,
				boolean isSelected, boolean cellHasFocus) {
			DCCController controller = (DCCController) value;
			String addr="?";
			try {
				addr=controller.getAddress().toString();
			} catch (Exception e) {
			}
			this.setText(String.format("%s[%s] (%d)", controller.displayName(), addr,controller.getHandlerCount()));
			switch (controller.getStatus()) {
			case NOTFOUND:
				this.setIcon(iconNotFound);
				break;
			case NOTSUPPORTED:
				this.setIcon(iconNotSupported);
				break;
			case OUTOFCONTROL:
				this.setIcon(iconOutOfControl);
				break;
			case CONTROL:
				this.setIcon(iconControl);
				break;
			case OFFLINE:
				this.setIcon(iconOffLine);
				break;
			case DELETED:
				this.setIcon(iconDeleted);
				break;
			}
			if (isSelected) {
				setBackground(list.getSelectionBackground());
				setForeground(list.getSelectionForeground());
			} else {
				setBackground(list.getBackground());
				setForeground(list.getForeground());
			}

			setEnabled(list.isEnabled());
			setFont(list.getFont());
			// A JLabel is not opaque by default, so without this the selection background set
			// above would not be painted.
			setOpaque(true);

			return this;
		}
	}

}
