/*
 * Extends a Swing TreeModel with table columns, so one model supplies both the tree hierarchy and
 * the per-column values of each node. Callers ask it for column count, names, classes and cell
 * values, edit cells through isCellEditable and setValueAt, get renderer components for tree and
 * table cells, and forward mouse clicks with their row and column.
 */
package com.d2002.misc.swing2.jtreetable;

import com.d2002.misc.swing2.AbstractTreeNode;

import java.awt.Component;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.tree.TreeModel;

public interface TreeTableModel extends TreeModel {

	int getColumnCount();

	String getColumnName(int column);

	Class getColumnClass(int column);

	Object getValueAt(Object node, int column);

	boolean isCellEditable(Object node, int column);

	void setValueAt(Object aValue, Object node, int column);

	Component getTreeCellRendererComponent(JLabel tree, JTree jTree,
			Object value, boolean selected, boolean expanded, boolean leaf,
			int rowIndex, boolean hasFocus);

	Component getTableCellRendererComponent(JComponent label, JTable jTable,
			Object value, boolean isSelected, boolean hasFocus, int row,
			int column);

	void notifyOnClick(MouseEvent event, AbstractTreeNode.MouseEventType eventType, int row, int column);

}
