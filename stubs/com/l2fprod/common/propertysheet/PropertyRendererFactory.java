/*
 * Stand-in for com.l2fprod.common.propertysheet.PropertyRendererFactory (L2FProd common components, property sheet: the
 * sheet jar is served by no package registry). Plain stand-in with the members the callers use.
 */
package com.l2fprod.common.propertysheet;

import javax.swing.table.TableCellRenderer;

public interface PropertyRendererFactory {

	TableCellRenderer createTableCellRenderer(Property property);

	TableCellRenderer createTableCellRenderer(Class type);
}
