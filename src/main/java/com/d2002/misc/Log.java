/*
 * Named log channel that echoes messages to standard output and forwards them to listeners, along
 * with a message kind and a text style. Constructing a Log registers it with the LogManager
 * singleton. Every public logging method funnels into logImpl, and the style comes from the
 * per-instance override or the shared default for that kind.
 */
package com.d2002.misc;

import java.awt.Color;
import java.util.IllegalFormatException;

import javax.swing.text.AttributeSet;

public class Log extends PersistentEventNotifier<ILogListener>
{
	/**
	 * Shared defaults that the style getters return while the matching per-instance style is null;
	 * setting an override back to null restores the default.
	 */
	public static final AttributeSet DEFAULTSTYLE = Misc.createSimpleAttributeSet(Color.BLACK, false, false);
	public static final AttributeSet EXCEPTIONSTYLE = Misc.createSimpleAttributeSet(Color.RED, true, false);
	public static final AttributeSet WARNINGSTYLE = Misc.createSimpleAttributeSet(Color.ORANGE, false, true);
	public static final AttributeSet INFORMATIONSTYLE = Misc.createSimpleAttributeSet(Color.BLUE, true, false);
	private String name;
	private AttributeSet defaultStyle;
	private AttributeSet exceptionStyle;
	private AttributeSet warningStyle;
	private AttributeSet informationStyle;

	public Log(String name)
	{
		this.name = name;
		LogManager.getInstance().addLog(this);
	}

	public String getName()
	{
		return this.name;
	}

	public AttributeSet getDefaultStyle()
	{
		return (this.defaultStyle == null ? DEFAULTSTYLE : this.defaultStyle);
	}

	public void setDefaultStyle(AttributeSet defaultStyle)
	{
		this.defaultStyle = defaultStyle;
	}

	public AttributeSet getExceptionStyle()
	{
		return (this.exceptionStyle == null ? EXCEPTIONSTYLE : this.exceptionStyle);
	}

	public void setExceptionStyle(AttributeSet exceptionStyle)
	{
		this.exceptionStyle = exceptionStyle;
	}

	public AttributeSet getWarningStyle()
	{
		return this.warningStyle == null ? WARNINGSTYLE : this.warningStyle;
	}

	public void setWarningStyle(AttributeSet warningStyle)
	{
		this.warningStyle = warningStyle;
	}

	public AttributeSet getInformationStyle()
	{
		return this.informationStyle == null ? INFORMATIONSTYLE : this.informationStyle;
	}

	public void setInformationStyle(AttributeSet informationStyle)
	{
		this.informationStyle = informationStyle;
	}

	@Override
	public void addListener(ILogListener listener)
	{
		super.addListener(listener);
	}

	@Override
	public void removeListener(ILogListener listener)
	{
		super.removeListener(listener);
	}

	public void log(String format, Object... args)
	{
		logImpl(ILogListener.ELogType.trace, format, getDefaultStyle(), args);
	}

	public void log(String format, AttributeSet style, Object... args)
	{
		logImpl(ILogListener.ELogType.trace, format, style, args);
	}

	public void logln(String format, Object... args)
	{
		// The newline is appended to the format before formatting, so it appears in both the
		// printed and the notified text.
		logImpl(ILogListener.ELogType.trace, format + "\n", getDefaultStyle(), args);
	}

	public void logln(String format, AttributeSet style, Object... args)
	{
		logImpl(ILogListener.ELogType.trace, format + "\n", style, args);
	}

	public void logException(Throwable exception)
	{
		// Exception and warning text is passed without arguments, so it never goes through
		// String.format and a '%' in it cannot break it.
		logImpl(ILogListener.ELogType.exception, ErrorBox.toString(exception, false), getExceptionStyle());
	}

	public void logWarning(Throwable exception)
	{
		logImpl(ILogListener.ELogType.warning, ErrorBox.toString(exception, false), getWarningStyle());
	}

	public void logInformation(String format, Object... args)
	{
		logImpl(ILogListener.ELogType.information, format, getInformationStyle(), args);
	}

	private void logImpl(ILogListener.ELogType type, String log, AttributeSet style, Object... args)
	{
		// Without arguments the text is used as is; with arguments it goes through String.format.
		if (args.length == 0)
		{
			System.out.print(new StringBuilder().append(">>>>").append(log).toString());
			System.out.flush();
			// Listeners get event "log" with this log, the kind, the final text and the style, in
			// that order.
			notifyEvent("log", new Object[]
			{ this, type, log, style });
		}
		else
		{
			try
			{
				System.out.print(new StringBuilder().append(">>>>").append(String.format(log, args)).toString());
				System.out.flush();
				notifyEvent("log", new Object[]
				{ this, type, String.format(log, args), style });
			}
			catch (IllegalFormatException e)
			{
				// A bad format fails before anything is printed, so the stack trace goes to
				// standard error and listeners get the raw format prefixed with "<log format
				// error>" in the exception style.
				e.printStackTrace();
				notifyEvent("log", new Object[]
				{ this, type, new StringBuilder().append("<log format error>").append(log).toString(),
						getExceptionStyle() });
			}
		}
	}
}
