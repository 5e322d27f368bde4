package com.d2002.commandstationinterface.dcc;

/**
 * Identifies a controller inside its CSI. This base form is the decoder address; a CSI whose
 * hardware numbers its locomotives may extend it. Re-addressing a decoder changes the identifier
 * in place (AbstractCommandStationInterfaceDCC.changeControllerIDIdentifier).
 */
public class DCCControllerID {

	private DCCAddress address;

	protected DCCControllerID(DCCAddress address) {
		this.address = address;
	}

	public DCCAddress toDCCAddress() {
		return address;
	}

	protected void setDCCAddress(DCCAddress address) {
		this.address = address;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == null || obj.getClass() != getClass()) {
			return false;
		}
		DCCAddress other = ((DCCControllerID) obj).address;
		return address == null ? other == null : address.equals(other);
	}

	@Override
	public int hashCode() {
		return address == null ? 0 : address.hashCode();
	}

	@Override
	public String toString() {
		return String.valueOf(address);
	}
}
