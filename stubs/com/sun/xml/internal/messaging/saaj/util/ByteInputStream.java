/*
 * Stand-in for com.sun.xml.internal.messaging.saaj.util.ByteInputStream (an internal class of the JDK's
 * SAAJ implementation, removed with it in Java 11). Written from the callers over ByteArrayInputStream.
 */
package com.sun.xml.internal.messaging.saaj.util;

import java.io.ByteArrayInputStream;

public class ByteInputStream extends ByteArrayInputStream {

	/** Reads the first length bytes of buf. */
	public ByteInputStream(byte[] buf, int length) {
		super(buf, 0, length);
	}
}
