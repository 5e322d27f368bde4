/*
 * A boolean property editor that also acts as the table cell renderer, with one check box serving
 * both roles. Clicking the box stores its state as the editor's value. setValue and setAsText push
 * a value back into the box.
 */
package com.d2002.misc.swing2.propertySheet;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyEditorSupport;

import javax.swing.JCheckBox;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

public class BooleanPropertyEditorRenderer extends PropertyEditorSupport implements TableCellRenderer {
	private JCheckBox jCheckBox = new JCheckBox();
	
	public BooleanPropertyEditorRenderer () {
		super();
		jCheckBox.addActionListener(new ActionListener () {
			@Override
			public void actionPerformed(ActionEvent e) {
				// This calls the superclass setValue, which stores the value and fires the change
				// without selecting the box again.
				BooleanPropertyEditorRenderer.super.setValue(jCheckBox.isSelected());
			}
		});
	}
	
   public void setAsText(String text) throws IllegalArgumentException {
      setValue(Boolean.valueOf(text));
   }
   
   public void setValue(Object value) {
      super.setValue(value);
      // The value must be a Boolean. Null throws NullPointerException, and any other type throws
      // ClassCastException.
      jCheckBox.setSelected(((Boolean)value).booleanValue());
   }
   
   public boolean supportsCustomEditor() {
      return true;
   }
   
   public Component getCustomEditor() {
      return jCheckBox;
   }
   
   public Component getTableCellRendererComponent(JTable table, Object value,
      boolean isSelected, boolean hasFocus, int row, int column) {
   		// A null cell value leaves the box showing whatever state it last had.
   		if (value != null) jCheckBox.setSelected((((Boolean)value).booleanValue()));
      return jCheckBox;
   }
   
}
