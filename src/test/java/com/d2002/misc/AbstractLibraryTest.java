/*
 * Checks that a library is obtained once per class, and checks the name, version, messages class
 * and text it reads from its resources.
 */
package com.d2002.misc;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import com.d2002.misc.resources.Library;

/**
 * A library boots, reads its version data and prints itself.
 */
class AbstractLibraryTest
{
	@Test
	void libraryBootsWithVersionAndNoMainClass()
	{
		AbstractLibrary<?> library = AbstractLibrary.getInstance(Library.class);
		// A second lookup for the same class returns the very same instance.
		assertSame(library, AbstractLibrary.getInstance(Library.class));
		assertEquals("Misc", library.getVersion().getName());
		assertEquals("1.0 build 1", library.getVersion().getVersionAndBuild());
		assertEquals(com.d2002.misc.resources.Messages.class, library.getMessagesClass());
		assertNull(library.getMainInstance());
		// toString joins the name, the version with its build, and the main instance, which is
		// null here.
		assertEquals("Misc 1.0 build 1 null", library.toString());
	}
}
