/*
 * Swing panel for viewing and editing one InternationalString. The top block shows the default
 * text with its prefix and suffix in bold light gray around the plain middle, plus a translate
 * button; below it is one flag label and text pane per ETranslationLanguage.
 * setInternationalString fills every pane, and the translation rows are created only on its first
 * call. Losing focus writes a pane's text back into the held string. A string must be set before
 * any pane can lose focus, because the listeners dereference the field.
 */
package com.d2002.misc.international;

import com.borland.jbcl.layout.VerticalFlowLayout;
import com.d2002.misc.resources.Messages;
import com.d2002.misc.swing2.BasicAction;
import com.d2002.misc.swing2.GridLayout2;
import com.d2002.misc.swing2.IActionPerformer;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.util.HashMap;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

public class JPanelInternationalString extends JPanel implements IActionPerformer {

  private static final long serialVersionUID = 1L;
  private InternationalString internationalString = null;

  /**
   * The availability flag is read once, when each panel instance is built.
   */
  private BasicAction actionTranslat = BasicAction.newAction(Messages.JPanelInternationalString_0, null, InternationalString.isGoogleTranslatorAvailable(), true, this);

  /**
   * Keyed by ETranslationLanguage.name(). It stays null until the first setInternationalString
   * call, which creates all the translation rows.
   */
  private HashMap<String, JTextPane> jTextPaneMap = null;
  private JPanel jPanelDefault = null;
  private JLabel jLabelDefault = null;
  private JTextPane jTextPaneDefault = null;
  private JLabel jLabelEmpty1 = null;
  private JButton jButtonTranslate = null;
  private JPanel jPanelTranslation = null;

  public JPanelInternationalString() {
    super();
    initialize();
  }

  /**
   * this() runs initialize() first, so the panels exist before the string is loaded into them.
   */
  public JPanelInternationalString(InternationalString internationalString) {
    this();
    setInternationalString(internationalString);
  }

  public InternationalString getInternationalString() {
    return internationalString;
  }

  public void setInternationalString(InternationalString internationalString) {
    this.internationalString = internationalString;
    try {
      // Clearing first means that repeated calls rebuild the styled text instead of appending to
      // it.
      getJTextPaneDefault().setText("");
      SimpleAttributeSet bSet = new SimpleAttributeSet();
      StyleConstants.setForeground(bSet, Color.lightGray);
      StyleConstants.setBold(bSet, true);
      // The shared bSet styles both the prefix and the suffix, while the middle gets an empty
      // attribute set and so plain text.
      getJTextPaneDefault().getDocument().insertString(0, internationalString.getPrefix(), bSet);
      String middle = internationalString.getMiddle();
      // Capitalizes only the first character, so "hello world" becomes "Hello world". An empty
      // middle makes substring(0, 1) throw, which lands in the catch below before the translations
      // are refreshed.
      if (internationalString.isFirstIsUpperCase()) {
        middle = middle.substring(0, 1).toUpperCase() + middle.substring(1);
      }
      // Inserting at the current document length keeps the order prefix, middle, suffix.
      getJTextPaneDefault().getDocument().insertString(getJTextPaneDefault().getDocument().getLength(), middle, new SimpleAttributeSet());
      getJTextPaneDefault().getDocument().insertString(getJTextPaneDefault().getDocument().getLength(), internationalString.getSuffix(), bSet);
      // Building the rows only once keeps later calls from adding duplicate label and pane pairs
      // to jPanelTranslation.
      if (jTextPaneMap == null) {
        jTextPaneMap = new HashMap<String, JTextPane>();
        for (final ETranslationLanguage lang : ETranslationLanguage.values()) {

          JLabel jLabelFlag = new JLabel(lang.name());
          jLabelFlag.setOpaque(false);
          jLabelFlag.setIcon(lang.getIconFlag());

          JTextPane jTextPane = new JTextPane();
          jTextPane.addFocusListener(new FocusListener() {
            public void focusGained(FocusEvent e) {
            }

            public void focusLost(FocusEvent e) {
              // Reads the outer field when focus is lost, so a pane always writes to whichever
              // string is currently loaded, not the one present when the pane was made.
              JPanelInternationalString.this.internationalString.setTranslation(lang.name(), ((JTextPane) e.getSource()).getText(), true);
            }
          });
          jTextPaneMap.put(lang.name(), jTextPane);
          // The label and its scroll pane are added as a pair, giving one row per language in the
          // translation panel's layout.
          getJPanelTranslation().add(jLabelFlag);
          JScrollPane js = new JScrollPane(jTextPane);
          js.setPreferredSize(new Dimension(400, 60));
          getJPanelTranslation().add(js);
        }
      }

      // Runs on every call, so switching strings replaces the text of every translation pane.
      for (ETranslationLanguage lang : ETranslationLanguage.values()) {
        jTextPaneMap.get(lang.name()).setText(internationalString.getTranslation(lang.name()));
      }

    } catch (Exception e) {
      // Any failure is only printed, including the NullPointerException from a null argument at
      // getPrefix. The field keeps the new value and the panes stay partly filled.
      e.printStackTrace();
    }
  }

  /**
   * Disables the action while googleTranslate() runs. If that call throws, the action is
   * re-enabled and the panes are not refreshed.
   */
  public void actionPerformed(BasicAction action, ActionEvent e) throws Exception {
    if (action.equals(actionTranslat)) {
      actionTranslat.setEnabled(false);
      try {
        internationalString.googleTranslate();
      } finally {
        actionTranslat.setEnabled(true);
      }
      // Reloading rewrites both the default pane and all the translation panes from the updated
      // object.
      setInternationalString(internationalString);// indirectly update the translation text pane
    }
  }

  private void initialize() {
    this.setSize(300, 200);
    // VerticalFlowLayout stacks the default block above the translation rows.
    this.setLayout(new VerticalFlowLayout());
    this.add(getJPanelDefault(), null);
    this.add(getJPanelTranslation(), null);
  }

  private JPanel getJPanelDefault() {
    if (jPanelDefault == null) {
      jLabelEmpty1 = new JLabel();
      jLabelEmpty1.setOpaque(false);
      jLabelDefault = new JLabel();
      jLabelDefault.setText(Messages.JPanelInternationalString_2);
      jLabelDefault.setOpaque(false);
      jPanelDefault = new JPanel();
      jPanelDefault.setOpaque(false);
      // Uses the same layout arguments as jPanelTranslation. The empty label fills the cell before
      // the button, so components are added in pairs here as well.
      jPanelDefault.setLayout(new GridLayout2(new int[] { 64, 256 }, new double[] { 0, 1 }));
      jPanelDefault.add(jLabelDefault);
      JScrollPane js = new JScrollPane(getJTextPaneDefault());
      js.setPreferredSize(new Dimension(400, 60));
      jPanelDefault.add(js);
      jPanelDefault.add(jLabelEmpty1);
      jPanelDefault.add(getJButtonTranslate(), null);
    }
    return jPanelDefault;
  }

  private JTextPane getJTextPaneDefault() {
    if (jTextPaneDefault == null) {
      jTextPaneDefault = new JTextPane();
      jTextPaneDefault.addFocusListener(new FocusListener() {

        public void focusGained(FocusEvent e) {
        }

        public void focusLost(FocusEvent e) {
          // The comparison skips the rewrite when nothing changed. Otherwise
          // setInternationalString would clear and reinsert the pane on every focus change.
          if (!internationalString.getDefaultString().equals(((JTextPane) e.getSource()).getText())) {
            internationalString.setDefaultString(((JTextPane) e.getSource()).getText(), false);
            // Reloading reapplies the prefix and suffix styling and the capitalization after the
            // edit.
            setInternationalString(internationalString);
          }
        }
      });
    }
    return jTextPaneDefault;
  }

  private JButton getJButtonTranslate() {
    if (jButtonTranslate == null) {
      // Building the button from the action lets its label and enabled state follow
      // actionTranslat, including the disabling during translation.
      jButtonTranslate = new JButton(actionTranslat);
    }
    return jButtonTranslate;
  }

  private JPanel getJPanelTranslation() {
    if (jPanelTranslation == null) {
      jPanelTranslation = new JPanel();
      jPanelTranslation.setOpaque(false);
      jPanelTranslation.setLayout(new GridLayout2(new int[] { 64, 256 }, new double[] { 0, 1 }));
    }
    return jPanelTranslation;
  }

}
