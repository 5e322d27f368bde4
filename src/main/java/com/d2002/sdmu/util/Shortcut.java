package com.d2002.sdmu.util;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;

/**
 * Start-menu counterpart of BugFix6715420: under Java Web Start on Windows Vista, the uninstall
 * shortcut is given the same target as the application shortcut. On any other setup it does
 * nothing.
 */
public class Shortcut
{
	/**
	 * @param appShortcut
	 *            application shortcut, without ".LNK"; "%StartMenu%" stands for the user's start
	 *            menu folder
	 * @param uninstallShortcut
	 *            uninstall shortcut, same form
	 */
	public static void updateUninstall(String appShortcut, String uninstallShortcut)
	{
		if ((System.getProperty("jnlpx.home") == null)
				|| !System.getProperty("os.name").equalsIgnoreCase("windows vista"))
		{
			return;
		}
		String script = "var WshShell = new ActiveXObject(\"WScript.Shell\");\n";
		script += "var oApp = WshShell.CreateShortcut(" + toJScript(appShortcut) + ");\n";
		script += "var oUninstall = WshShell.CreateShortcut(" + toJScript(uninstallShortcut) + ");\n";
		script += "oUninstall.TargetPath = oApp.TargetPath;\n";
		script += "oUninstall.Save();\n";
		System.out.println(script);
		try
		{
			File jsFile = File.createTempFile("Shortcut", ".js");
			jsFile.deleteOnExit();
			BufferedWriter out = new BufferedWriter(new FileWriter(jsFile));
			out.write(script);
			out.close();
			Process process = Runtime.getRuntime().exec(
					new String[] { "C:\\Windows\\System32\\wscript.exe", "//B", jsFile.getAbsolutePath() });
			process.waitFor();
			System.out.println("Result: " + process.exitValue());
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Builds the JScript expression of the .LNK path, with %StartMenu% replaced by the special
	 * folder.
	 */
	private static String toJScript(String shortcut)
	{
		String path = "\"" + shortcut.replace("\\", "\\\\") + ".LNK\"";
		return path.replace("%StartMenu%", "\" + WshShell.SpecialFolders(\"StartMenu\") + \"");
	}
}
