/*
 * Checks that one call to Logger.log reaches both a listener on the "General" log and a registered
 * ILogger, and checks that LogStream starts each written line with a date. The static
 * registrations are undone in a finally block, so they cannot affect other tests.
 */
package com.d2002.misc;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.swing.text.AttributeSet;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A message reaches the registered loggers and the "General" log, whose event carries a
 * null style; LogStream dates each line.
 */
class LoggerTest
{
	@Test
	void messageReachesLoggersAndGeneralLog()
	{
		List<String> lines = new ArrayList<String>();
		// Records the log's name, the line and the style, which lets the null style be seen as
		// "null".
		ILogListener listener = (log, type, line, style) -> lines.add(log.getName() + ":" + line + ":" + style);
		ILogger logger = new ILogger()
		{
			public void log(String category, String msg, AttributeSet style)
			{
				lines.add(category + "=" + msg);
			}

			public void logSystemMessage(String category, String msg)
			{
			}

			public void logException(boolean fatal, Throwable exception)
			{
			}
		};
		Logger.LOG.addListener(listener);
		Logger.addLogger(logger);
		try
		{
			Logger.log("t", "100%");
			// The listener's entry comes first; the General line carries the category as "(t) ",
			// and "100%" passes through unchanged.
			assertEquals(List.of("General:(t) 100%:null", "t=100%"), lines);
		}
		finally
		{
			// Logger is static, so the listener and logger are removed even when the assertion
			// fails.
			Logger.LOG.removeListener(listener);
			Logger.removeLogger(logger);
		}
	}

	@Test
	void logStreamDatesEachLine(@TempDir Path tmp) throws Exception
	{
		File file = tmp.resolve("log.txt").toFile();
		// LogStream writes to the file named by the path.
		PrintStream out = new PrintStream(new LogStream(file.getPath()));
		out.print("a\nb\n");
		out.close();
		List<String> lines = Files.readAllLines(file.toPath());
		assertEquals(2, lines.size());
		// The second line has to start with what looks like a date, with a day name, a month name
		// and a four-digit year, and end with "b".
		assertTrue(lines.get(1).matches("\\w{3} \\w{3} .* \\d{4} b"), lines.get(1));
	}
}
