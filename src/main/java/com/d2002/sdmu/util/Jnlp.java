package com.d2002.sdmu.util;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Java Web Start descriptors (.jnlp files).
 */
public class Jnlp
{
	/**
	 * Points the descriptors of a copied download folder at their new place: in every *.jnlp file
	 * of dir, each occurrence of oldCodebase (the codebase and any absolute href under it) is
	 * replaced by newCodebase.
	 */
	public static void relocateCodebase(File dir, String oldCodebase, String newCodebase) throws Exception
	{
		File[] files = dir.listFiles();
		if (files == null)
			throw new FileNotFoundException(dir.getPath());
		for (File file : files)
		{
			if (!file.isFile() || !file.getName().toLowerCase().endsWith(".jnlp"))
				continue;
			String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
			Files.write(file.toPath(), text.replace(oldCodebase, newCodebase).getBytes(StandardCharsets.UTF_8));
			System.out.println("Codebase of " + file + " relocated to " + newCodebase);
		}
	}
}
