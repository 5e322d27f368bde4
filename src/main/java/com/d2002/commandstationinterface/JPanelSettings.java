package com.d2002.commandstationinterface;

import com.d2002.misc.IMethodInvocator;
import com.d2002.misc.swing2.properties.JPanelPropertiesBasic;

/**
 * Base of the settings pages of a CSI. The properties holder invokes methods on the CSI by path
 * and name, e.g. invokeMethod("getSettings()", "getEcosHost").
 */
public abstract class JPanelSettings extends JPanelPropertiesBasic<IMethodInvocator> {

	private static final long serialVersionUID = 1L;

}
