/*
 * Stand-in for com.l2fprod.common.propertysheet.PropertyEditorFactory (L2FProd common components, property sheet: the
 * sheet jar is served by no package registry). Plain stand-in with the members the callers use.
 */
package com.l2fprod.common.propertysheet;

import java.beans.PropertyEditor;

public interface PropertyEditorFactory {

	PropertyEditor createPropertyEditor(Property property);
}
