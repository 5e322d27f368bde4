/*
 * Library descriptor that exposes its version statically and names the three library classes it
 * depends on.
 */
package com.d2002.sdmu.resources;

import com.d2002.misc.AbstractLibrary;
import com.d2002.misc.VersionControl;

public class Library extends AbstractLibrary
{
  public static VersionControl getVersionS()
  {
    // Takes the version from the instance that AbstractLibrary keeps for this class.
    return AbstractLibrary.getInstance(Library.class).getVersion();
  }

  @Override
  @SuppressWarnings("unchecked")
  public Class<? extends AbstractLibrary>[] getDependencies()
  {
    return new Class[]
    {
      com.d2002.misc.resources.Library.class,
      com.d2002.bluetooth.resources.Library.class,
      com.d2002.commandstationinterface.resources.Library.class
    };
  }
}
