/*
 * Calls private methods by reflection with boxed and null arguments, reads a generic type
 * argument, and reads display names from a static registration and from an annotated field. The
 * nested classes are the targets of these calls.
 */
package com.d2002.misc;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;

import org.junit.jupiter.api.Test;

/**
 * The reflection rules the event dispatch, the library boot and the display names rest on.
 */
class ClassesTest
{
	static class Target
	{
		/**
		 * Holds the text built by call().
		 */
		String seen;

		private String call(long l, boolean b, String s)
		{
			return seen = l + "/" + b + "/" + s;
		}

		private static int twice(int i)
		{
			return 2 * i;
		}

		private void fail() throws java.io.IOException
		{
			throw new java.io.IOException("own");
		}
	}

	static class Named
	{
		static
		{
			// Runs when the class is initialised, which registers its display name.
			Classes.registerDisplayClassName("Named class");
		}
		@DefaultName
		private String label;
	}

	static class Typed extends ArrayList<String>
	{
		private static final long serialVersionUID = 1L;
	}

	@Test
	void boxedAndNullArgumentsReachPrimitiveAndReferenceParameters() throws Exception
	{
		Target t = new Target();
		// 5L and true arrive boxed and must reach the long and boolean parameters; the null
		// argument goes to the String parameter.
		assertEquals("5/true/null", Classes.invokePrivateMethod(t, "call", 5L, true, null));
		// A static method is called through its Class object.
		assertEquals(8, Classes.invokePrivateMethod(Target.class, "twice", 4));
	}

	@Test
	void targetExceptionIsRethrownUnwrapped()
	{
		// The IOException thrown by the target method comes back as itself, not wrapped.
		assertEquals("own", assertThrows(java.io.IOException.class, () -> Classes.invokePrivateMethod(new Target(), "fail")).getMessage());
		// The variant without exceptions returns null instead of throwing.
		assertNull(Classes.invokePrivateMethodNoException(false, new Target(), "fail"));
	}

	@Test
	void genericSuperClassIsOneBasedAndNullWhenRaw()
	{
		// Index 1 means the first type argument, here String from ArrayList<String>.
		assertEquals(String.class, Classes.getGenericTypeSuperClass(Typed.class, 1));
		assertNull(Classes.getGenericTypeSuperClass(com.d2002.misc.resources.Library.class, 1));
	}

	@Test
	void displayNamesComeFromStaticBlockAndAnnotatedField()
	{
		assertEquals("Named class", Classes.getDisplayClassName(Named.class, "???"));
		assertEquals("???", Classes.getDisplayClassName(Target.class, "???"));
		Named n = new Named();
		// Fills the @DefaultName field, and the display name is then read back from it; a class
		// without such a field gets the default.
		Classes.setDefaultName(n, true, "first");
		assertEquals("first", Classes.getDisplayName(n, true, "dflt"));
		assertEquals("dflt", Classes.getDisplayName(new Target(), true, "dflt"));
	}
}
