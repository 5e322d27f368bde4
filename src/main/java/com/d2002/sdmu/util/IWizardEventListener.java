/*
 * Callbacks for a wizard's help request and its closing, with a cancel flag.
 */
package com.d2002.sdmu.util;

public interface IWizardEventListener
{
	void    onHelp();
	void    onDispose(boolean cancel);
}
