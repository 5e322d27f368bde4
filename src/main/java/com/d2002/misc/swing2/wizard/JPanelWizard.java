package com.d2002.misc.swing2.wizard;

import java.awt.GridBagLayout;
import java.lang.ref.WeakReference;

import javax.swing.JPanel;

/**
 * This class provides a the base JPanelWizard.  From this class many other
 * JPanelWizards can be derived such as JPanelWizardBasic, JPanelWizardFirstPage,
 * and JPanelWizardProperties.
 * 
 * @see     JWizard
 * 
 */
public abstract class JPanelWizard<W extends JWizard> extends JPanel
{

  private static final long serialVersionUID = 1L;
  
  
  // INSTANCE VARIABLES
  private WeakReference<W> jWizardWR = null;  // The wizard owning this
  /**
   * Also shown in the owning wizard's title label when it is set.
   */
  private String title = null;                // The wizard's position's title
  /**
   * Empty rather than null until a subclass sets it.
   */
  private String nextPanelName = "";          // Name of the next wizard panel.
  private String previousPanelName = "";      // Name of the previous wizard panel.

  /**
   * Stub method for things that need to performed before a wizard panel is
   * made visible.
   */
  protected void prepareShowPanel()
  {
  }

  /**
   * Stub method for things that need to performed when a wizard panel is
   * made visible - after prepareShowPanel is called.
   */
  protected void showPanel()
  {
  }
  
  /**
   * Stub method for things that need to performed before a wizard panel is
   * hidden from view.
   *
   * @return  true when it is OK to hide the panel, false otherwise.
   */
  protected boolean prepareHidePanel()
  {
    // Returning false keeps the panel shown.
    return true;
  }

  /**
   * Stub method for things that need to performed when a wizard panel is
   * hidden - after prepareHidePanel is called.
   */
  protected void hidePanel()
  {
  }

  /**
   * Returns the title of the panel.
   */
  public String getWizardTitle()
  {
    return title;
  }

  /**
   * Sets the title to the panel.  The title of this panel will be set in the
   * title of the JWizard if this panel is a part of it.
   */
  public void setWizardTitle(final String title)
  {
    this.title = title;

    if (getJWizard() != null)
    {
      getJWizard().setWizardTitleLabel(this.title);
    }
  }

  /**
   * Gets name of the panel to display into this wizard panel when select the
   * panel's previous button.
   *
   * @return  the name of the panel when the previous button is pressed.
   */
  final public String getPreviousPanelName()
  {
    return previousPanelName;
  }

  /**
   * Sets the name of the panel to display into this wizard when the panel's
   * previous button is pressed.
   */
  public void setPreviousPanelName(final String previousPanelName)
  {
    this.previousPanelName = previousPanelName;

    // The buttons are refreshed only when this panel is the one being shown; other panels pick up
    // the change later.
    if (getJWizard() != null && this.equals(getJWizard().getCurrentJPanelWizard()))
    {
      getJWizard().refreshButtons();
    }
  }

  /**
   * Gets name of the panel to display into this wizard panel when select the
   * panel's next button.
   *
   * @return  the name of the panel when the next button is pressed.
   */
  final public String getNextPanelName()
  {
    return nextPanelName;
  }

  /**
   * Sets the name of the panel to display into this wizard when the panel's
   * next button is pressed.
   */
  public void setNextPanelName(final String nextPanelName)
  {
    this.nextPanelName = nextPanelName;

    if (getJWizard() != null && this.equals(getJWizard().getCurrentJPanelWizard()))
    {
      getJWizard().refreshButtons();
    }
  }
  
  /**
   * Default Constructor.
   */
  public JPanelWizard()
  {
    // Intialize the panel
    this.initialize();
  }

    /**
   * Attachs this JPanelWizard to a JWizard by setting the JWizard.
   */
  void attachToWizard(W jWizard)
  {
    // Attaching requires a component name, since the next and previous links are held as panel
    // names.
    if (getName() == null)
    {
      throw new RuntimeException("JPanelWizard.getName() cannot be null");
    }

    // Held weakly so the panel does not keep its wizard alive. getJWizard returns null before
    // attachment and after the wizard is collected.
    this.jWizardWR = new WeakReference<W>(jWizard);
  }

    /**
   * Returns the JWizard this JPanelWizard is attached to.
   */
  public W getJWizard()
  {
    if (this.jWizardWR == null)
      return null;
    return this.jWizardWR.get();
  }

  /**
   * Intialize the panel.
   */
  private void initialize()
  {
    // Private, so a subclass's own initialize does not override it; both run, this one first.
    setSize(300, 200);
    setLayout(new GridBagLayout());
    this.setOpaque(false);
  }

}
