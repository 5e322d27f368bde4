package com.d2002.commandstationinterface;

import com.d2002.commandstationinterface.dcc.AbstractCommandStationInterfaceDCC;
import com.d2002.commandstationinterface.emulator.EmulatorCSI;
import com.d2002.esu.ecos.ECOSCSI;
import com.d2002.lenz.xpressnet30.XN3CSI;
import com.d2002.misc.Logger;

import java.util.ArrayList;

/**
 * The command station interface classes offered to the user, in registration order.
 */
public class CommandStationInterfaceManager {

	private static final ArrayList<Class<? extends AbstractCommandStationInterfaceDCC>> registeredClasses = new ArrayList<Class<? extends AbstractCommandStationInterfaceDCC>>();

	static {
		register(EmulatorCSI.class);
		register(XN3CSI.class);
		register(ECOSCSI.class);
	}

	/**
	 * Registers a CSI class. The class is initialised here, so the display name its static block
	 * registers is known before any list shows it.
	 */
	public static synchronized void register(Class<? extends AbstractCommandStationInterfaceDCC> clazz) {
		try {
			Class.forName(clazz.getName(), true, clazz.getClassLoader());
		} catch (ClassNotFoundException e) {
			Logger.logException(e);
		}
		if (!registeredClasses.contains(clazz)) {
			registeredClasses.add(clazz);
		}
	}

	@SuppressWarnings("unchecked")
	public static synchronized Class<? extends AbstractCommandStationInterfaceDCC>[] getRegisteredCommandStationInterfaceClass() {
		return registeredClasses.toArray(new Class[0]);
	}
}
