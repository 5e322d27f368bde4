/*
 * Contract for an object that exposes and replaces its properties object.
 */
package com.d2002.misc.swing2.properties;

public interface IPropertiesHolder<PROPERTIES extends IProperties> {

	PROPERTIES getProperties();
	
	void setProperties(PROPERTIES properties);
	
}
