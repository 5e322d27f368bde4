/*
 * An enum property editor and table cell renderer built on one combo box that lists the enum's
 * constants. Picking an item in the box stores it as the editor value. setValue selects the item
 * under the settingValue flag, so the selection it makes is not treated as a user choice.
 * setAsText maps text to a constant by its toString form.
 */
package com.d2002.misc.swing2.propertySheet;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyEditorSupport;

import javax.swing.JComboBox;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

public class EnumPropertyEditorRenderer extends PropertyEditorSupport implements TableCellRenderer {
	private Class enumType;	
	private JComboBox jComboBox;
	/**
	 * This is true only while setValue is selecting an item in the combo box.
	 */
	private boolean settingValue = false;
	
	public EnumPropertyEditorRenderer (Class enumType) {
		setEnumType(enumType);
		jComboBox.addActionListener(new ActionListener () {
			public void actionPerformed(ActionEvent e) {
				// A selection made by setValue below is not a new value.
				if (!settingValue) EnumPropertyEditorRenderer.super.setValue(jComboBox.getSelectedItem());
			}
		});
	}

	public Class getEnumType() {
		return enumType;
	}

	public void setEnumType(Class enumType) {
		// A class that is not an enum is rejected with IllegalArgumentException. Each call builds
		// a new combo box, filled with the constants in declaration order.
		if (!enumType.isEnum()) throw new IllegalArgumentException("Class must be an enum");
		this.enumType = enumType;
		this.jComboBox = new JComboBox();
		jComboBox.setBorder(null);
		jComboBox.setOpaque(false);
		Object enums[] = this.enumType.getEnumConstants();
		for (int ei = 0; ei < enums.length; ei++) jComboBox.addItem(enums[ei]);
	}
	
   public void setAsText(String text) throws IllegalArgumentException {
	   // The text is matched against each constant's toString(), and the first match wins. Text
	   // that matches no constant throws IllegalArgumentException.
	   for (Object e : getEnumType().getEnumConstants())
		   if (e.toString().equals(text)) {
			   setValue(e);
			   return;
		   }
	   throw new IllegalArgumentException("Invalid text for enum of type '" + enumType.getName() + ": '" + text + "'.");
   }
   
   public void setValue(Object value) {
      super.setValue(value);
      settingValue = true;
      // For a null value, the stored value stays null while the box shows the first constant.
      if (value == null) jComboBox.setSelectedIndex(0);
      else jComboBox.setSelectedItem(value);
      settingValue = false;
   }
   
   public boolean supportsCustomEditor() {
      return true;
   }
   
   public Component getCustomEditor() {
      return jComboBox;
   }
   
   public Component getTableCellRendererComponent(JTable table, Object value,
      boolean isSelected, boolean hasFocus, int row, int column) {
	   // This shares the editor's combo box. A null cell shows the first constant.
	   if (value == null) jComboBox.setSelectedIndex(0);
   	   else jComboBox.setSelectedItem(value);
	  return jComboBox;
   }
}
