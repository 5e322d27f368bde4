/*
 * Runs the calibration function on a SwingWorker thread while this panel is shown, and appends
 * HTML fragments describing success, failure or abort to the calibration summary. prepareShowPanel
 * registers a logger that copies "calibrator" messages into the calibrator panel's log, then
 * enlarges the wizard. showPanel starts the worker for action 1. prepareHidePanel restores the
 * size, asks the function to abort and unregisters the logger. The aborted flag, read and cleared
 * under a lock on this panel, decides whether the worker or the hide path writes the closing
 * summary after a normal return.
 */
package com.d2002.sdmu.calibrator.calibration.type1;

import com.d2002.misc.ErrorBox;
import com.d2002.misc.ILogger;
import com.d2002.misc.Logger;
import com.d2002.misc.Misc;
import com.d2002.misc.SwingWorker;
import com.d2002.misc.swing2.wizard.JPanelWizardBasic;
import com.d2002.sdmu.calibrator.AbstractCalibrationFunction;
import com.d2002.sdmu.calibrator.JWizardCalibrator;
import com.d2002.sdmu.resources.Messages;

import java.awt.Color;
import java.awt.Dimension;
import java.lang.ref.WeakReference;

import javax.swing.text.AttributeSet;

/**
 * Wizard panel that runs the calibration function passed in the constructor and shows its
 * calibrator panel and log, then writes the outcome into the calibration summary.
 */
public class JPanelWizardCalibrating extends JPanelWizardBasic<JWizardCalibrator>
{
    /**
     * Every use calls get() with no null check, so the calibration function must stay strongly
     * reachable elsewhere while this panel is in use.
     */
    private WeakReference<AbstractCalibrationFunction> calibrationWR;
    /**
     * Wizard size saved before this panel enlarges it, restored when the panel is hidden.
     */
    private Dimension size;
    /**
     * Starts true and is cleared by the worker once start() returns or throws, or by
     * prepareHidePanel on abort. prepareHidePanel writes the abort summary only while it is still true.
     */
    private boolean aborted = true;
    /**
     * Created only by showPanel for action 1. prepareHidePanel interrupts it in that same case.
     */
    private SwingWorker sw = null;
    
    public JPanelWizardCalibrating(AbstractCalibrationFunction calibration)
    {
        this.calibrationWR = new WeakReference<AbstractCalibrationFunction>(calibration);
        this.setVerticalFill(true);
        this.add(calibration.getJPanelCalibrator());
    }
    
    /**
     * Messages of other categories are dropped. Exceptions are appended to the same log in red.
     * System messages are ignored.
     */
    ILogger logger = new ILogger()
    {
        public void log(String category, String msg, AttributeSet style)
        {
            if(category.equals("calibrator")) //$NON-NLS-1$
                calibrationWR.get().getJPanelCalibrator().getJLogPanel().addText(msg, style);
        }

        public void logException(boolean errorException,Throwable t)
        {
            calibrationWR.get().getJPanelCalibrator().getJLogPanel().addText(ErrorBox.toString(t, false), Misc.createSimpleAttributeSet(Color.RED, true, false));
        }
        
        public void logSystemMessage(String title,String message)
        {
        }
    };
    
    @Override
    protected void prepareShowPanel()
    {
        // Registered here and removed in prepareHidePanel, so log lines reach the panel only while
        // it is displayed.
        Logger.addLogger(logger);
        size = this.getJWizard().getSize();
        this.getJWizard().setSize(1000,750);
        Misc.centerWindow(getJWizard());
    }

    @Override
    protected boolean prepareHidePanel()
    {
        this.getJWizard().setSize(size);
        Misc.centerWindow(getJWizard());
        // Clears the "Abort" label that showPanel put on the next button.
        this.getJWizard().setNextButtonText(null);
        if(this.getJWizard().getAction() == 1)
        {
            // Abort is requested before the flag is checked, whether or not the worker has already
            // finished.
            calibrationWR.get().abort();
            boolean writeAbortSummary;
            // Reads and clears the flag in one step. If the worker cleared it first, no abort
            // summary is written. If this runs first, the worker's check after start() returns
            // early.
            synchronized(this)
            {
                writeAbortSummary = aborted;
                aborted = false;
            }
            if(writeAbortSummary)
            {
                sw.interrupt();
                calibrationWR.get().addSummary(Messages.getString("JPanelWizardCalibrating.0")); //$NON-NLS-1$
                calibrationWR.get().addSummary("</UL>"); //$NON-NLS-1$
                calibrationWR.get().addSummary(Messages.getString("JPanelWizardCalibrating.1")); //$NON-NLS-1$
                // Newlines in the log text become <br> so the log reads as lines inside the HTML
                // summary.
                calibrationWR.get().addSummary(calibrationWR.get().getJPanelCalibrator().getJLogPanel().getText().replace("\n","<br>")); //$NON-NLS-1$ //$NON-NLS-2$
                calibrationWR.get().addSummary("<br><P>"); //$NON-NLS-1$
            }
        }
        Logger.removeLogger(logger);
        return true;
    }

    @Override
    protected void showPanel()
    {
        // Going back is blocked for every action while this panel is shown.
        this.getJWizard().setPreviousButtonEnabled(false);
        if(this.getJWizard().getAction() == 1)
        {
            this.getJWizard().setNextButtonText("Abort"); //$NON-NLS-1$
            sw = new SwingWorker()
            {
                @Override
                public Object construct()
                {
                    try
                    {
                        // Opening summary entry. Each later branch closes the list with "</UL>".
                        calibrationWR.get().addSummary(Messages.getString("JPanelWizardCalibrating.2")); //$NON-NLS-1$
                        // Blocks this worker thread until the calibration returns or throws.
                        calibrationWR.get().start();
                        // Same lock as prepareHidePanel. If the hide path already cleared the
                        // flag, it has written the abort summary, so this returns without marking
                        // the wizard completed.
                        synchronized(JPanelWizardCalibrating.this)
                        {
                            if(!aborted)
                                return null;
                            getJWizard().setCompleted(true);
                            aborted = false;
                        }
                        calibrationWR.get().addSummary("</UL>"); //$NON-NLS-1$
                        calibrationWR.get().addSummary(Messages.getString("JPanelWizardCalibrating.1")); //$NON-NLS-1$
                        calibrationWR.get().addSummary(calibrationWR.get().getJPanelCalibrator().getJLogPanel().getText().replace("\n","<br>")); //$NON-NLS-1$ //$NON-NLS-2$
                        calibrationWR.get().addSummary("<br><P>"); //$NON-NLS-1$
                    }
                    catch(Exception e)
                    {
                        // Clearing the flag here stops a later hide from writing the abort summary
                        // on top of this error summary.
                        aborted = false;
                        Logger.logException(e);
                        calibrationWR.get().addSummary(Messages.getString("JPanelWizardCalibrating.4")); //$NON-NLS-1$
                        calibrationWR.get().addSummary("</UL>"); //$NON-NLS-1$
                        calibrationWR.get().addSummary(ErrorBox.toString(e, true));
                        calibrationWR.get().addSummary("</font><br><P>"); //$NON-NLS-1$
                        calibrationWR.get().addSummary(Messages.getString("JPanelWizardCalibrating.1")); //$NON-NLS-1$
                        calibrationWR.get().addSummary(calibrationWR.get().getJPanelCalibrator().getJLogPanel().getText().replace("\n","<br>")); //$NON-NLS-1$ //$NON-NLS-2$
                        calibrationWR.get().addSummary("<br><P>"); //$NON-NLS-1$
                    }
                    // Reached after a normal finish or an exception. The early return above skips
                    // it because prepareHidePanel already reset the text.
                    getJWizard().setNextButtonText(null);
                    return null;
                }
            };
            sw.start();
        }
    }
}
