package com.d2002.commandstationinterface.resources;

import com.d2002.misc.AbstractLibrary;

/**
 * Command station interface library; depends on the misc library.
 */
public class Library extends AbstractLibrary {
	@Override
	@SuppressWarnings("unchecked")
	public Class<? extends AbstractLibrary>[] getDependencies() {
		return new Class[] { com.d2002.misc.resources.Library.class };
	}
}
