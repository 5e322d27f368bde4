package com.d2002.bluetooth.resources;

import com.d2002.misc.AbstractLibrary;

/**
 * Bluetooth library. The library <c>Bluetooth</c> depends on the library
 * <c>Misc</c>.
 *
 */
public class Library extends AbstractLibrary {

    @Override
    public Class<? extends AbstractLibrary>[] getDependencies() {

        // The Misc library class is the only dependency listed here.
        return new Class[]{
            com.d2002.misc.resources.Library.class
        };

    }

}
