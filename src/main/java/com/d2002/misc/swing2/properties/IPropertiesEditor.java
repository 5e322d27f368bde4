/*
 * Contract for editing a properties object and saving it back.
 */
package com.d2002.misc.swing2.properties;

public interface IPropertiesEditor<PROPERTIES extends IProperties> {

	void editProperties(PROPERTIES properties);

	void saveProperties(PROPERTIES properties);

}
