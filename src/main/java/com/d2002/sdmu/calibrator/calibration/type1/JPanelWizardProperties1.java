/*
 * Shows two text fields, for maximum speed and braking distance, plus a plot of the
 * constant-deceleration braking curve they imply. prepareShowPanel fills the fields from the
 * commander metadata, falling back to 140 and 500, and draws once. The shared listener redraws on
 * action and focus events from the fields and the scale checkbox. prepareHidePanel writes both
 * values back and refuses to leave if either does not parse as an integer. Distances on the plot
 * are divided by the selected target's scale ratio when the checkbox is ticked, otherwise by that
 * of Scales.REAL.
 */
package com.d2002.sdmu.calibrator.calibration.type1;

import com.d2002.misc.ErrorBox;
import com.d2002.misc.swing2.ActionFocusListener;
import com.d2002.misc.swing2.BasicAction;
import com.d2002.misc.swing2.IActionPerformer;
import com.d2002.misc.swing2.wizard.JPanelWizardBasic;
import com.d2002.misc.swing2.xyplot.JXYPlot;
import com.d2002.misc.swing2.xyplot.StackXYSerie;
import com.d2002.sdmu.Main;
import com.d2002.sdmu.Scales;
import com.d2002.sdmu.calibrator.AbstractCalibrationFunction;
import com.d2002.sdmu.resources.Messages;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.lang.ref.WeakReference;

import javax.swing.JCheckBox;
import javax.swing.JTextField;

import org.jfree.chart.annotations.XYBoxAnnotation;

/**
 * Help the user to configure the calibration function. It passes the configuration values into the
 * metadata of the calibrator commander
 */
public class JPanelWizardProperties1 extends JPanelWizardBasic implements IActionPerformer
{
    
    private WeakReference<AbstractCalibrationFunction> calibrationWR;
    private JTextField jTextFieldMaxSpeed;
    private JTextField jTextFieldBrakingDistance;
    private JXYPlot jXYPlot;
    private JCheckBox jCheckBoxScale;

    public JPanelWizardProperties1(AbstractCalibrationFunction calibration)
    {
        this.calibrationWR = new WeakReference<AbstractCalibrationFunction>(calibration);
        this.addTitle(Messages.getString("JPanelWizardProperties1.1")); //$NON-NLS-1$
       
        this.addLabel(20,20, Messages.getString("JPanelWizardProperties1.2")); //$NON-NLS-1$
        jTextFieldMaxSpeed = this.addTextField(20,20, ""); //$NON-NLS-1$

        this.addLabel(20,20, Messages.getString("JPanelWizardProperties1.4")); //$NON-NLS-1$
        jTextFieldBrakingDistance = this.addTextField(20,20, ""); //$NON-NLS-1$
        
        jTextFieldBrakingDistance.addActionListener(listener);
        jTextFieldMaxSpeed.addActionListener(listener);
        jTextFieldBrakingDistance.addFocusListener(listener);
        jTextFieldMaxSpeed.addFocusListener(listener);

        this.add(20, 40, this.getJXYPlot());

        jCheckBoxScale = this.addCheckBox(100, 40,
            String.format(Messages.getString("JPanelWizardProperties1.6"),
                Main.getSdmuData().getSelectedSDMUTarget().getScale().toString(),
                Integer.valueOf((int)Main.getSdmuData().getSelectedSDMUTarget().getScale().getScaleRatio()))); //$NON-NLS-1$
        jCheckBoxScale.addActionListener(listener);
        
    }
    
    /**
     * Keeps the current band annotation between calls so each redraw replaces it rather than
     * stacking a new one.
     */
    private ActionFocusListener listener = new ActionFocusListener()
    {
        private XYBoxAnnotation box;

        public void actionPerformed(ActionEvent e)
        {
            // The event is never read, so prepareShowPanel can call this with null.
            int maxSpeed = Integer.valueOf(jTextFieldMaxSpeed.getText()).intValue();
            Scales scale = Main.getSdmuData().getSelectedSDMUTarget().getScale();
            if(!jCheckBoxScale.isSelected())
                scale = Scales.REAL;
            double gamma,duration;
            // Deceleration from v² / 2d, with v in km/h divided by 3.6. For v=140 and d=500:
            // 38.89² / 1000 ≈ 1.51.
            gamma = Math.pow(Integer.valueOf(jTextFieldMaxSpeed.getText()).intValue() / 3.6, 2.0)
                / (Integer.valueOf(jTextFieldBrakingDistance.getText()).intValue()*2);
            // Stopping time 2d / (v/3.6) = 7.2·d/v. For d=500 and v=140 this is about 25.7.
            duration = 7.2 * Integer.valueOf(jTextFieldBrakingDistance.getText()).intValue()
                / Integer.valueOf(jTextFieldMaxSpeed.getText()).intValue();
            // Leaves 50 distance units past the braking distance before scaling. With d=500 and a
            // ratio of 100 the axis runs from 0 to 5.5.
            getJXYPlot().getXNumberAxis().setRange(0,(Integer.valueOf(jTextFieldBrakingDistance.getText()).intValue()+50) / scale.getScaleRatio());
            getJXYPlot().getYNumberAxis().setRange(0,maxSpeed + 20);

            if(box != null)
                getJXYPlot().getXYPlot().removeAnnotation(box);
            // Shades the band from maxSpeed up to the top of the y axis, which ends at
            // maxSpeed+20.
            box = new XYBoxAnnotation(0, maxSpeed, 1000, maxSpeed + 20, new BasicStroke(1.0f),
                new Color(255, 0, 0, 32), new Color(255, 0, 0, 32));
            getJXYPlot().getXYPlot().addAnnotation(box);

            getJXYPlot().removeAllSeries();
            StackXYSerie serie = getJXYPlot().addSerie("braking distance", 32, 0); //$NON-NLS-1$
            getJXYPlot()
                .getXNumberAxis()
                .setLabel(
                    String.format(
                        Messages.getString("JPanelWizardProperties1.0"), //$NON-NLS-1$
                        Double.valueOf(gamma),
                        Double.valueOf(duration)
                    ));
            
            double s = 0;
            // Samples the curve every 10 km/h below maxSpeed. The extra sample after the loop puts
            // the end point exactly at maxSpeed and the full braking distance. For 140 the points
            // are 0,10,…,130 and then 140. For 145 they are 0,…,140 and then 145.
            for(int i=0;i<maxSpeed;i+=10)
            {
                s = Math.pow(i / 3.6, 2.0)
                    / (gamma * 2.0);
                serie.addSample(s / scale.getScaleRatio(), i);
            }
            s = Math.pow(maxSpeed / 3.6, 2.0)
                / (gamma * 2.0);
            serie.addSample(s / scale.getScaleRatio(), maxSpeed);
            
        }
    };
    
    @Override
    public void prepareShowPanel()
    {
        jTextFieldMaxSpeed.setText(Integer.toString(calibrationWR.get().getCalibrator().getCalibratorCommander().getMetaData(CalibrationFunction1.METAMAXSPEED, 140)));
        jTextFieldBrakingDistance.setText(Integer.toString(calibrationWR.get().getCalibrator().getCalibratorCommander().getMetaData(CalibrationFunction1.METABRAKINGDISTANCE, 500)));
        // Draws the plot for the freshly loaded values.
        listener.actionPerformed(null);
    }

    @Override
    public boolean prepareHidePanel()
    {
        try
        {
            // Integer.valueOf throws on empty or non-numeric text. The error is displayed and
            // false is returned instead of saving.
            calibrationWR.get().getCalibrator().getCalibratorCommander().setMetaData(CalibrationFunction1.METAMAXSPEED, Integer.valueOf(jTextFieldMaxSpeed.getText()));
            calibrationWR.get().getCalibrator().getCalibratorCommander().setMetaData(CalibrationFunction1.METABRAKINGDISTANCE, Integer.valueOf(jTextFieldBrakingDistance.getText()));
            return true;
        }
        catch(Exception e)
        {
            ErrorBox.display(e);
        }
        return false;

    }
    
    /**
     * No BasicAction is created on this panel, so there is nothing to handle.
     */
    public void actionPerformed(BasicAction action,ActionEvent e) throws Exception
    {
        
    }

    /**
     * Created lazily on first use, by the constructor or the listener, with default axis labels
     * that the listener later overwrites on the x axis.
     */
    private JXYPlot getJXYPlot()
    {
        if(jXYPlot == null)
        {
            jXYPlot = new JXYPlot();
            jXYPlot.setPreferredSize(new Dimension(400, 160));
            jXYPlot.getXNumberAxis().setLabel(Messages.getString("JPanelWizardProperties1.7")); //$NON-NLS-1$
            jXYPlot.getYNumberAxis().setLabel("km/h"); //$NON-NLS-1$
        }
        return jXYPlot;
    }

}
