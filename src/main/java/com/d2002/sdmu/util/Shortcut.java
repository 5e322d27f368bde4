package com.d2002.sdmu.util;

import com.d2002.sdmu.BugFix6715420;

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
		BugFix6715420.runJScript("Shortcut", script);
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
