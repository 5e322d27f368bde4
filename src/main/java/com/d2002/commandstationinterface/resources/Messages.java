/*
 * Loads the library's localized strings once, when the class is first touched: the static block
 * settles on a bundle name, logs it, and has NLS fill the listed public static fields from that
 * bundle.
 */
package com.d2002.commandstationinterface.resources;

import com.d2002.misc.Logger;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS {

	private static final String BUNDLE_NAME = "com.d2002.commandstationinterface.resources.messages";

	/**
	 * Each field is filled from the bundle key of the same name.
	 */
	public static String EmulatorCSI_0,
			ECOSCSI_0,
			ECOSCSI_1,
			ExAddressNotSupported_0,
			ExInvalidControllerStatus_0,
			ExInvalidControllerHandlerStatus_0,
			JPanelSettingsConnection_0,
			JPanelSettingsConnection_1,
			JPanelSettingsConnection_2,
			JPanelSettingsConnection_3,
			JPanelSettingsSPP_0,
			JPanelSettingsSPP_1,
			JPanelSettingsSPP_2,
			JPanelSettingsSPP_3,
			JPanelSettingsSPP_10,
			JPanelSettingsSPP_26,
			JPanelSettingsSPP_28,
			JPanelSettingsServerLIUSB_2,
			JPanelSettingsXN_0,
			JPanelSettingsXN_1,
			JPanelSettingsXN_2,
			JPanelSettingsXN_4,
			JPanelSettingsXN_6,
			JPanelSettingsXN_20,
			JPanelSettingsXN_23,
			JPanelSettingsXN_26;

	static {
		// The bundle of the default locale's language, e.g. "messages_fr", else the base bundle.
		String name = BUNDLE_NAME + "_" + Locale.getDefault().getLanguage();
		try {
			// Only probes that the language bundle exists; the returned bundle is dropped, and NLS
			// loads the chosen name itself.
			ResourceBundle.getBundle(name);
		} catch (MissingResourceException e) {
			name = BUNDLE_NAME;
		}
		Logger.log("nls", "NLS Bundle resource: " + name + "\n");
		// Runs after the name is settled, so the fields are filled from the language bundle or the
		// base one.
		initializeMessages(name, Messages.class);
	}
}
