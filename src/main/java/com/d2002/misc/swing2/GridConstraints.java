/*
 * Holds placement and decoration for one component in a GridLayout2 grid: cell position and span,
 * an outer border, insets, an inner border and a background color. Values come from the
 * constructors or from a comma-separated string parsed against the layout's default border color.
 * getInsets adds up the selected decoration layers. paint uses those totals to draw the background
 * and both borders around the component's bounds.
 */
package com.d2002.misc.swing2;

import com.d2002.misc.Misc;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Rectangle;
import java.io.Serializable;

import javax.swing.BorderFactory;
import javax.swing.border.Border;

public class GridConstraints implements Cloneable, Serializable {
	
	private static final long serialVersionUID = 8353132161593820260L;
	/**
	 * Sentinel for tableX/tableY meaning the position is not fixed.
	 */
	final static public int NEXT = -1;
	final static public String TOP = "-";
	final static public String LEFT = "(";
	final static public String BOTTOM = "_";
	final static public String RIGHT = ")";
	
	/**
	 * Default -1 equals NEXT, as documented on the no-argument constructor.
	 */
	public int tableX = -1;
	public int tableY = -1; 
	public int width = 1;
	public int height = 1; 
	/**
	 * Decoration layers go from outside in: outer border, then insets, then inner border, then the
	 * component.
	 */
	public Border outterBorder = null;
	public Insets insets = null;
	public Border innerBorder = null;
	public Color backgroundColor = null;
	
	/**
	 * Create a new GridConstraints with default values below :
	 *   -tableX -> NEXT 
	 *   -tableY -> NEXT
	 *   -width -> 1
	 *   -height -> 1 
	 * 
	 */
	public GridConstraints() {
		super();
	}
	
	public GridConstraints(int tableX, int tableY, int width, int height) {
		super();
		this.tableX = tableX;
		this.tableY = tableY;
		this.width = width;
		this.height = height;
	}

	public GridConstraints(int tableX, int tableY, int width, int height,
			Color backgroundColor, Border outterBorder, Insets insets,
			Border innerBorder) {
		super();
		this.tableX = tableX;
		this.tableY = tableY;
		this.width = width;
		this.height = height;
		this.backgroundColor = backgroundColor;
		this.outterBorder = outterBorder;
		this.insets = insets;
		this.innerBorder = innerBorder;
	}

	/**
	 * Comma-separated fields: 1 tableX, 2 tableY, 3 width, 4 height, 5 border size (default 1), 6
	 * border color, 7 to 10 inset top, left, bottom and right, 11 background color. Sides come
	 * from "-", "(", "_", ")" or "=" (top and bottom), found anywhere in the string except as the
	 * minus sign of a number.
	 * "-(_),0,0,2,1" gives a 1-pixel border on all sides at column 0, row 0, spanning 2 columns.
	 */
	public GridConstraints(String constraints, GridLayout2 layout) {
		this();
		// Lookahead removes only minus signs directly before a digit. In "-(,-1,0", the leading
		// "-" still sets the top side, but "-1" does not.
		boolean t = constraints.replaceAll("-(?=\\d)", "").indexOf(TOP)!=-1 || constraints.indexOf("=")!=-1;
		// Each side marker is searched across the whole string. Any field containing "(", "_", ")"
		// or "=", such as a color name, also turns that side on.
		boolean l = constraints.indexOf(LEFT)!=-1;
		boolean b = constraints.indexOf(BOTTOM)!=-1 || constraints.indexOf("=")!=-1;
		boolean r = constraints.indexOf(RIGHT)!=-1;		
		// String.split drops trailing empty fields, and field 0 holds the side markers, so numeric
		// fields start at index 1.
		String constraint[] = constraints.split(",");	    
		this.tableX = getIndex(constraint, 1, this.tableX);
		this.tableY = getIndex(constraint, 2, this.tableY);
		this.width = getIndex(constraint, 3, this.width);
		this.height = getIndex(constraint, 4, this.height);
		// Empty or non-numeric fields fall back to their defaults. Example: "(,,3" gives tableX -1
		// (NEXT) from the empty field and tableY 3.
		int bordersize = getIndex(constraint, 5, 1);
		// Default border color comes from the layout; field 6, when non-empty, is resolved by name
		// through Misc.getSystemColor.
		Color borderColor = layout.defaultBorderColor;
		if (isIndexDefined(constraint, 6)) borderColor = Misc.getSystemColor(constraint[6]);
	    // A border size of 0 or less suppresses the outer border even when sides are marked.
	    if ((t || l || b || r) && bordersize>0) { 
	    	this.outterBorder = BorderFactory.createMatteBorder(
					t?bordersize:0, 
					l?bordersize:0, 
					b?bordersize:0, 
					r?bordersize:0, 
					borderColor
				);
	    }
	    // Insets are created if any of fields 7 to 10 is non-empty; each missing or non-numeric
	    // one becomes 0. Example: ",0,0,1,1,1,,5" gives Insets(5,0,0,0).
	    if (
	    	isIndexDefined(constraint, 7) || 
	    	isIndexDefined(constraint, 8) ||
	    	isIndexDefined(constraint, 9) ||
	    	isIndexDefined(constraint, 10)
	    	) {
	    	this.insets = new Insets(
		    		getIndex(constraint, 7, 0),
		    		getIndex(constraint, 8, 0),
		    		getIndex(constraint, 9, 0),
		    		getIndex(constraint, 10, 0)
		    	);
	    }
	    // Field 11 sets the background color; without it, backgroundColor stays null and paint
	    // draws no fill.
	    if (isIndexDefined(constraint, 11)) backgroundColor = Misc.getSystemColor(constraint[11]);
	}

	/**
	 * The copy shares the same Border and Insets objects as the original, so changing fields of
	 * one object's insets changes the other's too.
	 */
	@Override
	public Object clone() {
		try {
			GridConstraints c = (GridConstraints)super.clone();
			c.innerBorder = this.innerBorder;
			c.outterBorder = this.outterBorder;
			c.insets = this.insets; 
			return c;
		} 
		catch (CloneNotSupportedException e) {
			// this shouldn't happen, since we are Cloneable
			throw new InternalError();
		}
	}
	
	/**
	 * Sums the chosen layers side by side. Example: a 1-pixel matte outer border plus
	 * Insets(2,2,2,2) gives 3 on every side when both are included.
	 */
	public Insets getInsets(Component comp, boolean includeOutterBorder,boolean includeInsets, boolean includeInnerBorder) {
		Insets totalInsets = new Insets(0, 0, 0, 0);
		if(this.outterBorder!=null && includeOutterBorder) {
			Insets insets = this.outterBorder.getBorderInsets(comp);
			totalInsets.top 	+= insets.top;
			totalInsets.left  += insets.left;
			totalInsets.right += insets.right;
			totalInsets.bottom  += insets.bottom;
		}
		if(this.insets!=null && includeInsets) {
			Insets insets = this.insets;
			totalInsets.top 	+= insets.top;
			totalInsets.left  += insets.left;
			totalInsets.right += insets.right;
			totalInsets.bottom  += insets.bottom;
		}
		if(this.innerBorder!=null && includeInnerBorder) {
			Insets insets = this.innerBorder.getBorderInsets(comp);
			totalInsets.top 	+= insets.top;
			totalInsets.left  += insets.left;
			totalInsets.right += insets.right;
			totalInsets.bottom  += insets.bottom;
		}
        return totalInsets;
	}
	
    /**
     * Coordinates come from comp.getBounds(), which are in the parent's space, so g is expected to
     * use the container's coordinates.
     */
    public void paint(Component comp, Graphics g) {
    	Rectangle rect = comp.getBounds();
    	// Background is drawn first so the borders land on top. It covers the component plus
    	// insets and inner border, but not the outer border.
    	if(this.backgroundColor!=null) {
	   		 g.setColor(this.backgroundColor);
			   Insets insets = getInsets(comp,false,true,true);
	   		 g.fillRect(
	   			rect.x - insets.left,
	   			rect.y - insets.top,
	   			rect.width + insets.left + insets.right,
	   			rect.height + insets.top + insets.bottom 
	   		 );
    	}
    	// The inner border surrounds the component, enlarged only by its own thickness.
    	if(innerBorder!=null) {
			Insets insets = getInsets(comp,false,false,true);
	   		innerBorder.paintBorder(
	   			comp, 
	   			g,
	   			rect.x - insets.left, 
	   			rect.y - insets.top, 
	   			rect.width + insets.left + insets.right, 
	   			rect.height + insets.top + insets.bottom
	   		);
    	}
    	// The outer border is drawn last and is enlarged by all three layers, so it wraps the
    	// background and the inner border.
    	if(outterBorder!=null) {
			Insets insets = getInsets(comp,true,true,true);
	   		outterBorder.paintBorder(
	   			comp, 
	   			g,
	   			rect.x - insets.left, 
	   			rect.y - insets.top, 
	   			rect.width + insets.left + insets.right, 
	   			rect.height + insets.top + insets.bottom
	   		);
    	}
    }
    
    /**
     * Any failure, whether an index past the array, an empty string or non-numeric text, returns
     * defaultValue instead of throwing.
     */
    private int getIndex(String[] constraints, int index, int defaultValue) {
    	try {
			return Integer.valueOf(constraints[index]);
		} catch(Exception e) {
			return defaultValue;
		}
    }
    
    /**
     * Counts a field as defined when it exists and is non-empty, even if it is not a number.
     */
    private boolean isIndexDefined(String[] constraints, int index) {
    	if(index>=constraints.length) return false;
    	if(constraints[index].length()==0) return false;
    	return true;
    }
}
