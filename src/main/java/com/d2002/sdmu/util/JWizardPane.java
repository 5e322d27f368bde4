package com.d2002.sdmu.util;

import java.util.UUID;

import javax.swing.JPanel;

/**
 * One page of a JWizard. Its UUID is the CardLayout key. Navigation works only after the wizard
 * switches to run time and sets the parent; before that getPreviousPane and getNextPane return null.
 */
public class JWizardPane extends JPanel
{
	private static final long serialVersionUID = -5177305393590614322L;

	private final String paneUUID = UUID.randomUUID().toString();

	/**
	 * Null until the run-time switch.
	 */
	private JWizard wizard = null;

	/**
	 * Package-visible so that JWizard.showPane reads them directly.
	 */
	IWizardPaneNavigator wizzardPaneNavigator = null;
	String wizzardHeader = "";
	String previousButtonCaption = "";
	String nextButtonCaption = "";
	boolean previousButtonEnabled = true;
	boolean nextButtonEnabled = true;

	public JWizardPane()
	{
		super();
	}

	public String getPaneUUID()
	{
		return paneUUID;
	}

	void setParent(JWizard wizard)
	{
		this.wizard = wizard;
	}

	/**
	 * Sets details for a particular page. Empty captions and header show the wizard's defaults.
	 * The navigator is optional.
	 */
	public void setWizzardDetails(String wizzardHeader, String previousButtonCaption, String nextButtonCaption,
			boolean previousButtonEnabled, boolean nextButtonEnabled, IWizardPaneNavigator wizzardPaneNavigator)
	{
		this.wizzardHeader = wizzardHeader;
		this.previousButtonCaption = previousButtonCaption;
		this.nextButtonCaption = nextButtonCaption;
		this.previousButtonEnabled = previousButtonEnabled;
		this.nextButtonEnabled = nextButtonEnabled;
		this.wizzardPaneNavigator = wizzardPaneNavigator;
	}

	/**
	 * Returns the page the navigator asks for, or null to follow the wizard order.
	 */
	public JWizardPane fireOnHide(IWizardPaneNavigator.eAction action) throws Exception
	{
		if (wizzardPaneNavigator == null)
			return null;
		return wizzardPaneNavigator.onHide(action);
	}

	public void fireOnShow() throws Exception
	{
		if (wizzardPaneNavigator != null)
			wizzardPaneNavigator.onShow();
	}

	public boolean isSkip() throws Exception
	{
		return wizzardPaneNavigator != null && wizzardPaneNavigator.isSkip();
	}

	public JWizardPane getPreviousPane()
	{
		try
		{
			// The first pane asks for index -1, so getComponent throws and null is returned.
			return wizard.getWizzardPane(wizard.getWizzardPaneIndex(this) - 1);
		}
		catch (Exception e)
		{
			return null;
		}
	}

	public JWizardPane getNextPane()
	{
		try
		{
			return wizard.getWizzardPane(wizard.getWizzardPaneIndex(this) + 1);
		}
		catch (Exception e)
		{
			return null;
		}
	}

	/**
	 * Stored for the next showing; applied to the wizard's button at once when this page is shown.
	 */
	public void setNextButtonEnabled(boolean enabled)
	{
		nextButtonEnabled = enabled;
		if (isCurrent())
			wizard.setNextButtonEnabled(enabled);
	}

	public void setPreviousButtonEnabled(boolean enabled)
	{
		previousButtonEnabled = enabled;
		if (isCurrent())
			wizard.setPreviousButtonEnabled(enabled);
	}

	private boolean isCurrent()
	{
		try
		{
			return wizard != null && wizard.getCurrentWizzardPane() == this;
		}
		catch (Exception e)
		{
			return false;
		}
	}
}
