package com.d2002.misc;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Image;
import java.awt.SystemColor;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.CodeSource;
import java.util.ArrayList;
import java.util.UUID;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.plaf.basic.BasicHTML;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.View;

/**
 * Static helpers shared by the whole framework: byte and text conversions, timing, URLs, files and
 * small Swing utilities.
 */
public class Misc
{
	/**
	 * Line separator of the platform.
	 */
	public static final String newline = System.getProperty("line.separator");

	// ***************** Text and bytes ******************

	/**
	 * Splits a string on a separator, but not inside a quoted part. The quotes are kept.
	 */
	public static String[] split(String value, char separator, char quote)
	{
		ArrayList<String> res = new ArrayList<String>();
		StringBuilder current = new StringBuilder();
		boolean quoted = false;
		for (char c : value.toCharArray())
		{
			if (c == quote) quoted = !quoted;
			if (c == separator && !quoted)
			{
				res.add(current.toString());
				current.setLength(0);
			}
			else current.append(c);
		}
		res.add(current.toString());
		return res.toArray(new String[res.size()]);
	}

	/**
	 * Joins the non-null items with the separator.
	 */
	public static String joinDiscardNull(String separator, String[] items)
	{
		StringBuilder res = new StringBuilder();
		for (String item : items)
		{
			if (item == null) continue;
			if (res.length() > 0) res.append(separator);
			res.append(item);
		}
		return res.toString();
	}

	/**
	 * Returns the bytes as hexadecimal values separated by spaces, e.g. "01 A2 FF".
	 */
	public static String byteArrayToString(byte[] data)
	{
		return byteArrayToString(byte2Int(data));
	}

	/**
	 * Returns the values (0..255) as hexadecimal values separated by spaces, e.g. "01 A2 FF".
	 */
	public static String byteArrayToString(int[] data)
	{
		if (data == null) return "null";
		StringBuilder res = new StringBuilder();
		for (int i = 0; i < data.length; i++)
		{
			if (i > 0) res.append(' ');
			res.append(String.format("%02X", data[i] & 0xFF));
		}
		return res.toString();
	}

	/**
	 * Unsigned value of a byte.
	 */
	public static int byte2Int(byte value)
	{
		return value & 0xFF;
	}

	/**
	 * Unsigned values of the bytes.
	 */
	public static int[] byte2Int(byte[] data)
	{
		int[] res = new int[data.length];
		for (int i = 0; i < data.length; i++) res[i] = byte2Int(data[i]);
		return res;
	}

	/**
	 * Lower 8 bits of the value as a byte.
	 */
	public static byte int2Byte(int value)
	{
		return (byte) value;
	}

	/**
	 * Lower 8 bits of each value as bytes.
	 */
	public static byte[] int2Byte(int[] data)
	{
		byte[] res = new byte[data.length];
		for (int i = 0; i < data.length; i++) res[i] = int2Byte(data[i]);
		return res;
	}

	/**
	 * Copies length bytes starting at offset into a new array.
	 */
	public static byte[] resizeByteArray(byte[] data, int offset, int length)
	{
		byte[] res = new byte[length];
		System.arraycopy(data, offset, res, 0, length);
		return res;
	}

	/**
	 * Copies length values starting at offset into a new array.
	 */
	public static int[] resizeIntArray(int[] data, int offset, int length)
	{
		int[] res = new int[length];
		System.arraycopy(data, offset, res, 0, length);
		return res;
	}

	/**
	 * Returns true when bit bitNo (0 = lowest) of value is set.
	 */
	public static boolean Bit(int value, int bitNo)
	{
		return (value & (1 << bitNo)) != 0;
	}

	/**
	 * Replaces the bits of value selected by mask with those of bits.
	 */
	public static int ModifiyBits(int value, int bits, int mask)
	{
		return (value & ~mask) | (bits & mask);
	}

	/**
	 * Returns a new unique identifier.
	 */
	public static String getNewUID()
	{
		return UUID.randomUUID().toString();
	}

	/**
	 * Returns the stack trace of the exception as text (HTML when html is true), as ErrorBox does.
	 */
	public static String toString(Throwable e, boolean html)
	{
		return ErrorBox.toString(e, html);
	}

	// ***************** Run time ******************

	/**
	 * Sleeps for the given time.
	 * 
	 * @return Returns false when the thread has been interrupted during the wait, true otherwise.
	 */
	public static boolean waitTimeout(long ms)
	{
		try
		{
			Thread.sleep(ms);
			return true;
		}
		catch (InterruptedException e)
		{
			return false;
		}
	}

	/**
	 * Short pause before a step starts, so the text shown for it can be read.
	 */
	public static void waitAtLeastStart()
	{
		waitTimeout(1000);
	}

	/**
	 * Returns the throwable itself when it is a runtime exception, otherwise wrapped in one.
	 */
	public static RuntimeException makeRuntimeException(Throwable t)
	{
		if (t instanceof RuntimeException) return (RuntimeException) t;
		return new RuntimeException(t);
	}

	/**
	 * Builds a file URL from a path without percent-encoding it, so that URL.getFile() gives the path
	 * back as it is (spaces included).
	 */
	public static URL makeFileURL(String path)
	{
		return makeURL("file:" + new File(path).getAbsolutePath().replace('\\', '/'));
	}

	/**
	 * Same as new URL(spec) without the checked exception.
	 */
	public static URL makeURL(String spec)
	{
		try
		{
			return new URL(spec);
		}
		catch (MalformedURLException e)
		{
			throw makeRuntimeException(e);
		}
	}

	/**
	 * Returns the URL of the jar the class has been loaded from, or null when it does not come from
	 * a jar.
	 */
	public static URL getClassJar(Class<?> c)
	{
		CodeSource source = c.getProtectionDomain().getCodeSource();
		if (source == null || source.getLocation() == null) return null;
		return source.getLocation().getPath().toLowerCase().endsWith(".jar") ? source.getLocation() : null;
	}

	/**
	 * Starts a command line. Double quotes group words holding spaces into one argument and are
	 * removed: "\"C:\\a b\\x.exe\" -s \"c d\"" runs C:\a b\x.exe with the arguments -s and c d.
	 */
	public static void exec(String command) throws Exception
	{
		ArrayList<String> args = new ArrayList<String>();
		for (String arg : split(command.trim(), ' ', '"'))
			if (arg.length() > 0) args.add(arg.replace("\"", ""));
		new ProcessBuilder(args).inheritIO().start();
	}

	/**
	 * Moves (renames) a file or a directory. A source that does not exist is skipped.
	 */
	public static boolean moveDirectory(File from, File to)
	{
		return from.renameTo(to);
	}

	/**
	 * Copies a directory with all its content (or a single file) to the destination.
	 */
	public static void copyDirectory(File from, File to) throws IOException
	{
		if (from.isDirectory())
		{
			to.mkdirs();
			for (String name : from.list())
				copyDirectory(new File(from, name), new File(to, name));
		}
		else Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
	}

	// ***************** Swing ******************

	/**
	 * Centers the window over its owner, or on the screen when it has none.
	 */
	public static void centerWindow(Window window)
	{
		window.setLocationRelativeTo(window.getOwner());
	}

	/**
	 * Packs and centers the window.
	 */
	public static void packAndCenterWindow(Window window)
	{
		window.pack();
		centerWindow(window);
	}

	/**
	 * Creates a text style with the given foreground colour, bold and italic flags.
	 */
	public static SimpleAttributeSet createSimpleAttributeSet(Color foreground, boolean bold, boolean italic)
	{
		SimpleAttributeSet res = new SimpleAttributeSet();
		if (foreground != null) StyleConstants.setForeground(res, foreground);
		StyleConstants.setBold(res, bold);
		StyleConstants.setItalic(res, italic);
		return res;
	}

	/**
	 * Builds a dialog holding the component, with the buttons (if any) at the bottom. The dialog is
	 * packed and centered but not shown.
	 */
	public static JDialog showInDialog(String title, boolean modal, Component component, JButton... buttons)
	{
		JDialog dialog = new JDialog((Window) null, title);
		dialog.setModal(modal);
		dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		dialog.getContentPane().setLayout(new BorderLayout());
		dialog.getContentPane().add(component, BorderLayout.CENTER);
		if (buttons != null && buttons.length > 0)
		{
			JPanel panel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
			for (JButton button : buttons) panel.add(button);
			dialog.getContentPane().add(panel, BorderLayout.SOUTH);
		}
		packAndCenterWindow(dialog);
		return dialog;
	}

	/**
	 * Builds a dialog with an icon holding the component. The dialog is packed and centered but not
	 * shown.
	 */
	public static JDialog showInDialog(String title, Image icon, boolean modal, Component component)
	{
		JDialog dialog = showInDialog(title, modal, component);
		if (icon != null) dialog.setIconImage(icon);
		return dialog;
	}

	/**
	 * Builds a dialog holding the panel. options is a properties string ("a=1;b=2"): "Buttons" lists
	 * comma-separated labels, one button each, and each button closes the dialog. The dialog is
	 * packed and centered but not shown.
	 */
	public static JDialog createJDialog(JPanel panel, String title, boolean modal, String options)
	{
		String labels = new Properties(options).getProperty("Buttons", "");
		ArrayList<JButton> buttons = new ArrayList<JButton>();
		for (String label : labels.split(","))
			if (label.length() > 0) buttons.add(new JButton(label));
		final JDialog dialog = showInDialog(title, modal, panel, buttons.toArray(new JButton[buttons.size()]));
		for (JButton button : buttons)
			button.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					dialog.dispose();
				}
			});
		return dialog;
	}

	/**
	 * Sets the preferred size of a label holding HTML text: with width true, size is the fixed width
	 * and the height is what the text needs at that width; with width false, size is the fixed
	 * height.
	 */
	public static void setHtmlLabelPreferredSize(JLabel label, boolean width, int size)
	{
		View view = (View) label.getClientProperty(BasicHTML.propertyKey);
		if (view == null)
		{
			label.setPreferredSize(null);
			return;
		}
		view.setSize(width ? size : 0, width ? 0 : size);
		float w = width ? size : view.getPreferredSpan(View.X_AXIS);
		float h = view.getPreferredSpan(View.Y_AXIS);
		java.awt.Insets insets = label.getInsets();
		label.setPreferredSize(new Dimension((int) Math.ceil(w) + insets.left + insets.right,
				(int) Math.ceil(h) + insets.top + insets.bottom));
	}

	/**
	 * Strong shade of the colour, for separator lines.
	 */
	public static Color getPageColor(Color color)
	{
		return color.darker();
	}

	/**
	 * Pale tint of the colour, for the background of text fields.
	 */
	public static Color getTextColor(Color color)
	{
		return new Color(
				(color.getRed() + 4 * 255) / 5,
				(color.getGreen() + 4 * 255) / 5,
				(color.getBlue() + 4 * 255) / 5);
	}

	/**
	 * Returns a colour from its text: "#rrggbb", a java.awt.SystemColor name (e.g. "control") or a
	 * java.awt.Color name (e.g. "red").
	 */
	public static Color getSystemColor(String name)
	{
		name = name.trim();
		if (name.startsWith("#")) return Color.decode(name);
		try
		{
			return (Color) SystemColor.class.getField(name).get(null);
		}
		catch (Exception e)
		{
			throw makeRuntimeException(e);
		}
	}
}
