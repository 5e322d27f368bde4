/*
 * Stand-in for com.google.api.GoogleAPI (the old google-api-translate-java client, served by no package
 * registry; the service it called no longer exists). Plain stand-in with the members the callers use.
 */
package com.google.api;

public class GoogleAPI {

	private static String httpReferrer;

	/** Kept only; the stand-in sends no request. */
	public static void setHttpReferrer(String referrer) {
		httpReferrer = referrer;
	}
}
