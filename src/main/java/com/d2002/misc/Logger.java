package com.d2002.misc;

import java.awt.Color;
import java.util.ArrayList;

import javax.swing.text.AttributeSet;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

/**
 * Logger class to centralize the logging throughout all of the applications.  This class allows for the logging of
 * simple messages as well as exceptions.  By default the messages are logged to <b>stdOut</b> and into a <b>Log</b>
 * instance.
 *
 * @see Log
 * @see ILogger
 * @see ErrorBox
 */
public class Logger {
	/**
	 * Reference to the default <b>Log</b> instance associated to this class.  All of the messages passed may be
	 * found in this <b>Log</b> instance.
	 */
	public final static Log LOG = new Log("General");

	/**
	 * List of commonly used attributes for displaying information on a <b>JTextPane</b> instance.  These attributes
	 * are mainly used to enhance the readability of the messages.
	 */
	public static final SimpleAttributeSet Blue, Red, RedBold;

	/**
	 * Static block initializing the static information of this class.
	 */
	static {
		// Initializes the commonly used text styles.
		Blue = new SimpleAttributeSet();
		// Blue, Red and RedBold are single shared instances. Changing an attribute on one of them
		// changes the style of every later message that uses it.
		StyleConstants.setForeground(Blue, Color.blue);
		Red = new SimpleAttributeSet();
		StyleConstants.setForeground(Red, Color.red);
		RedBold = new SimpleAttributeSet();
		StyleConstants.setForeground(RedBold, Color.red);
		StyleConstants.setBold(RedBold, true);

		// Keep all of the currently registered <b>ILogger</b> instances for later usage.
		loggers = new ArrayList<ILogger>();
	}

	/**
	 * List of all the currently registered <b>ILogger</b> instances used to display the message and exceptions to the
	 * user.
	 */
	static ArrayList<ILogger> loggers;

	/**
	 * Logs the specified message to the most appropriate <b>ILogger</b> instances.
	 *
	 * @param category
	 *            The category to associate to the message.
	 * @param msg
	 *            The message to be logged.
	 * @param style
	 *            Specific style to be used if the output of the logger may be formatted.
	 */
	public static void log(String category, String msg, AttributeSet style) {
		// Standard output receives the bare message without the category. The Log receives it
		// prefixed, so category "net" with message "ok" is stored as "(net) ok".
		System.out.print(msg);
		// Registered loggers are notified after the Log. They receive the category and message
		// separately rather than the prefixed text.
		LOG.log("(" + category + ") " + msg, style);

		// Notify the <b>ILogger</b> instances of the logging operation.
		for (int i = 0; i < loggers.size(); i++)
			loggers.get(i).log(category, msg, style);
	}

	/**
	 * Logs the specified message to the most appropriate <b>ILogger</b> instances.  Adds a line terminator at the
	 * end of the message to be logged.
	 *
	 * @param category
	 *            The category to associate to the message.
	 * @param msg
	 *            The message to be logged.
	 * @param style
	 *            Specific style to be used if the output of the logger may be formatted.
	 */
	public static void logln(String category, String msg, AttributeSet style) {
		// The terminator is appended before delegating, so standard output, the Log and every
		// ILogger all receive it.
		log(category, msg + Misc.newline, style);
	}

	/**
	 * Logs the specified message to the most appropriate <b>ILogger</b> instances conditionally.  The message is
	 * only logged if the condition is <code>true</code> otherwise the message is logged to standard output.
	 *
	 * @param condition
	 *            Condition used to determine if the message will be logged to the <b>ILogger</b> classes.
	 * @param category
	 *            The category to associate to the message.
	 * @param msg
	 *            The message to be logged.
	 * @param style
	 *            Specific style to be used if the output of the logger may be formatted.
	 */
	public static void log(boolean condition, String category, String msg, AttributeSet style) {
		// When the condition is false, neither the Log nor any ILogger sees the message; only
		// standard output does.
		if (condition) log(category, msg, style);
		else System.out.print(msg);
	}

	/**
	 * Logs the specified message to the most appropriate <b>ILogger</b> instances conditionally.  The message is
	 * only logged if the condition is <code>true</code> otherwise the message is logged to standard output.  Adds a
	 * line terminator at the end of the message to be logged.
	 *
	 * @param condition
	 *            Condition used to determine if the message will be logged to the <b>ILogger</b> classes.
	 * @param category
	 *            The category to associate to the message.
	 * @param msg
	 *            The message to be logged.
	 * @param style
	 *            Specific style to be used if the output of the logger may be formatted.
	 */
	public static void logln(boolean condition, String category, String msg, AttributeSet style) {
		// In the false branch the message is printed to standard output with a line terminator
		// added.
		if (condition) logln(category, msg, style);
		else System.out.print(msg + Misc.newline);
	}

	/**
	 * Logs the specified message to the most appropriate <b>ILogger</b> instances.
	 *
	 * @param category
	 *            The category to associate to the message.
	 * @param msg
	 *            The message to be logged.
	 */
	public static void log(String category, String msg) {
		// The cast binds the call to the non-format overload, so msg never goes through
		// String.format and a '%' in it is kept literally.
		log(category, msg, (AttributeSet) null);
	}

	/**
	 * Logs the specified message to the most appropriate <b>ILogger</b> instances.  Adds a line terminator at the
	 * end of the message to be logged.
	 *
	 * @param category
	 *            The category to associate to the message.
	 * @param msg
	 *            The message to be logged.
	 */
	public static void logln(String category, String msg) {
		logln(category, msg, (AttributeSet) null);
	}

	/**
	 * Logs the specified message to the most appropriate <b>ILogger</b> instances conditionally.  The message is
	 * only logged if the condition is <code>true</code> otherwise the message is logged to standard output.
	 *
	 * @param condition
	 *            Condition used to determine if the message will be logged to the <b>ILogger</b> classes.
	 * @param category
	 *            The category to associate to the message.
	 * @param msg
	 *            The message to be logged.
	 */
	public static void log(boolean condition, String category, String msg) {
		log(condition, category, msg, (AttributeSet) null);
	}

	/**
	 * Logs the specified message to the most appropriate <b>ILogger</b> instances conditionally.  The message is
	 * only logged if the condition is <code>true</code> otherwise the message is logged to standard output.  Adds a
	 * line terminator at the end of the message to be logged.
	 *
	 * @param condition
	 *            Condition used to determine if the message will be logged to the <b>ILogger</b> classes.
	 * @param category
	 *            The category to associate to the message.
	 * @param msg
	 *            The message to be logged.
	 */
	public static void logln(boolean condition, String category, String msg) {
		logln(condition, category, msg, (AttributeSet) null);
	}

	/**
	 * Logs the specified message to the most appropriate <b>ILogger</b> instances.
	 *
	 * @param category
	 *            The category to associate to the message.
	 * @param msg
	 *            The message to be logged.
	 * @param style
	 *            Specific style to be used if the output of the logger may be formatted.
	 * @param o
	 *            Parameters to apply to the message using <code>String.format</code> function.
	 *
	 * @see String#format(String, Object...)
	 */
	public static void log(String category, String msg, AttributeSet style, Object... o) {
		// String.format runs before anything is logged. A malformed pattern throws before standard
		// output, the Log or any ILogger is reached.
		log(category, String.format(msg, o), style);
	}

	/**
	 * Logs the specified message to the most appropriate <b>ILogger</b> instances.  Adds a line terminator at the
	 * end of the message to be logged.
	 *
	 * @param category
	 *            The category to associate to the message.
	 * @param msg
	 *            The message to be logged.
	 * @param style
	 *            Specific style to be used if the output of the logger may be formatted.
	 * @param o
	 *            Parameters to apply to the message using <code>String.format</code> function.
	 *
	 * @see String#format(String, Object...)
	 */
	public static void logln(String category, String msg, AttributeSet style, Object... o) {
		logln(category, String.format(msg, o), style);
	}

	/**
	 * Logs the specified message to the most appropriate <b>ILogger</b> instances conditionally.  The message is
	 * only logged if the condition is <code>true</code> otherwise the message is logged to standard output.
	 *
	 * @param condition
	 *            Condition used to determine if the message will be logged to the <b>ILogger</b> classes.
	 * @param category
	 *            The category to associate to the message.
	 * @param msg
	 *            The message to be logged.
	 * @param style
	 *            Specific style to be used if the output of the logger may be formatted.
	 * @param o
	 *            Parameters to apply to the message using <code>String.format</code> function.
	 *
	 * @see String#format(String, Object...)
	 */
	public static void log(boolean condition, String category, String msg, AttributeSet style, Object... o) {
		// The message is formatted even when the condition turns out false.
		log(condition, category, String.format(msg, o), style);
	}

	/**
	 * Logs the specified message to the most appropriate <b>ILogger</b> instances conditionally.  The message is
	 * only logged if the condition is <code>true</code> otherwise the message is logged to standard output.  Adds a
	 * line terminator at the end of the message to be logged.
	 *
	 * @param condition
	 *            Condition used to determine if the message will be logged to the <b>ILogger</b> classes.
	 * @param category
	 *            The category to associate to the message.
	 * @param msg
	 *            The message to be logged.
	 * @param style
	 *            Specific style to be used if the output of the logger may be formatted.
	 * @param o
	 *            Parameters to apply to the message using <code>String.format</code> function.
	 *
	 * @see String#format(String, Object...)
	 */
	public static void logln(boolean condition, String category, String msg, AttributeSet style, Object... o) {
		logln(condition, category, String.format(msg, o), style);
	}

	/**
	 * Logs the specified message to the most appropriate <b>ILogger</b> instances.
	 *
	 * @param category
	 *            The category to associate to the message.
	 * @param msg
	 *            The message to be logged.
	 * @param o
	 *            Parameters to apply to the message using <code>String.format</code> function.
	 *
	 * @see String#format(String, Object...)
	 */
	public static void log(String category, String msg, Object... o) {
		// The formatted text goes to the two-argument overload, so it is not formatted a second
		// time. A '%' produced by an argument stays literal.
		log(category, String.format(msg, o));
	}

	/**
	 * Logs the specified message to the most appropriate <b>ILogger</b> instances.  Adds a line terminator at the
	 * end of the message to be logged.
	 *
	 * @param category
	 *            The category to associate to the message.
	 * @param msg
	 *            The message to be logged.
	 * @param o
	 *            Parameters to apply to the message using <code>String.format</code> function.
	 *
	 * @see String#format(String, Object...)
	 */
	public static void logln(String category, String msg, Object... o) {
		logln(category, String.format(msg, o));
	}

	/**
	 * Logs the specified message to the most appropriate <b>ILogger</b> instances conditionally.  The message is
	 * only logged if the condition is <code>true</code> otherwise the message is logged to standard output.
	 *
	 * @param condition
	 *            Condition used to determine if the message will be logged to the <b>ILogger</b> classes.
	 * @param category
	 *            The category to associate to the message.
	 * @param msg
	 *            The message to be logged.
	 * @param o
	 *            Parameters to apply to the message using <code>String.format</code> function.
	 *
	 * @see String#format(String, Object...)
	 */
	public static void log(boolean condition, String category, String msg, Object... o) {
		// Formatting happens before the condition is tested, so a bad pattern throws even when
		// nothing would be logged.
		log(condition, category, String.format(msg, o));
	}

	/**
	 * Logs the specified message to the most appropriate <b>ILogger</b> instances conditionally.  The message is
	 * only logged if the condition is <code>true</code> otherwise the message is logged to standard output.  Adds a
	 * line terminator at the end of the message to be logged.
	 *
	 * @param condition
	 *            Condition used to determine if the message will be logged to the <b>ILogger</b> classes.
	 * @param category
	 *            The category to associate to the message.
	 * @param msg
	 *            The message to be logged.
	 * @param o
	 *            Parameters to apply to the message using <code>String.format</code> function.
	 *
	 * @see String#format(String, Object...)
	 */
	public static void logln(boolean condition, String category, String msg, Object... o) {
		logln(condition, category, String.format(msg, o));
	}

	/**
	 * Logs a message in the "test" category and to all the registered <b>ILogger</b> instances.
	 *
	 * @param msg
	 *            Message to be logged.
	 */
	public static void testLog(String msg) {
		// The two-argument overload is used, so msg is not run through String.format.
		log("test", msg);
	}

	/**
	 * Logs a message in the "test" category and to all the registered <b>ILogger</b> instances.
	 *
	 * @param msg
	 *            Message to be logged.
	 * @param o
	 *            Parameters to apply to the message using <code>String.format</code> function.
	 */
	public static void testLog(String msg, Object... o) {
		// The array o is handed on as the format argument array itself, not wrapped as a single
		// argument.
		log("test", msg, o);
	}

	/**
	 * Logs an exception to all of the registered <b>ILogger</b> instances.
	 *
	 * @param e
	 *            The exception to be logged.
	 */
	public static void logWarning(Throwable e) {
		// Loggers are notified before any text is written, and nothing here catches their
		// exceptions. One that throws stops the remaining loggers and the text output.
		for (int i = 0; i < loggers.size(); i++)
			loggers.get(i).logException(true, e);

		// Prepares the logging of the exception.
		SimpleAttributeSet attr = new SimpleAttributeSet();
		// Orange marks warnings, while logException uses red.
		StyleConstants.setForeground(attr, Color.orange);
		// These markers go through log(), so every ILogger also receives them as text in category
		// "exception", on top of the logException(true, e) call above.
		log("exception", "<<<WARNING>>>\n", attr);

		// Logs the information of the exception.
		log("exception", e + "\n" + ErrorBox.getStackTrace(e) + "\n", attr);
		// Every nested cause follows with its own stack trace, outermost first.
		logCause(e.getCause(), attr);

		// Prepares the end of the logging of the exception.
		System.out.flush();
		log("exception", "<<<END OF WARNING>>>\n", attr);
	}

	/**
	 * Logs an exception to all of the registered <b>ILogger</b> instances.
	 *
	 * @param e
	 *            The exception to be logged.
	 */
	public static void logException(Throwable e) {
		// Notify all of the exceptions to all of the classes implementing the <b>ILogger</b> interface.
		for (int i = 0; i < loggers.size(); i++) {
			// A failing ILogger is ignored here, so the remaining loggers and the text output
			// still run.
			try {
				loggers.get(i).logException(false, e);
			} catch (Exception e1) {
				// Do nothing.
			}
		}

		// Prepares the logging of the exception.
		SimpleAttributeSet attr = new SimpleAttributeSet();
		// Same colour as Color.red.
		StyleConstants.setForeground(attr, new Color(255, 0, 0));
		log("exception", "<<<EXCEPTION>>>" + "\n", attr);

		// Logs the information of the exception.
		log("exception", e + "\n" + ErrorBox.getStackTrace(e) + "\n", attr);
		logCause(e.getCause(), attr);

		// Prepares the end of the logging of the exception.
		System.out.flush();
		log("exception", "<<<END OF EXCEPTION>>>" + "\n", attr);
	}

	/**
	 * Logs a system message to all of the registered <b>ILogger</b> instances.  A system message is defined as a
	 * simple message from the applications to the users.
	 *
	 * @param title
	 *            Title of the message to be logged.
	 * @param message
	 *            Details of the message to be logged.
	 */
	public static void logSystemMessage(String title, String message) {
		// Notify all the <b>ILogger</b> instances of the system message.
		for (int i = 0; i < loggers.size(); i++)
			loggers.get(i).logSystemMessage(title, message);

		// Only the ILogger instances receive the message body. Standard output and the Log get the
		// marker and the title only, the title under category "uma".
		log("exception", "<<<SYSTEM MESSAGE>>>\n", Blue);
		logln("uma", title, Blue);
	}

	/**
	 * Logs recursively the causes of an exception.
	 *
	 * @param t
	 *            Throwable substituting the cause of the exception.
	 * @param attr
	 *            Formatting for the logger if it is formattable.
	 */
	private static void logCause(Throwable t, SimpleAttributeSet attr) {
		// The chain ends at the first null cause.
		if (t == null) return;
		log("exception", "caused by: " + t + "\n" + ErrorBox.getStackTrace(t) + "\n", attr);
		logCause(t.getCause(), attr);
	}

	/**
	 * Add a reference for a specified class implementing the <b>ILogger</b> interface.
	 *
	 * @param logger
	 *            Instance of the specific class on which all of the logging operations will be transferred.
	 */
	public static void addLogger(ILogger logger) {
		// No duplicate check is made. A logger added twice receives every notification twice.
		loggers.add(logger);
	}

	/**
	 * Removes a specific reference for a specified class implementing the <b>ILogger</b> interface.
	 *
	 * @param logger
	 *            Instance of the specific class for which references will be destroyed.
	 */
	public static void removeLogger(ILogger logger) {
		// Only the first matching entry is removed.
		loggers.remove(logger);
	}
}
