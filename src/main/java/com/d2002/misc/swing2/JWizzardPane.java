package com.d2002.misc.swing2;

import java.awt.LayoutManager;

import javax.swing.JPanel;

/**
 * One page of a JWizzard. Navigation and captions work only after the wizard switches to run time
 * and sets the parent.
 */
public class JWizzardPane extends JPanel
{
	private static final long serialVersionUID = -387641679953845272L;

	public JWizzardPane()
	{
		super();
	}

	public JWizzardPane(LayoutManager layout)
	{
		super(layout);
	}

	public JWizzardPane(boolean isDoubleBuffered)
	{
		super(isDoubleBuffered);
	}

	public JWizzardPane(LayoutManager layout, boolean isDoubleBuffered)
	{
		super(layout, isDoubleBuffered);
	}
	
	/**
	 * Empty until added to a JWizzard at design time, when it is set from the layout constraint.
	 * Used as the CardLayout key.
	 */
	private String name="";

	public String getPaneName()
	{
		return name;
	}
	
	void setPaneName(String name)
	{
		this.name = name;
	}

	/**
	 * Null until the run-time switch. Until then getPreviousPane and getNextPane return null.
	 */
	private JWizzard wizzard = null;
	
	void setParent(JWizzard wizzard)
	{
		this.wizzard =wizzard;
	}

	/**
	 * Package-visible so that JWizzard.showPane reads them directly.
	 */
	IWizzardPaneNavigator wizzardPaneNavigator =null;
	String wizzardHeader = "";
	String previousButtonCaption = "";
	String nextButtonCaption = "";
	boolean previousButtonEnabled=true;
	boolean nextButtonEnabled =true;
	private boolean isSkip = false;
	
	public boolean isSkip()
	{
		return isSkip;
	}

	public void setSkip(boolean isSkip)
	{
		this.isSkip = isSkip;
	}

	/**
	 * Sets details for a particular page. Note that wizzardHeader, previousButtonCaption and
	 * nextButtonCaption are optional values; when empty, the wizzard's defaults are shown.
	 * The wizzardPaneNavigator is optional as well.
	 * 
	 * @param wizzardHeader The title of the panel which is shown at the top of the wizzard.
	 * @param previousButtonCaption caption for previous button of current page
	 * @param nextButtonCaption caption for next button of current page
	 * @param previousButtonEnabled
	 * @param nextButtonEnabled 
	 * @param wizzardPaneNavigator notified when the page is shown or hidden
	 */
	public void setWizzardDetails(
		String wizzardHeader, 
		String previousButtonCaption, 
		String nextButtonCaption,
		boolean previousButtonEnabled, 
		boolean nextButtonEnabled, 
		IWizzardPaneNavigator wizzardPaneNavigator)
	{
		this.wizzardHeader = wizzardHeader;
		this.previousButtonCaption = previousButtonCaption;
		this.nextButtonCaption = nextButtonCaption;
		this.previousButtonEnabled = previousButtonEnabled;
		this.nextButtonEnabled = nextButtonEnabled;
		this.wizzardPaneNavigator = wizzardPaneNavigator;
	}
	
	public JWizzardPane getPreviousPane()
	{
		try
		{
			// The first pane asks for index -1 and the last for size, so getComponent throws and
			// null is returned. A null wizard also yields null.
			return this.wizzard.getWizzardPane(wizzard.getWizzardPaneIndex(this)-1);
		}
		catch(Exception e)
		{
			return null;
		}
	}
	
	public JWizzardPane getNextPane()
	{
		try
		{
		return this.wizzard.getWizzardPane(wizzard.getWizzardPaneIndex(this)+1);
		}
		catch(Exception e)
		{
			return null;
		}
	}
	
}
