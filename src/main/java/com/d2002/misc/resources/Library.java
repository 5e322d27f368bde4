/*
 * Declares a library with no dependencies: getDependencies returns an empty array.
 */
package com.d2002.misc.resources;

import com.d2002.misc.AbstractLibrary;

public class Library extends AbstractLibrary {
	@Override
	public Class<? extends AbstractLibrary>[] getDependencies() {
		return new Class[]{};
	}

}
