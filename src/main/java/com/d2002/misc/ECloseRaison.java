/*
 * Values passed as the reason to the socket close callbacks.
 */
package com.d2002.misc;

public enum ECloseRaison {
	user,
	host,
	timeout,
	error
}
