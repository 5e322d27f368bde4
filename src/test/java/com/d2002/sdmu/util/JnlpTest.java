/*
 * Checks that Jnlp.relocateCodebase replaces the old codebase everywhere in a directory's JNLP
 * files, whatever the case of their extension, and leaves other files unchanged.
 */
package com.d2002.sdmu.util;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class JnlpTest {

	@Test
	void relocatesEveryOccurrenceInJnlpFilesOnly(@TempDir File dir) throws Exception {
		String jnlp = "<jnlp codebase=\"http://h/sdmu\"><jar href=\"http://h/sdmu/a.jar\"/></jnlp>";
		Files.write(new File(dir, "A.JNLP").toPath(), jnlp.getBytes(StandardCharsets.UTF_8));
		Files.write(new File(dir, "notes.txt").toPath(), jnlp.getBytes(StandardCharsets.UTF_8));
		Jnlp.relocateCodebase(dir, "http://h/sdmu", "file:///c d/");
		assertEquals("<jnlp codebase=\"file:///c d/\"><jar href=\"file:///c d//a.jar\"/></jnlp>",
				new String(Files.readAllBytes(new File(dir, "A.JNLP").toPath()), StandardCharsets.UTF_8));
		assertEquals(jnlp, new String(Files.readAllBytes(new File(dir, "notes.txt").toPath()), StandardCharsets.UTF_8));
	}
}
