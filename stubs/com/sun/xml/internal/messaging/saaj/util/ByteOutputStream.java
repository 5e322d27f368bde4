/*
 * Stand-in for com.sun.xml.internal.messaging.saaj.util.ByteOutputStream (an internal class of the JDK's
 * SAAJ implementation, removed with it in Java 11). Written from the callers over ByteArrayOutputStream.
 */
package com.sun.xml.internal.messaging.saaj.util;

import java.io.ByteArrayOutputStream;

public class ByteOutputStream extends ByteArrayOutputStream {

	public ByteOutputStream() {
		super();
	}
}
