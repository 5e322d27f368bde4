/*
 * Redirects standard output and error to an install log under the SDMU directory, then stops with
 * exit code 1 if the running Java is older than the version named in properties.xml. Otherwise it
 * writes every system property to the log and opens the installer wizard in a centered window.
 * Output is redirected first, so both the version check's result and the property dump land in the
 * log file.
 */
package com.d2002.sdmu.installer;

import com.d2002.sdmu.resources.Messages;
import com.d2002.misc.LogStream;
import com.d2002.misc.Misc;
import com.d2002.misc.Properties;

import java.awt.Dimension;
import java.io.File;
import java.io.PrintStream;
import java.net.URL;
import java.util.Enumeration;

import javax.swing.JFrame;
import javax.swing.UIManager;

/**
 * Installs newest version of SDMU (+Java) 
 */
public class Installer {

	public static void main(String[] args) {
		
		try {
			System.out.println("Piping out stream.");
			// If the directory URL cannot be turned into a file, the method returns before any UI,
			// with output still on the console.
			URL logURL = new URL(Properties.getDirectoryURL("SDMU") + "/install.log.txt");
			File logFile = new File(logURL.toURI());
			// Creates missing parent directories so the log file can be opened.
			logFile.getParentFile().mkdirs();
			PrintStream ps = new PrintStream(new LogStream(logFile.getPath()));
			System.setOut(ps);
			System.setErr(ps);
		}
		catch(Exception e) {
			
			e.printStackTrace();
			
			return;
		}
		
		// InstallParameters loads this same file the first time it is used, in the version check
		// below.
		System.out.println("Property files: " + 
				Misc.makeFileURL(
						System.getProperty("user.dir").replace("\\", "/") +
						"/properties.xml"));
		
		
		// Check needed java version:
		if(compareVersions(System.getProperty("java.version"), InstallParameters.JAVA_VER) < 0) {
			// The check above compares the numeric components one by one, so "1.10" counts as
			// higher than "1.6".
			System.out.println("Invalid java version " + System.getProperty("java.version"));
			System.exit(1);
		}
		
		// Java system properties->
		String javaSystemPropertiesDump = "";
        Enumeration propEnum = System.getProperties().keys();
        while (propEnum.hasMoreElements()) {
            Object obj = propEnum.nextElement();
            javaSystemPropertiesDump += (obj + "=" + System.getProperty(obj.toString()) + "\n");
            System.out.println(obj + "=" + System.getProperty(obj.toString()));
        }
		
		// On failure the default look and feel stays and the trace goes to the log.
		try {
			UIManager.setLookAndFeel(
					UIManager.getSystemLookAndFeelClassName());
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		JWizzardInstaller comp = new JWizzardInstaller();
		
		JFrame frame = new JFrame(Messages.getString("Installer.WizzardTitle") + " (" + "?" + ")");
		comp.setPreferredSize(new Dimension(500, 400));
		frame.setIconImage(JWizzardInstaller.logo.getImage());
		frame.add(comp);
		
        //Display the window.
        Misc.packAndCenterWindow(frame);
		frame.setVisible(true);
	}
	
	/**
	 * Each side is split on runs of non-digits, and a missing or empty part counts as 0, so
	 * "1.6.0_45" against "1.6" compares 1, 6, 0, then 45 against 0 and returns 1.
	 */
	private static int compareVersions(String a, String b) {
		String[] pa = a.split("[^0-9]+");
		String[] pb = b.split("[^0-9]+");
		for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
			long x = (i < pa.length && pa[i].length() > 0) ? Long.parseLong(pa[i]) : 0;
			long y = (i < pb.length && pb[i].length() > 0) ? Long.parseLong(pb[i]) : 0;
			if (x != y) {
				return x < y ? -1 : 1;
			}
		}
		return 0;
	}
	
}
