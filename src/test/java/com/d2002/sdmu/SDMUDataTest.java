/*
 * Loads SDMUData from a data.xml in a fresh temporary directory, saves it and loads the same URL
 * again, so each test checks one round trip through the file.
 */
package com.d2002.sdmu;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.d2002.misc.Properties;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * The program's data: what one start saves the next one reads (XStream's allow-list), and the Demo
 * target of a first start.
 */
@Timeout(30)
class SDMUDataTest {

	static {
		// Sets user.home before any class of the program reads it.
		SDMUTestBoot.HOME.getPath();
	}

	/**
	 * A new directory per call, named with a space, so no test sees another's file; the file does
	 * not exist yet, which is the first-start case.
	 */
	private static URL dataURL() throws Exception {
		return new File(Files.createTempDirectory("sdmu data").toFile(), "data.xml").toURI().toURL();
	}

	@Test
	void secondStartReadsTheSavedTargets() throws Exception {
		URL url = dataURL();
		SDMUData first = SDMUData.load(new Properties(), url);
		SDMUTarget serial = new SDMUTarget("spp:///dev/ttyS0");
		serial.setName("Loco");
		serial.setScale(Scales.N);
		first.addSDMUTarget(serial);
		assertTrue(first.save());

		SDMUData second = SDMUData.load(new Properties(), url);
		assertEquals(2, second.getSDMUTargets().size());
		// The added target is the selected one, and that index survives the save.
		assertEquals(1, second.getSelectedSDMUTargetIndex());
		assertEquals("Loco", second.getSelectedSDMUTarget().getName());
		assertEquals(Scales.N, second.getSelectedSDMUTarget().getScale());
		assertEquals("demo://", second.getSDMUTargets().get(0).getURL());
	}

	@Test
	void aListLeftEmptyReadsBack() throws Exception {
		URL url = dataURL();
		SDMUData first = SDMUData.load(new Properties(), url);
		// Removing the Demo target and saving must reload as an empty list, not bring the Demo
		// target back.
		first.deleteSDMUTarget(0);
		assertTrue(first.save());

		assertEquals(0, SDMUData.load(new Properties(), url).getSDMUTargets().size());
	}

	@Test
	void firstStartGetsTheDemoTarget() throws Exception {
		SDMUData data = SDMUData.load(new Properties(), dataURL());
		assertEquals(1, data.getSDMUTargets().size());
		assertEquals("Demo", data.getSelectedSDMUTarget().getName());
		assertEquals(SDMUTarget.eURLScheme.demo, data.getSelectedSDMUTarget().getURLScheme());
		assertEquals(914, data.getSelectedSDMUTarget().getWheelDiameter());
	}
}
