/*
 * JavaBeans property editor for InternationalString values. Its custom editor is a panel with a
 * label showing InternationalString.toString(value) and a "..." button that calls showInDialog on
 * the current value. Every setValue refreshes the label text.
 */
package com.d2002.misc.international;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyEditorSupport;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class PropertyEditorSupportInternationalString extends PropertyEditorSupport {
  private JPanel jPanel = null;
  private JLabel jLabel = null;
  private JButton jButton = null;

  public PropertyEditorSupportInternationalString() {
    super();
    jLabel = new JLabel();
    jButton = new JButton("...");
    jButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        getIS().showInDialog();
      }
    });
    jLabel.addMouseListener(new MouseAdapter() {
      public void mouseClicked(MouseEvent e) {
      }
    });
    jPanel = new JPanel(new BorderLayout());
    jPanel.setOpaque(false);
    jPanel.add(jLabel, BorderLayout.CENTER);
    jPanel.add(jButton, BorderLayout.EAST);
  }

  public InternationalString getIS() {
    // Casts whatever value PropertyEditorSupport holds, so a non-InternationalString value fails
    // here.
    return (InternationalString) getValue();
  }

  @Override
  public void setValue(Object value) {
    super.setValue(value);
    // The label updates only through setValue.
    jLabel.setText(InternationalString.toString(getIS()));
  }

  @Override
  public Component getCustomEditor() {
    return jPanel;
  }

  @Override
  public boolean supportsCustomEditor() {
    return true;
  }
}
