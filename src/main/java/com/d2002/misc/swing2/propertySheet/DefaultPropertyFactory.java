/*
 * A factory that gives a property sheet editors and renderers. Primitive boolean properties get a
 * check box, and enum properties get a combo box, each as a new editor-renderer instance. Every
 * other type goes to the panel's original editor factory or to the table's default renderer for
 * that class.
 */
package com.d2002.misc.swing2.propertySheet;

import com.l2fprod.common.propertysheet.Property;
import com.l2fprod.common.propertysheet.PropertyEditorFactory;
import com.l2fprod.common.propertysheet.PropertyRendererFactory;
import com.l2fprod.common.propertysheet.PropertySheetPanel;

import java.beans.PropertyEditor;

import javax.swing.table.TableCellRenderer;

public class DefaultPropertyFactory implements
		PropertyEditorFactory,
		PropertyRendererFactory
{
	private PropertySheetPanel propertySheetPanel;
	private PropertyEditorFactory defaultPropertyEditorFactory;

	public DefaultPropertyFactory(PropertySheetPanel propertySheetPanel) {
		this.propertySheetPanel = propertySheetPanel;
		// The panel's editor factory is captured here at construction. It is the fallback for
		// types this factory does not handle itself.
		this.defaultPropertyEditorFactory = this.propertySheetPanel.getEditorFactory();
	}

	@Override
	public PropertyEditor createPropertyEditor(Property property) {
		// Only the primitive boolean matches here. A Boolean wrapper property falls through to the
		// default factory.
		if (property.getType().equals(boolean.class)) {
			return new BooleanPropertyEditorRenderer();
		} else if (property.getType().isEnum()) {
			return new EnumPropertyEditorRenderer(property.getType());
		} else {
			return defaultPropertyEditorFactory.createPropertyEditor(property);
		}
	}

	@Override
	public TableCellRenderer createTableCellRenderer(Property property) {
		if (property.getType().equals(boolean.class)) {
			return new BooleanPropertyEditorRenderer();
		} else if (property.getType().isEnum()) {
			return new EnumPropertyEditorRenderer(property.getType());
		} else {
			// This falls back to the renderer the property table has registered for the property's
			// class.
			return propertySheetPanel.getTable().getDefaultRenderer(property.getType());
		}
	}

	@Override
	public TableCellRenderer createTableCellRenderer(Class type) {
		// A null type skips both special cases and goes straight to the table lookup.
		if (type != null && type.equals(boolean.class)) {
			return new BooleanPropertyEditorRenderer();
		} else if (type != null && type.isEnum()) {
			return new EnumPropertyEditorRenderer(type);
		} else {
			return propertySheetPanel.getTable().getDefaultRenderer(type);
		}
	}

}
