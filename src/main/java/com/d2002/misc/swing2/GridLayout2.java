package com.d2002.misc.swing2;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.LayoutManager2;
import java.util.HashMap;

import javax.swing.UIManager;
import javax.swing.border.Border;

/**
 * Implementation of the Layout2 functionaly
 * over the GridBagLayout class
 * 
 */
public class GridLayout2 implements LayoutManager2{

	/**
     * This constructor allow the creation of the Layout2 with the known number of columns
     * 
     * @param int columnCount
     */
	public GridLayout2(int columnCount) {
		// Column widths and weights stay null here, so GridBagLayout sizes every column from its
		// components.
		this.columnCount = columnCount;
	}

	/**
     * This constructor allow the creation of the Layout2 with the columns widths
     * 
     * @param int[] columnWidths
     * @param double[] columnWeights
     */
	public GridLayout2(int[] columnWidths, double[] columnWeights) {
		// The column count comes from the widths array; setColumnWidths sets it again from the
		// same length.
		this.columnCount = columnWidths.length;
		this.setColumnWidths(columnWidths);
		this.setColumnWeights(columnWeights);
	}

	/**
     * internal usage
     */
	GridBagLayout innerLayout = new GridBagLayout();
	
	/**
     * internal usage
     */
	int columnCount;
	
	/**
     * external border to add to each component
     */
	Border defaultOutterBorder = null;
	/**
     * insets to add to each component
     */
	Insets defaultInsets = new Insets(2, 4, 2, 4);
	/**
     * internal border to add to each component
     */
	Border defaultInnerBorder = null;

	/**
     * default border color  to add to each component
     */
	Color defaultBorderColor = UIManager.getColor("TextField.selectionBackground");

	
	/**
     * internal usage
     */
	private HashMap<Component, GridConstraints> constraintsMap = new HashMap<Component, GridConstraints>();

	
	/**
     * return the number of columns
     * 
     * @return int the number of columns
     */
	public int getColumnCount() {
		return columnCount;
	}

	/**
     * set the number of columns
     * 
     * @param int columnCount the number of columns
     */
	public void setColumnCount(int columnCount) {
		this.columnCount = columnCount;
		// Widths and weights are dropped so the inner layout is not left with arrays sized for the
		// old column count.
		this.innerLayout.columnWidths = null;
		this.innerLayout.columnWeights = null;
	}

	/**
     * return the columns widths
     * 
     * @return int[] the columns widths
     */
	public int[] getColumnWidths() {
		return this.innerLayout.columnWidths;
	}

	/**
     * set the columns widths, the number of columns follows their count
     * 
     * @param int[] columnWidths the columns widths
     */
	public void setColumnWidths(int[] columnWidths) {
		// The column count always follows the widths array length, and the array is kept by
		// reference.
		this.columnCount = columnWidths.length;
		this.innerLayout.columnWidths = columnWidths;
	}

	/**
     * return the columns weights
     * 
     * @return double[] the columns weights
     */
	public double[] getColumnWeights() {
		return this.innerLayout.columnWeights;
	}

	/**
     * set the columns weights
     * 
     * @param double[] the columns weights
     */
	public void setColumnWeights(double[] columnWeights) {
		// The weights length is not checked against the column count.
		this.innerLayout.columnWeights = columnWeights;
	}

	/**
     * return the external border added to each component
     * 
     * @return Border the external border
     */
	public Border getDefaultOutterBorder() {
		return defaultOutterBorder;
	}

	/**
     * set the external border added to each component
     * 
     * @param Border defaultOutterBorder the border to add
     */
	public void setDefaultOutterBorder(Border defaultOutterBorder) {
		this.defaultOutterBorder = defaultOutterBorder;
	}

	/**
     * return the internal border added to each component
     * 
     * @return Border the internal border
     */
	public Border getDefaultInnerBorder() {
		return defaultInnerBorder;
	}

	/**
     * set the internal border added to each component
     * 
     * @param Border defaultInnerBorder the border to add
     */
	public void setDefaultInnerBorder(Border defaultInnerBorder) {
		this.defaultInnerBorder = defaultInnerBorder;
	}

	/**
     * return the defaultInsets added to each component
     * 
     * @return Insets the defaultInsets
     */
	public Insets getDefaultInsets() {
		return defaultInsets;
	}

	/**
     * set the defaultInsets added to each component
     * 
     * @param Insets defaultInsets the defaultInsets to add
     */
	public void setDefaultInsets(Insets defaultInsets) {
		this.defaultInsets = defaultInsets;
	}

	/**
     * return the defaultBorderColor added to each component
     * 
     * @return Color the defaultBorderColor
     */
	public Color getDefaultBorderColor() {
		return defaultBorderColor;
	}

	/**
     * set the defaultBorderColor added to each component
     * 
     * @param Color defaultBorderColor the defaultBorderColor to add
     */
	public void setDefaultBorderColor(Color defaultBorderColor) {
		this.defaultBorderColor = defaultBorderColor;
	}


	/**
     * return the GridConstraints of one component
     * 
     * @param Component comp the component which the GridConstraints are required
     * @return GridConstraints the GridConstraints
     */
	public GridConstraints getGridConstraints(Component comp) {
		// Only components added through addLayoutComponent(Component, Object) are found; children
		// laid out with fallback defaults are not in the map.
		GridConstraints gc = constraintsMap.get(comp);
		if (gc == null) {
			throw new IllegalArgumentException("Unknown component");
		}
		return gc;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.awt.LayoutManager2#addLayoutComponent(java.awt.Component, java.lang.Object)
	 */
	@Override
	public void addLayoutComponent(Component comp, Object constraints) {
		GridConstraints gridConstraints = null;
		if (constraints instanceof String) {
			// A clone is stored, not the caller's instance, because layoutContainer writes the
			// assigned cell back into the stored constraints.
			gridConstraints = new GridConstraints((String)constraints, this);
			addGridConstraints(comp, (GridConstraints)gridConstraints.clone());
		}
		else if (constraints instanceof GridConstraints) {
			gridConstraints = (GridConstraints)constraints;
			addGridConstraints(comp, (GridConstraints)gridConstraints.clone());
		}
		else if (constraints == null) {
			// Null constraints mean auto-placement with default constraints.
			addGridConstraints(comp, new GridConstraints());
		}
		else {
			throw new IllegalArgumentException("cannot add to layout: constraints must be a GridConstraints or String");
		}
	}

	/**
	 * internal usage, fills the missing borders and insets with the defaults
	 * 
	 * @param comp
	 * @param gridConstraints
	 */
	private void addGridConstraints(Component comp, GridConstraints gridConstraints) {
		
		// Defaults fill only null fields, at add time, so later default setters leave added
		// components unchanged; every such component shares the same defaultInsets instance.
		if (gridConstraints.outterBorder == null) {
			gridConstraints.outterBorder = defaultOutterBorder;
		}
		if (gridConstraints.insets == null) {
			gridConstraints.insets = defaultInsets;
		}
		if (gridConstraints.innerBorder == null) {
			gridConstraints.innerBorder = defaultInnerBorder;
		}
		constraintsMap.put(comp, gridConstraints);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.awt.LayoutManager#addLayoutComponent(java.lang.String, java.awt.Component)
	 */
	@Override
	@Deprecated
	public void addLayoutComponent(String name, Component comp) {
		// Container.add(String, Component) ends here, so the name-keyed form always throws.
		throw new IllegalArgumentException("Not implemented");
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.awt.LayoutManager#removeLayoutComponent(java.awt.Component)
	 */
	@Override
	public void removeLayoutComponent(Component comp) {
		constraintsMap.remove(comp);
		this.innerLayout.removeLayoutComponent(comp);
	}

	/**
	 * This is true once the constraints are pushed into the inner GridBagLayout; layoutContainer
	 * skips all work while it is set.
	 */
	private boolean innerGridBagLayoutLoaded = false;
	
	@Override
	public void invalidateLayout(Container target) {
	    // Every child is removed from the inner layout so the next layoutContainer rebuilds it
	    // from the current children and constraints. Container.invalidate calls this for a
	    // LayoutManager2, which is what lets a resize lay out again.
	    if (!this.innerGridBagLayoutLoaded)
	    	return;
		this.innerLayout.invalidateLayout(target);
        for (int i = 0;i<target.getComponentCount();i++){
        	this.innerLayout.removeLayoutComponent(target.getComponent(i));
        }
		innerGridBagLayoutLoaded = false;
	}

	@Override
	public void layoutContainer(Container parent) {
		
		// This is the auto-placement cursor. Constraints with tableX or tableY at -1 take the next
		// cell in reading order.
		int nextX = 0;
		int nextY = 0;
	    
	    if (this.innerGridBagLayoutLoaded)
	    	return;
	    
		Component[] comps = parent.getComponents();
		for (int i = 0; i < comps.length; i++) {
			GridConstraints gridConstraints = constraintsMap.get(comps[i]);
			
			// An unregistered child gets fresh defaults on every pass, so its position is never
			// kept.
			if (gridConstraints==null){
				gridConstraints = new GridConstraints();
			}
			
			Insets totalInsets = gridConstraints.getInsets(comps[i], true, true, true);

			if ((gridConstraints.tableX == -1) || (gridConstraints.tableY == -1)) {
				// The chosen cell is written back, so a registered component keeps it on later
				// passes.
				gridConstraints.tableX = nextX;
				gridConstraints.tableY = nextY;
			}

			// The cursor moves right by the width and wraps at columnCount; the height reserves no
			// cells. For example, with 3 columns and widths 2, 1, 1 the cells are (0,0), (2,0) and
			// (0,1).
			nextX = gridConstraints.tableX + gridConstraints.width;
			nextY = gridConstraints.tableY;
			
			if (nextX >= this.columnCount) {
				nextX = 0;
				nextY++;
			}
			
			// Weights are 0 and fill is BOTH, so extra space goes only where
			// innerLayout.columnWeights asks for it.
			GridBagConstraints gridBagConstraints = new GridBagConstraints(
					gridConstraints.tableX, gridConstraints.tableY, 
					gridConstraints.width, gridConstraints.height, 
					0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, 
					totalInsets		, 0, 0);
			this.innerLayout.addLayoutComponent(comps[i], gridBagConstraints);
		}
		
		// While this flag is set, later calls return early without running
		// innerLayout.layoutContainer again.
		innerGridBagLayoutLoaded = true;
		innerLayout.layoutContainer(parent);
	}

	@Override
	public Dimension preferredLayoutSize(Container parent) {
		// Each size query loads the inner layout first; otherwise GridBagLayout would measure
		// without these constraints.
		layoutContainer(parent);
		return innerLayout.preferredLayoutSize(parent);
	}

	@Override
	public Dimension minimumLayoutSize(Container parent) {
		layoutContainer(parent);
		return innerLayout.minimumLayoutSize(parent);
	}

	@Override
	public Dimension maximumLayoutSize(Container target) {
		layoutContainer(target);
		return innerLayout.maximumLayoutSize(target);
	}

	@Override
	public float getLayoutAlignmentX(Container target) {
		layoutContainer(target);
		return innerLayout.getLayoutAlignmentX(target);
	}

	@Override
	public float getLayoutAlignmentY(Container target) {
		layoutContainer(target);
		return innerLayout.getLayoutAlignmentY(target);
	}
	

}
