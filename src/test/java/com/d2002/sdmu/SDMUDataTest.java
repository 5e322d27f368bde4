package com.d2002.sdmu;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.d2002.misc.Properties;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.Base64;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * Job 1's data: what one start saves the next one reads (S3, XStream's allow-list), the migration
 * of the old Base64 format, and the Demo target of a first start.
 */
@Timeout(30)
class SDMUDataTest {

	static {
		// Sets user.home before any class of the program reads it.
		SDMUTestBoot.HOME.getPath();
	}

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
		assertEquals(1, second.getSelectedSDMUTargetIndex());
		assertEquals("Loco", second.getSelectedSDMUTarget().getName());
		assertEquals(Scales.N, second.getSelectedSDMUTarget().getScale());
		assertEquals("demo://", second.getSDMUTargets().get(0).getURL());
	}

	@Test
	void oldFormatIsMigratedToXml() throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeInt(2);
		out.writeUTF("Demo");
		out.writeUTF("");
		out.writeInt(914);
		out.writeUTF("Big Boy");
		out.writeUTF("btspp://000195123456:1;authenticate=false;encrypt=false;master=false");
		out.writeInt(1000);
		out.writeInt(1);
		Properties old = new Properties();
		old.setProperty("SDMUData", Base64.getEncoder().encodeToString(bytes.toByteArray()));
		URL url = dataURL();

		SDMUData data = SDMUData.load(old, url);
		assertEquals(2, data.getSDMUTargets().size());
		assertEquals("Big Boy", data.getSelectedSDMUTarget().getName());
		assertEquals(1000, data.getSelectedSDMUTarget().getWheelDiameter());
		assertEquals("123456", data.getSelectedSDMUTarget().getSerialNumber());
		assertEquals("demo://", data.getSDMUTargets().get(0).getURL());
		// Saved at once as XML, which the next start reads.
		assertEquals("Big Boy", SDMUData.load(new Properties(), url).getSelectedSDMUTarget().getName());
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
