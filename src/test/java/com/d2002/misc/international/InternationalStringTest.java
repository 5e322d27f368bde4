/*
 * Checks that a coded string keeps its translation, that a translation saved to disk is read back
 * by a freshly built repository, and that the repository dialog opens and closes without uncaught
 * exceptions. Every test shares one repository, set up once in a temporary home. The storage
 * directory must be redirected before initialize() runs, so the repository's XML file lands in the
 * temporary home.
 */
package com.d2002.misc.international;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import com.d2002.misc.Classes;
import com.d2002.misc.Properties;

/**
 * Coded strings, the shared translation file read back by a fresh repository, and the
 * repository dialog (needs a display, e.g. xvfb-run).
 */
@Timeout(30)
class InternationalStringTest
{
	@TempDir
	static Path home;

	@BeforeAll
	static void isolate()
	{
		System.setProperty("user.home", home.toString());
		// The later file test expects the repository's XML path to contain "Java Local Files",
		// which comes from this replaced directory.
		Classes.setPrivateField(Properties.class, "dir", new File(home.toFile(), ".d2002/Java Local Files/"));
		InternationalStringRepository.initialize();
	}

	@Test
	void codedStringKeepsSplitAndTranslations()
	{
		InternationalString is = new InternationalString("Save to PDF");
		assertEquals("Save to PDF", is.getDefaultString());
		is.setTranslation("fr", "enregistrer en", false);
		// The expected value shows the decoded coded string keeps the translation with its first
		// letter capitalised and the untranslated "PDF" after it.
		assertEquals("Enregistrer en PDF", new InternationalString(is.toCodedString()).getTranslatedString("fr"));
	}

	@Test
	void translationFileIsReadBackByAFreshRepository()
	{
		new InternationalString("Open the file").setTranslation("fr", "ouvrir le fichier", true);
		InternationalStringRepository.saveToFile();
		assertTrue(InternationalStringRepository.getXmlFile().getPath().contains("Java Local Files"));
		// As after a restart: a new repository reads the file.
		Classes.setPrivateField(InternationalStringRepository.class, "INSTANCE", (Object) null);
		InternationalStringRepository.initialize();
		assertEquals("Ouvrir le fichier", new InternationalString("Open the file").getTranslatedString("fr"));
		// One entry under the lowercase key shows that reading the file back added no duplicate of
		// the sentence already registered.
		assertEquals(1, InternationalStringRepository.getInstance().getSentenceMap().get("open the file").size());
	}

	/**
	 * Searches the container tree depth first and returns the first JButton whose text is "Close",
	 * or null if there is none.
	 */
	private static JButton closeButton(Container c)
	{
		for (Component child : c.getComponents())
		{
			if (child instanceof JButton && "Close".equals(((JButton) child).getText())) return (JButton) child;
			JButton found = child instanceof Container ? closeButton((Container) child) : null;
			if (found != null) return found;
		}
		return null;
	}

	@Test
	void repositoryDialogPaintsFlags() throws Exception
	{
		List<Throwable> errors = new ArrayList<Throwable>();
		// Collects exceptions thrown on other threads, such as painting errors on the event
		// thread, so the test can assert that there were none.
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> errors.add(e));
		new InternationalString("Close the window").setTranslation("de", "fenster schliessen", true);
		SwingUtilities.invokeAndWait(() -> {
			// The timer starts before showInDialog. While the dialog is up it fires every 500 ms
			// on the event thread, stops itself and clicks Close on the showing JDialog.
			Timer timer = new Timer(500, null);
			timer.addActionListener(e -> {
				for (Window w : Window.getWindows())
					if (w instanceof JDialog && w.isShowing())
					{
						timer.stop();
						closeButton((JDialog) w).doClick();
					}
			});
			timer.start();
			InternationalStringRepository.getInstance().showInDialog();
		});
		Thread.setDefaultUncaughtExceptionHandler(null);
		// List.of() equals an empty ArrayList because List.equals compares elements, so this
		// passes only if nothing was collected.
		assertEquals(List.of(), errors);
	}
}
