/*
 * Resolves image files stored beside this class into URLs for the UI. The URLs are exposed as
 * constants filled in when the class loads, plus a lookup for flag images by language code. Every
 * lookup goes through getResource, so a file that cannot be found yields a null constant rather
 * than an exception.
 */
package com.d2002.misc.resources;

import java.net.URL;

public class ResourceManager {
	
	/**
	 * Static initializers run in declaration order at class load, each calling getResource. A
	 * missing file leaves its field null, so callers must handle null URLs. The name is passed as
	 * written, so "Error64.PNG" and "error64.png" are different entries inside a JAR.
	 */
	public static final URL pngError64 = getResource("Error64.PNG");
	public static final URL pngInformation32 = getResource("Information32.PNG");
	public static final URL pngQuestion32 = getResource("Question32.PNG");
	public static final URL pngMRTMS64 = getResource("MRTMS64.PNG");
	public static final URL pngBulletRed16 = getResource("bulletRed16.png");
	public static final URL pngBulletGreen16 = getResource("bulletGreen16.png");
	public static final URL pngBulletYellow16 = getResource("bulletYellow16.png");
	public static final URL pngBulletBlue16 = getResource("bulletBlue16.png");
	public static final URL pngBulletEmpty16 = getResource("bulletEmpty16.png");
	public static final URL pngBulletTriangleRed16 = getResource("bulletTriangleRed16.png");
	public static final URL pngBulletTriangleGreen16 = getResource("bulletTriangleGreen16.png");
	public static final URL pngBulletTriangleYellow16 = getResource("bulletTriangleYellow16.png");
	public static final URL pngBulletTriangleBlue16 = getResource("bulletTriangleBlue16.png");
	public static final URL pngD200216 = getResource("D2002.16.png");
	public static final URL pngD200232 = getResource("D2002.32.png");
	public static final URL pngD200264 = getResource("D2002.64.png");
	public static final URL pngD2002128 = getResource("D2002.128.png");
	public static final URL pngDelete16 = getResource("Delete16.PNG");
	public static final URL pngCancel16 = getResource("Cancel-2-icon16.png");
	public static final URL pngErrorCircle16 = getResource("ErrorCircle-icon16.png");
	public static final URL pngOKShield16 = getResource("OKShield-icon16.png");
	public static final URL pngSearch16 = getResource("Search-icon16.png");
	public static final URL pngSearch216 = getResource("Search-2-icon16.png");
	public static final URL pngWait16 = getResource("Wait-icon16.png");
	public static final URL pngCancel32 = getResource("Cancel-2-icon32.png");
	public static final URL pngErrorCircle32 = getResource("ErrorCircle-icon32.png");
	public static final URL pngOKShield32 = getResource("OKShield-icon32.png");
	public static final URL pngSearch32 = getResource("Search-icon32.png");
	public static final URL pngSearch232 = getResource("Search-2-icon32.png");
	public static final URL pngWait32 = getResource("Wait-icon32.png");
	public static final URL pngRepository64 = getResource("Repository64.PNG");
	public static final URL pngEdit16 = getResource("Edit16.PNG");
	public static final URL pngDisk16 = getResource("Disk16.PNG");
	
	/**
	 * Class.getResource resolves a relative name against this class's package. It returns null
	 * when nothing matches.
	 */
	private static URL getResource(String URL) {
		try {
			Class resourceClass = Class.forName("com.d2002.misc.resources.ResourceManager");
			return resourceClass.getResource(URL);
		} catch (ClassNotFoundException e) {
		}
		// Reached only if the class lookup fails; the caller then gets null, the same as for a
		// missing file.
		return null;
	}
	
	/**
	 * Example: "fr" looks up "fr.png" in this package and returns null if no such flag image
	 * exists.
	 */
	public static URL pngFlag32(String lang) {
		return getResource(lang+".png");
	}

}
