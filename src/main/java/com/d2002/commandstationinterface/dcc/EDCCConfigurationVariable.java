/*
 * Maps the two known CV roles to their CV numbers, read through getCvIndex.
 */
package com.d2002.commandstationinterface.dcc;

/**
 * Configuration variables known by their role.
 */
public enum EDCCConfigurationVariable {
	ACCELERATION(3),
	DECELERATION(4);

	private int cvIndex;

	private EDCCConfigurationVariable(int cvIndex) {
		this.cvIndex = cvIndex;
	}

	public int getCvIndex() {
		return cvIndex;
	}
}
