package com.d2002.mrtms.sdmu.j2me;

import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The MIDlet under MicroEmulator's Headless host, in a JVM of its own on the MIDlet classpath (target/midlet-lib, put
 * there by the build; ASM 3.1 must stay off this JVM's classpath), driven by HeadlessDriver.
 */
class SDMUMIDletTest {

	@TempDir
	Path home;

	private String run(String... args) throws Exception {
		Path testClasses = Paths.get(SDMUMIDletTest.class.getProtectionDomain().getCodeSource().getLocation().toURI());
		Path lib = testClasses.resolveSibling("midlet-lib");
		StringBuilder cp = new StringBuilder();
		for (String jar : new String[] { "microemu-javase-swing", "microemu-javase", "microemu-midp", "microemu-cldc", "asm", "bluecove", "bluecove-emu" })
			cp.append(lib.resolve(jar + ".jar")).append(File.pathSeparator);
		cp.append(testClasses.resolveSibling("classes")).append(File.pathSeparator).append(testClasses);
		List<String> command = new ArrayList<>(Arrays.asList(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
				"-Djava.awt.headless=true", "-Dbluecove.stack=emulator", "-Duser.home=" + home, "-cp", cp.toString(), HeadlessDriver.class.getName()));
		command.addAll(Arrays.asList(args));
		File log = home.resolve(args[0] + ".log").toFile();
		Process p = new ProcessBuilder(command).directory(home.toFile()).redirectErrorStream(true).redirectOutput(log).start();
		try {
			assertTrue(p.waitFor(90, TimeUnit.SECONDS), "MIDlet run did not end");
		} finally {
			p.destroyForcibly();
		}
		String out = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
		assertTrue(out.contains("DRIVER done"), out);
		return out;
	}

	private static void assertShows(String out, String line) {
		assertTrue(out.contains("DRIVER " + line + "\n"), "expected \"" + line + "\" in:\n" + out);
	}

	@Test
	void measuresTheStandInDeviceAndKeepsEditsOverRestart() throws Exception {
		String out = run("bluetooth");
		assertShows(out, "targets [Démo, Proto]");
		assertShows(out, "targets [Démo]");
		assertShows(out, "found [SDMU 060A99]");
		// 914 mm wheel, D +2 and T +28986 ticks a second from the stand-in: 20.7 km/h, 5.74 m a line.
		assertTrue(out.matches("(?s).*DRIVER measure 20 km/h \\| (\\d+) m \\| S=\\w+;D=\\w+;T=\\w+;E=3;V=emu\n.*DRIVER measure 20 km/h \\| (\\d+) m.*"), out);

		out = run("restart");
		assertShows(out, "targets [Démo, SDMU 060A99]");
		assertShows(out, "info SDMU 060A99 | 914 mm | btspp://000195060A99:1;authenticate=false;encrypt=false;master=false | ");

		// the name and diameter typed through Modifier in the run before
		out = run("restart");
		assertShows(out, "targets [Démo, Loco 7]");
		assertShows(out, "info Loco 7 | 925 mm | btspp://000195060A99:1;authenticate=false;encrypt=false;master=false | ");
	}

	@Test
	void computesSpeedAndDistanceFromDeviceLines() throws Exception {
		// Démo target: 966 mm wheel, 3.035 m a turn, 34.5 us a tick.
		String out = run("refresh", "S=0;D=0;T=0;E=0;V=1.2", "S=1;D=2;T=7146;E=0;V=1.2", "S=2;D=2;T=e28c", "D=fffe;T=fff0", "D=0;T=7136",
				"S=3;D=0;T=5459;E=39", "S=4;D=1;T=c5cc;E=39");
		assertShows(out, "S=0;D=0;T=0;E=0;V=1.2 -> 0 km/h | 0 m");
		// two turns in 28998 ticks (1.0004 s): 6.07 m/s
		assertShows(out, "S=1;D=2;T=7146;E=0;V=1.2 -> 21 km/h | 6 m");
		// no turn: no speed, the distance stays
		assertShows(out, "S=2;D=2;T=e28c -> 0 km/h | 6 m");
		// both counters wrap at 16 bits
		assertShows(out, "D=0;T=7136 -> 21 km/h | 0 m");
		// the demo feed's lines: one turn in 1.002 s
		assertShows(out, "S=4;D=1;T=c5cc;E=39 -> 10 km/h | 3 m");
	}

	@Test
	void deletingATargetBeforeTheSelectedOneKeepsTheSelection() {
		SDMUData data = new SDMUData(null);
		data.createNewSDMUTarget();
		SDMUData.SDMUTarget selected = data.createNewSDMUTarget();
		data.createNewSDMUTarget();
		data.setSelectedSDMUTargetIndex(1);
		data.deleteSDMUTarget(0);
		assertSame(selected, data.getSelectedSDMUTarget());
	}
}
