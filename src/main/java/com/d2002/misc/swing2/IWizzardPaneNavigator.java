/*
 * Show and hide callbacks for a wizard pane; either may throw.
 */
package com.d2002.misc.swing2;

public interface IWizzardPaneNavigator {

	void onShow() throws Exception;

	void onHide() throws Exception;
	
}
