/*
 * Entry point that builds SDMUScreens on the first startApp() only, so resuming after a pause
 * keeps it, and destroys it when the application is destroyed or exits.
 */
package com.d2002.mrtms.sdmu.j2me;

import javax.microedition.midlet.MIDlet;

/*
 * Main application class.
 */
public final class SDMUMIDlet extends MIDlet {

  static final int ALERT_TIMEOUT= 5000;

  public SDMUMIDlet()
  {
  }

  private SDMUScreens mainForm;
  
  public void startApp() {
    if (mainForm == null) mainForm= new SDMUScreens(this);
  }

  protected void destroyApp(boolean unconditional) {
    if (mainForm != null)
    {
      mainForm.destroy();
      mainForm= null;
    }
  }

  protected void pauseApp() {
  }
  
  public void exit()
  {
    destroyApp(true);
    notifyDestroyed();
  }

}
