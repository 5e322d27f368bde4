package com.d2002.repository;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import example.Loco;

/**
 * Objects put or pasted into a repository are stored one file each, read back by a new
 * manager and found by a JavaScript expression over their indexes, for a class outside com.d2002
 * and for one in the default package.
 */
class RepositoryManagerTest
{
	@Test
	void putSearchAndReload(@TempDir Path dir) throws Exception
	{
		RepositoryManager manager = new RepositoryManager(dir.toUri().toURL());
		manager.putObject(new Loco("br01", "Dampflok \u00e9", 120), false);
		manager.putObject(new Loco("v200", "Diesel", 140), false);
		File file = dir.resolve("example.Loco/br01.xml").toFile();
		assertTrue(Files.readString(file.toPath(), java.nio.charset.StandardCharsets.ISO_8859_1).contains("repformat=\"5\""));

		RepositoryManager reloaded = new RepositoryManager(dir.toUri().toURL());
		Loco[] found = reloaded.searchObjects(new Loco[0], "speed > 130 || name == 'Dampflok \u00e9'");
		assertEquals(2, found.length);
		Loco[] fast = reloaded.searchObjects(new Loco[0], "speed > 130");
		assertEquals(1, fast.length);
		assertEquals("Diesel", fast[0].name);
		assertEquals("Dampflok \u00e9", ((Loco) reloaded.getObject(Loco.class, "br01")).name);
		assertEquals("Dampflok \u00e9", reloaded.getRepositoryObject(Loco.class, "br01").getDisplayName());

		// Paste, then backup rewrites every file in place; a third manager still reads them all.
		reloaded.pasteFromXml("<example.Loco><uid>e94</uid><name>Electric</name><speed>160</speed></example.Loco>");
		reloaded.backup();
		assertEquals(2, new RepositoryManager(dir.toUri().toURL()).searchObjects(new Loco[0], "speed > 130").length);
	}

	@Test
	void classInTheDefaultPackageReadsBack(@TempDir Path dir) throws Exception
	{
		Class<?> car = Class.forName("Car");
		RepositoryManager manager = new RepositoryManager(dir.toUri().toURL());
		for (String uid : new String[] { "w1", "w2" }) {
			Object object = car.getConstructor().newInstance();
			car.getField("uid").set(object, uid);
			car.getField("name").set(object, "a car " + uid);
			manager.putObject(object, false);
		}
		Object[] none = (Object[]) java.lang.reflect.Array.newInstance(car, 0);
		assertEquals(2, new RepositoryManager(dir.toUri().toURL()).searchObjects(none, "name.indexOf('car') > 0").length);
	}
}
