/*
 * Lets a wizard pane react when it is shown, hidden or skipped.
 */
package com.d2002.sdmu.util;

public interface IWizardPaneNavigator
{
  // Navigation Actions
  enum eAction {Next, Previous, Select, Cancel}

  void onShow() throws Exception;
  JWizardPane onHide(eAction action) throws Exception;
  boolean isSkip() throws Exception;
}
