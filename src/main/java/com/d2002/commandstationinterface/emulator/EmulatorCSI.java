/*
 * Emulates a DCC command station entirely in memory, with no traffic to hardware: encode passes
 * bytes through, decode returns null and no unrequested messages are handled. Each emulated
 * decoder is a DecoderData record holding speed and direction, function bits and a CV array, and
 * its address is derived from those CVs rather than stored. Every controller operation (speed,
 * functions, address change, CV read and write, data load) first finds or creates the record
 * through getDecoderData, changes it, and reports back through the base class notify methods.
 * Service-track calls with no controller use the settings' decoder-on-track address instead.
 */
package com.d2002.commandstationinterface.emulator;

import com.d2002.commandstationinterface.ECommandStationInterfaceState;
import com.d2002.commandstationinterface.JPanelSettings;
import com.d2002.commandstationinterface.dcc.AbstractCommandStationInterfaceDCC;
import com.d2002.commandstationinterface.dcc.DCCAddress;
import com.d2002.commandstationinterface.dcc.DCCController;
import com.d2002.commandstationinterface.dcc.DCCControllerID;
import com.d2002.commandstationinterface.dcc.DCCSpeedAndDirection;
import com.d2002.commandstationinterface.dcc.EDCCAddressType;
import com.d2002.commandstationinterface.dcc.EDCCControllerStatus;
import com.d2002.commandstationinterface.dcc.EDCCDirection;
import com.d2002.commandstationinterface.dcc.EDCCMode;
import com.d2002.commandstationinterface.dcc.EDCCOperation;
import com.d2002.commandstationinterface.dcc.EDCCServiceMode;
import com.d2002.commandstationinterface.dcc.EDCCSpeedStepMode;
import com.d2002.commandstationinterface.dcc.ExAddressNotSupported;
import com.d2002.commandstationinterface.dcc.ExDCCFunctionNotSupported;
import com.d2002.commandstationinterface.messages.AbstractMessageIncoming;
import com.d2002.commandstationinterface.messages.MessageException;
import com.d2002.commandstationinterface.resources.Messages;
import com.d2002.lenz.xpressnet30.XN3Helper;
import com.d2002.misc.Classes;
import com.d2002.misc.Misc;
import com.d2002.misc.Stack;

import java.security.InvalidParameterException;
import java.util.ArrayList;

public class EmulatorCSI extends AbstractCommandStationInterfaceDCC<EmulatorSettings> 
{
	static
	{
		// Runs once when the class is loaded, so the display name is registered before any
		// instance exists.
		Classes.registerDisplayClassName(Messages.EmulatorCSI_0);
	}
	
	@Override
	public Class<? extends JPanelSettings>[] getPanelSettingsClasses() 
	{
		// A single settings page, the panel that edits the off-line flag and the service-track
		// decoder address.
		return new Class[]{
							JPanelSettingsEmu.class, 
							};
	}	

	
	/* (non-Javadoc)
	 * @see com.d2002.commandstationinterface.AbstractCommandStationInterface#openImpl()
	 */
	@Override
	protected void openImpl() 
	{
		Misc.waitTimeout(1000);
		
		// The off-line setting picks OFFLINE or OPEN; setOffLine applies the same rule when the
		// flag changes while the interface is not closed.
		setState(getSettings().offLine ? ECommandStationInterfaceState.OFFLINE : ECommandStationInterfaceState.OPEN);
		// Reports NORMAL on a fresh instance, since mode starts as NORMAL and getDCCModeImpl
		// replaces null with NORMAL.
		notifyOnDCCModeChange(getDCCModeImpl());										// indicate the current mode
		getLog().logln("EMU FORCERELOAD = %s",FORCERELOAD);
		
		
		// Only controller entries are created here; the decoder records for addresses 3 and 100
		// appear later, on the first getDecoderData call for each address.
		restoreControllerImpl(newControllerIDInstance(DCCAddress.newInstanceNoException(EDCCAddressType.MF7, 3)));
		restoreControllerImpl(newControllerIDInstance(DCCAddress.newInstanceNoException(EDCCAddressType.MF7, 100)));

	}
	
	@Override
	protected void closeImpl() 
	{		
		Misc.waitTimeout(1000);
		setState(ECommandStationInterfaceState.CLOSED);
	}

	/* (non-Javadoc)
	 * @see com.d2002.commandstationinterface.dcc.AbstractCommandStationInterfaceDCC#getSupportedDCCModes()
	 */
	@Override
	public long getSupportedDCCModes() 
	{
		return EDCCMode.getCode(EDCCMode.NORMAL, EDCCMode.EMERGENCY, EDCCMode.POWER_OFF, EDCCMode.SERVICE);
	}

	/* (non-Javadoc)
	 * @see com.d2002.commandstationinterface.dcc.AbstractCommandStationInterfaceDCC#getSupportedDCCOperations()
	 */
	@Override
	public long getSupportedDCCOperations() 
	{
		return EDCCOperation.getCode(EDCCOperation.addressChange,
										EDCCOperation.speedAndDirectionMF7,
										EDCCOperation.speedAndDirectionMF14,
										EDCCOperation.functionMF7,
										EDCCOperation.functionMF14,
										EDCCOperation.readCVDirectMode, 
										EDCCOperation.readCVPageMode, 
										EDCCOperation.readCVRegisterMode, 
										EDCCOperation.writeCVDirectMode, 
										EDCCOperation.writeCVPageMode, 
										EDCCOperation.writeCVRegisterMode, 
										EDCCOperation.writeCVOnMainTrack, 
										EDCCOperation.updateCVOnMainTrack 
										);
	}

	
	
	
	
	/* (non-Javadoc)
	 * @see com.d2002.commandstationinterface.AbstractCommandStationInterface#getDescription(boolean)
	 */
	@Override
	public String getDescription(boolean html) 
	{
		return Messages.EmulatorCSI_0;
	}

	/**
	 * Private, but called by name through getPropertiesHolder().invokeMethod from
	 * JPanelSettingsEmu, so renaming it breaks loading the panel.
	 */
	private boolean getOffLine() throws Exception
	{
		return getSettings().offLine;
	}
	
	private void setOffLine(boolean offLine) throws Exception
	{
		getSettings().offLine = offLine;
		// While CLOSED only the flag is stored; openImpl picks it up on the next open.
		if (!getState().equals(ECommandStationInterfaceState.CLOSED))
			setState(getSettings().offLine ? ECommandStationInterfaceState.OFFLINE : ECommandStationInterfaceState.OPEN);
	}
	
	@Override
	public int[] decode(Stack stack) throws Exception
	{
		// Nothing is ever parsed from a byte stack, because the emulator has no incoming data.
		return null;
	}

	@Override
	public int[] encode(int[] bytes) throws Exception
	{
		return bytes;
	}

	@Override
	public Class<AbstractMessageIncoming>[] getUnrequestedMessageClasses()
	{
		return null;
	}

	@Override
	public void processUnrequestedMessage(AbstractMessageIncoming msg)
	{
		// NO INCOMING MESSAGES
	}
	
	
	/**
	 * Created on first use in getDecoderData; records are only added, so a decoder's CVs, speed
	 * and functions persist for the life of this instance.
	 */
	private ArrayList<DecoderData> 	decoderList = null;
	/**
	 * Transient, so it can come back null after deserialization; getDCCModeImpl turns null back
	 * into NORMAL.
	 */
	transient EDCCMode				mode		= EDCCMode.NORMAL;
	
	/* (non-Javadoc)
	 * @see com.d2002.commandstationinterface.dcc.AbstractCommandStationInterfaceDCC#getDCCModeImpl()
	 */
	@Override
	public EDCCMode getDCCModeImpl() 
	{
		if (mode==null) mode=EDCCMode.NORMAL;
		return mode;
	}

	/* (non-Javadoc)
	 * @see com.d2002.commandstationinterface.dcc.AbstractCommandStationInterfaceDCC#setDCCModeImpl(com.d2002.commandstationinterface.dcc.EDCCMode)
	 */
	@Override
	public void setDCCModeImpl(EDCCMode mode) throws MessageException 
	{
		// Any mode is accepted and announced, with no check against getSupportedDCCModes.
		this.mode=mode;
		getLog().logln("EMU setDCCMode = %s",this.mode);
		notifyOnDCCModeChange(mode);										// indicate the current mode
	}

	
	/* (non-Javadoc)
	 * @see com.d2002.commandstationinterface.dcc.AbstractCommandStationInterfaceDCC#setDCCAddressImpl(com.d2002.commandstationinterface.dcc.DCCController, com.d2002.commandstationinterface.dcc.DCCAddress)
	 */
	@Override
	protected void setDCCAddressImpl(DCCController controller, DCCAddress address) throws ExAddressNotSupported, ExDCCFunctionNotSupported, MessageException 
	{
		getLog().logln("EMU setDCCAddressImpl (%s,%s)",controller,address);

		// The record is looked up by the controller's old address before its CVs are rewritten, so
		// the same record then answers to the new address; changeControllerIDIdentifier re-keys
		// the controller to match.
		DecoderData data = getDecoderData(controller.getControllerID().toDCCAddress(),false); // cannot change track address
		data.setDCCAddress(address);
		changeControllerIDIdentifier(controller.getControllerID(), address);			// indicate the controller has changed its controller ID 
	}

	/* (non-Javadoc)
	 * @see com.d2002.commandstationinterface.dcc.AbstractCommandStationInterfaceDCC#setDCCSpeedAndDirectionImpl(com.d2002.commandstationinterface.dcc.DCCController, com.d2002.commandstationinterface.dcc.DCCSpeedAndDirection)
	 */
	@Override
	protected void setDCCSpeedAndDirectionImpl(DCCController controller, DCCSpeedAndDirection speedAndDirection) throws MessageException 
	{
		// A decoder not yet known is created here with the defaults of DecoderData: 128 steps,
		// forward, speed 0.
		DecoderData data = getDecoderData(controller.getControllerID().toDCCAddress(),false);						// cannot change track address
		data.speedAndDirection = speedAndDirection;
		getLog().logln("EMU setDCCSpeedAndDirection(%s) = %s",controller.getControllerID().toDCCAddress(), data.speedAndDirection);
	}

	
	
	
	/* (non-Javadoc)
	 * @see com.d2002.commandstationinterface.dcc.AbstractCommandStationInterfaceDCC#setDCCFunctionStateImpl(com.d2002.commandstationinterface.dcc.DCCController, int, int)
	 */
	@Override
	public void setDCCFunctionStateImpl(DCCController controller, int functions, int mask) throws MessageException 
	{
		DecoderData data = getDecoderData(controller.getControllerID().toDCCAddress(),false);						// cannot change track address
		// Only the bits chosen by mask come from functions; the other stored function bits keep
		// their values.
		data.functionState = Misc.ModifiyBits(data.functionState, functions, mask);
		getLog().logln("EMU setDCCFunctionState(%s) = 0x%04x",controller.getControllerID().toDCCAddress(),data.functionState);
	}

	/* (non-Javadoc)
	 * @see com.d2002.commandstationinterface.dcc.AbstractCommandStationInterfaceDCC#setDCCConfigurationVariableImpl(com.d2002.commandstationinterface.dcc.DCCController, com.d2002.commandstationinterface.dcc.EDCCServiceMode, int, int, int)
	 */
	@Override
	public void setDCCConfigurationVariableImpl(DCCController controller, EDCCServiceMode mode, int CV, int value, int mask) throws MessageException 
	{
		// A null controller means the service track: mode non-null sets the service flag, so the
		// address falls back to the decoder on track, while a null controller with a null mode
		// throws MessageException. CV must be 0 to 2047 or the array access throws.
		DecoderData data = getDecoderData(controller==null ? null : controller.getControllerID().toDCCAddress(), mode!=null);						// cannot change track address
		data.CV[CV] = Misc.ModifiyBits(data.CV[CV], value, mask);
		if (controller==null)
			getLog().logln("EMU setDCCConfigurationVariable(%s) cv=%d, value=0x%02x(%d) mask=0x%02x",mode,CV,data.CV[CV],data.CV[CV],mask);
		else
			getLog().logln("EMU setDCCConfigurationVariable(%s) cv=%d, value=0x%02x(%d) mask=0x%02x",controller.getControllerID().toDCCAddress(),CV,data.CV[CV],data.CV[CV],mask);
	}

	/* (non-Javadoc)
	 * @see com.d2002.commandstationinterface.dcc.AbstractCommandStationInterfaceDCC#getDCCConfigurationVariableImpl(com.d2002.commandstationinterface.dcc.DCCController, com.d2002.commandstationinterface.dcc.EDCCServiceMode, int, int)
	 */
	@Override
	public int getDCCConfigurationVariableImpl(DCCController controller, EDCCServiceMode mode,  int CV, int mask) throws MessageException 
	{
		DecoderData data = getDecoderData(controller==null ? null : controller.getControllerID().toDCCAddress(),mode!=null);						// cannot change track address
		// Reading is only served on the service track; with a controller (main track) the call
		// throws ExDCCFunctionNotSupported. The whole stored byte is returned, and the mask only
		// appears in the log line.
		if (controller==null)
		{
			getLog().logln("EMU getDCCConfigurationVariable(%s) cv=%d, value=0x%02x(%d) mask=0x%02x",mode,CV,data.CV[CV],data.CV[CV],mask);
			return data.CV[CV];
		}
		else
			throw new ExDCCFunctionNotSupported("getDCCConfigurationVariable on main");
	}

	
	

	
	
	/**
	 * Finds the record whose CV-derived address equals address by linear search, creating and
	 * appending one if none matches. Example: the first call for MF7 3 finds nothing, builds a
	 * default record and writes address 3 into CV 1; later calls for MF7 3 return that same
	 * record.
	 */
	private DecoderData getDecoderData(DCCAddress address, boolean service) throws MessageException
	{
		if (decoderList==null) decoderList = new ArrayList<EmulatorCSI.DecoderData>();
		
		if (address==null) 
		{
			// Null is only allowed for service-mode calls, where it means the decoder on the
			// service track.
			if (!service) throw new MessageException("Null address not supported");
			DCCAddress decoderOnTrack = null;
			if (getSettings().getDecoderOnTrack()==null) throw new MessageException("no decoder on service track");
			address = getSettings().getDecoderOnTrack();									// set address of decoder on track
		}
		for (DecoderData data : decoderList)
		{
			try
			{
				// A record whose CVs no longer decode to a valid address throws here and is
				// skipped, so it can no longer be found.
				if (data.getDCCAddress().equals(address)) return data;
			}
			catch (Exception e) {}
		}
		DecoderData data = new DecoderData();
		data.setDCCAddress(address);
		decoderList.add(data);
		return data;
	}
	
	
	/**
	 * State of one emulated decoder; as an inner class each record belongs to its EmulatorCSI
	 * instance.
	 */
	class DecoderData
	{
		DCCSpeedAndDirection	speedAndDirection;
		int 					functionState;
		/**
		 * Indexed directly by CV number, so valid CV numbers are 0 to 2047.
		 */
		int						CV[]	= new int[2048];
		
		
		DecoderData()
		{
			// These defaults make a new record decode as a short MF7 address taken from CV 1,
			// since bits 7 and 5 of CV 0x1d are clear.
			CV[0x0001] = 0x03;
			CV[0x001d] = 0x00;
			CV[0x0011] = 0xc0;
			CV[0x0012] = 0x00;
			speedAndDirection = DCCSpeedAndDirection.buildFromNumericValue(EDCCSpeedStepMode.STEP128, EDCCDirection.FORWARD, 0); 
		}
		
		DCCAddress getDCCAddress() throws ExAddressNotSupported
		{
			EDCCAddressType addressType;
			// Bits 7 and 5 of CV 0x1d choose the address type: both clear gives MF7, only bit 5
			// gives MF14, only bit 7 gives BA9, and both give EA11. Example: CV 0x1d = 0x20 has
			// bit 5 set and bit 7 clear, so the address is MF14 from CVs 0x11 and 0x12.
			if (Misc.Bit( CV[0x1d],7))
			{
				if (Misc.Bit(CV[0x1d],5))
					addressType = EDCCAddressType.EA11;
				else
					addressType = EDCCAddressType.BA9;
			}
			else
			{
				if (Misc.Bit(CV[0x1d],5))
					addressType = EDCCAddressType.MF14;
				else
					addressType = EDCCAddressType.MF7;
			}
			
			// Two packet bytes are decoded from offset 0; MF7 uses only the first and leaves the
			// second 0.
			byte[] encoded = new byte[2];
			
			switch (addressType)
			{
			case MF7:
				encoded[0] = Misc.int2Byte(CV[0x01]);
				encoded[1] = 0;
				break;
			case MF14:
				encoded[1] = Misc.int2Byte(CV[0x12]);
				encoded[0] = Misc.int2Byte(CV[0x11]);
				break;
			case BA9:
				encoded[0] = Misc.int2Byte(CV[0x01]);
				encoded[1] = Misc.int2Byte(CV[0x09]);
				break;
			case EA11:
				encoded[0] = Misc.int2Byte(CV[0x01]);
				encoded[1] = Misc.int2Byte(CV[0x09]);
				break;
			// Not reachable, since addressType is always one of the four cases above.
			default:
				return null;
			}
			return DCCAddress.decodeAddressFromPacket(encoded, 0);
		}
		
		/**
		 * Inverse of getDCCAddress: the address is encoded into packet bytes, those bytes go into
		 * the CVs that getDCCAddress reads, and bits 7 and 5 of CV 0x1d are set to match while its
		 * other bits are kept by the 0xA0 mask. Example: MF14 writes value 0x20 under mask 0xA0,
		 * setting bit 5 and clearing bit 7.
		 */
		void setDCCAddress(DCCAddress address)
		{
			byte[] encoded = new byte[2];
			address.encodeAddressToPacket(encoded, 0);
			switch (address.getAddressType())
			{
			case MF7:
				CV[0x1d] = Misc.ModifiyBits(CV[0x1d],0x0000,0x0080+0x0020);
				CV[0x01] = Misc.byte2Int(encoded[0]);
				break;
			case MF14:
				CV[0x1d] = Misc.ModifiyBits(CV[0x1d],0x0020,0x0080+0x0020);
				CV[0x11] = Misc.byte2Int(encoded[0]);
				CV[0x12] = Misc.byte2Int(encoded[1]);
				break;
			case BA9:
				CV[0x1d] = Misc.ModifiyBits(CV[0x1d],0x0080,0x0080+0x0020);
				CV[0x01] = Misc.byte2Int(encoded[0]);
				CV[0x09] = Misc.byte2Int(encoded[1]);
				break;
			case EA11:
				CV[0x1d] = Misc.ModifiyBits(CV[0x1d],0x0080+0x0020,0x0080+0x0020);
				CV[0x01] = Misc.byte2Int(encoded[0]);
				CV[0x09] = Misc.byte2Int(encoded[1]);
				break;
				default:
					// Unlike the callers' MessageException, this is an unchecked exception and
					// passes straight through them.
					throw new InvalidParameterException("Invalid address "+address);
			}
		}
	}

	@Override
	protected DCCController createNewControllerImpl(DCCAddress address, String name)
	{
		// New controllers start with status NOTSUPPORTED; no decoder record is created here.
		DCCController controller = newControllerInstance(address, EDCCControllerStatus.NOTSUPPORTED);
		return controller;
	}
	
	@Override
	protected void deleteControllerImpl(DCCController controller) throws ExDCCFunctionNotSupported, MessageException 
	{
		throw new ExDCCFunctionNotSupported("deleteControllerImpl");
	}

	@Override
	protected DCCController restoreControllerImpl(DCCControllerID controllerID) 
	{
		// OFFLINE if the address can be written as GUI text, otherwise NOTSUPPORTED; the exception
		// is only used to pick the status.
		EDCCControllerStatus status = EDCCControllerStatus.OFFLINE;
		try
		{
			toGUIAddress(controllerID.toDCCAddress());
		}
		catch (Exception e)
		{
			status = EDCCControllerStatus.NOTSUPPORTED; 
		}
		DCCController controller = newControllerInstance(controllerID, status);
		notifyOnDCCAddressChange(controller, controllerID.toDCCAddress());
		return controller;
	}

	/* (non-Javadoc)
	 * @see com.d2002.commandstationinterface.dcc.AbstractCommandStationInterfaceDCC#toGUIAddress(com.d2002.commandstationinterface.dcc.DCCAddress)
	 */
	@Override
	public String toGUIAddress(DCCAddress address) throws ExAddressNotSupported 
	{
		// Address text uses the XN3Helper format in both directions, so the panel and the GUI
		// share one notation.
		return XN3Helper.toGUIAddress(address);
	}

	/* (non-Javadoc)
	 * @see com.d2002.commandstationinterface.dcc.AbstractCommandStationInterfaceDCC#toDCCAddress(java.lang.String)
	 */
	@Override
	public DCCAddress toDCCAddress(String address) throws ExAddressNotSupported 
	{
		return XN3Helper.toDCCAddress(address);
	}

	@Override
	protected void loadDCCDataImpl(DCCController controller) throws MessageException
	{
		getLog().logln("EMU loadDCCDataImpl(%s)",controller);

		// Creates the record if missing, then pushes speed, functions and the CV-derived address
		// to listeners in that order.
		DecoderData data = getDecoderData(controller.getControllerID().toDCCAddress(), false);				// cannot ask data for send of track
		notifyOnDCCSpeedAndDirectionChange(controller, data.speedAndDirection);								// tell speed and direction
		// The mask 0x00ffffff marks all lower 24 function bits as reported.
		notifyOnDCCFunctionStateChange(controller, data.functionState, 0x00ffffff);		// tell all function states
		notifyOnDCCAddressChange(controller, data.getDCCAddress());												// tell the address
	}

	/* (non-Javadoc)
	 * @see com.d2002.commandstationinterface.dcc.AbstractCommandStationInterfaceDCC#setDCCNameImpl(com.d2002.commandstationinterface.dcc.DCCController, java.lang.String)
	 */
	@Override
	protected void setDCCNameImpl(DCCController controller, String name) throws MessageException 
	{
		throw new ExDCCFunctionNotSupported("setDCCNameImpl");
	}

	/* (non-Javadoc)
	 * @see com.d2002.commandstationinterface.dcc.AbstractCommandStationInterfaceDCC#sendRawInformationToHardware(java.lang.String)
	 */
	@Override
	public int sendRawInformationToHardware(String packet) throws ExDCCFunctionNotSupported, MessageException 
	{
		throw new ExDCCFunctionNotSupported("sendRawInformationToHardware");
	}

	/* (non-Javadoc)
	 * @see com.d2002.commandstationinterface.dcc.AbstractCommandStationInterfaceDCC#requestControlImpl(com.d2002.commandstationinterface.dcc.DCCController, boolean)
	 */
	@Override
	protected boolean requestControlImpl(DCCController controller,boolean force) throws ExDCCFunctionNotSupported,MessageException 
	{
		// Every controller on the same address is set to OFFLINE status and control is always
		// granted; force is not used.
		for (DCCController controller2 : getControllers(controller.getControllerID().toDCCAddress()))
			notifyOnDCCControllerStatusChange(controller2, EDCCControllerStatus.OFFLINE);
		return true;
	}


}
