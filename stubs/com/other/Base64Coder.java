/*
 * Stand-in for com.other.Base64Coder (a small Base64 helper class shipped outside any package registry).
 * Written from the callers over java.util.Base64.
 */
package com.other;

import java.util.Base64;

public class Base64Coder {

	/** Decodes Base64 text; line breaks in the text are ignored. */
	public static byte[] decode(String s) {
		return Base64.getMimeDecoder().decode(s);
	}

	public static char[] encode(byte[] in) {
		return Base64.getEncoder().encodeToString(in).toCharArray();
	}
}
