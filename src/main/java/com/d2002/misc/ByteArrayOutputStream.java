/*
 * Adds big-endian writers on top of the standard byte buffer, so the most significant byte goes
 * first. For example, writeShort(0x1234) appends 0x12 then 0x34. A boolean becomes one byte, 0xff
 * or 0x00, and writeByte keeps only the low eight bits.
 */
package com.d2002.misc;

public class ByteArrayOutputStream extends java.io.ByteArrayOutputStream {
	public void writeBoolean(boolean data) {
		super.write(data ? 0xff : 0x00);
	}
	
	public void writeByte(int data) {
		super.write(data);
	}
	
	public void writeShort(int data) {
		super.write((data >> 8) & 0xff);
		super.write(data & 0xff);
	}

	public void writeInteger(int data) {
		super.write((data >> 24) & 0xff);
		super.write((data >> 16) & 0xff);
		super.write((data >> 8) & 0xff);
		super.write(data & 0xff);
	}

	public void writeLong(long data) {
		super.write((int)((data >> 56) & 0xff));
		super.write((int)((data >> 48) & 0xff));
		super.write((int)((data >> 40) & 0xff));
		super.write((int)((data >> 32) & 0xff));
		super.write((int)((data >> 24) & 0xff));
		super.write((int)((data >> 16) & 0xff));
		super.write((int)((data >> 8) & 0xff));
		super.write((int)(data & 0xff));
	}
}
