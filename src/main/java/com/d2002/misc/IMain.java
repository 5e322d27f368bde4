/*
 * Implemented by objects that hand out an AbstractLibrary through getLibrary.
 */
package com.d2002.misc;

public interface IMain
{
	AbstractLibrary getLibrary();
}
