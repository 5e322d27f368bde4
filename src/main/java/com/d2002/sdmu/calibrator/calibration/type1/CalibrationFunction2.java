/*
 * Runs a braking distance calibration as a subclass of CalibrationFunction1, with three wizard
 * pages that are built lazily. start() prepares the speed graph, the speed dial and three progress
 * labels on the calibrator panel. It then runs three phases in a fixed order: decoder
 * initialization, warm-up (unless cancelled) and braking CV calibration. Each phase has its own
 * try block, so a failure is logged and marked on its label while the later phases still run. The
 * two speed series it creates are stored in inherited fields.
 */
package com.d2002.sdmu.calibrator.calibration.type1;

import com.d2002.misc.Classes;
import com.d2002.misc.Logger;
import com.d2002.misc.swing2.JLabelProgress;
import com.d2002.misc.swing2.wizard.JPanelWizard;
import com.d2002.sdmu.resources.Messages;

import java.awt.BasicStroke;
import java.awt.Color;

import org.jfree.chart.annotations.XYBoxAnnotation;

public class CalibrationFunction2 extends CalibrationFunction1
{
	static
	{
		// Runs once, when the class is loaded, so the display name is registered before any
		// instance exists.
		Classes.registerDisplayClassName("Braking distance calibration"); //$NON-NLS-1$
	}

	private JPanelWizard[] jPanelWizardArray;
	private boolean started = false;
	
	@Override
	public JPanelWizard[] getJPanelWizardArray()
	{
		// The array is built on the first call only, and the same page objects are returned on
		// every later call.
		if ( jPanelWizardArray == null )
			jPanelWizardArray = new JPanelWizard[]
			                                     {new JPanelWizardProperties1(this),
												  new JPanelWizardCheckDynamic(this),
												  new JPanelWizardCalibrating(this)};
		return jPanelWizardArray;
	}
	
	@Override
	public void start() throws Exception
	{
		JLabelProgress jlpInit = new JLabelProgress("Initialization of calibration"); //$NON-NLS-1$
		JLabelProgress jlpWarmUp = new JLabelProgress("Warming-up"); //$NON-NLS-1$
		JLabelProgress jlpBrakingDistance = new JLabelProgress("Calibrating braking distance"); //$NON-NLS-1$
		
		Logger.logln("calibrator", "Calibration in progress"); //$NON-NLS-1$ //$NON-NLS-2$
		speedStack =
			getJPanelCalibrator().getJXYPlotSpeedGraph().addSerie(Messages.getString("JSDMUFrame.Speed"),
					                                              32,
					                                              0.0);
		speedAverageStack =
			getJPanelCalibrator().getJXYPlotSpeedGraph().addSerie("average", //$NON-NLS-1$
					                                              32,
					                                              0.0);

        // The X axis is fixed to the whole sampling run; with 100 samples and 20 speed-up steps it
        // spans 1 to 120. Auto-range is turned off so the axis does not rescale as samples arrive.
        getJPanelCalibrator().getJXYPlotSpeedGraph().getXNumberAxis().setRange(1.0,
                                                                               getMaxSamplingCount()+getSpeedUpCount());
		getJPanelCalibrator().getJXYPlotSpeedGraph().getXNumberAxis().setAutoRangeIncludesZero(false);
		getJPanelCalibrator().getJXYPlotSpeedGraph().getXNumberAxis().setAutoRange(false);
		// The Y axis leaves 20 km/h of headroom above the maximum speed; with a maximum of 80 the
		// axis is 0 to 100.
		getJPanelCalibrator().getJXYPlotSpeedGraph().getYNumberAxis().setRange(0.0, getMaxSpeed()+20);
		getJPanelCalibrator().getJXYPlotSpeedGraph().getYNumberAxis().setAutoRangeIncludesZero(true);
		getJPanelCalibrator().getJXYPlotSpeedGraph().getYNumberAxis().setAutoRange(false);

		// Translucent red band (alpha 32 of 255) covering speeds from the maximum up to the top of
		// the axis, for X from 1 to 1000.
		XYBoxAnnotation box2 = new XYBoxAnnotation(
				1d,getMaxSpeed(),1000d,getMaxSpeed()+20,
		        new BasicStroke(1f),
		        new Color(255,0,0,32),new Color(255,0,0,32));
		getJPanelCalibrator().getJXYPlotSpeedGraph().getXYPlot().addAnnotation(box2);

		// The progress panel is cleared first so labels from an earlier start() do not pile up.
		getJPanelCalibrator().getJPanelProgress().removeAll();
		getJPanelCalibrator().getJPanelProgress().add(jlpInit);
		getJPanelCalibrator().getJPanelProgress().add(jlpWarmUp);
		getJPanelCalibrator().getJPanelProgress().add(jlpBrakingDistance);
		getJPanelCalibrator().getJPanelProgress().repaint();

		// Automatic range updates are disabled so the fixed bands set below stay in place. With a
		// maximum of 80, red covers 80 to 100 and yellow covers 77 to 83.
		getJPanelCalibrator().getJSpeedDial().setAutomaticUpdateOfRangeDial(false);
		getJPanelCalibrator().getJSpeedDial().setMaxSpeed(getMaxSpeed()+20);
		getJPanelCalibrator().getJSpeedDial().getRangeRedDial().setBounds(getMaxSpeed(), getMaxSpeed()+20);
		getJPanelCalibrator().getJSpeedDial().getRangeYellowDial().setBounds(getMaxSpeed()-3, getMaxSpeed()+3);
    	getJPanelCalibrator().getJSpeedDial().getRangeYellowDial().setVisible(true);

    	getJPanelCalibrator().getJPanelVmid().setVisible(true);
    	getJPanelCalibrator().setPanelCVSCard(JPanelCalibrator.CARDSPEEDTABLE);

    	// Status codes as used in this method: 3 while a phase runs, 1 on success, 2 on failure.
    	// Status 4 and grey text mark a warm-up that is skipped.
    	if (isCancelWarmup())
		{
        	jlpWarmUp.setProgressStatus(4);
			jlpWarmUp.setForeground(Color.LIGHT_GRAY);
		}
        
		// This is the last card switch, so the XY plot card is the one left showing during
		// calibration.
		getJPanelCalibrator().setPanelCVSCard(JPanelCalibrator.CARDXYPLOT);
		resetSamplingWindow(true);		
		
       	// On failure the exception text is appended to the label, so the reason stays visible in
       	// the progress list.
       	try
		{
			jlpInit.setProgressStatus(3);
			resetSamplingWindow(true);
			
            initializeDecoderSettings();
			
    		jlpInit.setProgressStatus(1);
		}
		catch ( Exception e )
		{
			Logger.logException(e);
    		jlpInit.setProgressStatus(2);
    		jlpInit.setText(jlpInit.getText()+" ["+e.toString()+"]"); //$NON-NLS-1$ //$NON-NLS-2$
		}
		// Warm-up runs only when it was not cancelled, which matches the status-4 label set above.
		if (!isCancelWarmup())
		{
    	   	try
    		{
    			jlpWarmUp.setProgressStatus(3);
    			warmUp();
    			jlpWarmUp.setProgressStatus(1);
    		}
    		catch ( Exception e )
    		{
    			Logger.logException(e);
        		jlpWarmUp.setProgressStatus(2);
        		jlpWarmUp.setText(jlpWarmUp.getText()+" ["+e.toString()+"]"); //$NON-NLS-1$ //$NON-NLS-2$
    		}
        }

       	try
    	{
			jlpBrakingDistance.setProgressStatus(3);
            // Braking calibration runs even if initialization or warm-up failed; only its own
            // exceptions are caught here.
            calibrateBrakingCV(4, 28, getBrakingDistance(), 10); 
    		jlpBrakingDistance.setProgressStatus(1);
    	}
    	catch ( Exception e )
    	{
			Logger.logException(e);
    		jlpBrakingDistance.setProgressStatus(2);
    		jlpBrakingDistance.setText(jlpBrakingDistance.getText()+" ["+e.toString()+"]"); //$NON-NLS-1$ //$NON-NLS-2$
    	}
       	
        Logger.logln("calibrator", "Calibration done"); //$NON-NLS-1$ //$NON-NLS-2$
	
        // The sampling window is reset again once all phases have finished, whether or not they
        // failed.
        resetSamplingWindow(true);		
	}
}
