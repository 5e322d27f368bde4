package com.d2002.sdmu.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Streams a jar (local file or download) and copies entries out of it, reporting the share of
 * the jar read so far.
 */
public class JarResource
{
	public interface IJarResourceListener
	{
		/**
		 * @param percentage
		 *            share of the jar read, from 0 to 1
		 */
		void onDownload(double percentage);
	}

	private URL jar;
	private IJarResourceListener listener;

	public JarResource(URL jar, IJarResourceListener listener)
	{
		this.jar = jar;
		this.listener = listener;
	}

	/**
	 * Writes every file entry whose name starts with prefix into destDir, keeping the part of the
	 * name after the prefix as relative path. Existing files are overwritten.
	 */
	public void extractEntry(String prefix, File destDir) throws Exception
	{
		URLConnection connection = jar.openConnection();
		final long length = connection.getContentLengthLong();
		final long[] read = new long[1];
		InputStream counting = new FilterInputStream(connection.getInputStream())
		{
			@Override
			public int read() throws IOException
			{
				int b = super.read();
				if (b >= 0)
					read[0]++;
				return b;
			}

			@Override
			public int read(byte[] b, int off, int len) throws IOException
			{
				int n = super.read(b, off, len);
				if (n > 0)
					read[0] += n;
				return n;
			}
		};
		ZipInputStream zip = new ZipInputStream(counting);
		try
		{
			byte[] buffer = new byte[8192];
			long reported = -1;
			ZipEntry entry;
			while ((entry = zip.getNextEntry()) != null)
			{
				if (!entry.isDirectory() && entry.getName().startsWith(prefix))
				{
					File file = new File(destDir, entry.getName().substring(prefix.length()));
					if (!file.getCanonicalPath().startsWith(destDir.getCanonicalPath() + File.separator))
						throw new IOException("Entry outside target directory: " + entry.getName());
					file.getParentFile().mkdirs();
					OutputStream out = new FileOutputStream(file);
					try
					{
						int n;
						while ((n = zip.read(buffer)) > 0)
							out.write(buffer, 0, n);
					}
					finally
					{
						out.close();
					}
					System.out.println("Extracted: " + file);
				}
				// Reported at each whole percent only.
				if (listener != null && length > 0 && (100 * read[0] / length) > reported)
				{
					reported = 100 * read[0] / length;
					listener.onDownload(Math.min(1.0, read[0] / (double) length));
				}
			}
		}
		finally
		{
			zip.close();
		}
		if (listener != null)
			listener.onDownload(1.0);
	}
}
