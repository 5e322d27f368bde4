/*
 * Loads localized UI strings into the public static String fields when the class is first used. A
 * static initializer picks a bundle name from the default locale's language and falls back to the
 * base bundle. Eclipse NLS then fills each field from the properties key of the same name.
 */
package com.d2002.misc.resources;

import com.d2002.misc.Logger;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS {
	
	private static final String BUNDLE_NAME = "com.d2002.misc.resources.messages";

	public static String OK,
			Cancel,
			Abort,
			Apply,
			Open,
			Save,
			Close,
			New,
			Edit,
			Delete,
			Copy,
			Paste,
			Cut,
			Exit,
			Menu,
			Start,
			Stop,
			Properties,
			Connect,
			Disconnect,
			Previous,
			Next,
			InternationalString_28,
			InternationalString_32,
			InternationalStringRepository_0,
			InternationalStringRepository_1,
			InternationalStringRepository_10,
			InternationalStringRepository_11,
			InternationalStringRepository_5,
			InternationalStringRepository_6,
			JPanelInternationalString_0,
			JPanelInternationalString_2,
			JPanelInternationalStringRepository_0,
			JPanelInternationalStringRepository_1,
			JPanelInternationalStringRepository_2,
			JPanelInternationalStringRepository_5;
	
	static {
		Locale loc = Locale.getDefault();
		Logger.log("nls", "NLS Local language: " + loc.getLanguage()+"\n");
		// Example: a default locale with language "fr" gives
		// "com.d2002.misc.resources.messages_fr".
		String name = BUNDLE_NAME+"_"+Locale.getDefault().getLanguage();
		try {
			// This call only checks that the language-specific bundle exists; its result is
			// dropped. On MissingResourceException the unsuffixed base name is used instead.
			ResourceBundle.getBundle(name);  
		} catch (MissingResourceException e) {
			name = BUNDLE_NAME;
		}
		
		Logger.log("nls", "NLS Bundle resource: " + name+"\n");
		initializeMessages(name, Messages.class);
	}
}
