/*
 * Connects a calibrator to the SDMU device and to a DCC command station interface (CSI), and keeps
 * calibration settings in a shared metadata store. After attach, the SDMU listener and the CSI's
 * DCC listener forward connection, data, mode, CV and speed events to the calibrator's
 * calibration. Speed, mode and CV commands go through the handler set by
 * createDCCControllerHandler, and speed and CV commands get up to three attempts each. When the
 * SDMU connector is a DemoConnector, sent speeds and CVs also drive its simulated speed and
 * acceleration.
 */
package com.d2002.sdmu.calibrator.commander.sdmu;

import com.d2002.commandstationinterface.ECommandStationInterfaceState;
import com.d2002.commandstationinterface.dcc.AbstractCommandStationInterfaceDCC;
import com.d2002.commandstationinterface.dcc.DCCAddress;
import com.d2002.commandstationinterface.dcc.DCCAddressConsist;
import com.d2002.commandstationinterface.dcc.DCCController;
import com.d2002.commandstationinterface.dcc.DCCControllerHandler;
import com.d2002.commandstationinterface.dcc.DCCSpeedAndDirection;
import com.d2002.commandstationinterface.dcc.EDCCAddressType;
import com.d2002.commandstationinterface.dcc.EDCCConfigurationVariable;
import com.d2002.commandstationinterface.dcc.EDCCControllerStatus;
import com.d2002.commandstationinterface.dcc.EDCCDirection;
import com.d2002.commandstationinterface.dcc.EDCCMode;
import com.d2002.commandstationinterface.dcc.EDCCSpeedStepMode;
import com.d2002.commandstationinterface.dcc.IDCCListener;
import com.d2002.misc.ErrorBox;
import com.d2002.misc.IMetaDataProvider;
import com.d2002.misc.Logger;
import com.d2002.misc.Misc;
import com.d2002.misc.swing2.wizard.JPanelWizard;
import com.d2002.sdmu.Main;
import com.d2002.sdmu.SDMUInformation;
import com.d2002.sdmu.SDMUListener;
import com.d2002.sdmu.SDMUTarget;
import com.d2002.sdmu.calibrator.ICalibrator;
import com.d2002.sdmu.calibrator.ICalibratorCommander;
import com.d2002.sdmu.connector.DemoConnector;
import com.d2002.sdmu.resources.Messages;

import java.awt.Color;
import java.lang.ref.WeakReference;

public class CalibratorCommanderSDMU2 implements ICalibratorCommander {

	/**
	 * Metadata keys carry this class's canonical name as a prefix, which keeps them apart from
	 * other classes' keys in the same store.
	 */
	public static final String METASELECTEDCSI = CalibratorCommanderSDMU2.class.getCanonicalName() + ".selectedcsi"; //$NON-NLS-1$

	public static final String METACSISETTINGSMAP = CalibratorCommanderSDMU2.class.getCanonicalName() + ".csisettingsmap"; //$NON-NLS-1$

	public static final String METASELECTEDADDRES = CalibratorCommanderSDMU2.class.getCanonicalName() + ".selectedaddress"; //$NON-NLS-1$

	/**
	 * Total attempts per command, not extra retries: 3 means one send plus two repeats.
	 */
	private static final int RETRY = 3;

	/**
	 * Set by attach. Until then getCalibrator dereferences null, and every forwarding callback and
	 * CSI method calls getCalibrator first.
	 */
	private WeakReference<ICalibrator> calibratorWR;

	private IMetaDataProvider metaDataProvider;

	/**
	 * Null until createDCCControllerHandler succeeds. setDCCMode, setSpeedStep,
	 * setDCCConfigurationVariable and getSpeedStep all use it.
	 */
	private DCCControllerHandler handler;

	private JPanelWizard[] jPanelWizardArray;

	public CalibratorCommanderSDMU2() {
		metaDataProvider = Main.getSdmuData();
	}

	private SDMUListener sdmuListener = new SDMUListener() {
		public void onConnectionClose(SDMUTarget target) {
			getCalibrator().getCalibration().onConnectionLost();
		}

		public void onConnectionOpen(SDMUTarget target) {
			getCalibrator().getCalibration().onConnectionRestored();
		}

		public void onConnectionOpening(SDMUTarget target) {
			getCalibrator().getCalibration().onConnectionOpening();
		}

		public void onDataReceived(SDMUInformation information, long timestamp,
				int errorCode, String msg) {
			// Only the information object is forwarded; the timestamp, error code and message are
			// dropped.
			getCalibrator().getCalibration().onSDMUInformationReceived(
					information);
		}

		public void onException(Exception ex, boolean connectionLost) {
			// The exception is only logged in orange to the calibrator log, and the connectionLost
			// flag is not used here.
			Logger.logln("calibrator", //$NON-NLS-1$
					Messages.getString("CalibratorCommanderSDMU2.3") + //$NON-NLS-1$
							ex.toString(), Misc.createSimpleAttributeSet(
							Color.orange, false, false));
		}
	};

	private IDCCListener dccListener = new IDCCListener() {
		public void onInternalException(Exception e) {
			Logger.logln("calibrator", //$NON-NLS-1$
					Messages.getString("CalibratorCommanderSDMU2.4") + //$NON-NLS-1$
							e.toString(), Misc.createSimpleAttributeSet(
							Color.orange, false, false));
		}

		// Callbacks with empty bodies ignore their events; only CV, mode and speed changes reach
		// the calibration.
		public void onDCCAddressChange(DCCController controller,
				DCCAddress address) {
		}

		public void onDCCConfigurationVariableChange(DCCController controller,
				int CV, int value, int mask) {
			getCalibrator().getCalibration().onDCCConfigurationVariableChanged(
					CV, value, mask);
		}

		public void onDCCConsistAddressChange(DCCController controller,
				DCCAddressConsist consistAddress) {
		}

		public void onDCCControllerAddedDeleted(DCCController controller,
				boolean added) {
		}

		public void onDCCControllerStatusChange(DCCController controller,
				EDCCControllerStatus status) {
		}

		public void onDCCFunctionStateChange(DCCController controller,
				int functions) {
		}

		public void onDCCHandlerAddedDeleted(DCCControllerHandler handler,
				boolean added) {
		}

		public void onDCCModeChange(EDCCMode mode) {
			getCalibrator().getCalibration().onDCCModeChanged(mode);
		}

		public void onDCCNameChange(DCCController controller, String name) {
		}

		public void onDCCSpeedAndDirectionChange(DCCController controller,
				DCCSpeedAndDirection speedAndDirection) {
			getCalibrator().getCalibration().onSpeedStepChanged(
					speedAndDirection);
		}

		public void onStateChange(ECommandStationInterfaceState state) {
		}
	};

	public void attach(ICalibrator calibrator) {
		calibratorWR = new WeakReference<ICalibrator>(calibrator);
		// Registering here means SDMU events arrive only after calibratorWR is set, and detach
		// removes the listener again.
		Main.getSdmu().addListener(sdmuListener);
	}

	public ICalibrator getCalibrator() {
		return calibratorWR.get();
	}

	/**
	 * The listener is removed last, so the close event still reaches the calibration. An exception
	 * in any step skips the remaining steps except the listener removal, and is only shown, not
	 * rethrown.
	 */
	public void detach() {
		try {
			deleteCSI();
			// The CSI type and settings chosen in this wizard are kept in the tester's metadata.
			getCalibrator().getJSDMUFrame().getCSITester().saveMetaData();
			if (Main.getSdmu().isOpen())
				Main.getSdmu().close();
			Main.getSdmuData().save();
		} catch (Exception e) {
			ErrorBox.display(e);
		} finally {
			Main.getSdmu().removeListener(sdmuListener);
		}
	}

	public JPanelWizard[] getJPanelWizardArray() {
		// Built on the first call and reused, so every later call gets the same panel instances
		// and their state.
		if (jPanelWizardArray == null)
			jPanelWizardArray = new JPanelWizard[] {
					new JPanelWizardSelectCSI(this),
					new JPanelWizardConnectCSI(this),
					new JPanelWizardSelectDCCAddress(this) };
		return jPanelWizardArray;
	}

	public void setDCCMode(EDCCMode mode) throws Exception {
		// The mode goes to the CSI of the handler's controller rather than to the handler, and it
		// is sent once with no retry.
		handler.getController().getCSI().setDCCMode(mode);
	}

	public void setSpeedStep(DCCSpeedAndDirection command) throws Exception {
		int retry = RETRY;
		while (true) {
			try {
				// The wait sits inside the try, so any exception while waiting also counts as a
				// failed attempt and the command is sent again.
				handler.setSpeedAndDirection(command);
				Misc.waitTimeout(100);
				break;
			} catch (Exception e) {
				// With RETRY at 3, the first two failures leave 2 and then 1, and both are logged
				// in red. The third failure reaches 0 and rethrows that exception.
				retry--;
				if (retry == 0)
					throw e;
				Logger.logln("calibrator", Messages //$NON-NLS-1$
						.getString("CalibratorCommanderSDMU2.5"), //$NON-NLS-1$
						Misc.createSimpleAttributeSet(Color.red, false, false),
						e.toString());
			}
		}

		// ---------------------------------------------------------------
		// Demo-Mode
		if (Main.getSdmu().getConnector() instanceof DemoConnector) {
			// Numeric value 0 stops the demo. Step n uses table entry n-1, so step 1 gives 5 and
			// step 28 gives 199.
			DemoConnector cn = (DemoConnector) (Main.getSdmu().getConnector());
			if (command.getNumericValue() == 0)
				cn.setSpeed(0);
			else
				cn.setSpeed(demoSpeedTable[command.getNumericValue() - 1]);
		}
	}

	public DCCSpeedAndDirection getSpeedStep() {
		try {
			// Read errors are logged, not thrown; the caller then gets an emergency stop in
			// 28-step mode, direction forward.
			return handler.getSpeedAndDirection();
		} catch (Exception e) {
			Logger.logException(e);
			return DCCSpeedAndDirection.buildEmergencyStop(
					EDCCSpeedStepMode.STEP28, EDCCDirection.FORWARD);
		}
	}

	public void setDCCConfigurationVariable(int CV, int value, int mask)
			throws Exception {
		int retry = RETRY;
		while (true) {
			try {
				// Uses the same three-attempt loop as setSpeedStep, with its own log message.
				handler.setConfigurationVariable(CV, value, mask);
				Misc.waitTimeout(100);
				break;
			} catch (Exception e) {
				retry--;
				if (retry == 0)
					throw e;
				Logger.logln("calibrator", Messages //$NON-NLS-1$
						.getString("CalibratorCommanderSDMU2.6"), //$NON-NLS-1$
						Misc.createSimpleAttributeSet(Color.red, false, false),
						e.toString());

			}
		}
		// ---------------------------------------------------------------
		// Demo-Mode
		if (Main.getSdmu().getConnector() instanceof DemoConnector) {
			DemoConnector cn = (DemoConnector) (Main.getSdmu().getConnector());
			// CVs 67 to 94 map to the 28 table entries. For example, writing value 40 to CV 70
			// changes entry 3, which is the speed used for step 4.
			if ((CV >= 67) && (CV <= 94))
				demoSpeedTable[CV - 67] = value;
			// Both the acceleration CV and the deceleration CV set the demo acceleration to 18
			// minus the value, so value 3 gives 15.
			if (CV == EDCCConfigurationVariable.ACCELERATION.getCvIndex())
				cn.setAcceleration(18 - value);
			if (CV == EDCCConfigurationVariable.DECELERATION.getCvIndex())
				cn.setAcceleration(18 - value);
		}
	}

	/**
	 * Demo speeds for steps 1 to 28. In demo mode setDCCConfigurationVariable overwrites these
	 * entries, and nothing here restores them.
	 */
	private int[] demoSpeedTable = new int[] { 5, 11, 18, 25,
			32, 39, 46, 53, 60, 67, 74, 81, 88, 95, 102, 108, 115, 122, 129,
			136, 143, 150, 157, 164, 171, 178, 185,
			199 };

	/**
	 * Each metadata getter and setter delegates unchanged to the provider obtained from
	 * Main.getSdmuData().
	 */
	public int getMetaData(String key, int defaultValue) {
		return metaDataProvider.getMetaData(key, defaultValue);
	}

	public boolean getMetaData(String key, boolean defaultValue) {
		return metaDataProvider.getMetaData(key, defaultValue);
	}

	public String getMetaData(String key, String defaultValue) {
		return metaDataProvider.getMetaData(key, defaultValue);
	}

	public Object getMetaData(String key, Object defaultValue) {
		return metaDataProvider.getMetaData(key, defaultValue);
	}

	public void setMetaData(String key, int value) {
		metaDataProvider.setMetaData(key, value);
	}

	public void setMetaData(String key, boolean value) {
		metaDataProvider.setMetaData(key, value);
	}

	public void setMetaData(String key, String value) {
		metaDataProvider.setMetaData(key, value);
	}

	public void setMetaData(String key, Object value) {
		metaDataProvider.setMetaData(key, value);
	}

	AbstractCommandStationInterfaceDCC buildCSI(
			Class<? extends AbstractCommandStationInterfaceDCC> clazz)
			throws InstantiationException, IllegalAccessException {
		AbstractCommandStationInterfaceDCC csi = getCalibrator()
				.getJSDMUFrame().getCSITester().buildCSI(clazz);
		// Adding the listener here routes events from a CSI built through this commander to the
		// calibration.
		csi.addListener(dccListener);
		return csi;
	}

	void deleteCSI() throws Exception {
		// The handler is released before the tester drops its CSI.
		if (handler != null)
			handler.delete();
		getCalibrator().getJSDMUFrame().getCSITester().deleteCSI();
	}

	AbstractCommandStationInterfaceDCC getCSI() throws Exception {
		AbstractCommandStationInterfaceDCC csi = getCalibrator()
				.getJSDMUFrame().getCSITester().getCSI();
		// When the tester has no CSI, one is opened here and only then is dccListener added. A CSI
		// that is already present is returned as is.
		if (csi == null) {
			getCalibrator().getJSDMUFrame().getCSITester().openCSI();
			csi = getCalibrator().getJSDMUFrame().getCSITester().getCSI();
			csi.addListener(dccListener);
		}
		return csi;
	}

	void setSelectedDCCController(DCCAddress address) {
		setMetaData(METASELECTEDADDRES, address);
	}

	DCCAddress getSelectedDCCAddress() {
		// Without a stored address, the default is MF7 address 4.
		return (DCCAddress) getMetaData(METASELECTEDADDRES, DCCAddress
				.newInstanceNoException(EDCCAddressType.MF7, 4));
	}

	void createDCCControllerHandler(DCCController controller) throws Exception {

		// Release old handler
		if (handler != null)
			handler.delete();

		// Create new DCC controller handler and request control
		handler = controller.provideHandler();
		handler.setControlLock(true);
		// If requestControl returns false, the new handler is deleted and the field is left null,
		// so the previous handler, already deleted above, is gone as well.
		if (!handler.requestControl(false)) {
			handler.delete();
			handler = null;
			throw new Exception("Controller locked by another user");
		}

	}
}
