package com.d2002.misc.swing2.wizard;

import com.d2002.misc.swing2.properties.JPanelMultiProperties;
import com.d2002.misc.swing2.properties.JPanelProperties;

import java.awt.BorderLayout;

/**
 * This class provides a JPanelWizard showing a JPanelProperties.
 */
public class JPanelWizardProperties extends JPanelWizard
{

  private static final long serialVersionUID = 1L;
  
  private JPanelProperties jPanelProperties = null;

	public JPanelWizardProperties()
	{
	  // The default multi-properties panel is the only kind that supports addPanel, removePanel
	  // and removeAllPanels.
	  this.jPanelProperties = new JPanelMultiProperties();
		this.initialize();
	}

  /**
   * Constructor.
   * 
   * @param jPanelProperties the JPanelProperties to use on this panel.
   */
  public JPanelWizardProperties(final JPanelProperties jPanelProperties)
  {
    this.jPanelProperties = jPanelProperties;
    
    this.initialize();
  }
	
  /**
   * Returns the JPanelProperties used by this panel.
   */
  public JPanelProperties[] getJPanelProperties()
  {
    // A single panel is returned as a one-element array, so callers can always iterate.
    if (this.jPanelProperties instanceof JPanelMultiProperties)
    {
      return ((JPanelMultiProperties)this.jPanelProperties).getJPanelProperties();
    }
    
    return new JPanelProperties[]{this.jPanelProperties};
  }
  
  /**
   * Adds a JPanelProperties to the JPanelWizardProperties.
   */
  public void addPanel(final JPanelProperties jPanelProperties)
  {
    if (this.jPanelProperties instanceof JPanelMultiProperties)
    {
      ((JPanelMultiProperties)this.jPanelProperties).addPanel(jPanelProperties);
    }
    else
    {
      // A single JPanelProperties given to the constructor cannot hold more panels, so adding,
      // removing and clearing all throw.
      throw new RuntimeException("Function not supporter for panel of type " 
          + this.jPanelProperties.getClass().getCanonicalName());
    }
  }
  
  /**
   *  Removes a JPanelProperties from the JPanelWizardProperties.
   */
  public void removePanel(JPanelProperties jPanelProperties)
  {
    if (this.jPanelProperties instanceof JPanelMultiProperties)
    {
      ((JPanelMultiProperties)this.jPanelProperties).removePanel(jPanelProperties);
    }
    else
    {
      throw new RuntimeException("Function not supporter for panel of type " 
          + this.jPanelProperties.getClass().getCanonicalName());
    }
  }
  
  /**
   * Removes all panels from the JPanelWizardProperties.
   */
  public void removeAllPanels()
  {
    if (this.jPanelProperties instanceof JPanelMultiProperties)
    {
      ((JPanelMultiProperties)this.jPanelProperties).removeAllPanels();
    }
    else
    {
      throw new RuntimeException("Function not supporter for panel of type " 
          + jPanelProperties.getClass().getCanonicalName());
    }
  }
  
	private void initialize()
	{
		this.setSize(300, 200);
		this.setLayout(new BorderLayout());
		this.add(this.jPanelProperties, BorderLayout.CENTER);
	}

  protected void prepareShowPanel()
  {
    // Loaded in prepareShowPanel, which runs before showPanel, so refresh works on loaded values.
    this.jPanelProperties.load();
  }
  
  protected void showPanel()
  {
    this.jPanelProperties.refresh();
  }
  
  /**
   * Verifies the properties and saves them when they are valid.
   *
   * @return  true when the properties were saved and the panel can be hidden.
   */
  protected boolean prepareHidePanel()
  {
    // Nothing is saved unless verify passes. Returning false keeps the wizard on this panel.
    if (this.jPanelProperties.verify())
    {
      this.jPanelProperties.save();
      return true;
    }
    
    return false;
  }

  protected void hidePanel()
  {
  }
}
