package com.d2002.esu.ecos;

/**
 * Settings of the ECoS command station: the host of its PC interface. The getter replaces a null
 * host with the default and stores it, so setting null brings the default back on the next read.
 */
public class ECOSCSISettings {
	private static final String DEFAULTECOSHOST = "192.168.0.200";   //$NON-NLS-1$

	private String ecosHost = null;

	public String getEcosHost() {
		if (ecosHost == null) ecosHost = DEFAULTECOSHOST;
		return ecosHost;
	}
	public void setEcosHost(String ecosHost) {
		this.ecosHost = ecosHost;
	}
}
