package com.d2002.misc.swing2;

/**
 * Implement this to be told when the wizzard is disposed.
 */
public interface IWizzardEventListener {

	/**
	 * Callback invoked when the wizzard is disposed
	 */
	void onDispose();
	
}
