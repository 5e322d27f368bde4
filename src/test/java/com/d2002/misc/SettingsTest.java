package com.d2002.misc;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.FileWriter;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Settings file in a directory whose path holds spaces, metadata file of project types,
 * static fields set from a System.properties file.
 */
class SettingsTest
{
	@TempDir
	static Path home;

	static int limit = 1;

	static class Entry
	{
		String name = "x";
	}

	@BeforeAll
	static void isolate()
	{
		System.setProperty("user.home", home.toString());
		// The directory is read once, when Properties loads; point it at the temporary home.
		Classes.setPrivateField(Properties.class, "dir", new File(home.toFile(), ".d2002/Java Local Files/"));
	}

	@Test
	void settingsComeBackFromPathWithSpaces() throws Exception
	{
		new Properties("T", true).setProperty("a", "1");
		assertTrue(new File(home.toFile(), ".d2002/Java Local Files/T/properties.xml").exists());
		assertEquals("1", new Properties("T", false).getProperty("a"));
		File log = new File(new URL(Properties.getDirectoryURL("T"), "log.txt").toURI());
		assertEquals(new File(home.toFile(), ".d2002/Java Local Files/T/log.txt"), log);
	}

	@Test
	void metaDataOfProjectTypesSurvivesReload() throws Exception
	{
		File file = home.resolve("meta/meta.xml").toFile();
		MetaDataProvider provider = new MetaDataProvider();
		provider.setMetaData("class", (Object) Properties.class);
		provider.setMetaData("entry", (Object) new Entry());
		provider.save(file);
		MetaDataProvider loaded = MetaDataProvider.load(file);
		assertEquals(Properties.class, loaded.getMetaData("class", (Object) null));
		assertEquals("x", ((Entry) loaded.getMetaData("entry", (Object) null)).name);

		// A file it cannot read gives an empty provider and stays as it was
		Files.write(file.toPath(), "<unknown.Type/>".getBytes());
		assertNull(MetaDataProvider.load(file).getMetaData("class", (Object) null));
		assertEquals("<unknown.Type/>", new String(Files.readAllBytes(file.toPath())));
	}

	@Test
	void systemPropertiesFileSetsStaticField() throws Exception
	{
		File file = home.resolve("System.properties").toFile();
		try (FileWriter w = new FileWriter(file))
		{
			w.write(SystemPropertiesHolder.getSystemPropertyName(SettingsTest.class, "limit") + "=42\n");
		}
		SystemPropertiesHolder.loadSystemProperties(file.toURI().toURL());
		assertEquals(42, limit);
	}
}
