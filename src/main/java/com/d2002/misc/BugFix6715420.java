package com.d2002.misc;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStreamReader;

/**
 * This class fixes bug 6715420: when running under Java Web Start on Windows Vista,
 * it rewrites the shortcuts with a generated script so they target javaws.exe.
 */
public class BugFix6715420 {
	/**
	 * 
	 * @param shortcutName the new Name of Shortcut
	 * @param paths null or a path (no necessary to be absolute) for the shortcut
	 */
	public static void run(String shortcutName, String... paths) {
		// Acts only under Java Web Start (jnlpx.home set) and when os.name equals "windows vista",
		// ignoring case.
		if ((System.getProperty("jnlpx.home") == null) || //$NON-NLS-1$
			    (!System.getProperty("os.name").equalsIgnoreCase("windows vista"))) { //$NON-NLS-1$ //$NON-NLS-2$
			// No fix needed, do nothing
			return;
		}
		System.out.println("Fixing bug 6715420"); //$NON-NLS-1$
		// One shortcut is updated per path, so with no paths nothing changes. A null entry targets
		// the desktop shortcut.
		for (int i=0; i<paths.length; i++) {
			
			updateShortcut(System.getProperty("jnlpx.home")+"\\javaws.exe", paths[i], shortcutName); //$NON-NLS-1$ //$NON-NLS-2$
		}
		

	}
	
	private static void updateShortcut(String javawsPath, String menuPath, String shortcutName) {
		// Write the script
		System.out.println("Changing shortcut using script:"); //$NON-NLS-1$
		String script = "var WshShell = new ActiveXObject(\"WScript.Shell\");\n"; //$NON-NLS-1$
		// A null menuPath edits the desktop shortcut; otherwise the one under menuPath in the
		// Start Menu.
		if (menuPath == null) {
			script += "strLink = WshShell.SpecialFolders(\"Desktop\") + \"\\\\" + shortcutName + ".LNK\";\n"; //$NON-NLS-1$ //$NON-NLS-2$
		} else {
			script += "strLink = WshShell.SpecialFolders(\"StartMenu\") + \"\\\\Programmes\\\\"+menuPath.replace("\\", "\\\\")+"\\\\"+shortcutName+".LNK\";\n"; //$NON-NLS-1$ //$NON-NLS-2$
		}
		script += "var oShellLink = WshShell.CreateShortcut(strLink);\n"; //$NON-NLS-1$
		// Backslashes are doubled to stay literal inside the JScript string.
		script += "oShellLink.TargetPath = \""+javawsPath.replace("\\", "\\\\")+"\";\n"; //$NON-NLS-1$ //$NON-NLS-2$
		script += "oShellLink.Save();\n"; //$NON-NLS-1$
		System.out.println(script);
		
		// Run the script
		try {
			File temp = File.createTempFile("BugFix6715420", ".js"); //$NON-NLS-1$ //$NON-NLS-2$
			// The temp script is removed only when the JVM exits, not after it runs.
			temp.deleteOnExit();
			
			// Write the file
			BufferedWriter out = new BufferedWriter(new FileWriter(temp));
		    out.write(script);
		    out.close();
		    
		    // Run it
		    Process instsrv = Runtime.getRuntime().exec("C:\\Windows\\System32\\wscript.exe \""+temp.getAbsoluteFile().toString().replace("\\", "\\\\")+"\""); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		    // Waits for wscript to finish before reading its exit value and output.
		    instsrv.waitFor();
		    System.out.println("Result: " + instsrv.exitValue()); //$NON-NLS-1$
		    // Result
		    BufferedReader br = new BufferedReader(new InputStreamReader(instsrv.getInputStream()));
		    String ln = br.readLine();
		    while(ln != null) {
		    	System.out.println("    " + ln); //$NON-NLS-1$
		    	ln = br.readLine();
		    }
		} catch(Exception e) { 
			e.printStackTrace(); 
		}
	    
	}
}
