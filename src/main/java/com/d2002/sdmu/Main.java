/*
 * Starts the desktop application and carries it from launch to the main window. It sends all
 * console output to a log file, moves an older data layout into the current one, then shows a
 * splash screen whose progress bar advances through each step. The steps are: load data, log
 * libraries and system properties, check Bluetooth, refresh the docs from the jar, update
 * shortcuts, create the SDMU kernel, report a version change, and open the main frame. The static
 * sdmu and sdmuData fields are shared through getters and stay null until main reaches their
 * steps.
 */
package com.d2002.sdmu;

import com.d2002.bluetooth.BTManager;
import com.d2002.bluetooth.DeviceClassDetails;
import com.d2002.misc.AbstractLibrary;
import com.d2002.sdmu.resources.Library;
import com.d2002.sdmu.resources.Messages;
import com.d2002.sdmu.util.JarResource;
import com.d2002.misc.LogStream;
import com.d2002.misc.Misc;
import com.d2002.misc.Properties;
import com.d2002.sdmu.util.Shortcut;

import java.io.File;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Enumeration;

import javax.swing.JOptionPane;
import javax.swing.SwingWorker;
import javax.swing.UIManager;

public class Main {

	private static AbstractLibrary library = null;

	public static final Properties properties = new Properties("SDMU", true);

	public static final String PROP_FIRSTSTART = "First";
	public static final String PROP_VERSION = "Version";
	public static final String PROP_SDMURECORDDIR = "RecordsPath";
	public static final String PROP_UNITS = "Units";

	private static SDMUData sdmuData = null;
	private static SDMU sdmu = null;

	public static void main(String[] args) {
		try {
			System.out.println("Piping out stream ......");
			// The log goes to log.txt in the SDMU directory; if this fails, main returns before
			// any window opens.
			URL url = new URL(Properties.getDirectoryURL("SDMU"), "log.txt");
			File file = new File(url.toURI());
			file.getParentFile().mkdirs();
			PrintStream out = new PrintStream(new LogStream(file.getPath()));
			// From here on, every later println and printStackTrace lands in the log file.
			System.setOut(out);
			System.setErr(out);
		} catch (Exception ex) {
			ex.printStackTrace();
			return;
		}

		System.out.println("Loading system default look and feel.");
		try {
			// If this fails, Swing keeps its default look and feel and startup goes on.
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		} catch (Exception e1) {
			e1.printStackTrace();
		}

		System.out.println("Checking data files location.");
		try {
			// The properties URL is not percent-encoded, so a path with spaces cannot go through toURI().
			File dirNewData = properties.getFile();
			// Migration runs only when the current properties file is missing and a properties.xml
			// sits two levels above it; the four items move into the properties file's parent
			// folder. Any exception is swallowed so startup continues.
			if (!dirNewData.exists()) {
				File dirNewResource = dirNewData.getParentFile();
				File dirOldData = dirNewData.getParentFile().getParentFile();
				File dirOldProp = new File(dirOldData, "properties.xml");
				if (dirOldProp.exists()) {
					dirNewData.getParentFile().mkdirs();
					// Move resources.
					Misc.moveDirectory(dirOldProp, dirNewData);
					Misc.moveDirectory(new File(dirOldData, "data.xml"), new File(dirNewResource, "data.xml"));
					Misc.moveDirectory(new File(dirOldData, "install.log.txt"),
							new File(dirNewResource, "install.log.txt"));
					Misc.moveDirectory(new File(dirOldData, "resources"), new File(dirNewResource, "resources"));
					// The properties were read when the class loaded, before the move.
					properties.load(properties.getURL());
				}
			}
		} catch (Exception e2) {
		}

		System.out.print("Opening SPLASH window: ");
		JSDMUSplash splash = new JSDMUSplash();
		splash.getJProgressBarInit().setStringPainted(true);
		splash.getJProgressBarInit().setString(Messages.getString("Main.ReadProperty"));
		// The bar moves 10, 15, 20, then 20 to 80 while the docs download, then 80, 90 and 100.
		splash.getJProgressBarInit().setValue(10);

		// 2-Load data
		System.out.print("Loading data: ");
		try {
			// On failure sdmuData stays null and an error dialog is shown, but startup continues;
			// SDMU.open checks for null before using it.
			sdmuData = SDMUData.load(properties, new URL(Properties.getDirectoryURL("SDMU"),
					"data.xml"));
			System.out.println("Done");
		} catch (Exception e) {
			System.err.println("General exception during loading of application data");
			e.printStackTrace();
			JOptionPane.showMessageDialog(null, "General exception during loading of application data",
					String.format(Messages.getString("JSDMUFrame.Title"),
							AbstractLibrary.getInstance(Library.class).getVersion()), JOptionPane.ERROR_MESSAGE);
		}

		// get the library version
		library = AbstractLibrary.getInstance(Library.class);
		System.out.println(
				new StringBuilder("Running SDMU version ").append(library.getVersion().getVersionAndBuild()).toString());
		String infos = "";
		// Each loaded library adds one line ending in <br>, and the splash label shows the lines
		// as HTML.
		for (AbstractLibrary abstractLibrary : AbstractLibrary.getLoadedLibraries()) {
			infos += String.format("[%s] %s (%s)", abstractLibrary.getVersion().getName(),
					abstractLibrary.getVersion().getDescription(), abstractLibrary.getVersion().getVersionAndBuild())
					+ "<br>";
			System.out.println(abstractLibrary);
		}
		splash.getJLabelPicture().setText("<html>" + infos);

		// 4-list system properties
		System.out.println("");
		System.out.println("Listing SYSTEM properties.");
		Enumeration<Object> en = System.getProperties().keys();
		Object o;
		while (en.hasMoreElements()) {
			o = en.nextElement();
			System.out.println(o + "=" + System.getProperty(o.toString()));
		}

		// 5-Start bluetooth
		System.out.print("Starting bluetooth: ");
		splash.getJProgressBarInit().setString(Messages.getString("Main.BTInitialisation"));
		splash.getJProgressBarInit().setValue(15);
		// The result is not used here.
		BTManager.getInstance().isBluetoothTurnedOn();
		DeviceClassDetails.Uncategorized.setIcon(JSDMUWizard.logo);
		splash.setAlwaysOnTop(false);

		// 6-Extract docs from jar.
		System.out.print("Checking JAR: ");
		splash.getJProgressBarInit().setValue(20);
		splash.getJProgressBarInit().setString(Messages.getString("Main.ExtractDocs"));
		try {
			URL urlJar = Misc.getClassJar(Main.class);
			// When no jar is found for Main, a fixed download address is used instead.
			if (urlJar == null) {
				urlJar = new URL("http://localhost/D2002/download/SDMU/jar/SDMU.jar");
			}
			System.out.println("JAR url: " + urlJar);
			URLConnection connection = urlJar.openConnection();
			System.out.println("Server date: " + connection.getLastModified());
			System.out.println("Local date: " + Long.valueOf(properties.getProperty("jar.lastmodified", "0")));
			// The stored date defaults to 0, so the first run extracts whenever the connection
			// reports a positive date. The new date is saved before extraction, so extraction
			// repeats only after the jar date changes again.
			if (Long.valueOf(properties.getProperty("jar.lastmodified", "0")) < connection.getLastModified()) {
				System.out.println("JAR has been updated.");
				properties.setProperty("jar.lastmodified", Long.toString(connection.getLastModified()));
				properties.save();

				// Copy docs from jar.
				JarResource.IJarResourceListener listener = new JarResource.IJarResourceListener() {
					@Override
					public void onDownload(double percentage) {
						System.out.print(String.format("Downloading %d \r", (int) (percentage * 100)));
						// The percentage runs from 0 to 1 and maps onto 20 to 80 on the bar; for
						// example, 0.5 gives 20 + 30 = 50.
						splash.getJProgressBarInit().setValue((int) (20 + 60 * percentage));
					}
				};
				JarResource jar = new JarResource(urlJar, listener);
				// The docs land in resources/docs beside the properties file, which is where
				// displayHelp opens guide.htm.
				jar.extractEntry("com/d2002/sdmu/docs/", new File(properties.getFile().getParentFile(), "resources/docs"));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		
		//8-Bugfix6715420
		System.out.print("Checking java version: ");
		splash.getJProgressBarInit().setValue(80);
		splash.getJProgressBarInit().setString(Messages.getString("Main.UpdateShortcut"));
		System.out.print(System.getProperty("java.version"));
		int updateVersion = 0;
		try {
			// For "1.6.0_03", the part after "_" is "03", which gives 3. A version without "_"
			// throws here and leaves 0.
			updateVersion = Integer.valueOf(System.getProperty("java.version").split("_")[1]);
		} catch (Exception e) {
		}
		System.out.println(" " + updateVersion + " ("+Double.valueOf(System.getProperty("java.specification.version"))+")");
		System.out.println("Running BugFix6715420: ");
		// Java 1.6 with update 3 or lower gets the hyphenated shortcut folder; every other runtime
		// gets the nested folder.
		if ((updateVersion<=3)&&Double.valueOf(System.getProperty("java.specification.version")) == 1.6) {
			BugFix6715420.run("SDMU", null, "D2002-SDMU");
			Shortcut.updateUninstall("%StartMenu%\\Programmes\\D2002-SDMU\\SDMU",
					"%StartMenu%\\Programmes\\D2002-SDMU\\Uninstall");
		} else {
			BugFix6715420.run("SDMU", null, "D2002\\SDMU");
			Shortcut.updateUninstall("%StartMenu%\\Programmes\\D2002\\SDMU\\SDMU",
					"%StartMenu%\\Programmes\\D2002\\SDMU\\Uninstall");
		}
		System.out.println("Done");
		Misc.waitTimeout(500);

		// 10- Start SDMU
		System.out.println("Starting SDMU kernel: ");
		splash.getJProgressBarInit().setString(Messages.getString("Main.StartKernel"));
		splash.getJProgressBarInit().setValue(90);
		// The kernel is created after data and Bluetooth are ready; until then getSdmu returns
		// null.
		sdmu = new SDMU();
		System.out.println("Started");
		Misc.waitTimeout(500);
		splash.getJProgressBarInit().setValue(100);
		
		// 11-check for application update.
		System.out.println("Checking version: ");
		// The default "1.d" makes a missing stored version count as a change. The splash is hidden
		// while the update message is shown, and the stored version is then set to the running
		// one.
		if (!properties.getProperty(Main.PROP_VERSION, "1.d").equals(AbstractLibrary.getInstance(Library.class).getVersion().getVersion())) {
			splash.setVisible(false);
			JSDMUMessage jDialog = new JSDMUMessage("Application update", Messages.getString("Main.NewVersion",
					AbstractLibrary.getInstance(Library.class).getVersion()), 600);
			jDialog.setVisible(true);
			splash.setVisible(true);
			properties.setProperty(Main.PROP_VERSION, AbstractLibrary.getInstance(Library.class).getVersion().getVersion());
			System.out.println("NEW");
		} else {
			System.out.println("OK");
		}

		// 12-show the main window and ...
		System.out.println("Opening JSDMUFrame");
		// The main frame opens before the splash is disposed, so a window is on screen at every
		// moment.
		JSDMUFrame frm = new JSDMUFrame();
		frm.setVisible(true);

		// 13-Remove splash screen.
		System.out.println("Dispose JSDMUSplash");
		splash.dispose();
		System.out.println("Done");
	}

	/**
	 * @return the sdmu
	 */
	public static SDMU getSdmu() {
		return sdmu;
	}

	/**
	 * @return the sdmuData
	 */
	public static SDMUData getSdmuData() {
		return sdmuData;
	}

	public static void displayHelp() {
		// The command runs on a SwingWorker background thread, so launching the browser does not
		// block the event thread.
		new SwingWorker() {
			@Override
			protected Object doInBackground() throws Exception {
				// Spaces become %20 so the file URL passed to cmd start stays a single argument.
				String str = new StringBuilder(

						"cmd.exe /C \"start file:///")
						.append(new File(properties.getFile().getParentFile(), "resources/docs/guide.htm")
								.toString().replace(" ", "%20"))
						.append("\"").toString();
				System.out.println(str);
				Misc.exec(str);
				return null;
			}
		}.execute();
	}
}
