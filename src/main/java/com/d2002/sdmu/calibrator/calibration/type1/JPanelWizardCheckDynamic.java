/*
 * Runs two checks in turn on a SwingWorker, each tracked by its own progress label: stopping the
 * train, then moving it at speed step 14 until a sampled speed above 10 appears. A failure or
 * exception in either check shows an error text in the description panel and leaves Next disabled.
 * Success reveals the direction-change button and enables Next. prepareShowPanel resets the labels
 * and hides the error area for action 1. showPanel disables Next and starts the worker.
 * prepareHidePanel re-enables Next only for action 2.
 */
package com.d2002.sdmu.calibrator.calibration.type1;

import com.d2002.misc.ErrorBox;
import com.d2002.misc.Misc;
import com.d2002.misc.SwingWorker;
import com.d2002.misc.swing2.BasicAction;
import com.d2002.misc.swing2.IActionPerformer;
import com.d2002.misc.swing2.JLabelProgress;
import com.d2002.misc.swing2.JProgressReportDialog;
import com.d2002.misc.swing2.wizard.JPanelWizardBasic;
import com.d2002.sdmu.calibrator.AbstractCalibrationFunction;
import com.d2002.sdmu.resources.Messages;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.lang.ref.WeakReference;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * Checks if the train can be stopped and then set moving at a low speed step
 */
public class JPanelWizardCheckDynamic extends JPanelWizardBasic implements IActionPerformer
{
    
    private WeakReference<AbstractCalibrationFunction> calibrationWR;
    JLabelProgress jlpStop = new JLabelProgress(Messages.getString("JPanelWizardCheckDynamic.0")); //$NON-NLS-1$
    JLabelProgress jlpMove = new JLabelProgress(Messages.getString("JPanelWizardCheckDynamic.1")); //$NON-NLS-1$
    
    private JLabel jLabelDescription = null;
    private JPanel jPanelDescription = null;
    private JLabel jLabelDirectionChange = null;
    private JButton jButtonDirectionChange = null;
    /**
     * The last argument routes this action to this panel's actionPerformed.
     */
    private BasicAction actionDirectionChange = BasicAction.newAction(Messages.getString("JPanelWizardCheckDynamic.2"), null, true, true, this); //$NON-NLS-1$

    public JPanelWizardCheckDynamic(AbstractCalibrationFunction calibration)
    {
        super();
        this.calibrationWR = new WeakReference<AbstractCalibrationFunction>(calibration);
        this.addTitle(Messages.getString("JPanelWizardCheckDynamic.3")); //$NON-NLS-1$
        add(20,20,jlpStop);
        add(20,20,jlpMove);
        addEmpty(15);
        
        // Built here but added only at the end of the constructor, below the direction-change row.
        // It stays hidden until a check fails.
        jPanelDescription = new JPanel(new BorderLayout());
        jPanelDescription.setOpaque(false);
        jLabelDescription = new JLabel();
        jLabelDescription.setVerticalAlignment(JLabel.TOP);
        JScrollPane jScrollPane = new JScrollPane(jLabelDescription);
        jScrollPane.setOpaque(false);
        jScrollPane.getViewport().setOpaque(false);
        jScrollPane.setBorder(null);
        jPanelDescription.add(jScrollPane);
        jPanelDescription.setPreferredSize(new Dimension(200,150));
        // Always shows the error icon, because the panel is only made visible on failure.
        // prepareShowPanel sets the icon again.
        jLabelDescription.setIcon(JProgressReportDialog.iconError32);
        jLabelDescription.setOpaque(false);
        
        addEmpty(10);
        jLabelDirectionChange = addLabel(20,20, Messages.getString("JPanelWizardCheckDynamic.4")); //$NON-NLS-1$
        jButtonDirectionChange = addButton(20,20,actionDirectionChange,0);
        
        add(20,20,jPanelDescription);
        
    }

    @Override
    protected void prepareShowPanel()
    {
        // Resets for action 1 only: both progress labels go back to 0, and the error area and the
        // direction-change row are hidden until the worker reveals one of them.
        if(this.getJWizard().getAction() == 1)
        {
            jlpStop.setProgressStatus(0);
            jlpMove.setProgressStatus(0);
            jPanelDescription.setVisible(false);
            jLabelDescription.setIcon(JProgressReportDialog.iconError32);
            jLabelDescription.setForeground(Color.RED);
            jLabelDirectionChange.setVisible(false);
            jButtonDirectionChange.setVisible(false);
        }
    }

    @Override
    protected boolean prepareHidePanel()
    {
        // Undoes the disable done at the start of showPanel when leaving with action 2.
        if(this.getJWizard().getAction() == 2)
            this.getJWizard().setNextButtonEnabled(true);
        return true;
    }

    @Override
    protected void showPanel()
    {
        // Disabled for every action. Only the successful end of the action-1 worker enables it
        // again, so a failed check blocks moving forward.
        this.getJWizard().setNextButtonEnabled(false);
        if(this.getJWizard().getAction() == 1)
        {
            new SwingWorker()
            {
                @Override
                public Object construct()
                {
                    int i;
                    try
                    {
                        //Stop
                        jlpStop.setProgressStatus(3);
                        // A false return is treated like an exception: the label shows 2, an error
                        // text is shown and the move check is skipped.
                        if(!calibrationWR.get().stopTheTrain(60000))
                        {
                            jlpStop.setProgressStatus(2);
                            jLabelDescription.setText(Messages.getString("JPanelWizardCheckDynamic.6")); //$NON-NLS-1$
                            jPanelDescription.setVisible(true);
                            return null;
                        }
                        jlpStop.setProgressStatus(1);
                    }
                    catch(Exception e)
                    {
                        jlpStop.setProgressStatus(2);
                        jLabelDescription.setText(Messages.getString("JPanelWizardCheckDynamic.7")+ErrorBox.toString(e, true)); //$NON-NLS-1$
                        jPanelDescription.setVisible(true);
                        return null;
                    }
                    try
                    {
                        //Move slowly and wait up to 10 s for a measured speed
                        jlpMove.setProgressStatus(3);
                        // Step 14 is also what the direction-change action sets again.
                        calibrationWR.get().setSpeedStep(14);
                        // Each pass waits, then polls the last sampling. A speed above 10 sets i
                        // to -1, and the decrement makes it -2, which ends the loop. If the speed
                        // exceeds 10 on the third pass, i goes 10→9→8→-2 and the check passes. If
                        // it never does, ten passes bring i to exactly 0, which is the failure
                        // test below.
                        i = 10;
                        while(i>0)
                        {
                            Misc.waitTimeout(1000);
                            if(calibrationWR.get().getLastSampling().speed > 10)
                                i = -1;
                            i--;
                        }
                        if(i==0)
                        {
                            jlpMove.setProgressStatus(2);
                            jLabelDescription.setText(Messages.getString("JPanelWizardCheckDynamic.9")); //$NON-NLS-1$
                            jPanelDescription.setVisible(true);
                            return null;
                        }
                        jlpMove.setProgressStatus(1);
                    }
                    catch(Exception e)
                    {
                        jlpMove.setProgressStatus(2);
                        jLabelDescription.setText(Messages.getString("JPanelWizardCheckDynamic.10")+ErrorBox.toString(e, true)); //$NON-NLS-1$
                        jPanelDescription.setVisible(true);
                        return null;
                    }
                    // Reached only when both checks pass.
                    jLabelDirectionChange.setVisible(true);
                    jButtonDirectionChange.setVisible(true);
                    getJWizard().setNextButtonEnabled(true);
                    return null;
                }
            }.start();
        }
        
    }
    

    /**
     * Passes null to setDirection, then applies speed step 14 again so the train keeps moving
     * slowly after the change.
     */
    public void actionPerformed(BasicAction action,ActionEvent e) throws Exception
    {
        if(action.equals(actionDirectionChange))
        {
            calibrationWR.get().setDirection(null);
            calibrationWR.get().setSpeedStep(14);
        }
    }
}
