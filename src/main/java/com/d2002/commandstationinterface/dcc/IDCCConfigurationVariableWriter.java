package com.d2002.commandstationinterface.dcc;

/**
 * Writes configuration variables of one decoder.
 */
public interface IDCCConfigurationVariableWriter {

	/**
	 * Sets the bits of mask in the CV to those of value.
	 */
	public void setDCCConfigurationVariable(int CV, int value, int mask) throws Exception;
}
