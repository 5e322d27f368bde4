/*
 * Stacks form controls top to bottom for use as dialog content. initialize installs a
 * VerticalFlowLayout with horizontal fill. Each addX helper creates a Swing control, makes it
 * non-opaque and passes it to add(lindent, rindent, comp), which wraps it in a transparent holder
 * whose empty border gives the left and right indents. The overloads without indents pass zeros.
 * setVerticalFill and getVerticalFill cast the current layout, so they depend on the layout set in
 * the constructor still being installed. showInDialog passes the finished panel to Misc.
 */
package com.d2002.misc.swing2;

import com.borland.jbcl.layout.VerticalFlowLayout;
import com.d2002.misc.Misc;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Image;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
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
public class JPanelBasic extends JPanel implements IPanelBasic {

	private static final long	serialVersionUID	= 1L;

	/**
	 * The layout must be installed here, before any helper adds a row, because the vertical-fill
	 * accessors cast getLayout() to VerticalFlowLayout.
	 */
	public JPanelBasic() {
		super();
		initialize();
	}

	@Override
	public void add(int lindent, int rindent, Component comp) {
		// A BorderLayout CENTER holder lets the component stretch to the full row width that the
		// vertical layout gives it, while the empty border keeps lindent pixels on the left and
		// rindent on the right; for example, add(10, 0, field) leaves a 10-pixel gap before the
		// field.
		JPanel jPanel = new JPanel(new BorderLayout());
		jPanel.setOpaque(false);
		jPanel.setBorder( BorderFactory.createEmptyBorder(0, lindent, 0, rindent) );
		jPanel.add(comp, BorderLayout.CENTER);
		add(jPanel);
	}
	
	/**
	 * A call with a single Component resolves to the non-varargs overload above. This one puts the
	 * components side by side in a FlowLayout at their preferred sizes, centered by default, so
	 * none of them stretches to the row width.
	 */
	public void add(int lindent, int rindent, Component... comps) {
		JPanel jPanel = new JPanel(new FlowLayout());
		jPanel.setOpaque(false);
		jPanel.setBorder( BorderFactory.createEmptyBorder(0, lindent, 0, rindent) );
		for (Component comp : comps) {
			jPanel.add(comp);
		}
		add(jPanel);
	}

	@Override
	public void addEmpty(int height) {
		// The holder has no content, only a top border height pixels tall, so it works as a
		// vertical spacer of that height.
		JPanel jPanel = new JPanel(new BorderLayout());
		jPanel.setOpaque(false);
		jPanel.setBorder( BorderFactory.createEmptyBorder(height, 0, 0, 0) );
		add(jPanel);
	}

	@Override
	public JLabel addLabel(int lindent, int rindent, String text) {
		JLabel label = new JLabel(text);
		add(lindent, rindent, label);
		return label;
	}
	
	@Override
	public JLabel addLabel(String text) {
		return addLabel(0, 0, text);
	}	
	
	@Override
	public JTextField addTextField(int lindent, int rindent, String value) {
		JTextField jtf = new JTextField(value);
		jtf.setOpaque(false);
		add(lindent, rindent, jtf);
		return jtf;
	}
	
	@Override
	public JTextField addTextField(String value) {
		return addTextField(0,0, value);
	}	

	@Override
	public JRadioButton addRadioButton(int lindent, int rindent, String text, ButtonGroup bg){
		// Создание кнопки
		JRadioButton btn = new JRadioButton(text);
		// Установление свойств кнопки
		btn.setOpaque(false);
		btn.setVerticalTextPosition(JRadioButton.TOP);
		// Если в группе быть, то чтобы не конфликтовал, нужно первую упоминаемую делать выбранной по умолчанию.
		if (bg != null) {
			// The button added to an empty group is selected and every later button starts
			// unselected, so a group filled through this method opens with its first option
			// chosen.
			btn.setSelected(bg.getButtonCount() == 0);
			bg.add(btn);
		}
		// Добавление в панель в необходимом формате
		add(lindent, rindent, btn);
		// Возврат для возможных дальнейших установок
		return btn;
	}

	@Override
	public JRadioButton addRadioButton(String text, ButtonGroup bg) {
		return addRadioButton(0, 0, text, bg);
	}

	@Override
	public JComboBox addComboBox(int lindent, int rindent, Object... options) {
		// Options are added in the order given; calling with no options produces an empty combo
		// box.
		JComboBox<Object> jcb = new JComboBox<Object>();
		for (Object option : options){
			jcb.addItem(option);
		}
		jcb.setOpaque(false);
		add(lindent, rindent, jcb);
		return jcb;
	}
	
	@Override
	public JComboBox addComboBox(Object... options) {
		return addComboBox(0, 0, options);
	}

	@Override
	public JCheckBox addCheckBox(int lindent, int rindent, String text) {
		JCheckBox jcb = new JCheckBox(text);
		jcb.setOpaque(false);
		jcb.setVerticalTextPosition(JCheckBox.TOP);
		add(lindent, rindent, jcb);
		return jcb;
	}

	@Override
	public JCheckBox addCheckBox(String text) {
		return addCheckBox(0, 0, text);
	}

	@Override
	public JProgressBar addProgressBar(int lindent, int rindent, int min, int max) {
		JProgressBar jpb = new JProgressBar(min, max);
		jpb.setOpaque(false);
		add(lindent, rindent, jpb);
		return jpb;
	}

	@Override
	public JProgressBar addProgressBar(int min, int max) {
		return addProgressBar(0,0,min,max);
	}

	
	/**
	 * 300x200 is only an initial size. With horizontal fill, each stacked row is as wide as the
	 * panel.
	 */
	private void initialize() {
		setSize(300, 200);
		VerticalFlowLayout layout = new VerticalFlowLayout();
		layout.setHorizontalFill(true);
		setLayout(layout);
	}

	@Override
	public JButton addButton(int lindent, int rindent, Object action, int align) {
		JButton jb = null;
		// An Action supplies both the text and the behavior of the button. Any other object only
		// supplies its toString() as the label, and a null action throws a NullPointerException
		// here.
		if ( action instanceof Action ){
			jb = new JButton( (Action) action );
		} else {
			jb = new JButton(action.toString());
		}
		jb.setOpaque(false);
		// The inner FlowLayout with zero gaps places the button according to align, a FlowLayout
		// alignment constant such as FlowLayout.LEFT, instead of stretching it across the filled
		// row.
		JPanel jp = new JPanel(new FlowLayout(align, 0, 0) );
		jp.setOpaque(false);
		jp.add(jb);
		add(lindent, rindent, jp);
		return jb;
	}

	@Override
	public JButton addButton(Object action, int align) {
		return addButton(0,0,action,align);
	}

	/**
	 * Throws ClassCastException if setLayout has replaced the VerticalFlowLayout; getVerticalFill
	 * below has the same dependency.
	 */
	@Override
	public void setVerticalFill(boolean fill) {
		((VerticalFlowLayout)getLayout()).setVerticalFill(fill);
	}
	
	@Override
	public boolean getVerticalFill() {
		return ((VerticalFlowLayout)getLayout()).getVerticalFill();
	}
	
	/**
	 * The returned dialog comes from Misc, with this panel as its content.
	 */
	public JDialog showInDialog(String title, Image picIcon, boolean modal) {
		return Misc.showInDialog(title, picIcon, modal, this);
	}
	
}
