/*
 * Output stream that copies each byte to standard output and to a file truncated on open, and
 * stamps every line with the current date and time. If the file can't be opened, the error is
 * printed and output goes to standard output only.
 */
package com.d2002.misc;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Date;

public class LogStream extends OutputStream
{
	private FileOutputStream file;
	private PrintStream out;

	public LogStream(String fileName)
	{
		try
		{
			this.out = System.out;
			this.file = new FileOutputStream(fileName, false);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	private boolean bol = true;
	private int count = 0;

	@Override
	public void write(int b) throws IOException
	{
		// The stamp is written before the first byte of a line rather than right after a newline,
		// so none appears until more output follows; the file is flushed after every byte.
		if (this.bol)
		{
			byte[] date = new Date(System.currentTimeMillis()).toString().concat(" ").getBytes();

			if (this.file != null)
				this.file.write(date);
			this.out.write(date);
			this.bol = false;
			this.count = 0;
		}
		if (b == 10)
			this.bol = true;
		if (this.count > 100)
		{
			this.count = 0;
		}
		if (this.file != null)
		{
			this.file.write(b);
			this.file.flush();
		}
		this.out.write(b);
		this.count += 1;
	}

	@Override
	public void close() throws IOException
	{
		// Only the file is closed; standard output stays open.
		if (this.file != null)
			this.file.close();
	}
}
