/*
 * Builds the main window around shared actions: each action object sits both on the tool bar and
 * in a menu, so enabling it once updates both. The window listens to the SDMU, and each listener
 * method posts its display work to the event thread with invokeLater. updateState re-reads the
 * SDMU's open and recording state to enable the actions and fill the status line, and reposts
 * itself when called off the event thread. Wizards run in modal dialogs, with updateState after
 * each one. Closing the window closes the connection, saves the data and the properties, and ends
 * the process.
 */
package com.d2002.sdmu;

import com.d2002.commandstationinterface.tester.JFrameCSITester;
import com.d2002.misc.ErrorBox;
import com.d2002.misc.Misc;
import com.d2002.sdmu.calibrator.JWizardCalibrator;
import com.d2002.sdmu.calibrator.calibration.type1.CalibrationFunction1;
import com.d2002.sdmu.calibrator.calibration.type1.CalibrationFunction2;
import com.d2002.sdmu.calibrator.commander.sdmu.CalibratorCommanderSDMU2;
import com.d2002.sdmu.connector.SSPConnector;
import com.d2002.sdmu.resources.Library;
import com.d2002.sdmu.resources.Messages;
import com.d2002.sdmu.resources.ResourceManager;
import com.d2002.sdmu.util.ImageIcon2;
import com.d2002.sdmu.util.JLogPanel;
import com.d2002.sdmu.util.JWizard;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.net.URL;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.ImageIcon;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * Main window: the speed dial in the centre, a tool bar with one button per job, and below a
 * status line and a log of the connection events. It listens to the application's SDMU; the
 * events come on the connector threads, so the display is updated on the event thread.
 */
public class JSDMUFrame extends JFrame implements SDMUListener {

	private static final long serialVersionUID = -2603927519436512718L;

	/**
	 * Loaded once per class and shared; updateState only swaps the status label between the two.
	 */
	private static ImageIcon iconConnected = new ImageIcon2(ResourceManager.pngConnect16, 16, 16, null);
	private static ImageIcon iconDisconnected = new ImageIcon2(ResourceManager.pngDisconnect16, 16, 16, null);

	private JSpeedDial jSpeedDial = null;
	private JLabel jLabelTarget = null;
	private JLabel jLabelFirmware = null;
	private JLabel jLabelError = null;
	private JLabel jLabelConnection = null;
	private JLogPanel jLogPanel = null;
	private JComboBox jComboBoxUnits = null;

	/**
	 * Created on first use and kept hidden until asked for.
	 */
	private JFrameCSITester csiTester = null;

	/**
	 * One action per tool-bar icon. Exceptions end in an error box. Actions that close a
	 * connection run off the event thread: a connector's thread disposes its windows while the
	 * close waits for it.
	 */
	abstract class FrameAction extends AbstractAction {
		private static final long serialVersionUID = 1L;
		/**
		 * Only Disconnect and Stop pass true here.
		 */
		private final boolean background;

		FrameAction(String key, URL icon) {
			this(key, icon, false);
		}

		FrameAction(String key, URL icon, boolean background) {
			super(Messages.getString(key), new ImageIcon2(icon, 16, 16, null));
			putValue(SHORT_DESCRIPTION, Messages.getString(key));
			this.background = background;
		}

		public void actionPerformed(ActionEvent e) {
			// A background action returns at once; its exceptions are still caught in perform, on
			// the worker thread.
			if (background) {
				new SwingWorker<Object, Object>() {
					@Override
					protected Object doInBackground() {
						perform();
						return null;
					}
				}.execute();
			} else {
				perform();
			}
		}

		/**
		 * Every action, foreground or background, goes through this catch, so a failing run never
		 * propagates out of actionPerformed.
		 */
		private void perform() {
			try {
				run();
			} catch (Exception ex) {
				ex.printStackTrace();
				ErrorBox.display(ex);
			}
		}

		abstract void run() throws Exception;
	}

	final FrameAction actionWizard = new FrameAction("JSDMUFrame.Action.Wizard", ResourceManager.pngWizard16) {
		private static final long serialVersionUID = 1L;

		void run() {
			showWizard(new JSDMUWizard(false));
		}
	};

	final FrameAction actionConnect = new FrameAction("JSDMUFrame.Action.Connect", ResourceManager.pngStart16) {
		private static final long serialVersionUID = 1L;

		void run() {
			showWizard(new JSDMUWizard(true));
		}
	};

	final FrameAction actionDisconnect = new FrameAction("JSDMUFrame.Action.Disconnect", ResourceManager.pngStop16, true) {
		private static final long serialVersionUID = 1L;

		void run() {
			Main.getSdmu().close();
		}
	};

	final FrameAction actionBluetooth = new FrameAction("JSDMUFrame.Action.Bluetooth", ResourceManager.pngBt16) {
		private static final long serialVersionUID = 1L;

		void run() {
			// The cast selects the constructor that takes a target when null is passed.
			showWizard(new JSDMUWizard((SDMUTarget) null));
		}
	};

	/**
	 * The chosen port becomes (or updates) a target, which the wizard then edits and connects.
	 */
	final FrameAction actionSerial = new FrameAction("JSDMUFrame.Action.Serial", ResourceManager.pngSpp16) {
		private static final long serialVersionUID = 1L;

		void run() {
			// Checked first because the dialog presets urls[0], which would fail on an empty
			// array.
			String[] urls = SSPConnector.getAvailableURLs();
			if (urls.length == 0) {
				JOptionPane.showMessageDialog(JSDMUFrame.this, Messages.getString("JSDMUFrame.NoSerialPort"), getTitle(),
						JOptionPane.WARNING_MESSAGE);
				return;
			}
			Object url = JOptionPane.showInputDialog(JSDMUFrame.this, Messages.getString("JSDMUFrame.SerialPort"), getTitle(),
					JOptionPane.QUESTION_MESSAGE, null, urls, urls[0]);
			if (url == null) {
				return;
			}
			// The wizard opens on whatever target the data marks as selected once the new one is
			// added.
			Main.getSdmuData().addSDMUTarget(new SDMUTarget(url.toString()));
			showWizard(new JSDMUWizard(Main.getSdmuData().getSelectedSDMUTarget()));
		}
	};

	final FrameAction actionRecord = new FrameAction("JSDMUFrame.Action.Record", ResourceManager.pngRecord16) {
		private static final long serialVersionUID = 1L;

		void run() {
			File file = chooseRecordFile(true);
			if (file == null) {
				return;
			}
			// The check ignores case, so "trip" becomes "trip.sdmu" while "Trip.SDMU" is kept as
			// it is.
			if (!file.getName().toLowerCase().endsWith(".sdmu")) {
				file = new File(file.getPath() + ".sdmu");
			}
			Main.getSdmu().record("file://" + file.getAbsolutePath());
			// Called here so that Record is disabled while the recording runs.
			updateState();
		}
	};

	/**
	 * The current connection is closed and the file is replayed as a target of its own.
	 */
	final FrameAction actionPlay = new FrameAction("JSDMUFrame.Action.Play", ResourceManager.pngPlay16) {
		private static final long serialVersionUID = 1L;

		void run() {
			final File file = chooseRecordFile(false);
			if (file == null) {
				return;
			}
			// The action is not a background one because the chooser must run on the event thread;
			// only the close and the open move to a worker, for the reason given on FrameAction.
			new SwingWorker<Object, Object>() {
				@Override
				protected Object doInBackground() {
					Main.getSdmu().close();
					try {
						// The playback target is built from the file scheme and the URI's raw,
						// still percent-encoded path.
						Main.getSdmu().open(new SDMUTarget(SDMUTarget.eURLScheme.file, file.toURI().getRawPath()));
					} catch (Exception e) {
						e.printStackTrace();
						// Shown here because this code runs on the worker, where perform's catch
						// does not reach.
						JOptionPane.showMessageDialog(JSDMUFrame.this,
								Messages.getString("JSDMUFrame.Exception.Play", Misc.toString(e, true)), getTitle(),
								JOptionPane.ERROR_MESSAGE);
					}
					return null;
				}
			}.execute();
		}
	};

	/**
	 * Stops the recording when one runs, otherwise the connection.
	 */
	final FrameAction actionStop = new FrameAction("JSDMUFrame.Action.Stop", ResourceManager.pngStopB16, true) {
		private static final long serialVersionUID = 1L;

		void run() {
			// Passing null to record ends the recording and leaves the connection open.
			if (Main.getSdmu().isRecording()) {
				Main.getSdmu().record(null);
			} else {
				Main.getSdmu().close();
			}
			// Runs on the worker thread; updateState reposts itself to the event thread.
			updateState();
		}
	};

	@SuppressWarnings("unchecked")
	final FrameAction actionCalibration = new FrameAction("JSDMUFrame.Action.Calibration", ResourceManager.pngCalibration) {
		private static final long serialVersionUID = 1L;

		void run() {
			// A new calibrator window with the two calibration function types is created on each
			// click.
			new JWizardCalibrator(JSDMUFrame.this, new Class[] { CalibrationFunction1.class, CalibrationFunction2.class },
					new CalibratorCommanderSDMU2()).setVisible(true);
		}
	};

	final FrameAction actionHelp = new FrameAction("JSDMUFrame.Action.Help", ResourceManager.pngHelp16) {
		private static final long serialVersionUID = 1L;

		void run() {
			Main.displayHelp();
		}
	};

	final FrameAction actionCSITester = new FrameAction("JSDMUFrame.Action.CSITester", ResourceManager.pngD2002) {
		private static final long serialVersionUID = 1L;

		void run() {
			// The same tester window is reused, so whatever it holds is kept between showings.
			getCSITester().setVisible(true);
		}
	};

	public JSDMUFrame() {
		super();
		initialize();
		// Registered only after initialize, because the listener methods write to the labels, log
		// panel and dial that initialize creates.
		Main.getSdmu().addListener(this);
		updateState();
	}

	private void initialize() {
		setTitle(String.format(Messages.getString("JSDMUFrame.Title"), Library.getVersionS().getVersion()));
		setIconImage(new ImageIcon2(ResourceManager.pngLogo).getImage());
		// The window stays open on close; the windowClosing handler below decides what happens.
		setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);

		Units units;
		// A stored name that is not a Units constant, for example one left by another setting,
		// falls back to Metric.
		try {
			units = Units.valueOf(Main.properties.getProperty(Main.PROP_UNITS, Units.Metric.name()));
		} catch (IllegalArgumentException e) {
			units = Units.Metric;
		}

		JPanel contentPane = new JPanel(new BorderLayout());
		contentPane.add(getJToolBar(), BorderLayout.NORTH);
		contentPane.add(getJSpeedDial(), BorderLayout.CENTER);
		contentPane.add(getJPanelSouth(), BorderLayout.SOUTH);
		setContentPane(contentPane);
		setJMenuBar(getJMenuBarActions());
		// getJComboBoxUnits returns the same combo that was placed on the tool bar, since the
		// getter keeps a single instance.
		getJComboBoxUnits().setSelectedItem(units);
		jSpeedDial.setDistanceUnit(units.getMilage());
		pack();
		// With null the window is centred on the screen.
		setLocationRelativeTo(null);

		addWindowListener(new WindowAdapter() {
			@Override
			public void windowOpened(WindowEvent e) {
				// First start: the target wizard comes up once the window is shown.
				if (!"false".equals(Main.properties.getProperty(Main.PROP_FIRSTSTART, "true"))) {
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							actionWizard.actionPerformed(null);
						}
					});
				}
			}

			@Override
			public void windowClosing(WindowEvent e) {
				// The dial animation thread never ends, so the program is ended here.
				new SwingWorker<Object, Object>() {
					@Override
					protected Object doInBackground() {
						Main.getSdmu().close();
						if (Main.getSdmuData() != null) {
							Main.getSdmuData().save();
						}
						Main.properties.save();
						System.exit(0);
						return null;
					}
				}.execute();
			}
		});
	}

	private JToolBar getJToolBar() {
		JToolBar toolBar = new JToolBar();
		toolBar.setFloatable(false);
		toolBar.add(actionWizard);
		toolBar.add(actionConnect);
		toolBar.add(actionDisconnect);
		toolBar.addSeparator();
		toolBar.add(actionBluetooth);
		toolBar.add(actionSerial);
		toolBar.addSeparator();
		toolBar.add(actionRecord);
		toolBar.add(actionStop);
		toolBar.add(actionPlay);
		toolBar.addSeparator();
		// The reset actions are static SDMUAction instances, shared by the tool bar and the menu.
		toolBar.add(SDMUAction.resetErrorAction);
		toolBar.add(SDMUAction.resetDistanceAction);
		toolBar.addSeparator();
		toolBar.add(actionCalibration);
		toolBar.add(actionCSITester);
		toolBar.add(actionHelp);
		toolBar.addSeparator();
		toolBar.add(new JLabel(Messages.getString("JSDMUFrame.Units")));
		toolBar.add(getJComboBoxUnits());
		return toolBar;
	}

	/**
	 * The same actions as the tool bar, with their names.
	 */
	private JMenuBar getJMenuBarActions() {
		JMenu menuConnection = new JMenu(Messages.getString("JSDMUFrame.Menu.Connection"));
		menuConnection.add(actionWizard);
		menuConnection.add(actionConnect);
		menuConnection.add(actionDisconnect);
		menuConnection.addSeparator();
		menuConnection.add(actionBluetooth);
		menuConnection.add(actionSerial);
		menuConnection.addSeparator();
		menuConnection.add(SDMUAction.resetErrorAction);
		menuConnection.add(SDMUAction.resetDistanceAction);
		JMenu menuRecord = new JMenu(Messages.getString("JSDMUFrame.Menu.Record"));
		menuRecord.add(actionRecord);
		menuRecord.add(actionStop);
		menuRecord.add(actionPlay);
		JMenu menuTools = new JMenu(Messages.getString("JSDMUFrame.Menu.Tools"));
		menuTools.add(actionCalibration);
		menuTools.add(actionCSITester);
		menuTools.add(actionHelp);
		JMenuBar menuBar = new JMenuBar();
		menuBar.add(menuConnection);
		menuBar.add(menuRecord);
		menuBar.add(menuTools);
		return menuBar;
	}

	JSpeedDial getJSpeedDial() {
		if (jSpeedDial == null) {
			jSpeedDial = new JSpeedDial();
			// The dial is created once with a 400 x 400 preferred size; later calls return the
			// same dial.
			jSpeedDial.setDialPreferredSize(new Dimension(400, 400));
		}
		return jSpeedDial;
	}

	@SuppressWarnings("unchecked")
	JComboBox getJComboBoxUnits() {
		if (jComboBoxUnits == null) {
			jComboBoxUnits = new JComboBox(Units.values());
			jComboBoxUnits.setRenderer(new DefaultListCellRenderer() {
				private static final long serialVersionUID = 1L;

				@Override
				public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected,
						boolean cellHasFocus) {
					// Null is passed to super so the text does not come from toString; setText
					// then puts the display name, and an empty text for a null value.
					super.getListCellRendererComponent(list, null, index, isSelected, cellHasFocus);
					setText(value == null ? "" : ((Units) value).getDisplayName());
					return this;
				}
			});
			jComboBoxUnits.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(ActionEvent e) {
					Units units = (Units) jComboBoxUnits.getSelectedItem();
					// A new choice is written to the properties at once and reaches the disk when
					// the window closes; the dial switches its distance unit at the same time.
					Main.properties.setProperty(Main.PROP_UNITS, units.name());
					getJSpeedDial().setDistanceUnit(units.getMilage());
				}
			});
		}
		return jComboBoxUnits;
	}

	private JPanel getJPanelSouth() {
		// These labels exist only after this method ran, so updateState and the listener methods
		// must not run before initialize.
		jLabelConnection = new JLabel(iconDisconnected);
		jLabelTarget = new JLabel();
		jLabelFirmware = new JLabel();
		jLabelError = new JLabel();
		JPanel status = new JPanel(new FlowLayout(FlowLayout.LEFT, 10, 2));
		status.add(jLabelConnection);
		status.add(jLabelTarget);
		status.add(jLabelFirmware);
		status.add(jLabelError);

		jLogPanel = new JLogPanel();
		jLogPanel.setPreferredSize(new Dimension(400, 100));

		JPanel south = new JPanel(new BorderLayout());
		south.setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
		south.add(status, BorderLayout.NORTH);
		south.add(jLogPanel, BorderLayout.CENTER);
		return south;
	}

	/**
	 * Runs the wizard in a modal dialog. The wizard closes the dialog itself when it ends.
	 */
	private void showWizard(JWizard wizard) {
		JDialog dialog = new JDialog(this, Messages.getString("JSDMUWizard.Title"), true);
		dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		dialog.setContentPane(wizard);
		dialog.pack();
		dialog.setLocationRelativeTo(this);
		// Modal: this call blocks until the wizard closes the dialog, so updateState sees the
		// state the wizard left behind.
		dialog.setVisible(true);
		updateState();
	}

	/**
	 * Save chooser for a record, open chooser for a playback; the folder is kept in the properties.
	 */
	private File chooseRecordFile(boolean save) {
		// Starts in the folder of the last approved choice, or in the user's home folder on first
		// use.
		JFileChooser chooser = new JFileChooser(Main.properties.getProperty(Main.PROP_SDMURECORDDIR, System.getProperty("user.home")));
		chooser.setFileFilter(new FileNameExtensionFilter(Messages.getString("JSDMUFrame.RecordFilter"), "sdmu"));
		int result = save ? chooser.showSaveDialog(this) : chooser.showOpenDialog(this);
		if (result != JFileChooser.APPROVE_OPTION) {
			return null;
		}
		// The folder is stored only when the user approves a file; cancelling leaves the old one.
		Main.properties.setProperty(Main.PROP_SDMURECORDDIR, chooser.getCurrentDirectory().getAbsolutePath());
		return chooser.getSelectedFile();
	}

	/**
	 * Enables the actions that need an open connection, and shows the connection state.
	 */
	private void updateState() {
		// Worker threads, such as the Stop action's, call this too; the call is reposted and this
		// one returns without touching any component.
		if (!SwingUtilities.isEventDispatchThread()) {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					updateState();
				}
			});
			return;
		}
		boolean open = Main.getSdmu().isOpen();
		actionDisconnect.setEnabled(open);
		// Record is enabled only while a connection is open and no recording runs; Stop stays
		// enabled whenever a connection is open.
		actionRecord.setEnabled(open && !Main.getSdmu().isRecording());
		actionStop.setEnabled(open);
		jLabelConnection.setIcon(open ? iconConnected : iconDisconnected);
		SDMUTarget target = Main.getSdmu().getCurrentTarget();
		jLabelTarget.setText(target == null ? Messages.getString("JSDMUFrame.Status.NotConnected")
				: String.format(Messages.getString("JSDMUFrame.Status.Target"), target));
		// While recording, a suffix is appended to the target text, e.g. "<target> - <recording
		// text>".
		if (Main.getSdmu().isRecording()) {
			jLabelTarget.setText(jLabelTarget.getText() + " - " + Messages.getString("JSDMUFrame.Status.Recording"));
		}
	}

	private void log(final String text, final Color color) {
		// The text goes both to standard output and to the log panel; callers post this onto the
		// event thread before calling it.
		System.out.println(text);
		jLogPanel.addText(text + "\n", Misc.createSimpleAttributeSet(color, false, false));
	}

	public JFrameCSITester getCSITester() {
		if (csiTester == null) {
			csiTester = new JFrameCSITester();
		}
		return csiTester;
	}

	// ////////////////////////////////////
	// SDMUListener
	// ////////////////////////////////////

	/**
	 * The milage comes in metres while the Units ratios convert kilometres, so it is shown in
	 * kilometres (or miles).
	 */
	public void onDataReceived(final SDMUInformation sdmuInformation, long timestamp, final int errorCode, final String rawLine) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				Units units = (Units) getJComboBoxUnits().getSelectedItem();
				// For example 3000 metres become 3 kilometres, then times getRatioMilage of the
				// unit chosen in the combo; speed and acceleration are scaled by their own ratios.
				getJSpeedDial().update(sdmuInformation.milage / 1000 * units.getRatioMilage(),
						sdmuInformation.speed * units.getRatioSpeed(),
						sdmuInformation.acceleration * units.getRatioAcceleration());
				jLabelFirmware.setText(String.format(Messages.getString("JSDMUFrame.Status.Firmware"), Main.getSdmu().getFirmwareVersion()));
				// The code is shown as two uppercase hex digits, e.g. 10 as "0A" and 255 as "FF".
				jLabelError.setText(String.format(Messages.getString("JSDMUFrame.Status.Error"), String.format("%02X", errorCode)));
				// SDMU already prints the line; it only goes to the log panel.
				jLogPanel.addText(rawLine + "\n", Misc.createSimpleAttributeSet(Color.gray, false, false));
			}
		});
	}

	public void onException(final Exception e, boolean isBluetoothRelated) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				// The exception message is logged in red and the state re-read, as after an open
				// or a close.
				log(String.format(Messages.getString("JSDMUFrame.Log.Exception"), e.getMessage()), Color.red);
				updateState();
			}
		});
	}

	/**
	 * Nothing is shown while a connection is being opened; only the open and the close are logged.
	 */
	public void onConnectionOpening(final SDMUTarget sdmuTarget) {
	}

	public void onConnectionOpen(final SDMUTarget sdmuTarget) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				log(String.format(Messages.getString("JSDMUFrame.Log.Open"), sdmuTarget), Color.blue);
				updateState();
			}
		});
	}

	public void onConnectionClose(final SDMUTarget sdmuTarget) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				// On every close the dial gets a milage of -1 and zero speed and acceleration.
				getJSpeedDial().update(-1, 0, 0);
				log(String.format(Messages.getString("JSDMUFrame.Log.Close"), sdmuTarget), Color.blue);
				updateState();
			}
		});
	}
}
