/*
 * Stand-in for com.google.api.translate.Translate (the old google-api-translate-java client, served by no
 * package registry; the service it called no longer exists). Plain stand-in: no network, each
 * "translation" is the source text marked with the target language's code.
 */
package com.google.api.translate;

public class Translate {

	/** For each target language, in order, the text followed by " [code]", for example "save to [fr]". */
	public static String[] execute(String text, Language from, Language[] to) throws Exception {
		String[] result = new String[to.length];
		for (int i = 0; i < to.length; i++) {
			result[i] = text + " [" + to[i] + "]";
		}
		return result;
	}
}
