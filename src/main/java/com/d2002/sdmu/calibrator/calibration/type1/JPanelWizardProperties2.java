/*
 * Wizard page that edits six calibration settings stored as metadata in the calibration's
 * commander: sampling count, speed-up count, precision, reset length and two flags.
 * prepareShowPanel reads each value, or a default when none is stored, into four text fields and
 * two check boxes. prepareHidePanel parses the fields, writes every value back, and reports
 * failure if any step throws. The calibration is held weakly, so it must still be reachable
 * whenever the page is shown or hidden.
 */
package com.d2002.sdmu.calibrator.calibration.type1;

import com.d2002.misc.ErrorBox;
import com.d2002.misc.swing2.BasicAction;
import com.d2002.misc.swing2.IActionPerformer;
import com.d2002.misc.swing2.wizard.JPanelWizardBasic;
import com.d2002.sdmu.calibrator.AbstractCalibrationFunction;
import com.d2002.sdmu.resources.Messages;

import java.awt.event.ActionEvent;
import java.lang.ref.WeakReference;

import javax.swing.JCheckBox;
import javax.swing.JTextField;

public class JPanelWizardProperties2 extends JPanelWizardBasic implements
		IActionPerformer {

	/**
	 * Weak reference to the calibration. get() returns null once nothing else holds the
	 * calibration strongly, and every access below goes through it.
	 */
	private WeakReference<AbstractCalibrationFunction> calibrationWR;

	private JCheckBox jCheckBoxWarmup;

	private JCheckBox jCheckBoxForceVMaxCalibration;

	private JTextField jTextFieldSamplingLength;

	private JTextField jTextFieldSpeedUpLength;

	private JTextField jTextFieldPrecision;

	private JTextField jTextFieldResetLength;

	public JPanelWizardProperties2(final AbstractCalibrationFunction calibration) {
		calibrationWR = new WeakReference<AbstractCalibrationFunction>(
				calibration);

		addTitle(Messages.getString("JPanelWizardProperties2.0")); //$NON-NLS-1$

		addLabel(20, 20, Messages.getString("JPanelWizardProperties2.1")); //$NON-NLS-1$
		// Text fields start empty and are filled only by prepareShowPanel.
		jTextFieldSamplingLength = addTextField(20, 20, ""); //$NON-NLS-1$
		addLabel(20, 20, Messages.getString("JPanelWizardProperties2.3")); //$NON-NLS-1$
		jTextFieldSpeedUpLength = addTextField(20, 20, ""); //$NON-NLS-1$
		addLabel(20, 20, Messages.getString("JPanelWizardProperties2.5")); //$NON-NLS-1$
		jTextFieldPrecision = addTextField(20, 20, ""); //$NON-NLS-1$
		addLabel(20, 20, Messages.getString("JPanelWizardProperties2.7")); //$NON-NLS-1$
		jTextFieldResetLength = addTextField(20, 20, ""); //$NON-NLS-1$
		addEmpty(20);
		// The check box labelled by message 9 holds the METACANCELWARMUP flag.
		jCheckBoxWarmup = addCheckBox(20, 20, Messages
				.getString("JPanelWizardProperties2.9")); //$NON-NLS-1$

		jCheckBoxForceVMaxCalibration = addCheckBox(20, 20, Messages
				.getString("JPanelWizardProperties2.10")); //$NON-NLS-1$
	}

	@Override
	public void prepareShowPanel() {
		// Defaults apply when no value is stored: sampling count 10, speed-up count 5, precision
		// 1.0, reset length 150, and both flags off.
		jTextFieldSamplingLength.setText(Integer.toString(calibrationWR.get()
				.getCalibrator().getCalibratorCommander().getMetaData(
						CalibrationFunction1.METASAMPLINGCOUNT, 10)));
		jTextFieldSpeedUpLength.setText(Integer.toString(calibrationWR.get()
				.getCalibrator().getCalibratorCommander().getMetaData(
						CalibrationFunction1.METASPEEDUPCOUNT, 5)));
		// Precision goes through the Object overloads, which are the only ones that take a Double.
		// The read result is therefore cast back to Double, and prepareHidePanel also stores a
		// Double.
		jTextFieldPrecision.setText(Double.toString(((Double) calibrationWR.get()
				.getCalibrator().getCalibratorCommander().getMetaData(
						CalibrationFunction1.METAPRECISION, Double.valueOf(1.0)))
				.doubleValue()));
		jTextFieldResetLength.setText(Integer.toString(calibrationWR.get()
				.getCalibrator().getCalibratorCommander().getMetaData(
						CalibrationFunction1.METARESETLENGTH, 150)));
		jCheckBoxWarmup.setSelected(calibrationWR.get().getCalibrator()
				.getCalibratorCommander().getMetaData(
						CalibrationFunction1.METACANCELWARMUP, false));
		jCheckBoxForceVMaxCalibration.setSelected(calibrationWR.get()
				.getCalibrator().getCalibratorCommander().getMetaData(
						CalibrationFunction1.METAFORCEVMAXCALIBRATION, false));
	}

	@Override
	public boolean prepareHidePanel() {
		// Values are written one by one in this order. If a field fails to parse, the values
		// written before it stay stored and the later ones keep their old values.
		try {
			calibrationWR.get().getCalibrator().getCalibratorCommander()
					.setMetaData(CalibrationFunction1.METASAMPLINGCOUNT,
							Integer.valueOf(jTextFieldSamplingLength.getText()));
			calibrationWR.get().getCalibrator().getCalibratorCommander()
					.setMetaData(CalibrationFunction1.METASPEEDUPCOUNT,
							Integer.valueOf(jTextFieldSpeedUpLength.getText()));
			calibrationWR.get().getCalibrator().getCalibratorCommander()
					.setMetaData(CalibrationFunction1.METAPRECISION,
							Double.valueOf(jTextFieldPrecision.getText()));
			calibrationWR.get().getCalibrator().getCalibratorCommander()
					.setMetaData(CalibrationFunction1.METARESETLENGTH,
							Integer.valueOf(jTextFieldResetLength.getText()));
			calibrationWR.get().getCalibrator().getCalibratorCommander()
					.setMetaData(CalibrationFunction1.METACANCELWARMUP,
							jCheckBoxWarmup.isSelected());
			calibrationWR.get().getCalibrator().getCalibratorCommander()
					.setMetaData(CalibrationFunction1.METAFORCEVMAXCALIBRATION,
							jCheckBoxForceVMaxCalibration.isSelected());

			return true;
		} catch (Exception e) {
			// Any failure, such as "abc" in a number field, is shown to the user and reported as
			// false instead of being propagated.
			ErrorBox.display(e);
			return false;
		}
	}

	public void actionPerformed(BasicAction action, ActionEvent e)
			throws Exception {
	}
}
