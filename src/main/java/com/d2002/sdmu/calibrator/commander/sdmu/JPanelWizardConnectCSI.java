/*
 * Runs the connection checks for a calibration on a background worker each time the panel is shown
 * with wizard action 1. The checks go in order: recreate and open the command-station interface
 * through the commander, check that it reports OPEN, read its description, then open the SDMU on
 * the selected target. Four progress labels follow these steps. On failure the error is shown in
 * the description area, the progress bar is hidden and the failure is appended to the calibration
 * summary. Next stays disabled unless the SDMU step succeeds. hidePanel turns Next back on and,
 * for action 2, deletes the interface.
 */
package com.d2002.sdmu.calibrator.commander.sdmu;

import com.d2002.commandstationinterface.ECommandStationInterfaceState;
import com.d2002.misc.ErrorBox;
import com.d2002.misc.Logger;
import com.d2002.misc.swing2.JLabelProgress;
import com.d2002.misc.swing2.JProgressReportDialog;
import com.d2002.misc.swing2.wizard.JPanelWizardBasic;
import com.d2002.sdmu.Main;
import com.d2002.sdmu.calibrator.JWizardCalibrator;
import com.d2002.sdmu.resources.Messages;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.lang.ref.WeakReference;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.SwingConstants;
import javax.swing.SwingWorker;

/**
 * Lays out four progress rows (interface open, state check, description read, SDMU target) above a
 * progress bar and a description area that stays hidden while the steps run.
 */
public class JPanelWizardConnectCSI extends JPanelWizardBasic<JWizardCalibrator>
{
	private JLabel jLabelDescription = null;
	private JPanel jPanelDescription = null;
	/**
	 * Only a weak reference to the commander is kept, so each use goes through get().
	 */
	private WeakReference<CalibratorCommanderSDMU2> commanderWR;
	private JProgressBar jProgressBar = null;
	private JLabelProgress jLabelProgressOpen;
	private JLabelProgress jLabelProgressCheck;
	private JLabelProgress jLabelProgressRead;
	private JLabelProgress jLabelProgressSDMU;

	public JPanelWizardConnectCSI(CalibratorCommanderSDMU2 commander)
	{
		super();
		commanderWR = new WeakReference<CalibratorCommanderSDMU2>(commander);
		addTitle(Messages.getString("JPanelWizardConnectCSI.0")); //$NON-NLS-1$
		
		jLabelProgressOpen = new JLabelProgress(Messages.getString("JPanelWizardConnectCSI.1")); //$NON-NLS-1$
		jLabelProgressCheck = new JLabelProgress(Messages.getString("JPanelWizardConnectCSI.2")); //$NON-NLS-1$
		jLabelProgressRead = new JLabelProgress(Messages.getString("JPanelWizardConnectCSI.3")); //$NON-NLS-1$
		// Left empty here because showPanel fills it with the selected SDMU target on every run.
		jLabelProgressSDMU = new JLabelProgress(""); //$NON-NLS-1$
		
		add(20, 20, jLabelProgressOpen);
		add(20, 20, jLabelProgressCheck);
		add(20, 20, jLabelProgressRead);
		add(20, 20, jLabelProgressSDMU);
		
		addEmpty(10);
		
		// The bar is indeterminate, so its 0 to 100 range does not drive what it shows.
		jProgressBar = addProgressBar(20, 20, 0, 100);
		jProgressBar.setIndeterminate(true);
		
		jPanelDescription = new JPanel(new BorderLayout());
		jPanelDescription.setOpaque(false);
		
		jLabelDescription = new JLabel();
		jLabelDescription.setVerticalAlignment(SwingConstants.TOP);
		
		JScrollPane jScrollPane = new JScrollPane(jLabelDescription);
		jScrollPane.setOpaque(false);
		jScrollPane.getViewport().setOpaque(false);
		jScrollPane.setBorder(null);
		jPanelDescription.add(jScrollPane);
		jPanelDescription.setPreferredSize(new Dimension(200, 150));
		// The error icon is the default, and showPanel resets it together with red text before
		// each run. Only the fully successful path switches to the information icon with black
		// text.
		jLabelDescription.setIcon(JProgressReportDialog.iconError32);
		jLabelDescription.setOpaque(false);
		
		add(20, 20, jPanelDescription);
	}

	@Override
	protected void showPanel()
	{
		// The steps run only when the wizard action is 1. For any other action the panel keeps
		// whatever the last run left on it.
		if (getJWizard().getAction() == 1)
		{
			// Next stays disabled through every failure path, because each of those paths returns
			// before the SDMU step re-enables it.
			getJWizard().setNextButtonEnabled(false);
			
			jProgressBar.setVisible(true);
			jPanelDescription.setVisible(false);

			jLabelDescription.setIcon(JProgressReportDialog.iconError32);
			jLabelDescription.setForeground(Color.RED);
			// Every row is reset to 0 before a run. Each step then sets its row to 3 before it
			// starts, to 1 when it succeeds and to 2 when it fails, and rows after a failed step
			// stay at 0.
			jLabelProgressOpen.setProgressStatus(0);
			jLabelProgressCheck.setProgressStatus(0);
			jLabelProgressRead.setProgressStatus(0);
			jLabelProgressSDMU.setProgressStatus(0);
			
			// Reconnect-on-loss is forced on for the selected target. The notice appears only when
			// the flag was off, so later visits skip it.
			if (!Main.getSdmuData().getSelectedSDMUTarget().isReconnectOnConnectionLost())
			{
				JProgressReportDialog.displayInformation(Messages.getString("JPanelWizardConnectCSI.5"), "", Color.GRAY); //$NON-NLS-1$ //$NON-NLS-2$
				Main.getSdmuData().getSelectedSDMUTarget().setReconnectOnConnectionLost(true);
			}
			jLabelProgressSDMU.setText(Messages.getString("JPanelWizardConnectCSI.7") + Main.getSdmuData().getSelectedSDMUTarget()); //$NON-NLS-1$
			
			// The open calls run off the event thread inside a SwingWorker. Each failing step
			// returns null early, so the steps after it never start.
			SwingWorker worker = new SwingWorker()
			{
				@Override
				protected Object doInBackground() throws Exception
				{
					// The target heading goes into the summary first, before the outcome of any
					// step.
					getJWizard().getCalibration().addSummary("<p><u>SDMU:</u> %s<br><p>", Main.getSdmuData().getSelectedSDMUTarget()); //$NON-NLS-1$
					
					try
					{
						// CSI
						jLabelProgressOpen.setProgressStatus(3);
						// The interface is deleted and then opened through getCSI() on every run,
						// so coming back to this panel with action 1 repeats the whole sequence.
						commanderWR.get().deleteCSI();
						commanderWR.get().getCSI().open();
						jLabelProgressOpen.setProgressStatus(1);
						jLabelDescription.setText("<html>" + commanderWR.get().getCSI().getDescription(true)); //$NON-NLS-1$
					}
					catch (Exception e)
					{
						jLabelProgressOpen.setProgressStatus(2);
						jLabelDescription.setText(Messages.getString("JPanelWizardConnectCSI.9") + ErrorBox.toString(e, true)); //$NON-NLS-1$
						jPanelDescription.setVisible(true);
						jProgressBar.setVisible(false);
						getJWizard().pack();
						getJWizard().getCalibration().addSummary(Messages.getString("JPanelWizardConnectCSI.4"));; //$NON-NLS-1$
						getJWizard().getCalibration().addSummary("<font color=#CCCCCC><I>%s</I></font><br><P>", jLabelDescription.getText());
						return null;
					}
					jLabelProgressCheck.setProgressStatus(3);
					// Only the OPEN state continues. Any other state marks the check row as failed
					// and shows a fixed message.
					if (commanderWR.get().getCSI().getState().equals(ECommandStationInterfaceState.OPEN))
					{
						jLabelProgressCheck.setProgressStatus(1);
						try
						{
							jLabelProgressRead.setProgressStatus(3);
							jLabelDescription.setText("<html>" + commanderWR.get().getCSI().getDescription(true)); //$NON-NLS-1$
							jLabelProgressRead.setProgressStatus(1);
						}
						catch (Exception e)
						{
							jLabelProgressRead.setProgressStatus(2);
							jLabelDescription.setText(Messages.getString("JPanelWizardConnectCSI.12") + ErrorBox.toString(e, true)); //$NON-NLS-1$
							jPanelDescription.setVisible(true);
							jProgressBar.setVisible(false);
							getJWizard().getCalibration().addSummary(Messages.getString("JPanelWizardConnectCSI.4"));; //$NON-NLS-1$
							getJWizard().getCalibration().addSummary("<font color=#CCCCCC><I>%s</I></font><br><P>", jLabelDescription.getText());
							return null;
						}
						
						try
						{
							jLabelProgressSDMU.setProgressStatus(3);
							// The SDMU is reopened only when it is already open on a target that
							// differs from the selected one. If it is open on the same target it
							// is left alone, and if it is closed it is opened.
							if (Main.getSdmu().isOpen())
							{
								if (!Main.getSdmu().getCurrentTarget().equals(Main.getSdmuData().getSelectedSDMUTarget()))
								{
									Main.getSdmu().close();
									Main.getSdmu().open(Main.getSdmuData().getSelectedSDMUTarget());
								}
							}
							else
								Main.getSdmu().open(Main.getSdmuData().getSelectedSDMUTarget());
							jLabelProgressSDMU.setProgressStatus(1);
							getJWizard().setNextButtonEnabled(true);
						}
						catch (Exception e)
						{
							jLabelProgressSDMU.setProgressStatus(2);
							jLabelDescription.setText(Messages.getString("JPanelWizardConnectCSI.13") + ErrorBox.toString(e, true));
							jPanelDescription.setVisible(true);
							jProgressBar.setVisible(false);
							getJWizard().pack();
							getJWizard().getCalibration().addSummary(Messages.getString("JPanelWizardConnectCSI.4"));; //$NON-NLS-1$
							getJWizard().getCalibration().addSummary("<font color=#CCCCCC><I>%s</I></font><br><P>", jLabelDescription.getText());
							return null;
						}
						// On full success the interface description becomes visible with the
						// information icon, and it is copied into the summary.
						getJWizard().setNextButtonEnabled(true);
						jLabelDescription.setForeground(Color.BLACK);
						jLabelDescription.setIcon(JProgressReportDialog.icoInformation32);
						jPanelDescription.setVisible(true);
						jProgressBar.setVisible(false);
						getJWizard().getCalibration().addSummary(Messages.getString("JPanelWizardConnectCSI.4"));; //$NON-NLS-1$
						getJWizard().getCalibration().addSummary("<font color=#CCCCCC><I>%s</I></font><br><P>", jLabelDescription.getText());
					}
					else
					{
						jLabelProgressCheck.setProgressStatus(2);
						jLabelDescription.setText(Messages.getString("JPanelWizardConnectCSI.10")); //$NON-NLS-1$
						jPanelDescription.setVisible(true);
						jProgressBar.setVisible(false);
					}
					return null;
				}
			};
			worker.execute();
		}
	}

	@Override
	protected void hidePanel()
	{
		try
		{
			getJWizard().setNextButtonEnabled(true);
			if (getJWizard().getAction() == 2)
			{
				// Only action 2 deletes the interface. Every other action leaves it open for the
				// next panels, and any exception is logged rather than blocking the wizard.
				commanderWR.get().deleteCSI();
			}
		}
		catch (Exception e) { Logger.logException(e); }
	}
}
