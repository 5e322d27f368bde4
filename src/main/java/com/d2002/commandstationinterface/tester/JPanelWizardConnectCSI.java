/*
 * Shows a wizard page that connects to the command station: when shown with action 1 it starts a
 * SwingWorker that opens the link, checks that the state is OPEN and reads the description, in
 * that order. Each step drives its own progress label, and the outcome fills the description
 * panel. Any failure stops the sequence and leaves Next disabled. Leaving the page re-enables Next
 * and, for action 2, deletes the interface.
 */
package com.d2002.commandstationinterface.tester;

import com.d2002.commandstationinterface.ECommandStationInterfaceState;
import com.d2002.misc.ErrorBox;
import com.d2002.misc.swing2.JLabelProgress;
import com.d2002.misc.swing2.JProgressReportDialog;
import com.d2002.misc.swing2.wizard.JPanelWizardBasic;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.SwingWorker;

@SuppressWarnings("serial")
public class JPanelWizardConnectCSI extends JPanelWizardBasic<JWizardOpenCSI>{
	private JLabel jLabelDescription=null;
	private JPanel jPanelDescription=null;
	private JProgressBar jProgressBar=null;
	/**
	 * One label per worker step, in run order; each is set to 3 before its step, 1 after it
	 * succeeds and 2 when it fails.
	 */
	private JLabelProgress jLabelProgressOpen,jLabelProgressCheck, jLabelProgressRead;
	
	public JPanelWizardConnectCSI(){
		//Title
		addTitle("Establishing connection with the command station:");

		jLabelProgressOpen=new JLabelProgress("<html>Opening connection with the command station ");
		jLabelProgressCheck=new JLabelProgress("<html>Checking connection status");
		jLabelProgressRead=new JLabelProgress("<html>Reading description and parameters");
		add(20, 20,jLabelProgressOpen);
		add(20, 20,jLabelProgressCheck);
		add(20, 20,jLabelProgressRead);
		
		addEmpty(10);
		// Indeterminate because the worker reports no measurable progress; every ending path of
		// the worker hides the bar again.
		jProgressBar=addProgressBar(20, 20, 0, 100);
		jProgressBar.setIndeterminate(true);
		
	
		//Connection information
		jPanelDescription=new JPanel(new BorderLayout());
		jPanelDescription.setOpaque(false);
		jLabelDescription=new JLabel();
		jLabelDescription.setVerticalAlignment(JLabel.TOP);
		JScrollPane jScrollPane=new JScrollPane(jLabelDescription);
		jScrollPane.setOpaque(false);
		jScrollPane.getViewport().setOpaque(false);
		jScrollPane.setBorder(null);
		jPanelDescription.add(jScrollPane);
		// The fixed 200x150 size keeps the page layout steady, and the scroll pane lets a long
		// error trace scroll inside it.
		jPanelDescription.setPreferredSize(new Dimension(200,150));
		// Starts with error styling; only a full success switches to the information icon and
		// black text.
		jLabelDescription.setIcon(JProgressReportDialog.iconError32);
		jLabelDescription.setOpaque(false);
		add(20, 20,jPanelDescription);
	}
	@Override
	protected void showPanel(){
		// The sequence runs only for action 1; any other action shows the page exactly as it was
		// last left.
		if (getJWizard().getAction()==1){	
			//Updating buttons
			getJWizard().setNextButtonEnabled(false);
			
			//Updating progress bar
			jProgressBar.setVisible(true);
			// Resets the styling and all three statuses so the previous run's result does not show
			// while this run is in progress.
			jPanelDescription.setVisible(false);
			jLabelDescription.setIcon(JProgressReportDialog.iconError32);
			jLabelDescription.setForeground(Color.RED);
			jLabelProgressOpen.setProgressStatus(0);
			jLabelProgressCheck.setProgressStatus(0);
			jLabelProgressRead.setProgressStatus(0);
			//Opening connection with command station
			SwingWorker worker=new SwingWorker(){
				@Override
				protected Object doInBackground() throws Exception {
					//Opening connection
					try{
						jLabelProgressOpen.setProgressStatus(3);
						getJWizard().getJFrameCSITester().openCSI();
						getJWizard().getJFrameCSITester().test("open", null);
						jLabelProgressOpen.setProgressStatus(1);
						
					}catch (Exception e) {
						jLabelProgressOpen.setProgressStatus(2);
						jLabelDescription.setText("<html><color=#FF0000> Unable to open command station link:<br>"+ErrorBox.toString(e,true)); 
						jPanelDescription.setVisible(true);
						jProgressBar.setVisible(false);
						getJWizard().pack();
						return null;
					}
					
					//Checking connect status
					jLabelProgressCheck.setProgressStatus(3);
					// Only an OPEN state moves on to reading the description; any other state
					// marks the check failed without throwing.
					if (getJWizard().getJFrameCSITester().test("getState", getJWizard().getJFrameCSITester().getCSI()).equals(ECommandStationInterfaceState.OPEN))
					{
						jLabelProgressCheck.setProgressStatus(1);
						//Loading description
						try{
							jLabelProgressRead.setProgressStatus(3);
							// The <html> prefix makes the label render the returned description as
							// HTML.
							jLabelDescription.setText("<html>"+getJWizard().getJFrameCSITester().test("getDescription", null,Boolean.TRUE));
							jLabelProgressRead.setProgressStatus(1);
						}catch (Exception e) {
							jLabelProgressRead.setProgressStatus(2);
							jLabelDescription.setText("<html><color=#FF0000> Unable to read command station description:<br>"+ErrorBox.toString(e,true)); 
							jPanelDescription.setVisible(true);
							jProgressBar.setVisible(false);
							return null;
						}
	

						// This is the only place the worker enables Next, reached only after all
						// three steps succeed.
						getJWizard().setNextButtonEnabled(true);
						jLabelDescription.setForeground(Color.BLACK);
						jLabelDescription.setIcon(JProgressReportDialog.icoInformation32);
						jPanelDescription.setVisible(true);
						jProgressBar.setVisible(false);
					}else{
						jLabelProgressCheck.setProgressStatus(2);
						jLabelDescription.setText("<html><color=#FF0000> Unable to communicate with command station"); 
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
	protected void hidePanel(){
		try{
			getJWizard().setNextButtonEnabled(true);
			// Next is re-enabled so it is not left disabled after a failed run; the interface is
			// deleted only for action 2, and any error is shown in an error box instead of
			// propagating.
			if (getJWizard().getAction()==2) getJWizard().getJFrameCSITester().deleteCSI();
		}catch (Exception e) {
			ErrorBox.display(e);
		}
			
	
	}
}
