package com.d2002.commandstationinterface.resources;

import java.net.URL;

/**
 * Images of the command station interface library, beside this class. A missing file gives a
 * null URL.
 */
public class ResourceManager {

	public static final URL pngSerial200 = ResourceManager.class.getResource("Serial200.png");
	public static final URL pngXpressNet300 = ResourceManager.class.getResource("XpressNet300.png");

}
