/*
 * Builds wizard pages as a vertical stack of controls. Each add helper creates a control, makes it
 * transparent, wraps it in a padded panel through add(lindent, rindent, comp) and appends that
 * panel to this page, so controls appear in call order. The short overloads pass zero indents. The
 * vertical-fill accessors cast the layout set in initialize.
 */
package com.d2002.misc.swing2.wizard;

import com.borland.jbcl.layout.VerticalFlowLayout;
import com.d2002.misc.swing2.IPanelBasic;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.SystemColor;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

public class JPanelWizardBasic<W extends JWizard> 
  extends JPanelWizard<W>
  implements IPanelBasic
{
  private static final long serialVersionUID = 1L;

  /**
   * These values equal FlowLayout.LEFT, CENTER and RIGHT, so they can be passed directly as the
   * align argument of addButton, which hands it to a FlowLayout.
   */
  public static final int LEFT = 0;
  public static final int CENTER = 1;
  public static final int RIGHT = 2;
  
  /**
   * Constructor.
   */
  public JPanelWizardBasic()
  {
    // Initialize this class
    this.initialize();
  }
  
  /**
   * Initializes the panel.
   */
  private void initialize()
  {
    this.setSize(300, 200);
    
    // This replaces the GridBagLayout set by the base constructor, which runs first. Horizontal
    // fill stretches each row to the page width.
    VerticalFlowLayout layout = new VerticalFlowLayout();
    layout.setHorizontalFill(true);
    this.setLayout(layout);
  }
  
  /**
   * Adds a title label.
   */
  public JLabel addTitle(final String title)
  {
    this.addEmpty(10);
    // The 20-pixel indents on both sides and the larger HTML font set the title apart from the
    // body rows, with 10-pixel gaps above and below.
    JLabel jLabel = addLabel(20, 20, "<html><font size='5'>" + title);
    jLabel.setForeground(SystemColor.textHighlight);
    this.addEmpty(10);
    
    return jLabel;
  }
  
  /**
   * {@inheritDoc}
   */
  @Override
  public void add(final int lindent, final int rindent, final Component comp)
  {
    // In BorderLayout.CENTER, the component takes the wrapper's width minus the empty-border
    // insets. For example, lindent 20 and rindent 10 shrink it by 30 pixels.
    JPanel jPanel = new JPanel(new BorderLayout());
    jPanel.setOpaque(false);
    jPanel.setBorder(BorderFactory.createEmptyBorder(0, lindent, 0, rindent));
    jPanel.add(comp, BorderLayout.CENTER);
    this.add(jPanel);
  }
  
  /**
   * Adds an empty space 
   */
  @Override
  public void addEmpty(final int height)
  {
    JPanel jPanel = new JPanel(new BorderLayout());
    jPanel.setOpaque(false);
    // The wrapper has no child, so its height comes only from the top inset, giving a blank row
    // exactly height pixels tall.
    jPanel.setBorder(BorderFactory.createEmptyBorder(height, 0, 0, 0));
    this.add(jPanel);
  }
  
  /**
   * {@inheritDoc}
   */
  @Override
  public JLabel addLabel(final int lindent, final int rindent, final String text)
  {
    JLabel label = new JLabel(text);
    this.add(lindent, rindent, label);
    
    return label;
  }  
  
  /**
   * {@inheritDoc}
   */
  @Override
  public JLabel addLabel(final String text)
  {
    return this.addLabel(0, 0, text);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public JTextField addTextField(final int lindent, final int rindent, final String value)
  {
    JTextField jtf = new JTextField(value);
    jtf.setOpaque(false);
    this.add(lindent, rindent, jtf);
    
    return jtf;
  }
  
  /**
   * {@inheritDoc}
   */
  @Override
  public JTextField addTextField(final String value)
  {
    return this.addTextField(0, 0, value);
  }
  
  /**
   * {@inheritDoc}
   */
  @Override
  public JRadioButton addRadioButton(final int lindent, final int rindent, final String text, final ButtonGroup bg)
  {
    JRadioButton btn = new JRadioButton(text);
    btn.setOpaque(false);
    btn.setVerticalTextPosition(SwingConstants.TOP);
       
    // Without a group, the button is left unselected and ungrouped. setSelected must run before
    // bg.add. The count is 0 only for the group's first button, so that button becomes selected
    // and each later button starts unselected.
    if (bg != null)
    {
      // Select the first button
      btn.setSelected(bg.getButtonCount() == 0);
      bg.add(btn);  
    }
    
    this.add(lindent, rindent, btn);
    
    return btn;
  }
  
  /**
   * {@inheritDoc}
   */
  @Override
  public JRadioButton addRadioButton(final String text, final ButtonGroup bg)
  {
    return this.addRadioButton(0, 0, text, bg);
  }
  
  /**
   * {@inheritDoc}
   */
  @Override
  public JComboBox addComboBox(final int lindent, final int rindent, Object... options)
  {
    JComboBox jcb = new JComboBox();
    // A null array, as from addComboBox((Object[]) null), leaves the combo box empty rather than
    // failing.
    if (options != null)
    {
      for (Object option : options)
      {
        jcb.addItem(option);
      }
    }
    jcb.setOpaque(false);
    
    this.add(lindent, rindent, jcb);
    
    return jcb;
  }
  
  /**
   * {@inheritDoc}
   */
  @Override
  public JComboBox addComboBox(Object... options)
  {
    return this.addComboBox(0, 0, options);
  }
  
  /**
   * {@inheritDoc}
   */
  @Override
  public JCheckBox addCheckBox(final int lindent, final int rindent, final String text)
  {
    JCheckBox jcb = new JCheckBox(text);
    jcb.setOpaque(false);
    jcb.setVerticalTextPosition(SwingConstants.TOP);    
    this.add(lindent, rindent, jcb);
    
    return jcb;
  }
  
  /**
   * {@inheritDoc}
   */
  @Override
  public JCheckBox addCheckBox(final String text)
  {
    return this.addCheckBox(0, 0, text);
  }  
  
  /**
   * {@inheritDoc}
   */
  @Override
  public JProgressBar addProgressBar(final int lindent, final int rindent, final int min, final int max)
  {
    JProgressBar jpb = new JProgressBar(min, max);
    jpb.setOpaque(false);
    
    this.add(lindent, rindent, jpb);
    
    return jpb;
    
  }
    
  /**
   * {@inheritDoc}
   */
  @Override
  public JProgressBar addProgressBar(final int min, final int max)
  {
    return this.addProgressBar(0, 0, min, max);
  }
  
  /**
   * {@inheritDoc}
   */
  @Override
  public JButton addButton(final int lindent, final int rindent, Object action, final int align)
  {
    JButton jb = null;
    
    // An Action supplies the button's text, icon and click handler. Any other object only gives
    // its toString text, so a null action throws a NullPointerException here.
    if (action instanceof Action)
    {
      jb = new JButton((Action)action);
    }
    else
    {
      jb = new JButton(action.toString());

    }
    jb.setOpaque(false);
    
    // The inner FlowLayout keeps the button at its preferred size inside the full-width row,
    // placed by align with no gaps.
    JPanel jp = new JPanel(new FlowLayout(align, 0, 0));
    jp.setOpaque(false);
    jp.add(jb);
    this.add(lindent, rindent, jp);
    
    return jb;
  }
  
  /**
   * {@inheritDoc}
   */
  @Override
  public JButton addButton(Object action, final int align)
  {
    return this.addButton(0, 0, action, align);
  }
  
  /**
   * {@inheritDoc}
   */
  @Override
  public void setVerticalFill(boolean fill)
  {
    ((VerticalFlowLayout)this.getLayout()).setVerticalFill(fill);
  }
  
  /**
   * {@inheritDoc}
   */
  @Override
  public boolean getVerticalFill()
  {
    // The cast holds only while the layout set in initialize is still in place. Calling setLayout
    // with another layout makes both fill accessors throw a ClassCastException.
    return ((VerticalFlowLayout)this.getLayout()).getVerticalFill();
  }

}
