/*
 * Builds the reporting panel: bold heading labels, an e-mail field pre-filled from the metadata
 * provider, and a free-text pane for extra details. Whatever is typed in the e-mail field is
 * written back to the provider, so the address is there the next time a panel is built. Callers
 * read both inputs through the two getters.
 */
package com.d2002.sdmu.reporting;

import com.d2002.misc.IMetaDataProvider;
import com.d2002.misc.swing2.ActionFocusListener;
import com.d2002.misc.swing2.JPanelBasic;

import java.awt.Dimension;
import java.awt.event.ActionEvent;

import javax.swing.JTextField;
import javax.swing.JTextPane;

public class JPanelReporting extends JPanelBasic
{
  /**
   * The key is the class's canonical name plus ".email", so every panel reads and writes the same
   * stored address.
   */
  public final static String METAUSEREMAIL = JPanelReporting.class.getCanonicalName() + ".email";

  private JTextField jTextFieldEmail = null;
  private JTextPane jTextPaneContent = null;

  public JPanelReporting(final IMetaDataProvider meta)
  {
    this.setOpaque(false);

    this.addLabel("<html><B>Reporting:");

    this.addLabel("Possible abnormal behaviour during train calibration:");

    this.addEmpty(10);

    this.addLabel("<html><B>Your e-mail address:");
    this.jTextFieldEmail = this.addTextField(meta.getMetaData(METAUSEREMAIL, ""));
    // One listener covers both Enter and focus events, so an address is saved even when the user
    // just leaves the field.
    ActionFocusListener listener = new ActionFocusListener()
    {
      @Override
      public void actionPerformed(ActionEvent event)
      {
        meta.setMetaData(METAUSEREMAIL, jTextFieldEmail.getText());
      }
    };
    this.jTextFieldEmail.addActionListener(listener);
    this.jTextFieldEmail.addFocusListener(listener);

    this.addLabel("<html><B>Additional information:");

    this.jTextPaneContent = new JTextPane();
    this.jTextPaneContent.setPreferredSize(new Dimension(200, 150));
    this.add(this.jTextPaneContent);
  }

  public JTextField getJTextFieldEmail()
  {
    return this.jTextFieldEmail;
  }

  public JTextPane getJTextPaneContent()
  {
    return this.jTextPaneContent;
  }

}
