/*
 * Stand-in for com.google.api.translate.Language (the old google-api-translate-java client, served by no
 * package registry). Plain stand-in: the languages by English name, each printing as its ISO 639-1 code.
 */
package com.google.api.translate;

public enum Language {
	ENGLISH("en"),
	FRENCH("fr"),
	GERMAN("de"),
	ITALIAN("it"),
	SPANISH("es"),
	DUTCH("nl"),
	PORTUGUESE("pt");

	private final String code;

	Language(String code) {
		this.code = code;
	}

	@Override
	public String toString() {
		return code;
	}
}
