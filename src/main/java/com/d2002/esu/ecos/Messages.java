package com.d2002.esu.ecos;

import com.d2002.misc.Logger;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS {

	private static final String BUNDLE_NAME = "com.d2002.esu.ecos.messages";

	/**
	 * Each field is filled from the bundle key of the same name.
	 */
	public static String ECOSCSI_0,
			ECOSCSI_1;

	static {
		// The bundle of the default locale's language, e.g. "messages_fr", else the base bundle.
		String name = BUNDLE_NAME + "_" + Locale.getDefault().getLanguage();
		try {
			ResourceBundle.getBundle(name);
		} catch (MissingResourceException e) {
			name = BUNDLE_NAME;
		}
		Logger.log("nls", "NLS Bundle resource: " + name + "\n");
		initializeMessages(name, Messages.class);
	}
}
