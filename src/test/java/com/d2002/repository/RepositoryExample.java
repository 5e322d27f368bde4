package com.d2002.repository;

import java.io.File;

import com.d2002.misc.international.InternationalString;
import com.d2002.misc.international.InternationalStringRepository;

import example.Loco;

/**
 * README example of the two library parts no program starts: the object repository and the
 * international strings. Argument: the repository directory (default "repository").
 */
public class RepositoryExample
{
	public static void main(String[] args) throws Exception
	{
		// One XML file per object of the user's class example.Loco in <dir>/example.Loco/, read back by the next manager.
		RepositoryManager manager = new RepositoryManager(new File(args.length > 0 ? args[0] : "repository").toURI().toURL());
		manager.putObject(new Loco("br01", "Steam BR 01", 120), true);
		manager.putObject(new Loco("v200", "Diesel V 200", 140), true);
		for (Loco loco : new RepositoryManager(manager.getStorageDirectory().toURI().toURL()).searchObjects(new Loco[0], "speed > 130"))
			System.out.println("Found: " + loco.name);

		// Translations are shared through ~/.d2002/Java Local Files/UTIL/translation.xml.
		InternationalStringRepository.initialize();
		InternationalString text = new InternationalString("Save to PDF");
		InternationalString.setUnvalidatedTranslationAuthorized(true);
		text.googleTranslate();
		InternationalStringRepository.saveToFile();
		System.out.println(InternationalStringRepository.getXmlFile() + ": fr = " + text.getTranslatedString("fr"));
	}
}
