package com.d2002.sdmu;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStreamReader;

/**
 * On Java Web Start under Windows Vista, points shortcuts at javaws.exe in the bin folder of the
 * running runtime. On any other setup it does nothing.
 */
public class BugFix6715420 {
	/**
	 * Under Java Web Start on Windows Vista, rewrites the shortcuts so that they target javaws.exe of the running
	 * runtime.
	 * 
	 * @param jnlpName
	 *            name of the shortcut
	 * @param paths
	 *            start menu folders of the shortcuts, null for the desktop
	 */
	public static void run(String jnlpName, String... paths) {
		// The jnlpx.home property is set only when launched by Java Web Start. The OS name must
		// equal "windows vista" ignoring case, so every other Windows version is skipped.
		if ((System.getProperty("jnlpx.home") != null)
				&& (System.getProperty("os.name").equalsIgnoreCase("windows vista"))) {
			System.out.println("Fixing bug 6715420");
			// Initialisation
			String javawsPath;

			// An empty list does nothing. A null entry means the desktop shortcut.
			for (int i = 0; i < paths.length; i++) {// Les emplacement ou il faut créer les raccourcis
				// On va passer par une petite astuce; utiliser javaws depuis le runtime courant pour create le
				// raccourcis !
				javawsPath = System.getProperty("sun.boot.library.path") + "\\javaws.exe";
				updateShortcut(javawsPath, paths[i], jnlpName);

			}
		}
	}

	/**
	 * Generates a JScript file that uses WScript.Shell to create or overwrite the .LNK, then runs
	 * it with wscript in batch mode (//B), which suppresses script prompts.
	 */
	private static void updateShortcut(String javawsPath, String menuPath, String jnlpName) {
		System.out.println("Changing shortcut using script:");
		String script = "var WshShell = new ActiveXObject(\"WScript.Shell\");\n";
		if (menuPath == null) {
			// create desktop shortcut
			script += "strLink = WshShell.SpecialFolders(\"Desktop\") + \"\\\\" + jnlpName + ".LNK\";\n";
			script += "var oShellLink = WshShell.CreateShortcut(strLink);\n";
			// The backslashes are doubled because the path is placed inside a JScript string
			// literal.
			script += "oShellLink.TargetPath = \"" + javawsPath.replace("\\", "\\\\") + "\";\n";
			script += "oShellLink.Save();\n";
		} else {
			// create menu shortcut
			script += "strLink = WshShell.SpecialFolders(\"StartMenu\") + \"\\\\Programmes\\\\"
					+ menuPath.replace("\\", "\\\\") + "\\\\" + jnlpName + ".LNK\";\n";
			script += "var oShellLink = WshShell.CreateShortcut(strLink);\n";
			script += "oShellLink.TargetPath = \"" + javawsPath.replace("\\", "\\\\") + "\";\n";
			script += "oShellLink.Save();\n";
		}
		System.out.println(script);
		runJScript("BugFix6715420", script);
	}

	/**
	 * Runs the JScript with wscript in batch mode (//B) from a temporary file named after prefix, and
	 * prints its result.
	 */
	public static void runJScript(String prefix, String script) {
		try {
			File jsFile = File.createTempFile(prefix, ".js");
			// The file is removed only when the JVM exits, not after the script has run.
			jsFile.deleteOnExit();
			BufferedWriter out = new BufferedWriter(new FileWriter(jsFile));
			out.write(script);
			// The file must be closed, which flushes it, before wscript reads it.
			out.close();

			// Exécuter
			Process instsrv = Runtime.getRuntime().exec(
					"C:\\Windows\\System32\\wscript.exe //B \"" + jsFile.getAbsoluteFile().toString().replace("\\", "\\\\") + "\"");
			instsrv.waitFor();
			System.out.println("Result: " + instsrv.exitValue());
			BufferedReader br2 = new BufferedReader(new InputStreamReader(instsrv.getInputStream()));
			String ln2 = br2.readLine();
			while (ln2 != null) {
				System.out.println("    " + ln2);
				ln2 = br2.readLine();
			}

		} catch (Exception e) {
			e.printStackTrace();

		}

	}
}
