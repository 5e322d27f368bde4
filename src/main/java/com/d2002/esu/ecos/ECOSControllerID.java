package com.d2002.esu.ecos;

import com.d2002.commandstationinterface.dcc.DCCAddress;
import com.d2002.commandstationinterface.dcc.DCCControllerID;

/**
 * Controller identifier of the ECoS: the object id the locomotive has in the station (1000,
 * 1001...). The address only follows the decoder, so two ids are the same locomotive when their
 * object ids are equal.
 */
public class ECOSControllerID extends DCCControllerID {

	private int objectId;

	ECOSControllerID(DCCAddress address, int objectId) {
		super(address);
		this.objectId = objectId;
	}

	public int getObjectId() {
		return objectId;
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof ECOSControllerID && ((ECOSControllerID) obj).objectId == objectId;
	}

	@Override
	public int hashCode() {
		return objectId;
	}

	@Override
	public String toString() {
		return String.format("%s (%d)", super.toString(), objectId);
	}
}
