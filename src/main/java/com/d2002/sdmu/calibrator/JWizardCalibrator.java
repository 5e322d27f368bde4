/*
 * Runs a modal step-by-step dialog that goes from an intro page, through a choice of calibration,
 * the commander's pages and the chosen calibration's pages, to a summary page and an optional
 * report sent by mail. The constructor registers the fixed pages in display order. When the
 * selection page is left with Next, it builds the chosen calibration and inserts that
 * calibration's pages. The inner pages share the commander, the current calibration and the done
 * page. Report form values are stored in the commander's metadata, and the sending page reads the
 * email back from there.
 */
package com.d2002.sdmu.calibrator;

import com.d2002.misc.AbstractLibrary;
import com.d2002.misc.Classes;
import com.d2002.misc.ErrorBox;
import com.d2002.misc.swing2.ImageIcon2;
import com.d2002.misc.swing2.wizard.JPanelWizard;
import com.d2002.misc.swing2.wizard.JPanelWizardBasic;
import com.d2002.misc.swing2.wizard.JPanelWizardFirstPage;
import com.d2002.misc.swing2.wizard.JPanelWizardProperties;
import com.d2002.misc.swing2.wizard.JWizard;
import com.d2002.sdmu.JSDMUFrame;
import com.d2002.sdmu.reporting.SmtpReporting;
import com.d2002.sdmu.resources.Library;
import com.d2002.sdmu.resources.Messages;
import com.d2002.sdmu.resources.ResourceManager;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;

import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.SwingWorker;

/**
 * Implements ICalibrator so that the commander and calibrations can reach the owner frame, the
 * current calibration and the commander.
 */
public class JWizardCalibrator extends JWizard implements ICalibrator {

	/**
	 * Metadata keys for the report form, built from the class's canonical name plus a suffix such
	 * as ".email".
	 */
	public final static String METAUSEREMAIL = JWizardCalibrator.class.getCanonicalName() + ".email";
	public final static String METAREPORTCSI = JWizardCalibrator.class.getCanonicalName() + ".csi";
	public final static String METAREPORTDECODER = JWizardCalibrator.class.getCanonicalName() + ".decoder";
	/**
	 * Cached lines of the two list resources. They stay null until the first report form loads
	 * them, and every later form of any dialog reuses them.
	 */
	private static String[] csiList = null;
	private static String[] decoderList = null;

	public static ImageIcon iconSideImage = new ImageIcon2(ResourceManager.pngWizard);

	private ICalibratorCommander commander;
	private ICalibration calibration;
	private JPanelWizardProperties jPanelWizardProperties;
	private JPanelWizardDone jPanelWizardDone;
	private JPanelWizardReportForm jPanelWizardReportForm;
	/**
	 * Changed only through setCompleted; while true, the done page disables the report checkbox.
	 */
	private boolean completed = false;

	/**
	 * Pages are added in the order intro, selection, Commander.0.., DONE, REPORT_FORM and
	 * REPORT_SENDING; calibration pages are inserted at run time. commander must not be null,
	 * since attach is called on it at once.
	 */
	public JWizardCalibrator(JFrame frame, Class<? extends ICalibration>[] calibrations, ICalibratorCommander commander) {
		super(frame);
		setForeground(SystemColor.textHighlight);

		setTitle(Messages.getString("JWizardCalibrator.0")); //$NON-NLS-1$
		ImageIcon2 icon1 = new ImageIcon2(ResourceManager.pngLogo, 64, 64);
		setIconImage(icon1.getImage());
		setWizardIcon(icon1);
		setWizardTitle(Messages.getString("JWizardCalibrator.1")); //$NON-NLS-1$
		setModal(true);
		setCancelButtonVisible(true);
		

		{
			// FP
			JPanelWizardFirstPage fp = new JPanelWizardFirstPage(null, String.format(Messages.getString("JWizardCalibrator.2"))); //$NON-NLS-1$
			fp.setSideImage(iconSideImage);
			setPreferredSize(new Dimension(500, 500));
			addPanel("FP", fp); //$NON-NLS-1$
		}
		
		{
			// SelectCalibration
			JPanelWizardSelectCalibration jPanelWizardSelectCalibration = new JPanelWizardSelectCalibration(calibrations);
			addPanel("SelectCalibration", jPanelWizardSelectCalibration); //$NON-NLS-1$
		}

		this.commander = commander;
		// Attaching happens before the commander's pages are fetched, and each fetched page is
		// registered as Commander.0, Commander.1 and so on.
		this.commander.attach(this);
		// Commander
		JPanelWizard[] panelArray = commander.getJPanelWizardArray();
		for (int i = 0; i < panelArray.length; i++) {
			addPanel("Commander." + i, panelArray[i]); //$NON-NLS-1$
		}

		{
			// PanelWizardDone
			jPanelWizardDone = new JPanelWizardDone();
			addPanel("DONE", jPanelWizardDone); //$NON-NLS-1$			
		}
		
		{
			// PanelWizardReportForm
			jPanelWizardReportForm = new JPanelWizardReportForm();
			addPanel("REPORT_FORM", jPanelWizardReportForm); //$NON-NLS-1$		
		}
		
		{
			//PanelWizardReportSending 
			JPanelWizardReportSending jPanelWizardReportSending = new JPanelWizardReportSending();
			addPanel("REPORT_SENDING", jPanelWizardReportSending); //$NON-NLS-1$		

		}
	
	}

	@Override
	public JSDMUFrame getJSDMUFrame(){
		// Assumes the frame given to the constructor is a JSDMUFrame; any other owner makes this
		// cast throw ClassCastException.
		return (JSDMUFrame) getOwner();
	}

	/**
	 * Guards the detach in dispose so that repeated dispose calls trigger it only once through
	 * that path.
	 */
	private boolean disposed = false;

	@Override
	public void dispose() {
		super.dispose();
		if(!disposed){
			disposed = true;
			// The method is named by a string, so renaming detach in the commander would not be
			// caught by the compiler.
			Classes.invokePrivateMethodInSwingWorker(commander, "detach"); //$NON-NLS-1$
		}
	}

	/**
	 * Lists the calibration classes. On Next, it creates an instance of the selected class and
	 * splices that instance's pages into the wizard.
	 */
	class JPanelWizardSelectCalibration extends JPanelWizardBasic {

		private static final long serialVersionUID = 1L;
		private JComboBox jComboBox;
		private Class<? extends ICalibration>[] calibrations;

		public JPanelWizardSelectCalibration(Class<? extends ICalibration>[] calibrations) {
			this.calibrations = calibrations;
			addTitle(Messages.getString("JWizardCalibrator.8")); //$NON-NLS-1$
			jComboBox = addComboBox(20, 20, null);
		}

		@Override
		protected void prepareShowPanel() {
			// The list is cleared and refilled on every showing, so coming back to this page does
			// not duplicate entries; a class without a display name falls back to its canonical
			// name.
			jComboBox.removeAllItems();
			for (int i = 0; i < calibrations.length; i++) {
				jComboBox.addItem(Classes.getDisplayClassName(calibrations[i], calibrations[i].getCanonicalName()));
			}
		}

		@Override
		protected boolean prepareHidePanel() {
			// Only Next builds a calibration; Previous and Cancel leave the page as it is.
			if (getJWizard().getAction() != JWizard.ACTIONNEXT)
				return true;
			try {
				// The pages of an earlier choice are dropped before the new ones go in.
				for (Component comp : getParent().getComponents())
					if (comp.getName() != null && comp.getName().startsWith("Calibration.")) //$NON-NLS-1$
						getParent().remove(comp);
				// The combo box was filled in the same order as calibrations, so the selected
				// index picks the matching class. Each time this page is left with Next, a new
				// calibration replaces the previous one. Any failure in creating or attaching it
				// is shown to the user and reported as false.
				calibration = calibrations[jComboBox.getSelectedIndex()].newInstance();
				calibration.attach(JWizardCalibrator.this); // attache this à
															// calibration
				calibration.addSummary(Messages.getString("JWizardCalibrator.3"), Classes.getDisplayClassName(calibrations[jComboBox.getSelectedIndex()], "")); //$NON-NLS-1$  //$NON-NLS-2$ 

				// Pages are named Calibration.0, Calibration.1 and so on, which the prefix check
				// above matches when a later Next replaces them; "DONE" is passed with each one.
				JPanelWizard[] panelArray = calibration.getJPanelWizardArray();
				for (int i = 0; i < panelArray.length; i++) {
					// on ajoute tous les panels pour la calibration
					getJWizard().addPanel("Calibration." + i, panelArray[i], true, "DONE"); //$NON-NLS-1$ //$NON-NLS-2$
				}
				// From here on, Cancel is routed to the done page, so a cancelled calibration
				// still shows its summary.
				getJWizard().setJPanelWizardCancel(jPanelWizardDone);
				return true;
			} catch (Exception e) {
				ErrorBox.display(e);
				// Among the failures caught here are newInstance errors, such as a class with no
				// accessible no-argument constructor.
				return false;
			}
		}
	}

	public boolean isCompleted() {
		return completed;
	}
	
	public void setCompleted(boolean completed) {
		this.completed = completed;
	}


	/**
	 * Shows the calibration summary and offers a report; ticking the checkbox changes which page
	 * Next leads to.
	 */
	class JPanelWizardDone extends JPanelWizardBasic {

		private JCheckBox jCheckBoxReport = null;
		private static final long serialVersionUID = 1L;
		private JLabel summary;

		JPanelWizardDone() {
			addLabel(Messages.getString("JWizardCalibrator.11")); //$NON-NLS-1$
			summary = addLabel(""); //$NON-NLS-1$
			JScrollPane sp = new JScrollPane(summary);
			add(sp);
			sp.setPreferredSize(new Dimension(200, 250));

			jCheckBoxReport = addCheckBox(Messages.getString("JWizardCalibrator.5")); //$NON-NLS-1$
			jCheckBoxReport.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					// Ticking sets an empty next-panel name and unticking sets null. Null is also
					// the state set by the constructor and on each showing, matching an unticked
					// box.
					setNextPanelName(jCheckBoxReport.isSelected() ? "" : null); //$NON-NLS-1$
				}
			});
			setNextPanelName(null);
		}

		@Override
		protected void showPanel() {
			getJWizard().setPreviousButtonEnabled(false);
			// Once the calibration is marked completed, the report cannot be requested.
			jCheckBoxReport.setEnabled(!isCompleted());
		}

		@Override
		protected void prepareShowPanel() {
			// Cancel is disabled on this page; the report form enables it again.
			getJWizard().setCancelButtonEnabled(false);
			jCheckBoxReport.setSelected(false);
			setNextPanelName(null);
			// action 3: the wizard was cancelled
			if (getJWizard().getAction() == 3) {
				calibration.addSummary(Messages.getString("JWizardCalibrator.4")); //$NON-NLS-1$
			}
			// The "<html>" prefix makes the Swing label render the summary's markup instead of
			// plain text.
			summary.setText("<html>" + calibration.getSummary()); //$NON-NLS-1$
			// This detach is not guarded by disposed, so the commander can receive detach here and
			// again from dispose.
			Classes.invokePrivateMethodInSwingWorker(commander, "detach"); //$NON-NLS-1$
		}
	}

	class JPanelWizardReportForm extends JPanelWizardBasic {
		private static final long serialVersionUID = 1L;
		private JTextField jTextFieldEmail = null;
		private JComboBox jComboBoxCSI = null;
		private JComboBox jComboBoxDecoder = null;
		private JTextPane jTextPaneContent = null;

		/**
		 * Collects the report fields and prefills them from the values last saved in the
		 * commander's metadata.
		 */
		JPanelWizardReportForm() {
			// 1- init list
			if (csiList == null) {
				ArrayList<String> csis = new ArrayList<String>();
				try {
					// The resource is looked up next to the Library class. If it is absent, url is
					// null, and the exception is caught and printed, leaving an empty list.
					URL url = Library.class.getResource("CSIlist.txt"); //$NON-NLS-1$
					BufferedReader reader = new BufferedReader(new InputStreamReader(url.openStream()));
					String line = null;
					while ((line = reader.readLine()) != null) {
						csis.add(line);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Lines read before any failure are kept, one entry per line, blank lines
				// included.
				csiList = csis.toArray(new String[0]);
			}

			// 2- init decoder list
			if (decoderList == null) {
				ArrayList<String> decs = new ArrayList<String>();
				try {
					URL url = Library.class.getResource("decoderlist.txt"); //$NON-NLS-1$
					BufferedReader reader = new BufferedReader(new InputStreamReader(url.openStream()));
					String line = null;
					while ((line = reader.readLine()) != null) {
						decs.add(line);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				decoderList = decs.toArray(new String[0]);
			}

			// 3- create the panel
			addTitle(Messages.getString("JWizardCalibrator.9")); //$NON-NLS-1$

			addLabel(Messages.getString("JWizardCalibrator.10")); //$NON-NLS-1$
			// Prefilled with the last saved email, or empty on first use.
			jTextFieldEmail = addTextField(commander.getMetaData(JWizardCalibrator.METAUSEREMAIL, "")); //$NON-NLS-1$

			addLabel(Messages.getString("JWizardCalibrator.13")); //$NON-NLS-1$
			jComboBoxCSI = addComboBox(csiList);
			// Editable, so a value missing from the list can be typed; the stored value is then
			// selected or shown as typed text.
			jComboBoxCSI.setEditable(true);
			jComboBoxCSI.setSelectedItem(commander.getMetaData(JWizardCalibrator.METAREPORTCSI, "")); //$NON-NLS-1$

			addLabel(Messages.getString("JWizardCalibrator.15")); //$NON-NLS-1$
			jComboBoxDecoder = addComboBox(decoderList);
			jComboBoxDecoder.setEditable(true);
			jComboBoxDecoder.setSelectedItem(commander.getMetaData(JWizardCalibrator.METAREPORTDECODER, "")); //$NON-NLS-1$

			addLabel(Messages.getString("JWizardCalibrator.17")); //$NON-NLS-1$
			jTextPaneContent = new JTextPane();
			JScrollPane pane = new JScrollPane(jTextPaneContent);
			pane.setPreferredSize(new Dimension(200, 120));
			add(pane);
		}

		@Override
		protected void showPanel() {

		}

		@Override
		protected void prepareShowPanel() {
			getJWizard().setCancelButtonEnabled(true);
			// Clearing the cancel panel stops Cancel from leading back to the done page, as it did
			// during calibration.
			getJWizard().setJPanelWizardCancel(null);
		}

		@Override
		protected void hidePanel() {
			// enregistre les propriétés
			commander.setMetaData(JWizardCalibrator.METAUSEREMAIL, jTextFieldEmail.getText());
			// These values are saved on every hide, whichever button caused it; the sending page
			// reads the email from metadata, not from the field.
			commander.setMetaData(JWizardCalibrator.METAREPORTCSI, jComboBoxCSI.getSelectedItem().toString());
			commander.setMetaData(JWizardCalibrator.METAREPORTDECODER, jComboBoxDecoder.getSelectedItem().toString());
		}
	}

	/**
	 * Sends the report in the background and shows progress. Previous and Next stay disabled until
	 * sending ends.
	 */
	class JPanelWizardReportSending extends JPanelWizardBasic {
		private static final long serialVersionUID = 1L;
		private JLabel jLabel = null;
		private JProgressBar jProgressBar = null;

		JPanelWizardReportSending() {
			addEmpty(125);
			jLabel = addLabel(20, 20, ""); //$NON-NLS-1$
			jProgressBar = addProgressBar(20, 20, 0, 100);			
		}

		@Override
		protected void showPanel() {
			// action 1: the user moved forward with "next"
			if (getJWizard().getAction() == 1) {
				jLabel.setForeground(Color.black);
				jLabel.setText(Messages.getString("JWizardCalibrator.19")); //$NON-NLS-1$
				jProgressBar.setIndeterminate(true);
				// The mail is built and sent in a SwingWorker, so the dialog is not blocked while
				// it is sent.
				new SwingWorker<Object, Object>() {
					@Override
					protected Object doInBackground() throws Exception {
						try {
							// The HTML body holds the CSI and decoder values, the user comments
							// with newlines turned into <br>, one line per loaded library, and the
							// calibration summary, split by horizontal rules.
							String content = "<html>"; //$NON-NLS-1$
							content += String.format("CSI: %s<br>", jPanelWizardReportForm.jComboBoxCSI.getSelectedItem()); //$NON-NLS-1$
							content += String.format("Decodeur: %s<br>", jPanelWizardReportForm.jComboBoxDecoder.getSelectedItem()); //$NON-NLS-1$
							content += String.format("<br><hr><br>User comments:<br>%s", jPanelWizardReportForm.jTextPaneContent.getText().replace("\n", "<br>")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
							content += String.format("<br><hr><br>"); //$NON-NLS-1$
							for (AbstractLibrary lib : Library.getLoadedLibraries()) {
								content += lib.toString() + "<br>"; //$NON-NLS-1$
							}
							content += String.format("<br><hr><br>%s", calibration.getSummary()); //$NON-NLS-1$
							// The email saved by the form's hidePanel is passed first, with a
							// localized subject.
							SmtpReporting.sendMail(commander.getMetaData(JWizardCalibrator.METAUSEREMAIL, ""), Messages.getString("JWizardCalibrator.21"), content); //$NON-NLS-1$ //$NON-NLS-2$
							jProgressBar.setValue(100);
							jLabel.setText(Messages.getString("JWizardCalibrator.23")); //$NON-NLS-1$
						} catch (Exception e) {
							jProgressBar.setValue(0);
							jLabel.setText(Messages.getString("JWizardCalibrator.24")); //$NON-NLS-1$
							jLabel.setForeground(Color.red);
							ErrorBox.display(e);
						}
						// These steps run after success and after failure alike, undoing what
						// prepareShowPanel disabled.
						getJWizard().setPreviousButtonEnabled(true);
						getJWizard().setNextButtonEnabled(true);
						jProgressBar.setIndeterminate(false);
						return null;
					}
				}.execute();
			}

		}

		@Override
		protected void prepareShowPanel() {
			// Both buttons stay off until the background send finishes and turns them back on.
			getJWizard().setPreviousButtonEnabled(false);
			getJWizard().setNextButtonEnabled(false);
		}
	}

	@Override
	public ICalibration getCalibration() {
		// Null until the selection page is first left with Next; after that, it is the most
		// recently created calibration.
		return calibration;
	}

	@Override
	public ICalibratorCommander getCalibratorCommander() {
		return commander;
	}

}
