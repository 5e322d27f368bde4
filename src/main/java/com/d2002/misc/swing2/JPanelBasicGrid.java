/*
 * Lays out a form on a GridBagLayout by using a cursor (cellx, celly). Each add places a component
 * at the cursor and moves the cursor right by the number of columns it used, and nextLine returns
 * the cursor to column 0 of the next row. getGridBagConstraints builds every placement from this
 * cursor, a per-column horizontal weight from mapWeightX (default 1), the current lineWeight as
 * the vertical weight, and defaultInsets when no inset is given. addWithLabel puts a JLabel in
 * extra cells left of, right of, above or below a component. The typed helpers create a control
 * and send it through add or addWithLabel, filling both directions with a centered anchor. Because
 * constraints copy the weights at add time, column weights and lineWeight must be set before the
 * components they should affect are added.
 */
package com.d2002.misc.swing2;

import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionListener;
import java.util.HashMap;

import javax.swing.Action;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

/**
 * Базовая панель, от которой стоит наследоваться для использования в окнах-диалогах.
 * Класс лучше наследовать для использования в окнах-диалогах, для лучшего отображения.
 * 
 */
public class JPanelBasicGrid extends JPanel {

	/**
	 * These codes are read only by addWithLabel's switch, and any other value is placed as
	 * LABELPOSITION_LEFT.
	 */
	public static final int	LABELPOSITION_LEFT		= 2;
	public static final int	LABELPOSITION_RIGHT		= 4;
	public static final int	LABELPOSITION_TOP		= 1;
	public static final int	LABELPOSITION_BOTTOM	= 3;

	/**
	 * These repeat the GridBagConstraints anchor values so callers can pass an anchor without
	 * using GridBagConstraints directly.
	 */
	public static final int	ANCHOR_CENTER					= GridBagConstraints.CENTER;
	public static final int	ANCHOR_NORTH					= GridBagConstraints.NORTH;
	public static final int	ANCHOR_NORTHEAST				= GridBagConstraints.NORTHEAST;
	public static final int	ANCHOR_EAST						= GridBagConstraints.EAST;
	public static final int	ANCHOR_SOUTHEAST				= GridBagConstraints.SOUTHEAST;
	public static final int	ANCHOR_SOUTH					= GridBagConstraints.SOUTH;
	public static final int	ANCHOR_SOUTHWEST				= GridBagConstraints.SOUTHWEST;
	public static final int	ANCHOR_WEST						= GridBagConstraints.WEST;
	public static final int	ANCHOR_NORTHWEST				= GridBagConstraints.NORTHWEST;
	public static final int	ANCHOR_PAGE_START				= GridBagConstraints.PAGE_START;
	public static final int	ANCHOR_PAGE_END					= GridBagConstraints.PAGE_END;
	public static final int	ANCHOR_LINE_START				= GridBagConstraints.LINE_START;
	public static final int	ANCHOR_LINE_END					= GridBagConstraints.LINE_END;
	public static final int	ANCHOR_FIRST_LINE_START			= GridBagConstraints.FIRST_LINE_START;
	public static final int	ANCHOR_FIRST_LINE_END			= GridBagConstraints.FIRST_LINE_END;
	public static final int	ANCHOR_LAST_LINE_START			= GridBagConstraints.LAST_LINE_START;
	public static final int	ANCHOR_LAST_LINE_END			= GridBagConstraints.LAST_LINE_END;
	public static final int	ANCHOR_BASELINE					= GridBagConstraints.BASELINE;
	public static final int	ANCHOR_BASELINE_LEADING			= GridBagConstraints.BASELINE_LEADING;
	public static final int	ANCHOR_BASELINE_TRAILING		= GridBagConstraints.BASELINE_TRAILING;
	public static final int	ANCHOR_ABOVE_BASELINE			= GridBagConstraints.ABOVE_BASELINE;
	public static final int	ANCHOR_ABOVE_BASELINE_LEADING	= GridBagConstraints.ABOVE_BASELINE_LEADING;
	public static final int	ANCHOR_ABOVE_BASELINE_TRAILING	= GridBagConstraints.ABOVE_BASELINE_TRAILING;
	public static final int	ANCHOR_BELOW_BASELINE			= GridBagConstraints.BELOW_BASELINE;
	public static final int	ANCHOR_BELOW_BASELINE_LEADING	= GridBagConstraints.BELOW_BASELINE_LEADING;
	public static final int	ANCHOR_BELOW_BASELINE_TRAILING	= GridBagConstraints.BELOW_BASELINE_TRAILING;

	private static final long	serialVersionUID	= 1L;
	
	/**
	 * Every typed helper and any placement given a null inset uses this one shared object.
	 * Changing the Insets that getDefaultInsets returns therefore changes the spacing of every
	 * component added afterwards.
	 */
	private Insets defaultInsets = new Insets(4, 4, 4, 4);
	/**
	 * Maps a column index to its weightx. Columns without an entry get weight 1, both here and in
	 * getGridBagConstraints.
	 */
	private HashMap<Integer, Double> mapWeightX = new HashMap<Integer, Double>();

	/**
	 * Текущая ячейка по горизонтали
	 */
	private int cellx = 0;
	/**
	 * Текущая ячейка по вертикали
	 */
	private int celly = 0;
	/**
	 * Вес текущей строки, по которому высчитывается вертикальное растяжение.
	 */
	private double lineWeight = 0;

	public JPanelBasicGrid() {
		super();
		initialize();
	}

	/**
	 * setOpaque(false) lets the parent's background show through the empty grid cells.
	 */
	private void initialize() {
		setSize(300, 200);
		GridBagLayout layout = new GridBagLayout();
		setLayout(layout);
		setOpaque(false);
	}

	public Insets getDefaultInsets() {
		return defaultInsets;
	}
	
	public void setColumnWeight(int column, double weight){
		mapWeightX.put(column, weight);
	}
	
	public double getColumnWeight(int column){
		return mapWeightX.containsKey(column) ? mapWeightX.get(column) : 1;
	}

	public void setDefaultInsets(Insets defaultInsets) {
		this.defaultInsets = defaultInsets;
	}

	/**
	 * Resetting lineWeight to 0 means a new row gets no vertical stretch unless setLineWeight is
	 * called after nextLine and before that row's components are added.
	 */
	public void nextLine(){
		cellx = 0;
		celly++;
		lineWeight = 0.0;
	}
	
	/**
	 * Leaves count columns of the current row empty. A negative count moves the cursor back to the
	 * left.
	 */
	public void skipCell(int count){
		cellx += count;
	}

	public int getCellX() {
		return cellx;
	}

	/**
	 * Moves only the cursor; components already placed keep their cells.
	 */
	public void setCellX(int x) {
		cellx = x;
	}

	public int getCellY() {
		return celly;
	}

	public void setCellY(int y) {
		celly = y;
	}

	/**
	 * Получить вес текущей строки.
	 * @category GETTER
	 */
	public double getLineWeight() {
		return lineWeight;
	}

	/**
	 * Установить вес текущей строки.
	 * @category SETTER
	 */
	public void setLineWeight(double lineWeight) {
		this.lineWeight = lineWeight;
	}

	protected GridBagConstraints getGridBagConstraints(int width, int height, boolean fillHorisontal, boolean fillVertical, int anchor, Insets inset) {
		return getGridBagConstraints(cellx, celly, width, height, fillHorisontal, fillVertical, anchor, inset);
	}
	
	/**
	 * Only the first column x of a span is looked up for weightx. For example, if column 2 has
	 * weight 0.5, a component at x=2 with width 3 gets weightx 0.5, and a column with no entry
	 * gets 1. The two fill flags map to BOTH, VERTICAL, HORIZONTAL or NONE.
	 */
	protected GridBagConstraints getGridBagConstraints(int x, int y, int width, int height, boolean fillHorisontal, boolean fillVertical, int anchor, Insets inset) {
		GridBagConstraints gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = x;
		gridBagConstraints.gridy = y;
		gridBagConstraints.gridwidth = width;
		gridBagConstraints.gridheight = height;
		gridBagConstraints.weightx = 1;
		if (mapWeightX.containsKey(x)){
			gridBagConstraints.weightx = mapWeightX.get(x);
		}
		gridBagConstraints.weighty = this.lineWeight;
		if (fillVertical & fillHorisontal)
			gridBagConstraints.fill = GridBagConstraints.BOTH;
		else if (fillVertical)
			gridBagConstraints.fill = GridBagConstraints.VERTICAL;
		else if (fillHorisontal)
			gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		else gridBagConstraints.fill = GridBagConstraints.NONE;
		
		gridBagConstraints.anchor = anchor;
		// A null inset falls back to the shared defaultInsets object, not a copy.
		if (inset == null)
			inset = this.defaultInsets;
		gridBagConstraints.insets = inset;
		
		return gridBagConstraints;
	}

	/**
	 * Advancing by gridwidth makes the next add land just right of this component, e.g. gridwidth
	 * 2 at cellx 1 moves the cursor to 3.
	 */
	public void add(Component comp, GridBagConstraints constraints) {
		super.add(comp, constraints);
		cellx += constraints.gridwidth;
	}

	public void add(int width, int height, boolean fillHorisontal, boolean fillVertical, int anchor, Insets inset, Component comp){
		super.add(comp, getGridBagConstraints(cellx, celly, width, height, fillHorisontal, fillVertical, anchor, inset));
		cellx+=width;
	}
	
	/**
	 * Example for the left position: width 2 at cellx 0 puts the label in column 0, the component
	 * in columns 1 and 2, and leaves cellx at 3. For top and bottom, celly is not advanced, so the
	 * component or the label sits in a row below the cursor's row. Only the label's cells and the
	 * component's cells use the caller's anchor in some cases; the label gets a fixed anchor
	 * toward the component, except on the right, where the component is anchored EAST and the
	 * label takes the given anchor.
	 */
	public JLabel addWithLabel(int width, int height, String label, int labelPosition, boolean fillHorisontal, boolean fillVertical, int anchor, Insets inset, Component comp){
		JLabel jLabel = new JLabel(label);
		jLabel.setOpaque(false);
		
		switch (labelPosition) {
			case LABELPOSITION_TOP:
				super.add(jLabel, getGridBagConstraints(cellx, celly, width, 1, fillHorisontal, fillVertical, ANCHOR_SOUTHWEST, inset));
				super.add(comp, getGridBagConstraints(cellx, celly+1, width, height, fillHorisontal, fillVertical, anchor, inset));
				cellx+=width;
				break;
			case LABELPOSITION_RIGHT:
				super.add(comp, getGridBagConstraints(cellx, celly, width, height, fillHorisontal, fillVertical, ANCHOR_EAST, inset));
				super.add(jLabel, getGridBagConstraints(cellx+width, celly, 1, height, fillHorisontal, fillVertical, anchor, inset));
				cellx+=width+1;
				break;
			case LABELPOSITION_BOTTOM:
				super.add(comp, getGridBagConstraints(cellx, celly, width, height, fillHorisontal, fillVertical, anchor, inset));
				super.add(jLabel, getGridBagConstraints(cellx, celly+height, width, 1, fillHorisontal, fillVertical, ANCHOR_NORTHWEST, inset));
				cellx+=width;
				break;
			// An unknown labelPosition falls through to the left-label case.
			default:
			case LABELPOSITION_LEFT:
				super.add(jLabel, getGridBagConstraints(cellx, celly, 1, height, fillHorisontal, fillVertical, ANCHOR_WEST, inset));
				super.add(comp, getGridBagConstraints(cellx+1, celly, width, height, fillHorisontal, fillVertical, anchor, inset));
				cellx+=width+1;
				break;
		}
		
		return jLabel;
	}

	/**
	 * The component fills its cells in both directions, centered, with defaultInsets.
	 */
	public JComponent addComponent(int width, int height, JComponent component){
		add( width, height, true, true, ANCHOR_CENTER, defaultInsets, component);
		return component;
	}
	
	public JLabel addLabel(int width, int height, String text) {
		JLabel jLabel = new JLabel(text);
		jLabel.setOpaque(false);
		add( width, height, true, true, ANCHOR_CENTER, defaultInsets, jLabel);
		return jLabel;
	}
	
	/**
	 * The overloads without width and height occupy a single 1x1 cell.
	 */
	public JTextField addTextField(String value){
		return addTextField(1,1,value);
	}
	
	public JTextField addTextField(String label, int labelPosition, String value){
		return addTextField(1, 1, label, labelPosition, value);
	}

	public JTextField addTextField(int width, int height, String value) {
		// The returned field is a JTextField2 with forwarding of focus-out turned on, typed as
		// JTextField for callers.
		JTextField2 jtf = new JTextField2(value);
		jtf.setForwardingOfFocusOut(true);
		add(width, height, true, true, ANCHOR_CENTER, defaultInsets, jtf);
		return jtf;
	}
	
	public JTextField addTextField(int width, int height, String label, int labelPosition, String value){
		JTextField2 jtf = new JTextField2(value);
		jtf.setForwardingOfFocusOut(true);
		addWithLabel(width, height, label, labelPosition, true, true, ANCHOR_CENTER, defaultInsets, jtf);
		return jtf;
	}
	
	public JComboBox addComboBox(Object ... options){
		return addComboBox(1, 1, options);
	}
	
	public JComboBox addComboBox(String label, int labelPosition, Object ... options){
		return addComboBox(1, 1, label, labelPosition, options);
	}
	
	/**
	 * Options are added in the order given; calling with no options yields an empty combo box.
	 */
	public JComboBox addComboBox(int width, int height, Object ... options){
		JComboBox jcb = new JComboBox();
		for (Object option : options){
			jcb.addItem(option);
		}
		jcb.setOpaque(false);
		add(width, height, true, true, ANCHOR_CENTER, defaultInsets, jcb);
		return jcb;
	}
	
	/**
	 * This behaves like the overload above, but the box is placed through addWithLabel, so it
	 * takes one more column or row for the label.
	 */
	public JComboBox addComboBox(int width, int height, String label, int labelPosition, Object ... options){
		JComboBox jcb = new JComboBox();
		for (Object option : options){
			jcb.addItem(option);
		}
		jcb.setOpaque(false);
		addWithLabel(width, height, label, labelPosition, true, true, ANCHOR_CENTER, defaultInsets, jcb);
		return jcb;
	}
	
	public JCheckBox addCheckBox(String value){
		return addCheckBox(1,1,value);
	}
	
	public JCheckBox addCheckBox(int width, int height, String value){
		JCheckBox jcb = new JCheckBox(value);
		jcb.setOpaque(false);
		add(width, height, true, true, ANCHOR_CENTER, defaultInsets, jcb);
		return jcb;
	}

	public JProgressBar addProgressBar(int min, int max){
		return addProgressBar(1,1,min,max);
	}
	
	public JProgressBar addProgressBar(String label, int labelPosition, int min, int max){
		return addProgressBar(1,1,label,labelPosition,min,max);
	}
	
	public JProgressBar addProgressBar(int width, int height, int min, int max){
		JProgressBar jpb = new JProgressBar(min, max);
		jpb.setOpaque(false);
		add(width, height, true, true, ANCHOR_CENTER, defaultInsets, jpb);
		return jpb;
	}
	
	public JProgressBar addProgressBar(int width, int height, String label, int labelPosition, int min, int max){
		JProgressBar jpb = new JProgressBar(min, max);
		jpb.setOpaque(false);
		addWithLabel(width, height, label, labelPosition, true, true, ANCHOR_CENTER, defaultInsets, jpb);
		return jpb;
	}
	
	public JRadioButton addRadioButton(String text, ButtonGroup bg){
		return addRadioButton(1,1,text, bg);
	}

	public JRadioButton addRadioButton(String label, int labelPosition, String text, ButtonGroup bg){
		return addRadioButton(1,1,label, labelPosition, text, bg);
	}

	public JRadioButton addRadioButton(int width, int height, String text, ButtonGroup bg){
		JRadioButton btn = new JRadioButton(text);
		btn.setOpaque(false);
		btn.setVerticalTextPosition(JRadioButton.TOP);
		if (bg != null) {
			// The first button added to an empty group starts selected, and later buttons start
			// unselected.
			btn.setSelected(bg.getButtonCount() == 0);
			bg.add(btn);
		}
		add(width, height, true, true, ANCHOR_CENTER, defaultInsets, btn);
		return btn;
	}

	public JRadioButton addRadioButton(int width, int height, String label, int labelPosition, String text, ButtonGroup bg){
		JRadioButton btn = new JRadioButton(text);
		btn.setOpaque(false);
		btn.setVerticalTextPosition(JRadioButton.TOP);
		if (bg != null) {
			btn.setSelected(bg.getButtonCount() == 0);
			bg.add(btn);
		}
		addWithLabel(width, height, label, labelPosition, true, true, ANCHOR_CENTER, defaultInsets, btn);
		return btn;
	}

	public JButton addButton(String text, int align, Object action){
		return addButton(1, 1, text, align, action);
	}
	
	/**
	 * The case depends on the type of action. An Action gives the button its text and behavior and
	 * ignores text. An ActionListener is attached to a button labelled text. Any other object,
	 * including null, gives a plain button labelled text with no listener.
	 */
	public JButton addButton(int width, int height, String text, int align, Object action){
		JButton jb = null;
		if ( action instanceof Action ){
			jb = new JButton( (Action) action );
			System.out.println( ((Action) action).toString());
			System.out.println( jb.getText());
		} else if (action instanceof ActionListener) {
	        jb = new JButton(text);
	        jb.addActionListener((ActionListener) action);
        } else {
			jb = new JButton(text);
		}
		jb.setOpaque(false);
		// The zero-gap FlowLayout holder fills the grid cell, while the button inside keeps its
		// preferred size and is aligned by align, a FlowLayout alignment constant.
		JPanel jp = new JPanel(new FlowLayout(align, 0, 0) );
		jp.setOpaque(false);
		jp.add(jb);
		add(width, height, true, true, ANCHOR_CENTER, defaultInsets, jp);
		return jb;
	}

}
