/*
 * Converts between the program's DCC types and the values an ECoS command station uses: addresses
 * as numbers and as GUI text, direction as 0 or 1, and speed step modes as protocol names. Numbers
 * below 128 are read back as MF7 and 128 to 10239 as MF14; anything outside that range throws
 * ExAddressNotSupported. A separate utility fits a picture into 190x40 and saves it as a BMP.
 */
package com.d2002.esu.ecos;

import com.d2002.commandstationinterface.dcc.DCCAddress;
import com.d2002.commandstationinterface.dcc.EDCCAddressType;
import com.d2002.commandstationinterface.dcc.EDCCDirection;
import com.d2002.commandstationinterface.dcc.EDCCSpeedStepMode;
import com.d2002.commandstationinterface.dcc.ExAddressNotSupported;
import com.d2002.commandstationinterface.messages.MessageException;
import com.d2002.misc.Misc;
import com.d2002.misc.swing2.ImageIcon2;

import java.awt.BorderLayout;
import java.awt.Color;
import java.io.File;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class ECOSHelper {
	public static final int BASE_OBJECTID=0x00000001;
	public static final int PROGTRACK_OBJECTID=0x00000005; //Programming track
	public static final int LOKMANAGER_OBJECTID=0x0000000A; // Locomotive manager
	public static final int DEVICEMANAGER_OBJECTID=0x00000014;// Device manager
	
	//System address
	public static int toSystemAddress(DCCAddress address) throws ExAddressNotSupported{
		// MF7 values are masked to 8 bits and MF14 values to 16 bits. MF14 values under 128 are
		// rejected, so toDCCAddress can recover the type from the number alone: MF14 100 throws,
		// MF14 3000 returns 3000.
		switch (address.getAddressType()) {
		case MF7:
			return address.getAddressValue()&0xFF; 
		case MF14:
			if (address.getAddressValue()<128) throw new ExAddressNotSupported(String.format("Invalid address %s",address));
			return address.getAddressValue()&0xFFFF; 
		default:
			throw new ExAddressNotSupported(String.format("Invalid address type %s",address.getAddressType()));
		}
	}
	//GUI address
	public static String toGUIAddress(DCCAddress address) throws ExAddressNotSupported{
		// Same rules as toSystemAddress, with the number returned as decimal text.
		switch (address.getAddressType()) {
		case MF7:
			return  Integer.toString(address.getAddressValue()&0xFF); 
		case MF14:
			if (address.getAddressValue()<128) throw new ExAddressNotSupported(String.format("Invalid address %s",address));
			return Integer.toString(address.getAddressValue()&0xFFFF); 
		default:
			throw new ExAddressNotSupported(String.format("Invalid address type %s",address.getAddressType()));
		}
		
	}

	//DCC address from system address
	public static DCCAddress toDCCAddress(int systemAddress) throws ExAddressNotSupported{
		// Inverse of toSystemAddress: 5 gives MF7 5, 3000 gives MF14 3000, and 10240 or more
		// throws.
		if (systemAddress<0) throw new ExAddressNotSupported();
		if (systemAddress<128) return DCCAddress.newInstance(EDCCAddressType.MF7,systemAddress);
		
		if (systemAddress<10240) return DCCAddress.newInstance(EDCCAddressType.MF14,systemAddress);
		throw new ExAddressNotSupported();
	}
	//DCC address from GUI address
	public static DCCAddress toDCCAddress(String guiAddress) throws ExAddressNotSupported{
		// Text that is not a number throws NumberFormatException from Integer.valueOf, not
		// ExAddressNotSupported.
		int address=Integer.valueOf(guiAddress);
		
		if (address<0) throw new ExAddressNotSupported("ECoS address range[1..10239]");
		if (address<128) return DCCAddress.newInstance(EDCCAddressType.MF7,address);
		if (address<10240) return DCCAddress.newInstance(EDCCAddressType.MF14,address);
		throw new ExAddressNotSupported("ECoS address range[1..10239]");
	}
	
	//Direction
	public static int toSystemDirection(EDCCDirection dir){
		// Only REVERSE maps to 1; every other direction maps to 0.
		return dir.equals(EDCCDirection.REVERSE)?1:0;
	}
	//Direction from system address
	public static EDCCDirection fromSystemDirection(int dir){
		// Only 1 reads as REVERSE; any other value, such as 2, reads as FORWARD.
		return  dir == 1 ? EDCCDirection.REVERSE : EDCCDirection.FORWARD;
	}
	
	//SpeedStepMode
	public static String toSystemSpeedStepMode(EDCCSpeedStepMode mode)throws MessageException{
		switch (mode) {
			// The returned strings carry the protocol[...] wrapper, while fromSystemSpeedStepMode
			// expects the bare name, such as DCC28.
			case STEP14: return "protocol[DCC14]";
			case STEP28: return "protocol[DCC28]";
			case STEP128: return "protocol[DCC128]";
			default:
				throw new MessageException("Unknown protocol for "+mode);
		}
	}
	
	//SpeedStepMode from ecos protocol
	public static EDCCSpeedStepMode fromSystemSpeedStepMode(String protocol) throws MessageException{
		EDCCSpeedStepMode mode=null;
		// Matching is exact and case-sensitive, so dcc28 throws.
		if (protocol.equals("DCC28")){
			mode = EDCCSpeedStepMode.STEP28;
		}else if (protocol.equals("DCC128")){
			mode = EDCCSpeedStepMode.STEP128;
		}else if (protocol.equals("DCC14")){
			mode = EDCCSpeedStepMode.STEP14;
		}else{
			throw new MessageException("Unknown SpeedStepMode for protocol "+protocol);
		}
		return mode;
	}
	
	/**
	 * Fits the image into 190x40 on a grey background, shows the original and the result, then
	 * writes a BMP next to the file with the same base name, e.g. loco.png becomes loco.bmp; a
	 * file name with no dot gets .bmp appended.
	 */
	public static void convertImage(File file)throws Exception{
		//Resizing image to the ESU format
		Color esuBackGroundColor=new Color(182,182,182);
		ImageIcon2 image=new ImageIcon2(file.toURI().toURL(),null);
		ImageIcon2 esuImage=image.resizeWithPreserveRatio(190,40, esuBackGroundColor);
		
		//Showing result
		JPanel panel=new JPanel(new BorderLayout());
		JPanel originalPanel=new JPanel(new BorderLayout());
		// The red and blue backgrounds frame each image so its bounds are visible in the preview.
		originalPanel.setBackground(Color.RED);
		originalPanel.add(new JLabel(image),BorderLayout.CENTER);
		JPanel esuPanel=new JPanel(new BorderLayout());
		esuPanel.setBackground(Color.BLUE);
		
		esuPanel.add(new JLabel(esuImage),BorderLayout.CENTER);
		panel.add(originalPanel,BorderLayout.NORTH);
		panel.add(esuPanel,BorderLayout.SOUTH);
		int w=esuImage.getIconWidth();
		int h=esuImage.getIconHeight();
		System.out.println("Image size: "+w+":"+h);
		JDialog dlg=Misc.showInDialog("", true, panel);
		dlg.setVisible(true);
		// Transparent pixels are flattened onto the same grey used for padding before saving,
		// since a BMP is written without alpha.
		esuImage.removeTransparency(esuBackGroundColor);
		// The canonical form guarantees a non-null parent even when the file was given as a bare
		// relative name.
		File canonicalFile=file.getCanonicalFile();
		String baseName=canonicalFile.getName();
		int dot=baseName.lastIndexOf('.');
		// Only the last extension is stripped, so a.b.png becomes a.b.bmp.
		if (dot>=0) baseName=baseName.substring(0,dot);
		File bmpFile=new File(canonicalFile.getParentFile(),baseName+".bmp");
		System.out.println(bmpFile);
		esuImage.save("BMP",bmpFile);
	}
}
