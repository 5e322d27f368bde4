/*
 * Stand-in for com.l2fprod.common.propertysheet.PropertySheetPanel (L2FProd common components, property sheet: the
 * sheet jar is served by no package registry). Plain stand-in with the members the callers use.
 */
package com.l2fprod.common.propertysheet;

import java.awt.BorderLayout;
import java.beans.PropertyEditor;
import java.beans.PropertyEditorManager;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;

/** A panel around the sheet's table; its default editor factory asks the JavaBeans PropertyEditorManager. */
public class PropertySheetPanel extends JPanel {

	private static final long serialVersionUID = 1L;

	private final JTable table = new JTable();
	private final PropertyEditorFactory editorFactory = new PropertyEditorFactory() {
		public PropertyEditor createPropertyEditor(Property property) {
			return PropertyEditorManager.findEditor(property.getType());
		}
	};

	public PropertySheetPanel() {
		super(new BorderLayout());
		add(new JScrollPane(table), BorderLayout.CENTER);
	}

	public PropertyEditorFactory getEditorFactory() {
		return editorFactory;
	}

	public JTable getTable() {
		return table;
	}
}
