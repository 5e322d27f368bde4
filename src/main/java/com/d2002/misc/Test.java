/*
 * Declares a nested enum with two constants inside an otherwise empty class.
 */
package com.d2002.misc;

public class Test {
	
	static enum titi {e1,e2};
	
}
