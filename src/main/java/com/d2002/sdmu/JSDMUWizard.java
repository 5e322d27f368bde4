/*
 * Guides the user through choosing, detecting, configuring and connecting an SDMU target in a
 * Swing wizard of nine panes, each built by a lazy getter. Each pane carries an
 * IWizardPaneNavigator whose isSkip, onShow and onHide decide whether the pane is passed over,
 * start its work, and save or redirect when it is left. Detection runs in a SwingWorker: first a
 * Bluetooth device inquiry, then a serial-port service search for each matching device. The
 * targets it finds are added by the associate pane to the shared data from Main.getSdmuData().
 * Panes share selectedNewTarget, the selected target in that data, and two return-pane fields that
 * send the user back after a Bluetooth or scan-mode detour.
 */
package com.d2002.sdmu;

import com.d2002.bluetooth.AbstractRequest;
import com.d2002.bluetooth.BTManager;
import com.d2002.bluetooth.DeviceClassDetails;
import com.d2002.bluetooth.DeviceInquiry;
import com.d2002.bluetooth.ServiceClassDetails;
import com.d2002.bluetooth.ServiceSearch;
import com.d2002.misc.VectorList;
import com.d2002.sdmu.resources.Messages;
import com.d2002.sdmu.resources.ResourceManager;
import com.d2002.sdmu.util.IWizardEventListener;
import com.d2002.sdmu.util.IWizardPaneNavigator;
import com.d2002.sdmu.util.ImageIcon2;
import com.d2002.sdmu.util.JLayeringPanel;
import com.d2002.sdmu.util.JWizard;
import com.d2002.sdmu.util.JWizardPane;
import com.d2002.misc.Misc;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.SystemColor;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;

import javax.bluetooth.DeviceClass;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.DefaultListCellRenderer;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingWorker;

/**
 * Extends JWizard. The constructors only pick the starting pane; all navigation logic lives in the
 * anonymous navigators attached inside the pane getters.
 */
public class JSDMUWizard extends JWizard {

	private static final long serialVersionUID = -3740736772878050078L;

	/**
	 * Static, so every wizard instance shares these icons and they are loaded once, when the class
	 * initialises.
	 */
	private static ImageIcon dbt120 = new ImageIcon2(ResourceManager.jpgDBT120, null);

	private static ImageIcon scan = new ImageIcon2(ResourceManager.jpgScan, null);

	private static ImageIcon serial = new ImageIcon2(ResourceManager.jpgSerial, null);

	/**
	 * Public, and passed by both constructors to the JWizard superclass.
	 */
	public static ImageIcon logo = new ImageIcon2(ResourceManager.pngLogo);
	
	private static ImageIcon wizard = new ImageIcon2(ResourceManager.pngWizard);

	/**
	 * Target chosen during detection: either the single one found or the one picked in the choice
	 * list. The associate pane shows it and adds it to the data store on Next. It stays null until
	 * one of those happens.
	 */
	private SDMUTarget selectedNewTarget;

	/**
	 * Makes the known-target and detect-new radio buttons mutually exclusive; each button's getter
	 * adds it here.
	 */
	private ButtonGroup selectButtonGroup = new ButtonGroup();

	private JWizardPane jWizardPaneIntro = null;

	private JWizardPane jWizardPaneDetect = null;

	/**
	 * Switches the detect pane between its "List", "DetectNone" and "DetectChoice" cards.
	 */
	private CardLayout cardLayoutDetect = null;

	private JList jListDevices = null;

	private JProgressBar jProgressBar = null;

	private JLayeringPanel jLayeringPanelList = null;

	private JLabel jLabelLayeringPanelList = null;

	private JLabel jLabelPicture = null;

	private JWizardPane jWizardPaneSelect = null;

	private JPanel jPanelSelectKnown = null;

	private JRadioButton jRadioButtonSelectKnown = null;

	private JRadioButton jRadioButtonDetectNew = null;

	private JList jListKnown = null;

	private JPanel jPanelSelectNew = null;

	private JLabel jLabelDetectNew = null;

	private JLabel jLabelSelectKnown = null;

	private JButton jButtonDelete = null;

	private JWizardPane jWizardPaneModify = null;

	private JLabel jLabelIntro = null;

	private JLabel jLabelName = null;

	private JTextField jTextFieldName = null;

	private JLabel jLabelWheelDiameter = null;

	private JTextField jTextFieldWheelDiameter = null;

	private JLabel jLabelScale = null;

	private JComboBox jComboBoxScale = null;
	
	private JCheckBox jCheckBoxAutoConnect = null;

	private JLabel jLabelURL = null;

	private JTextField jTextFieldURL = null;

	private JWizardPane jWizardPaneConnect = null;

	private JProgressBar jProgressBarConnect = null;

	private JLabel jLabelConnect = null;

	private JWizardPane jWizardPaneBTInstall = null;

	private JProgressBar jProgressBarBTInstall = null;

	/**
	 * Pane to return to once Bluetooth is on. The detect and connect panes set it before jumping
	 * to the install pane, and the install pane's onHide returns it for every action.
	 */
	private JWizardPane jWizardPaneBTInstallReturnPane = null;

	private JPanel jPanelBTInstall = null;

	private JLabel jLabelBTInstall = null;

	private JWizardPane jWizardPaneScanMode = null;

	/**
	 * One-shot pass through the scan-mode pane. While it is non-null, that pane is not skipped;
	 * its onHide clears the field and returns the stored pane on Next. Only the connect pane sets
	 * it, after a not-linked failure.
	 */
	private JWizardPane jWizardPaneScanModeReturnPane = null;

	private JWizardPane jWizardPaneError = null;

	private JLabel jLabelError = null;

	private JPanel jPanelDetectNone = null;

	private JWizardPane jWizardPaneAssociate = null;

	private JList jListDetectedSDMUTargets = null;

	private JPanel jPanelDetectChoice = null;

	/**
	 * Builds every pane through its getter, which creates the pane on first call, so all nine
	 * panes and their child components exist after this. Later getter calls return the same
	 * instances. Both constructors call this before choosing a starting pane.
	 */
	private void initialize() {
		add(getJWizardPaneIntro());
		add(getJWizardPaneSelect());
		add(getJWizardPaneScanMode());
		add(getJWizardPaneDetect());
		add(getJWizardPaneAssociate());
		add(getJWizardPaneModify());
		add(getJWizardPaneConnect());
		add(getJWizardPaneBTInstall());
		add(getJWizardPaneError());

		getJLayeringPanelList().setVisible(true);
		// Help opens the application help. Nothing happens on dispose, whether or not the wizard
		// was cancelled.
		addListener(new IWizardEventListener() {
			public void onHelp() {
				Main.displayHelp();
			}
			public void onDispose(boolean onCancel) {
				
			}
		});
	}

	/**
	 * With a target, opens straight on the modify pane for it. With null, starts a detect-new run
	 * from the scan-mode pane. Exceptions from setting the pane are printed and the wizard is
	 * still built.
	 */
	public JSDMUWizard(SDMUTarget target) {
		super(SystemColor.activeCaption, logo);
		initialize();
		try {
			if (target != null) {
				// The target is made the selected one first, because the modify pane's onShow
				// fills its fields from the selected target and its onHide writes them back to it.
				Main.getSdmuData().setSelectedSDMUTarget(target);
				setCurrentWizzardPane(getJWizardPaneModify());
			} else {
				// Detect-new is selected so that the detect and associate panes, whose isSkip
				// returns the known button's state, are not skipped.
				getJRadioButtonSelectKnown().setSelected(false);
				getJRadioButtonDetectNew().setSelected(true);
				setCurrentWizzardPane(getJWizardPaneScanMode());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		setCancelButtonText(Messages.getString("JSDMUWizard.Cancel"));
		setHelpButtonText(Messages.getString("JSDMUWizard.Help"));
	}

	/**
	 * Use where a device should be connected.
	 * 
	 * @param connection starts on the connect pane when true
	 */
	public JSDMUWizard(boolean connection) {
		super(SystemColor.activeCaption, logo);
		initialize();
		// When connection is false, no starting pane is chosen here.
		try {
			if (connection == true)
				setCurrentWizzardPane(getJWizardPaneConnect());
		} catch (Exception e) {
			e.printStackTrace();
		}
		setCancelButtonText(Messages.getString("JSDMUWizard.Cancel"));
		setHelpButtonText(Messages.getString("JSDMUWizard.Help"));
		// Previous is disabled on the starting pane for this use.
		setPreviousButtonEnabled(false);
	}

	/**
	 * Intro pane: a picture on the west and a message in the centre. No navigator is given, as
	 * null is passed.
	 */
	private JWizardPane getJWizardPaneIntro() {
		if (jWizardPaneIntro == null) {
			jLabelPicture = new JLabel();
			jLabelPicture.setIcon(wizard);
			jWizardPaneIntro = new JWizardPane();
			jWizardPaneIntro.setOpaque(false);
			jWizardPaneIntro.setLayout(new BorderLayout(15, 15));
			jWizardPaneIntro.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
			jWizardPaneIntro.add(jLabelPicture, BorderLayout.WEST);
			jWizardPaneIntro.setWizzardDetails(Messages.getString("JSDMUWizard.Title"), Messages.getString("JSDMUWizard.Previous"), Messages.getString("JSDMUWizard.Next"), false, true,
					null);
			jWizardPaneIntro.add(new JLabel(Messages.getString("JSDMUWizard.PaneIntroMsg")), BorderLayout.CENTER);
		}
		return jWizardPaneIntro;
	}

	/**
	 * Pane where the user picks a stored target or chooses to detect a new one. The two radio
	 * buttons and their panels sit in four rows of a single column.
	 */
	private JWizardPane getJWizardPaneSelect() {

		if (jWizardPaneSelect == null) {
			GridBagConstraints knownRadioConstraints = new GridBagConstraints();
			knownRadioConstraints.gridx = 0;
			knownRadioConstraints.insets = new Insets(4, 4, 4, 4);
			knownRadioConstraints.fill = GridBagConstraints.BOTH;
			knownRadioConstraints.weightx = 1;
			knownRadioConstraints.gridy = 0;

			GridBagConstraints knownPanelConstraints = new GridBagConstraints();
			knownPanelConstraints.gridx = 0;
			knownPanelConstraints.insets = new Insets(4, 20, 4, 4);
			knownPanelConstraints.fill = GridBagConstraints.BOTH;
			// Only the known panel has vertical weight, so any extra height goes to the
			// stored-target list.
			knownPanelConstraints.weighty = 1.0;
			knownPanelConstraints.gridy = 1;

			GridBagConstraints detectRadioConstraints = new GridBagConstraints();
			detectRadioConstraints.gridx = 0;
			detectRadioConstraints.insets = new Insets(5, 4, 4, 4);
			detectRadioConstraints.fill = GridBagConstraints.BOTH;
			detectRadioConstraints.gridy = 2;

			GridBagConstraints newPanelConstraints = new GridBagConstraints();
			newPanelConstraints.gridx = 0;
			newPanelConstraints.insets = new Insets(4, 20, 4, 4);
			newPanelConstraints.fill = GridBagConstraints.BOTH;
			newPanelConstraints.gridy = 3;
			newPanelConstraints.fill = GridBagConstraints.BOTH;

			jWizardPaneSelect = new JWizardPane();
			jWizardPaneSelect.setOpaque(false);
			jWizardPaneSelect.setLayout(new GridBagLayout());
			jWizardPaneSelect.setBorder(BorderFactory.createEmptyBorder(15, 30, 20, 30));
			jWizardPaneSelect.add(getJRadioButtonSelectKnown(), knownRadioConstraints);
			jWizardPaneSelect.add(getJPanelSelectKnown(), knownPanelConstraints);
			jWizardPaneSelect.add(getJRadioButtonDetectNew(), detectRadioConstraints);
			jWizardPaneSelect.add(getJPanelSelectNew(), newPanelConstraints);
			jWizardPaneSelect.setWizzardDetails(Messages.getString("JSDMUWizard.PaneSelectMsg"), Messages.getString("JSDMUWizard.Previous"), Messages.getString("JSDMUWizard.Next"), true, true,
					new IWizardPaneNavigator() {

						// Saves the data store on every way out, so deletions and selection
						// changes made on this pane persist.
						public JWizardPane onHide(eAction action) throws Exception {
							Main.getSdmuData().save();
							return null;
						}

						public void onShow() throws Exception {
							// Re-enables the known button, which the delete button disables once
							// the store is empty.
							getJRadioButtonSelectKnown().setEnabled(true);
							// Restores the list selection from the index the store holds.
							getJListKnown().setSelectedIndex(Main.getSdmuData().getSelectedSDMUTargetIndex());
							// With one target or none, the known choice is closed off and
							// detect-new is forced. setSelected fires no action event, so part of
							// what the detect-new listener does is repeated here by hand.
							if (Main.getSdmuData().getSDMUTargets().size() <= 1) {
								getJRadioButtonDetectNew().setSelected(true);
								jLabelDetectNew.setForeground(SystemColor.textText);
								getJButtonDelete().setEnabled(false);
								getJListKnown().setEnabled(false);
							}
						}

						public boolean isSkip() throws Exception {
							return false;
						}

					});
		}
		return jWizardPaneSelect;
	}

	private JPanel getJPanelSelectKnown() {

		if (jPanelSelectKnown == null) {
			GridBagConstraints labelConstraints = new GridBagConstraints();
			labelConstraints.gridx = 0;
			labelConstraints.gridy = 0;
			labelConstraints.weightx = 1.0;
			labelConstraints.fill = GridBagConstraints.BOTH;
			labelConstraints.anchor = GridBagConstraints.NORTH;

			GridBagConstraints listConstraints = new GridBagConstraints();
			listConstraints.fill = GridBagConstraints.BOTH;
			listConstraints.weighty = 1.0;
			listConstraints.weightx = 1.0;
			listConstraints.gridx = 0;
			listConstraints.gridy = 1;
			listConstraints.insets = new Insets(15, 0, 0, 0);

			GridBagConstraints deleteConstraints = new GridBagConstraints();
			deleteConstraints.gridx = 0;
			deleteConstraints.gridy = 2;
			deleteConstraints.insets = new Insets(2, 2, 2, 0);
			deleteConstraints.anchor = GridBagConstraints.EAST;

			jLabelSelectKnown = new JLabel();
			jLabelSelectKnown.setText(Messages.getString("JSDMUWizard.LabelSelectKnown"));
			jLabelSelectKnown.setForeground(SystemColor.textText);
			jPanelSelectKnown = new JPanel();
			jPanelSelectKnown.setOpaque(false);
			jPanelSelectKnown.setLayout(new GridBagLayout());
			jPanelSelectKnown.add(jLabelSelectKnown, labelConstraints);
			jPanelSelectKnown.add(new JScrollPane(getJListKnown()), listConstraints);
			jPanelSelectKnown.add(getJButtonDelete(), deleteConstraints);
		}

		return jPanelSelectKnown;
	}

	private JRadioButton getJRadioButtonSelectKnown() {

		if (jRadioButtonSelectKnown == null) {
			jRadioButtonSelectKnown = new JRadioButton();
			jRadioButtonSelectKnown.setOpaque(false);
			jRadioButtonSelectKnown.setText(Messages.getString("JSDMUWizard.ButtonSelectKnown"));
			jRadioButtonSelectKnown.setSelected(true);
			jRadioButtonSelectKnown.setFont(new Font("Dialog", Font.BOLD, 12));
			selectButtonGroup.add(jRadioButtonSelectKnown);
			// Choosing known enables the list and the delete button and swaps which label is
			// dimmed; the detect-new listener does the reverse.
			jRadioButtonSelectKnown.addActionListener(new java.awt.event.ActionListener() {

				public void actionPerformed(java.awt.event.ActionEvent e) {
					if (jRadioButtonSelectKnown.isSelected()) {
						jLabelDetectNew.setForeground(SystemColor.textInactiveText);
						jLabelSelectKnown.setForeground(SystemColor.textText);
						getJButtonDelete().setEnabled(true);
						getJListKnown().setEnabled(true);
					}
				}

			});
		}
		return jRadioButtonSelectKnown;
	}

	private JRadioButton getJRadioButtonDetectNew() {
		if (jRadioButtonDetectNew == null) {
			jRadioButtonDetectNew = new JRadioButton();
			jRadioButtonDetectNew.setOpaque(false);
			jRadioButtonDetectNew.setText(Messages.getString("JSDMUWizard.ButtonDetectNew"));
			jRadioButtonDetectNew.setFont(new Font("Dialog", Font.BOLD, 12));
			selectButtonGroup.add(jRadioButtonDetectNew);
			jRadioButtonDetectNew.addActionListener(new java.awt.event.ActionListener() {

				public void actionPerformed(java.awt.event.ActionEvent e) {
					if (jRadioButtonDetectNew.isSelected()) {
						jLabelDetectNew.setForeground(SystemColor.textText);
						jLabelSelectKnown.setForeground(SystemColor.textInactiveText);
						getJButtonDelete().setEnabled(false);
						getJListKnown().setEnabled(false);
					}
				}

			});
		}
		return jRadioButtonDetectNew;
	}

	private JList getJListKnown() {

		if (jListKnown == null) {
			jListKnown = new JList();
			jListKnown.setPreferredSize(new Dimension(300, 200));
			// The model is the store's target collection, so the list shows the stored targets
			// directly rather than a copy built here.
			jListKnown.setModel(Main.getSdmuData().getSDMUTargets());
			jListKnown.setCellRenderer(new DefaultListCellRenderer() {

				private static final long serialVersionUID = -4735414087287183234L;

				public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
					// Null is passed to the superclass so it sets no text from the value; the text
					// is then the target's toString.
					super.getListCellRendererComponent(list, null, index, isSelected, cellHasFocus);
					setText(value.toString());
					return this;
				}

			});

			jListKnown.addListSelectionListener(new javax.swing.event.ListSelectionListener() {

				public void valueChanged(javax.swing.event.ListSelectionEvent e) {
					// Every selection change writes the index into the store, -1 when nothing is
					// selected. The delete button and the select pane's onShow read it back.
					Main.getSdmuData().setSelectedSDMUTargetIndex(jListKnown.getSelectedIndex());
				}

			});
		}
		return jListKnown;
	}

	private JPanel getJPanelSelectNew() {

		if (jPanelSelectNew == null) {
			GridBagConstraints labelConstraints = new GridBagConstraints();
			labelConstraints.gridx = 0;
			labelConstraints.gridy = 0;
			labelConstraints.weightx = 1.0;
			labelConstraints.fill = GridBagConstraints.BOTH;
			labelConstraints.anchor = GridBagConstraints.NORTH;

			jLabelDetectNew = new JLabel();
			jLabelDetectNew.setText(Messages.getString("JSDMUWizard.LabelDetectNew"));
			jLabelDetectNew.setForeground(SystemColor.textInactiveText);
			jPanelSelectNew = new JPanel();
			jPanelSelectNew.setOpaque(false);
			jPanelSelectNew.setLayout(new GridBagLayout());
			jPanelSelectNew.setEnabled(true);
			jPanelSelectNew.add(jLabelDetectNew, labelConstraints);
		}

		return jPanelSelectNew;
	}

	private JButton getJButtonDelete() {
		if (jButtonDelete == null) {
			jButtonDelete = new JButton();
			jButtonDelete.setOpaque(false);
			jButtonDelete.setText(Messages.getString("JSDMUWizard.ButtonDelete"));
			jButtonDelete.addActionListener(new java.awt.event.ActionListener() {

				public void actionPerformed(java.awt.event.ActionEvent e) {
					// Deletes whatever the store holds as selected, then mirrors the store's new
					// selected index in the list. When the store becomes empty, the list, the
					// delete button and the known button are disabled and detect-new is forced;
					// the select pane's onShow re-enables only the known button.
					Main.getSdmuData().deleteSDMUTarget(Main.getSdmuData().getSelectedSDMUTargetIndex());
					getJListKnown().setSelectedIndex(Main.getSdmuData().getSelectedSDMUTargetIndex());
					if (Main.getSdmuData().getSDMUTargets().getSize() == 0) {
						getJRadioButtonDetectNew().setSelected(true);
						jLabelDetectNew.setForeground(SystemColor.textText);
						getJButtonDelete().setEnabled(false);
						getJListKnown().setEnabled(false);
						getJRadioButtonSelectKnown().setEnabled(false);
					}
				}

			});
		}
		return jButtonDelete;
	}

	/**
	 * Shows scan instructions and a picture. Its only job is routing: it is shown or skipped and
	 * may hand back a return pane.
	 */
	private JWizardPane getJWizardPaneScanMode() {
		if (jWizardPaneScanMode == null) {
			jWizardPaneScanMode = new JWizardPane();
			jWizardPaneScanMode.setLayout(new GridBagLayout());
			jWizardPaneScanMode.setOpaque(false);
			jWizardPaneScanMode.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
			GridBagConstraints gridBagConstraints1 = new GridBagConstraints();
			gridBagConstraints1.gridx = 0;
			gridBagConstraints1.gridy = 0;
			gridBagConstraints1.fill = GridBagConstraints.BOTH;
			gridBagConstraints1.weightx = 1.0D;
			gridBagConstraints1.insets = new Insets(15, 30, 20, 30);
			JLabel labelText = new JLabel();
			labelText.setText(Messages.getString("JSDMUWizard.PaneScanModeLabel"));
			jWizardPaneScanMode.add(labelText, gridBagConstraints1);

			GridBagConstraints gridBagConstraints4 = new GridBagConstraints();
			gridBagConstraints4.gridx = 0;
			gridBagConstraints4.gridy = 1;
			gridBagConstraints4.fill = GridBagConstraints.BOTH;
			gridBagConstraints4.weightx = 1.0D;
			gridBagConstraints4.anchor = GridBagConstraints.CENTER;
			JLabel labelIcon = new JLabel();
			labelIcon.setIcon(scan);
			labelIcon.setHorizontalAlignment(SwingConstants.CENTER);
			labelIcon.setHorizontalTextPosition(SwingConstants.CENTER);
			jWizardPaneScanMode.add(labelIcon, gridBagConstraints4);

			jWizardPaneScanMode.setWizzardDetails(Messages.getString("JSDMUWizard.PaneScanModeTitle"), Messages.getString("JSDMUWizard.Previous"), Messages.getString("JSDMUWizard.Next"), true, true,
					new IWizardPaneNavigator() {

						public JWizardPane onHide(eAction action) throws Exception {
							// Reads and clears the return pane in one step, so the detour is
							// followed at most once, and only on Next.
							JWizardPane ret = jWizardPaneScanModeReturnPane;
							jWizardPaneScanModeReturnPane = null;

							if (action.equals(eAction.Next))
								return ret;
							else
								return null;
						}

						public void onShow() throws Exception {
						}

						public boolean isSkip() throws Exception {
							// Skipped on the normal known-target path. Shown when detect-new is
							// chosen, or when the connect pane has set a return pane after a
							// not-linked failure.
							if (getJRadioButtonSelectKnown().isSelected() && jWizardPaneScanModeReturnPane == null)
								return true;
							else
								return false;
						}

					});

		}
		return jWizardPaneScanMode;
	}

	/**
	 * Detection pane. Its CardLayout switches among the live device list, a no-device message and
	 * a choice list of found targets.
	 */
	private JWizardPane getJWizardPaneDetect() {
		if (jWizardPaneDetect == null) {

			// Every Bluetooth request the running scan has issued. The worker fills it and onHide
			// cancels what it holds.
			final ArrayList<AbstractRequest> requestList = new ArrayList<AbstractRequest>();
			jWizardPaneDetect = new JWizardPane();
			jWizardPaneDetect.setOpaque(false);
			cardLayoutDetect = new java.awt.CardLayout();
			jWizardPaneDetect.setLayout(cardLayoutDetect);
			jWizardPaneDetect.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));

			jWizardPaneDetect.add(getJListDevices(), "List");
			jWizardPaneDetect.add(getJPanelDetectNone(), "DetectNone");
			jWizardPaneDetect.add(getJPanelDetectChoice(), "DetectChoice");

			jWizardPaneDetect.setWizzardDetails(Messages.getString("JSDMUWizard.PaneDetectMsg"), Messages.getString("JSDMUWizard.Previous"), Messages.getString("JSDMUWizard.Next"), true, false,
					new IWizardPaneNavigator() {

						// Worker of the latest scan; each onShow replaces it.
						private SwingWorker worker = null;

						public JWizardPane onHide(eAction action) throws Exception {
							// Leaving the pane mid-scan cancels every inquiry or service search
							// still recorded, whatever the direction, and the worker stops.
							if (worker != null)
								worker.cancel(false);
							// Requests are still recorded only while a scan runs or after one was
							// cancelled, because a finished scan clears the list.
							if (requestList.size() > 0) {
								jLabelLayeringPanelList.setText(Messages.getString("JSDMUWizard.DetectCancel"));
								for (int i = 0; i < requestList.size(); i++)
									requestList.get(i).cancel();
							}
							// Previous hands back the select pane; every other action returns
							// null.
							if (action.equals(eAction.Previous))
								return getJWizardPaneSelect();
							else
								return null;
						}

						public void onShow() throws Exception {
							// Without Bluetooth, the user is sent to the install pane, which
							// returns here once Bluetooth is on.
							if (BTManager.getInstance().isBluetoothTurnedOn() == false) {
								jWizardPaneBTInstallReturnPane = getJWizardPaneDetect();
								setCurrentWizzardPane(getJWizardPaneBTInstall());
							} else {
								// Resets to the device-list card, since an earlier scan may have
								// left the none or choice card showing.
								cardLayoutDetect.show(jWizardPaneDetect, "List");
								worker = new SwingWorker() {

									protected Object doInBackground() throws Exception {
										// Checked again inside the worker. If Bluetooth is off by
										// now, only the no-hardware message is shown and the scan
										// ends.
										if (BTManager.getInstance().isBluetoothTurnedOn() == false) {
											jProgressBar.setVisible(false);
											jLabelLayeringPanelList.setText(Messages.getString("JSDMUWizard.DetectNoHardware"));
											getJLayeringPanelList().setVisible(true);
											return null;
										}

										// Next stays disabled until a target is picked in the
										// choice list; the single-target case moves on by itself.
										jWizardPaneDetect.setNextButtonEnabled(false);
										// Requests from an earlier scan are dropped before the new
										// ones are added.
										requestList.clear();
										getJLayeringPanelList().setVisible(false);
										DeviceInquiry di = new DeviceInquiry("SDMU");
										requestList.add(di);
										// The device list takes the inquiry's device collection as
										// its model, so it shows whatever the inquiry collects.
										getJListDevices().setModel(di.getDevices());
										jProgressBar.setVisible(true);
										jLabelLayeringPanelList.setText(Messages.getString("JSDMUWizard.DetectDeviceScan"));
										getJLayeringPanelList().setVisible(true);
										BTManager.getInstance().addRequest(di);
										// Blocks the worker thread, not the event thread, until
										// the inquiry reports completion.
										di.waitForCompletion();

										// A fresh collection for each scan, set as the choice
										// list's model before it is filled.
										final VectorList<SDMUTarget> detectedTarget = new VectorList<SDMUTarget>();
										getJListDetectedSDMUTargets().setModel(detectedTarget);
										ServiceSearch ss = null;

										// Cancellation is checked only between devices.
										for (int i = 0; i < di.getDevices().size() && !isCancelled(); i++) {
											RemoteDevice device = (RemoteDevice) di.getDevices().get(i);

											// Only devices whose Bluetooth address begins with
											// 000195 are considered; the rest are logged and
											// skipped.
											if (device.getBluetoothAddress().startsWith("000195")) {

												DeviceClassDetails dc = DeviceClassDetails.fromDeviceClass(BTManager.getInstance().getDeviceClass(device));
												// A device must also report the Uncategorized class;
												// any other class is logged and skipped.
												if (dc.equals(DeviceClassDetails.Uncategorized)) {
													String fn = BTManager.getFriendlyName(device);
													// Searches for the serial-port service only, with no
													// extra attribute IDs requested.
													ss = new ServiceSearch(fn, device, new int[0], new UUID[] { ServiceClassDetails.SerialPort.getUUID() });

													getJLayeringPanelList().setVisible(false);
													// Status text names the device now being searched.
													jLabelLayeringPanelList.setText(Messages.getString("JSDMUWizard.DetectServiceScan") + fn + "...");
													getJLayeringPanelList().setVisible(true);
													requestList.add(ss);
													BTManager.getInstance().addRequest(ss);
													ss.waitForCompletion();
													// The first service record found becomes the target.
													// Further records from the same device are ignored,
													// and a device with none adds nothing.
													if (ss.getServices().size() > 0)
														detectedTarget.add(createTargetFromServiceRecord((ServiceRecord) ss.getServices().get(0)));
												} else {
													System.out.println("Device " + BTManager.getFriendlyName(device)+ " excluded for invalid device type: " + dc);
												}

											} else {
												
												System.out.println("Device " + BTManager.getFriendlyName(device)
														+ " excluded for invalid BT address: " + device.getBluetoothAddress());
											}
										}
										// Once the pane is left, the worker ends here: it changes no
										// page and leaves the request list to a later scan.
										if (isCancelled())
											return null;
										// Reached only when not cancelled: the finished requests
										// are forgotten and the overlay and progress bar are
										// hidden.
										requestList.clear();
										jProgressBar.setVisible(false);
										getJLayeringPanelList().setVisible(false);
										for (int i = 0; i < detectedTarget.size(); i++)
											System.out.println("-" + detectedTarget.get(i));
										// Example: two qualifying devices give two targets and the
										// choice card; none shows the no-device card; exactly one
										// is handled below.
										switch (detectedTarget.size()) {
										case 0:
											System.out.println("DetectNone");
											cardLayoutDetect.show(jWizardPaneDetect, "DetectNone");
											break;
										case 1:
											// With one target there is no choice to make, so it is
											// taken as the new target and the wizard advances
											// without waiting for Next.
											selectedNewTarget = detectedTarget.get(0);
											moveNext();
											break;
										default:
											cardLayoutDetect.show(jWizardPaneDetect, "DetectChoice");
											break;
										}
										return null;
									}
								};
								worker.execute();
							}
						}

						public boolean isSkip() throws Exception {
							// Skipped when the user chose a known target.
							return getJRadioButtonSelectKnown().isSelected();
						}

					});
		}
		return jWizardPaneDetect;
	}

	/**
	 * Builds a target from a found service. It looks the target up in the store by its connection
	 * URL, using the JSR-82 arguments for no authentication or encryption and no master role, then
	 * names it after the host device. The target is not added to the store here; the associate
	 * pane does that on Next.
	 */
	private SDMUTarget createTargetFromServiceRecord(ServiceRecord sr) {
		SDMUTarget newTarget = Main.getSdmuData().getSDMUTargetByURL(sr.getConnectionURL(0, false), true);
		newTarget.setName(BTManager.getFriendlyName(sr.getHostDevice()));
		return newTarget;
	}

	private JList getJListDevices() {
		if (jListDevices == null) {
			jListDevices = new JList();
			jListDevices.setPreferredSize(new Dimension(500, 150));
			// Horizontal wrap with a visible row count of 0 lets the row count follow the list's
			// width, so devices flow across and wrap.
			jListDevices.setLayoutOrientation(JList.HORIZONTAL_WRAP);
			jListDevices.setVisibleRowCount(0);
			jListDevices.setCellRenderer(new DefaultListCellRenderer() {

				private static final long serialVersionUID = -4735414087287183234L;

				public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
					super.getListCellRendererComponent(list, null, index, isSelected, cellHasFocus);
					if (value instanceof RemoteDevice) {
						RemoteDevice device = (RemoteDevice) value;
						DeviceClass deviceClass = BTManager.getInstance().getDeviceClass(device);
						DeviceClassDetails details = DeviceClassDetails.fromDeviceClass(deviceClass);

						setIcon(details.getIcon());
						// Shows name, class details, numeric class and address. The major class is
						// shifted right by 8 because JSR-82 returns it in its bit position; for
						// example, a major value of 0x0200 and a minor of 0x0C print as (2.12).
						setText(Messages.getString("JSDMUWizard.CellRendererName") + BTManager.getFriendlyName(device) + Messages.getString("JSDMUWizard.CellRendererType") + details + " (" + (deviceClass.getMajorDeviceClass() >> 8) + "." + deviceClass.getMinorDeviceClass() + ")"
								+ Messages.getString("JSDMUWizard.CellRendererAddress") + device.getBluetoothAddress());
					}
					// Service records render as their host device, so both kinds of value look the
					// same in the list.
					if (value instanceof ServiceRecord) {
						ServiceRecord record = (ServiceRecord) value;
						RemoteDevice device = record.getHostDevice();
						DeviceClass deviceClass = BTManager.getInstance().getDeviceClass(device);
						DeviceClassDetails details = DeviceClassDetails.fromDeviceClass(deviceClass);

						setIcon(details.getIcon());
						setText(Messages.getString("JSDMUWizard.CellRendererName") + BTManager.getFriendlyName(device) + Messages.getString("JSDMUWizard.CellRendererType") + details + " (" + (deviceClass.getMajorDeviceClass() >> 8) + "." + deviceClass.getMinorDeviceClass() + ")"
								+ Messages.getString("JSDMUWizard.CellRendererAddress") + device.getBluetoothAddress());
					}
					return this;
				}
			});
		}
		return jListDevices;
	}

	/**
	 * Status overlay on the device list: a large label above an indeterminate progress bar. The
	 * detect worker rewrites the label for each stage and shows or hides the overlay and the bar.
	 */
	private JLayeringPanel getJLayeringPanelList() {
		if (jLayeringPanelList == null) {
			jLabelLayeringPanelList = new JLabel();
			jLabelLayeringPanelList.setText(Messages.getString("JSDMUWizard.DetectHardware"));
			jLabelLayeringPanelList.setHorizontalAlignment(SwingConstants.CENTER);
			jLabelLayeringPanelList.setForeground(SystemColor.textHighlight);
			jLabelLayeringPanelList.setFont(new Font("Dialog", Font.BOLD, 18));
			jLabelLayeringPanelList.setHorizontalTextPosition(SwingConstants.CENTER);
			jProgressBar = new JProgressBar();
			jProgressBar.setIndeterminate(true);
			JPanel panel = new JPanel(new BorderLayout());
			panel.setOpaque(false);
			panel.add(jLabelLayeringPanelList, BorderLayout.CENTER);
			panel.add(jProgressBar, BorderLayout.SOUTH);
			jLayeringPanelList = new JLayeringPanel(getJListDevices(), 10);
			jLayeringPanelList.setLayout(new GridBagLayout());
			jLayeringPanelList.setBackground(SystemColor.activeCaption);
			jLayeringPanelList.setBackground(Color.white);
			jLayeringPanelList.setTransparency(200);
			jLayeringPanelList.add(panel, new GridBagConstraints());
			jLayeringPanelList.setVisible(true);
		}
		return jLayeringPanelList;
	}

	private JPanel getJPanelDetectNone() {
		if (jPanelDetectNone == null) {
			JLabel jLabel = new JLabel();
			jLabel.setText(Messages.getString("JSDMUWizard.DetectNone"));
			jLabel.setOpaque(false);
			jPanelDetectNone = new JPanel();
			jPanelDetectNone.setOpaque(false);
			jPanelDetectNone.setLayout(new BorderLayout(15, 15));
			jPanelDetectNone.setBorder(BorderFactory.createEmptyBorder(15, 30, 20, 30));
			jPanelDetectNone.add(jLabel, BorderLayout.CENTER);
		}
		return jPanelDetectNone;
	}

	/**
	 * Choice card: instructions, the scrollable list of detected targets and a picture.
	 */
	private JPanel getJPanelDetectChoice() {
		if (jPanelDetectChoice == null) {
			JLabel jLabel = new JLabel();
			jLabel.setText(Messages.getString("JSDMUWizard.DetectChoice"));
			jLabel.setOpaque(false);
			jPanelDetectChoice = new JPanel();
			jPanelDetectChoice.setOpaque(false);
			jPanelDetectChoice.setLayout(new BorderLayout(15, 15));
			jPanelDetectChoice.setBorder(BorderFactory.createEmptyBorder(15, 30, 20, 30));
			jPanelDetectChoice.add(jLabel, BorderLayout.NORTH);
			jPanelDetectChoice.add(new JScrollPane(getJListDetectedSDMUTargets()), BorderLayout.CENTER);
			jPanelDetectChoice.add(new JLabel(serial), BorderLayout.SOUTH);
		}
		return jPanelDetectChoice;
	}

	private JList getJListDetectedSDMUTargets() {
		if (jListDetectedSDMUTargets == null) {
			jListDetectedSDMUTargets = new JList();
			jListDetectedSDMUTargets.setCellRenderer(new DefaultListCellRenderer() {

				private static final long serialVersionUID = -4735414087287183234L;

				public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
					super.getListCellRendererComponent(list, null, index, isSelected, cellHasFocus);
					// Values are cast to SDMUTarget; the model is set only by the detect worker.
					// Each target shows as name (serial).
					SDMUTarget target = (SDMUTarget) value;
					setText(target.getName() + " (" + target.getSerialNumber() + ")");
					return this;
				}

			});

			jListDetectedSDMUTargets.addListSelectionListener(new javax.swing.event.ListSelectionListener() {

				public void valueChanged(javax.swing.event.ListSelectionEvent e) {
					// Picking a target records it for the associate pane and re-enables Next,
					// which the worker disabled.
					selectedNewTarget = (SDMUTarget) jListDetectedSDMUTargets.getSelectedValue();
					jWizardPaneDetect.setNextButtonEnabled(true);
				}

			});
		}
		return jListDetectedSDMUTargets;
	}

	private JWizardPane getJWizardPaneAssociate() {
		if (jWizardPaneAssociate == null) {
			jWizardPaneAssociate = new JWizardPane();
			jWizardPaneAssociate.setLayout(new BorderLayout(15, 15));
			jWizardPaneAssociate.setOpaque(false);
			jWizardPaneAssociate.setBorder(BorderFactory.createEmptyBorder(15, 30, 20, 30));
			final JLabel jLabelInfo = new JLabel();
			jWizardPaneAssociate.add(jLabelInfo, BorderLayout.CENTER);
			jWizardPaneAssociate.setWizzardDetails(Messages.getString("JSDMUWizard.PaneAssociateTitle"), Messages.getString("JSDMUWizard.Previous"), Messages.getString("JSDMUWizard.Next"), true, true,
					new IWizardPaneNavigator() {

						// Previous returns the select pane, and Next commits the detected target
						// to the store; any other action adds nothing.
						public JWizardPane onHide(eAction action) throws Exception {
							if (action.equals(eAction.Previous))
								return getJWizardPaneSelect();
							if (action.equals(eAction.Next))
								Main.getSdmuData().addSDMUTarget(selectedNewTarget);
							return null;
						}

						public void onShow() throws Exception {
							// Needs selectedNewTarget to be set, which happens in the detect
							// worker's single-target case or through a pick in the choice list.
							jLabelInfo.setText(String.format(Messages.getString("JSDMUWizard.PaneAssociateLabel"), selectedNewTarget.getName(), selectedNewTarget.getSerialNumber()));
						}

						public boolean isSkip() throws Exception {
							// Skipped when a known target was chosen, as there is nothing new to
							// associate.
							return getJRadioButtonSelectKnown().isSelected();
						}

					});
		}
		return jWizardPaneAssociate;
	}

	/**
	 * Form for the selected target's name, wheel diameter, scale, auto-reconnect flag and
	 * read-only URL, with one component per grid row.
	 */
	private JWizardPane getJWizardPaneModify() {
		if (jWizardPaneModify == null) {
			GridBagConstraints checkBoxConstraints = new GridBagConstraints();
			checkBoxConstraints.gridx = 0;
			checkBoxConstraints.gridy = 7;
			checkBoxConstraints.fill = GridBagConstraints.HORIZONTAL;
			checkBoxConstraints.insets = new Insets(20, 2, 2, 20);
			GridBagConstraints scaleConstraints = new GridBagConstraints();
			scaleConstraints.gridx = 0;
			scaleConstraints.gridy = 6;
			scaleConstraints.fill = GridBagConstraints.HORIZONTAL;
			// The large right inset keeps the scale combo box narrow while the text fields span
			// the full width.
			scaleConstraints.insets = new Insets(2, 2, 2, 420);
			GridBagConstraints scaleLabelConstraints = new GridBagConstraints();
			scaleLabelConstraints.gridx = 0;
			scaleLabelConstraints.gridy = 5;
			scaleLabelConstraints.anchor = GridBagConstraints.WEST;
			scaleLabelConstraints.insets = new Insets(2, 2, 2, 2);
			GridBagConstraints fillConstraints = new GridBagConstraints();
			fillConstraints.fill = GridBagConstraints.VERTICAL;
			fillConstraints.weightx = 1.0;
			GridBagConstraints dummyConstraints = new GridBagConstraints();
			dummyConstraints.gridx = 0;
			dummyConstraints.gridy = 9;
			dummyConstraints.fill = GridBagConstraints.BOTH;
			dummyConstraints.insets = new Insets(2, 2, 2, 2);
			dummyConstraints.weighty = 1.0;
			GridBagConstraints urlFieldConstraints = new GridBagConstraints();
			urlFieldConstraints.gridx = 0;
			urlFieldConstraints.gridy = 9;
			urlFieldConstraints.fill = GridBagConstraints.HORIZONTAL;
			urlFieldConstraints.insets = new Insets(2, 2, 2, 2);
			GridBagConstraints urlLabelConstraints = new GridBagConstraints();
			urlLabelConstraints.gridx = 0;
			urlLabelConstraints.gridy = 8;
			urlLabelConstraints.anchor = GridBagConstraints.WEST;
			urlLabelConstraints.insets = new Insets(20, 2, 2, 2);
			GridBagConstraints wheelFieldConstraints = new GridBagConstraints();
			wheelFieldConstraints.gridx = 0;
			wheelFieldConstraints.gridy = 4;
			wheelFieldConstraints.fill = GridBagConstraints.HORIZONTAL;
			wheelFieldConstraints.insets = new Insets(2, 2, 2, 2);
			GridBagConstraints wheelLabelConstraints = new GridBagConstraints();
			wheelLabelConstraints.gridx = 0;
			wheelLabelConstraints.gridy = 3;
			wheelLabelConstraints.anchor = GridBagConstraints.WEST;
			wheelLabelConstraints.insets = new Insets(2, 2, 2, 2);
			GridBagConstraints nameFieldConstraints = new GridBagConstraints();
			nameFieldConstraints.gridx = 0;
			nameFieldConstraints.gridy = 2;
			nameFieldConstraints.fill = GridBagConstraints.HORIZONTAL;
			nameFieldConstraints.insets = new Insets(2, 2, 2, 2);
			GridBagConstraints nameLabelConstraints = new GridBagConstraints();
			nameLabelConstraints.gridx = 0;
			nameLabelConstraints.gridy = 1;
			nameLabelConstraints.anchor = GridBagConstraints.WEST;
			nameLabelConstraints.weightx = 1.0;
			nameLabelConstraints.insets = new Insets(2, 2, 2, 2);
			GridBagConstraints introConstraints = new GridBagConstraints();
			introConstraints.gridx = 0;
			introConstraints.gridy = 0;
			introConstraints.anchor = GridBagConstraints.WEST;
			introConstraints.weightx = 1.0;
			introConstraints.insets = new Insets(2, 2, 20, 2);
			jLabelURL = new JLabel();
			jLabelURL.setText(Messages.getString("JSDMUWizard.VehicleInfoURL"));
			jLabelWheelDiameter = new JLabel();
			jLabelWheelDiameter.setText(Messages.getString("JSDMUWizard.VehicleInfoWheelDiameter"));
			jLabelScale = new JLabel();
			jLabelScale.setText(Messages.getString("JSDMUWizard.VehicleInfoScale"));
			jLabelName = new JLabel();
			jLabelName.setText(Messages.getString("JSDMUWizard.VehicleInfoName"));
			jLabelIntro = new JLabel();
			jLabelIntro.setText(Messages.getString("JSDMUWizard.VehicleInfoMsg"));
			jWizardPaneModify = new JWizardPane();
			jWizardPaneModify.setOpaque(false);
			jWizardPaneModify.setLayout(new GridBagLayout());
			jWizardPaneModify.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
			jWizardPaneModify.add(jLabelIntro, introConstraints);
			jWizardPaneModify.add(jLabelName, nameLabelConstraints);
			jWizardPaneModify.add(getJTextFieldName(), nameFieldConstraints);
			jWizardPaneModify.add(jLabelWheelDiameter, wheelLabelConstraints);
			jWizardPaneModify.add(getJTextFieldWheelDiameter(), wheelFieldConstraints);
			jWizardPaneModify.add(jLabelScale, scaleLabelConstraints);
			jWizardPaneModify.add(getJComboBoxScale(), scaleConstraints);
			jWizardPaneModify.add(getJCheckBoxAutoConnect(), checkBoxConstraints);
			jWizardPaneModify.add(jLabelURL, urlLabelConstraints);
			jWizardPaneModify.add(getJTextFieldURL(), urlFieldConstraints);
			// An empty panel with vertical weight takes the spare height, keeping the form at the
			// top.
			JPanel dummy = new JPanel();
			dummy.setOpaque(false);
			jWizardPaneModify.add(dummy, dummyConstraints);
			jWizardPaneModify.setWizzardDetails(Messages.getString("JSDMUWizard.PaneModifyMsg"), Messages.getString("JSDMUWizard.Previous"), Messages.getString("JSDMUWizard.Next"), true, true,
					new IWizardPaneNavigator() {

						// Every way out writes the form back and saves, Previous and Cancel
						// included. Wheel diameter must parse as an integer: text such as "12.5"
						// or an empty field makes Integer.valueOf throw after the name is already
						// set, so nothing after it is stored or saved.
						public JWizardPane onHide(eAction action) throws Exception {
							Main.getSdmuData().getSelectedSDMUTarget().setName(getJTextFieldName().getText());
							Main.getSdmuData().getSelectedSDMUTarget().setWheelDiameter(Integer.valueOf(getJTextFieldWheelDiameter().getText()));
							Main.getSdmuData().getSelectedSDMUTarget().setScale((Scales)getJComboBoxScale().getSelectedItem());
							Main.getSdmuData().getSelectedSDMUTarget().setReconnectOnConnectionLost(getJCheckBoxAutoConnect().isSelected());
							Main.getSdmuData().save();
							return null;
						}

						public void onShow() throws Exception {
							// Fills the form from the store's current selected target each time
							// the pane appears.
							getJTextFieldName().setText(Main.getSdmuData().getSelectedSDMUTarget().getName());
							getJTextFieldWheelDiameter().setText(Integer.toString(Main.getSdmuData().getSelectedSDMUTarget().getWheelDiameter()));
							getJTextFieldURL().setText(Main.getSdmuData().getSelectedSDMUTarget().getURL());
							getJComboBoxScale().setSelectedItem(Main.getSdmuData().getSelectedSDMUTarget().getScale());
							getJCheckBoxAutoConnect().setSelected(Main.getSdmuData().getSelectedSDMUTarget().isReconnectOnConnectionLost());
						}

						public boolean isSkip() throws Exception {
							return false;
						}

					});
		}
		return jWizardPaneModify;
	}

	private JTextField getJTextFieldName() {
		if (jTextFieldName == null) {
			jTextFieldName = new JTextField();
		}
		return jTextFieldName;
	}

	private JTextField getJTextFieldWheelDiameter() {
		if (jTextFieldWheelDiameter == null) {
			jTextFieldWheelDiameter = new JTextField();
		}
		return jTextFieldWheelDiameter;
	}

	private JTextField getJTextFieldURL() {
		if (jTextFieldURL == null) {
			jTextFieldURL = new JTextField();
			// Shows the connection URL without allowing edits.
			jTextFieldURL.setEditable(false);
			jTextFieldURL.setEnabled(true);
		}
		return jTextFieldURL;
	}

	private JWizardPane getJWizardPaneConnect() {
		if (jWizardPaneConnect == null) {
			GridBagConstraints progressConstraints = new GridBagConstraints();
			progressConstraints.gridx = 0;
			progressConstraints.gridy = 1;
			progressConstraints.fill = GridBagConstraints.HORIZONTAL;
			progressConstraints.weightx = 0.75;
			progressConstraints.insets = new Insets(2, 50, 2, 50);
			GridBagConstraints labelConstraints = new GridBagConstraints();
			labelConstraints.gridx = 0;
			labelConstraints.gridy = 0;
			labelConstraints.fill = GridBagConstraints.HORIZONTAL;
			labelConstraints.weightx = 0.75;
			labelConstraints.insets = new Insets(2, 50, 2, 50);
			jLabelConnect = new JLabel();
			jLabelConnect.setText(Messages.getString("JSDMUWizard.LabelConnect"));
			jLabelConnect.setForeground(SystemColor.textHighlight);
			jWizardPaneConnect = new JWizardPane();
			jWizardPaneConnect.setOpaque(false);
			jWizardPaneConnect.setLayout(new GridBagLayout());
			jWizardPaneConnect.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
			jWizardPaneConnect.add(jLabelConnect, labelConstraints);
			jWizardPaneConnect.add(getJProgressBarConnect(), progressConstraints);
			jWizardPaneConnect.setWizzardDetails(Messages.getString("JSDMUWizard.PaneConnect"), Messages.getString("JSDMUWizard.Previous"), Messages.getString("JSDMUWizard.Next"), false, false,
					new IWizardPaneNavigator() {

						public JWizardPane onHide(eAction action) throws Exception {
							return null;
						}

						public void onShow() throws Exception {
							// The install detour is taken only when Bluetooth is off and the
							// target needs it; otherwise connecting starts at once.
							if (BTManager.getInstance().isBluetoothTurnedOn() == false && Main.getSdmuData().getSelectedSDMUTarget().isBluetoothRequired()) {
								jWizardPaneBTInstallReturnPane = getJWizardPaneConnect();
								setCurrentWizzardPane(getJWizardPaneBTInstall());
							} else {
								// Connecting runs off the event thread, so the progress bar keeps
								// moving while the open call blocks.
								new SwingWorker() {

									protected Object doInBackground() throws Exception {
										getJProgressBarConnect().setIndeterminate(true);
										jLabelConnect.setText(Messages.getString("JSDMUWizard.LabelConnect") + Main.getSdmuData().getSelectedSDMUTarget().getName() + "...");
										try {
											// Opens the selected target through the application's
											// SDMU object; any exception skips the dispose that
											// follows.
											Main.getSdmu().open(Main.getSdmuData().getSelectedSDMUTarget());
											// Only a successful connection closes the wizard and
											// sets "First" to "false"; after a failure it stays
											// open for a retry or a step back.
											dispose();
											Main.properties.setProperty("First", "false");
										} catch (IOException e) {
											// IO failures are told apart by marker text in the
											// message. A not-linked failure arms the scan-mode
											// detour with this pane as its return; the other IO
											// failures re-enable Previous so the user can step
											// back.
											if (e.getMessage().indexOf("[10051]") > 0) {
												JOptionPane.showMessageDialog(JSDMUWizard.this, Messages.getString("JSDMUWizard.MessageNotLinked"), "", JOptionPane.ERROR_MESSAGE);
												jWizardPaneScanModeReturnPane = getJWizardPaneConnect();
											} else if (e.getMessage().indexOf("[10060]") > 0) {
												JOptionPane.showMessageDialog(JSDMUWizard.this, Messages.getString("JSDMUWizard.MessageNotCovered"), "", JOptionPane.ERROR_MESSAGE);
												jWizardPaneConnect.setPreviousButtonEnabled(true);
											} else {
												// Any other IO failure shows its exception text
												// through the play-error message.
												JOptionPane.showMessageDialog(JSDMUWizard.this, Messages.getString("JSDMUFrame.Exception.Play", Misc.toString(e, true)), "", JOptionPane.ERROR_MESSAGE);
												jWizardPaneConnect.setPreviousButtonEnabled(true);
											}
										} catch (Exception e) {
											// Non-IO exceptions show their text as HTML and
											// re-enable Previous.
											JOptionPane.showMessageDialog(JSDMUWizard.this, "<html>" + Misc.toString(e, true), "", JOptionPane.ERROR_MESSAGE);
											jWizardPaneConnect.setPreviousButtonEnabled(true);
										}
										return null;
									}

								}.execute();
							}
						}

						public boolean isSkip() throws Exception {
							return false;
						}

					});
		}
		return jWizardPaneConnect;
	}

	private JProgressBar getJProgressBarConnect() {
		if (jProgressBarConnect == null) {
			jProgressBarConnect = new JProgressBar();
			jProgressBarConnect.setIndeterminate(true);
		}
		return jProgressBarConnect;
	}

	/**
	 * Waits for Bluetooth to come on, then returns to whichever pane sent the user here.
	 */
	private JWizardPane getJWizardPaneBTInstall() {
		if (jWizardPaneBTInstall == null) {
			jWizardPaneBTInstall = new JWizardPane();
			jWizardPaneBTInstall.setLayout(new GridBagLayout());
			jWizardPaneBTInstall.setOpaque(false);
			jWizardPaneBTInstall.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
			// The label row has 30 pixels below it; the progress panel sits in row 1.
			GridBagConstraints y = new GridBagConstraints();
			y.gridx = 0;
			y.gridy = 0;
			y.fill = GridBagConstraints.BOTH;
			y.weightx = 1.0;
			y.insets = new Insets(0, 0, 30, 0);

			GridBagConstraints x = new GridBagConstraints();
			x.gridx = 0;
			x.gridy = 1;
			x.fill = GridBagConstraints.BOTH;
			x.weightx = 1.0;

			JLabel jLabel = new JLabel();

			jLabel.setText(Messages.getString("JSDMUWizard.PaneBTInstallLabel"));
			jLabel.setIcon(dbt120);

			jWizardPaneBTInstall.add(jLabel, y);
			jWizardPaneBTInstall.add(getJPanelBTInstall(), x);
			jWizardPaneBTInstall.setWizzardDetails(Messages.getString("JSDMUWizard.PaneBTInstallTitle"), Messages.getString("JSDMUWizard.Previous"), Messages.getString("JSDMUWizard.Next"), false, false,
					new IWizardPaneNavigator() {

						private SwingWorker worker = null;

						public JWizardPane onHide(eAction action) throws Exception {
							// Closing the wizard ends the wait for Bluetooth.
							if (action.equals(eAction.Cancel) && worker != null)
								worker.cancel(false);
							// Every exit returns the stored return pane, whatever the action.
							return jWizardPaneBTInstallReturnPane;
						}

						public void onShow() throws Exception {
							// Each showing starts a new polling worker.
							worker = new SwingWorker() {

								protected Object doInBackground() throws Exception {
									try {
										// No retry limit. Bluetooth is reinitialised every 2000 ms
										// until it reports on, the wizard is closed, or an exception leaves the
										// loop for the error pane.
										while (BTManager.getInstance().isBluetoothTurnedOn() == false && !isCancelled()) {
											BTManager.reinitalize();
											Misc.waitTimeout(2000L);
										}
									} catch (Exception e) {
										// An exception while polling shows its stack trace on the
										// error pane instead of returning.
										showError(e);
										return null;
									}
									// Goes back to the pane that sent the user here, unless the
									// wizard was closed.
									if (!isCancelled())
										setCurrentWizzardPane(jWizardPaneBTInstallReturnPane);
									return null;
								}

							};
							worker.execute();
						}

						public boolean isSkip() throws Exception {
							// Passed over whenever Bluetooth is already on.
							return BTManager.getInstance().isBluetoothTurnedOn();
						}

					});
		}
		return jWizardPaneBTInstall;
	}

	private JProgressBar getJProgressBarBTInstall() {
		if (jProgressBarBTInstall == null) {
			jProgressBarBTInstall = new JProgressBar();
			jProgressBarBTInstall.setIndeterminate(true);
		}
		return jProgressBarBTInstall;
	}

	private JPanel getJPanelBTInstall() {
		if (jPanelBTInstall == null) {
			jLabelBTInstall = new JLabel();
			jLabelBTInstall.setText("");
			jLabelBTInstall.setHorizontalAlignment(SwingConstants.CENTER);
			jLabelBTInstall.setForeground(SystemColor.textHighlight);
			jLabelBTInstall.setFont(new Font("Dialog", Font.BOLD, 18));
			jLabelBTInstall.setHorizontalTextPosition(SwingConstants.CENTER);
			jLabelBTInstall.setText(String.format(Messages.getString("JSDMUWizard.PaneBTInstallProgress")));
			jPanelBTInstall = new JPanel();
			jPanelBTInstall.setOpaque(false);
			jPanelBTInstall.setLayout(new BorderLayout());
			jPanelBTInstall.add(getJProgressBarBTInstall(), BorderLayout.SOUTH);
			jPanelBTInstall.add(jLabelBTInstall, BorderLayout.CENTER);
		}
		return jPanelBTInstall;
	}

	/**
	 * Shows an exception's stack trace on the error pane. The trace is written both to a string
	 * and to standard error. Newlines become <br> and tabs <dd>, so the HTML label keeps the
	 * layout; a trace line break followed by a tab becomes <br><dd>. A failure to switch panes is
	 * ignored.
	 */
	private void showError(Exception e) {
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);

		e.printStackTrace(pw);
		e.printStackTrace();
		String str = sw.toString();
		// jLabelError already exists here because initialize built the error pane.
		jLabelError.setForeground(Color.red);
		jLabelError.setText("<html>" + str.replace("\n", "<br>").replace("\t", "<dd>"));
		try {
			setCurrentWizzardPane(getJWizardPaneError());
		} catch (Exception e1) {
		}
	}

	private JWizardPane getJWizardPaneError() {
		if (jWizardPaneError == null) {
			jWizardPaneError = new JWizardPane();
			jWizardPaneError.setLayout(new BorderLayout());
			jWizardPaneError.setOpaque(false);
			jWizardPaneError.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
			jLabelError = new JLabel();
			jLabelError.setText("");
			jWizardPaneError.add(jLabelError, BorderLayout.CENTER);
			// Next is labelled Finish on this pane.
			jWizardPaneError.setWizzardDetails(Messages.getString("JSDMUWizard.PaneErrorTitle"), Messages.getString("JSDMUWizard.Previous"), Messages.getString("JSDMUWizard.Finish"), false, true,
					new IWizardPaneNavigator() {

						public JWizardPane onHide(eAction action) throws Exception {
							return null;
						}

						public void onShow() throws Exception {
						}

						public boolean isSkip() throws Exception {
							// Passed over while the label is empty, so the pane appears only after
							// showError has filled it.
							if (jLabelError.getText().length() == 0)
								return true;
							return false;
						}

					});
		}
		return jWizardPaneError;
	}

	private JComboBox getJComboBoxScale() {
		if (jComboBoxScale == null) {
			// Offers every Scales constant in declaration order; the modify pane casts the
			// selection back to Scales.
			jComboBoxScale = new JComboBox(Scales.values());
		}
		return jComboBoxScale;
	}

	private JCheckBox getJCheckBoxAutoConnect() {
		if (jCheckBoxAutoConnect == null) {
			// The modify pane binds this to the target's reconnect-on-connection-lost flag.
			jCheckBoxAutoConnect = new JCheckBox(Messages.getString("JSDMUFrame.AutoReconnect"));
			jCheckBoxAutoConnect.setOpaque(false);
		}
		return jCheckBoxAutoConnect;
	}

}
