/*
 * Shows one modal dialog that either reports progress without blocking or asks the user something
 * and blocks until OK or Cancel hides it. jbInit builds every widget once. Each display method
 * then chooses which of the label, text field, combo box, tree, progress bar and buttons are
 * visible, sets the icon, packs and shows the dialog. The button and Enter listeners write the
 * shared answer field, which the question methods read after setVisible(true) returns. The static
 * helpers build a dialog, run one display call, dispose it and return the result.
 */
package com.d2002.misc.swing2;

import com.borland.jbcl.layout.VerticalFlowLayout;
import com.d2002.misc.Misc;
import com.d2002.misc.resources.Messages;
import com.d2002.misc.resources.ResourceManager;
import com.d2002.misc.swing2.jProgressReport.IProgressReport;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultTreeCellRenderer;

public class JProgressReportDialog extends JDialog implements IProgressReport {

	private static final long serialVersionUID = 6099809953840840055L;

	/**
	 * Shared by every dialog; the information icon is the one jbInit shows until a display method
	 * sets another.
	 */
	public static ImageIcon icoInformation32 = new ImageIcon2(ResourceManager.pngInformation32, 32, 32, null);
	public static ImageIcon iconError32 = new ImageIcon2(ResourceManager.pngError64, 32, 32, null);

	public static final String OK = "OK";

	/**
	 * The public constructor derives both from its color argument, using black when it is null.
	 * textColor fills the input fields, the tree and the progress bar; pageColor draws the line
	 * above the bottom strip.
	 */
	public final Color pageColor;
	public final Color textColor;

	BorderLayout borderLayout1 = new BorderLayout();
	JPanel jPanelCardInfo = new JPanel();
	JPanel jPanelDown = new JPanel();
	JLabel jLabelIcon = new JLabel();
	JPanel jPanelButtons = new JPanel();
	JPanel jPanelProgress = new JPanel();
	BorderLayout borderLayout2 = new BorderLayout();
	JProgressBar jProgressBar1 = new JProgressBar();
	JButton jButtonCancel = new JButton();
	JButton jButtonOK = new JButton();
	JLabel jLabelMessage = new JLabel();
	JTextField jTextFieldMessage = new JTextField();
	JComboBox jComboBoxMessage = new JComboBox();
	JTree2 jTreeViewMessage = new JTree2();
	JScrollPane jScrollPaneTreeViewMessage = new JScrollPane(jTreeViewMessage);
	VerticalFlowLayout verticalFlowLayout1 = new VerticalFlowLayout();
	VerticalFlowLayout verticalFlowLayout2 = new VerticalFlowLayout();

	/**
	 * Written by the OK, Enter and Cancel listeners and read by the question methods after the
	 * modal dialog closes. Each question method first resets it to "", so closing the window by
	 * its frame leaves it empty and counts as no answer.
	 */
	String answer = "";

	private volatile boolean disposed = false;

	/**
	 * Builds the layout with black colors and no title or owner; unlike the public constructor it
	 * does not pack or center the dialog.
	 */
	@SuppressWarnings("unused")
	private JProgressReportDialog() {

		super();
		pageColor = Color.BLACK;
		textColor = Color.BLACK;

		try {
			jbInit();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Passing true makes the dialog modal, so every setVisible(true) below blocks the caller until
	 * a listener hides it. An exception while building the layout is only printed, which leaves a
	 * partly built dialog.
	 */
	public JProgressReportDialog(String title, Color color) {

		super((Frame) null, title, true);

		if (color == null) {
			color = Color.BLACK;
		}

		this.pageColor = Misc.getPageColor(color);
		this.textColor = Misc.getTextColor(color);

		try {
			jbInit();
			setTitle(title);
			pack();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Every pack also recenters the window, so each display method that packs moves the dialog
	 * back to the centre after resizing it.
	 */
	public void pack() {

		super.pack();
		Misc.centerWindow(this);
	}

	/**
	 * Places the icon on the left, the message panel in the centre and a strip holding the
	 * progress bar and buttons at the bottom. All message widgets are added here once and are
	 * afterwards only shown or hidden.
	 */
	private void jbInit() throws Exception {

		this.setResizable(false);
		this.getContentPane().setLayout(borderLayout1);
		this.getContentPane().setBackground(Color.white);

		this.getContentPane().add(jLabelIcon, BorderLayout.WEST);
		this.getContentPane().add(jPanelCardInfo, BorderLayout.CENTER);
		this.getContentPane().add(jPanelDown, BorderLayout.SOUTH);

		jLabelIcon.setPreferredSize(new Dimension(64, 64));
		jLabelIcon.setHorizontalAlignment(SwingConstants.CENTER);
		jLabelIcon.setHorizontalTextPosition(SwingConstants.CENTER);
		jLabelIcon.setIcon(icoInformation32);

		jPanelCardInfo.setBorder(BorderFactory.createEmptyBorder(16, 16, 16, 16));
		jPanelCardInfo.setMinimumSize(new Dimension(256, 32));
		jPanelCardInfo.setOpaque(false);
		jPanelCardInfo.setLayout(verticalFlowLayout1);
		verticalFlowLayout1.setAlignment(1);
		jPanelCardInfo.add(jLabelMessage);
		jPanelCardInfo.add(jTextFieldMessage);
		jPanelCardInfo.add(jComboBoxMessage);
		jPanelCardInfo.add(jScrollPaneTreeViewMessage);
		jTextFieldMessage.setText("jTextField1");
		jLabelMessage.setText("<html><B>This is a test</B><BR>displaying a message ...");

		jTextFieldMessage.setBackground(textColor);
		jComboBoxMessage.setBackground(textColor);
		jScrollPaneTreeViewMessage.setPreferredSize(new Dimension(300, 200));
		jTreeViewMessage.setBackground(textColor);
		jTreeViewMessage.setShowsRootHandles(true);

		jPanelDown.setOpaque(false);
		// Only the top edge gets a 3-pixel line, which separates the message area from the button
		// strip.
		jPanelDown.setBorder(BorderFactory.createMatteBorder(3, 0, 0, 0, pageColor));

		jPanelDown.setLayout(borderLayout2);
		jPanelDown.add(jPanelProgress, BorderLayout.CENTER);
		jPanelDown.add(jPanelButtons, BorderLayout.EAST);
		jPanelButtons.add(jButtonOK);
		jPanelButtons.add(jButtonCancel);

		jPanelProgress.setOpaque(false);
		jPanelProgress.setLayout(verticalFlowLayout2);
		verticalFlowLayout2.setAlignment(1);
		jPanelProgress.add(jProgressBar1, null);
		jProgressBar1.setForeground(textColor);
		jProgressBar1.setValue(51);
		jProgressBar1.setBorderPainted(false);
		jProgressBar1.setStringPainted(true);
		jProgressBar1.setString("");

		jPanelButtons.setOpaque(false);

		jButtonCancel.setText(Messages.Cancel);
		jButtonCancel.setOpaque(false);
		jButtonCancel.setPreferredSize(new Dimension(70, 23));

		jButtonOK.setText(Messages.OK);
		jButtonOK.setOpaque(false);
		jButtonOK.setPreferredSize(new Dimension(70, 23));

		// Pressing Enter in the text field counts as OK, so a typed answer is returned without
		// clicking the button.
		jTextFieldMessage.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				answer = OK;
				setVisible(false);
			}
		});

		jButtonOK.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				answer = OK;
				setVisible(false);
			}
		});

		// Cancel stores a value that never equals OK, so every question method returns "" for it.
		jButtonCancel.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				answer = "CANCEL";
				setVisible(false);
			}
		});
	}

	@Override
	public void dispose() {
		disposed = true;
		super.dispose();
	}

	public void setIcon(Icon icon) {
		jLabelIcon.setIcon(icon);
	}

	public Icon getIcon() {
		return jLabelIcon.getIcon();
	}

	/**
	 * Sets the progress bar's upper bound, against which displayProgressReport's values are drawn:
	 * with a maximum of 200, a progress of 50 fills a quarter of the bar.
	 */
	public void setMaximum(int max) {
		jProgressBar1.setMaximum(max);
	}

	@Override
	public void displayProgressReport(String message, int progress) {

		// setVisible(true) blocks on a modal dialog. It runs later on the event thread so the caller
		// can keep reporting progress while the dialog is open. dispose() runs on that thread too,
		// so a dialog the caller disposed before then is not shown again.
		if (!isVisible()) {
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					if (!disposed) {
						setVisible(true);
					}
				}
			});
		}

		jButtonOK.setVisible(false);
		jButtonCancel.setVisible(false);
		jTextFieldMessage.setVisible(false);
		jComboBoxMessage.setVisible(false);
		jScrollPaneTreeViewMessage.setVisible(false);

		if (message != null) {
			jLabelMessage.setText(message);
		}
		// -1 hides the bar, any lower value shows it with its previous value untouched, and 0 or
		// more moves it to that value.
		if (progress == -1) {
			jProgressBar1.setVisible(false);
		} else if (progress < -1) {
			jProgressBar1.setVisible(true);
		} else {
			jProgressBar1.setValue(progress);
			jProgressBar1.setVisible(true);
		}
		validate();

		// The dialog is resized rather than packed, and it only grows, with 50 pixels of extra
		// width. Example: at 300x150 with a preferred size of 320x140 it becomes 370x150 and is
		// recentered.
		if ((getSize().width < getPreferredSize().width) || (getSize().height < getPreferredSize().height)) {
			setSize(Math.max(getSize().width, getPreferredSize().width + 50),
					Math.max(getSize().height, getPreferredSize().height));
			Misc.centerWindow(this);
		}
	}

	/**
	 * Shows the message with only an OK button and blocks until OK is pressed or the window is
	 * closed.
	 */
	@Override
	public void displayInformation(String message) {

		jButtonOK.setVisible(true);
		jButtonOK.setEnabled(true);
		jButtonCancel.setVisible(false);
		jTextFieldMessage.setVisible(false);
		jComboBoxMessage.setVisible(false);
		jScrollPaneTreeViewMessage.setVisible(false);

		jLabelMessage.setText(message);
		jProgressBar1.setVisible(false);
		jLabelIcon.setIcon(new ImageIcon2(ResourceManager.pngInformation32, 32, 32, null));

		pack();
		setVisible(true);
	}

	/**
	 * Builds a throwaway dialog, blocks while it is shown, then disposes it.
	 */
	public static void displayInformation(String message, String title, Color color) {

		JProgressReportDialog pr = new JProgressReportDialog(title, color);
		pr.displayInformation(message);
		pr.dispose();
	}

	@Override
	public void displayExclamation(String message) {

		jButtonOK.setVisible(true);
		jButtonOK.setEnabled(true);
		jButtonCancel.setVisible(false);
		jTextFieldMessage.setVisible(false);
		jComboBoxMessage.setVisible(false);
		jScrollPaneTreeViewMessage.setVisible(false);

		jLabelMessage.setText(message);
		jProgressBar1.setVisible(false);
		jLabelIcon.setIcon(iconError32);

		pack();
		setVisible(true);
	}

	public static void displayExclamation(String message, String title, Color color) {

		JProgressReportDialog pr = new JProgressReportDialog(title, color);
		pr.displayExclamation(message);
		pr.dispose();
	}

	/**
	 * Returns OK when the user confirms, and "" on Cancel or window close.
	 */
	@Override
	public String displayQuestion(String message) {

		answer = "";
		jButtonOK.setVisible(true);
		jButtonOK.setEnabled(true);
		jButtonCancel.setVisible(true);
		jTextFieldMessage.setVisible(false);
		jComboBoxMessage.setVisible(false);
		jScrollPaneTreeViewMessage.setVisible(false);
		jLabelMessage.setText(message);
		jProgressBar1.setVisible(false);
		jLabelIcon.setIcon(new ImageIcon2(ResourceManager.pngQuestion32, 32, 32, null));

		pack();
		setVisible(true);
		String ans = "";
		if (answer.equals(OK)) {
			ans = OK;
		}
		return ans;
	}

	public static String displayQuestion(String message, String title, Color color) {

		JProgressReportDialog pr = new JProgressReportDialog(title, color);
		String ans = pr.displayQuestion(message);
		pr.dispose();
		return ans;
	}

	/**
	 * Puts the given answer into the text field and returns the field's edited text on OK,
	 * otherwise "". The parameter shadows the answer field, so the field is reached through this.
	 */
	@Override
	public String displayQuestion(String message, String answer) {

		this.answer = "";
		jButtonOK.setVisible(true);
		jButtonOK.setEnabled(true);
		jButtonCancel.setVisible(true);
		jTextFieldMessage.setText(answer);
		jComboBoxMessage.setVisible(false);
		jScrollPaneTreeViewMessage.setVisible(false);
		jLabelMessage.setText(message);
		jProgressBar1.setVisible(false);
		jLabelIcon.setIcon(new ImageIcon2(ResourceManager.pngQuestion32, 32, 32, null));

		pack();
		setVisible(true);
		String ans = "";
		if (this.answer.equals(OK)) {
			ans = jTextFieldMessage.getText();
		}
		return ans;
	}

	public static String displayQuestion(String message, String title, Color color, String answer) {

		JProgressReportDialog pr = new JProgressReportDialog(title, color);
		String ans = pr.displayQuestion(message, answer);
		pr.dispose();
		return ans;
	}

	/**
	 * Returns the selected choice's text on OK. Cancel, window close or no selection, for instance
	 * with an empty choices array, all give "".
	 */
	@Override
	public String displayQuestion(String message, String[] choices) {

		answer = "";
		jButtonOK.setVisible(true);
		jButtonOK.setEnabled(true);
		jButtonCancel.setVisible(true);
		jTextFieldMessage.setVisible(false);
		String ans = "";
		jLabelMessage.setText(message);
		jProgressBar1.setVisible(false);
		jLabelIcon.setIcon(new ImageIcon2(ResourceManager.pngQuestion32, 32, 32, null));
		jScrollPaneTreeViewMessage.setVisible(false);

		// The combo box is refilled with the choices, and on OK the selected item's text is returned.
		jComboBoxMessage.removeAllItems();
		for (int i = 0; i < choices.length; i++) {
			jComboBoxMessage.addItem(choices[i]);
		}

		pack();

		setVisible(true);
		if (answer.equals(OK) && jComboBoxMessage.getSelectedItem() != null) {
			ans = jComboBoxMessage.getSelectedItem().toString();
		}
		return ans;
	}

	public static String displayQuestion(String message, String title, Color color, String[] choices) {

		JProgressReportDialog pr = new JProgressReportDialog(title, color);
		String ans = pr.displayQuestion(message, choices);
		pr.dispose();
		return ans;
	}

	/**
	 * OK starts disabled and TreeNode.onSelection enables it only while a leaf is selected, so
	 * confirming returns that leaf's stored choice string.
	 */
	@Override
	public String displayTree(String message, String[] choices) {

		jTextFieldMessage.setVisible(false);
		String ans = "";
		jLabelMessage.setText(message);
		jProgressBar1.setVisible(false);
		jLabelIcon.setIcon(new ImageIcon2(ResourceManager.pngQuestion32, 32, 32, null));
		jComboBoxMessage.setVisible(false);
		jButtonOK.setEnabled(false);
		jButtonOK.setVisible(true);
		jButtonCancel.setVisible(true);
		answer = "";

		// Each choice adds its path to the tree, and shared prefixes reuse nodes already there.
		for (int i = 0; i < choices.length; i++) {
			loadTreeView(choices[i]);
		}

		pack();

		setVisible(true);
		if (answer.equals(OK)) {

			// The last node of the selected path decides the result: a leaf gives its stored
			// choice string, and an inner node gives "".
			TreeNode node = (TreeNode) jTreeViewMessage.getSelectionPath().getLastPathComponent();

			if (node == null) {
				ans = "";
			} else if (node.isLeaf()) {
				ans = node.choice;
			} else {
				ans = "";
			}
		}
		return ans;
	}

	public static String displayTree(String message, String title, Color color, String[] choices) {

		JProgressReportDialog pr = new JProgressReportDialog(title, color);
		String ans = pr.displayTree(message, choices);
		pr.dispose();
		return ans;
	}

	/**
	 * Splits the choice on "/" and walks down from the tree's top level, creating each missing
	 * node. Each node created here stores the whole choice string: for "A/B" then "A/C", node A
	 * holds "A/B", leaf B holds "A/B" and leaf C holds "A/C".
	 */
	private void loadTreeView(String choice) {

		String[] nodes = choice.split("/");

		AbstractTreeNode node = jTreeViewMessage.getChild(nodes[0]);
		if (node == null) {
			node = new TreeNode(nodes[0], choice);
			jTreeViewMessage.add(node);
		}
		for (int i = 1; i < nodes.length; i++) {
			AbstractTreeNode subnode = node.getChild(nodes[i]);
			if (subnode == null) {
				subnode = new TreeNode(nodes[i], choice);
				node.add(subnode);
			}
			node = subnode;
		}
	}

	/**
	 * Tree node holding a display caption and the full choice string it was created for.
	 */
	class TreeNode extends AbstractTreeNode {

		private static final long serialVersionUID = -5821048388696917L;

		private String caption;
		private String choice;

		TreeNode(String caption, String choice) {
			super(true);
			this.caption = caption;
			this.choice = choice;
		}

		@Override
		protected String getCaption() {
			return caption;
		}

		@Override
		protected Component getRendererComponent(DefaultTreeCellRenderer cell, boolean selected, boolean expanded,
				boolean leaf, int row, boolean hasFocus) {
			// Unselected cells take the tree's background, which jbInit set to textColor.
			cell.setBackgroundNonSelectionColor(jTreeViewMessage.getBackground());
			return cell;
		}

		/**
		 * Enables OK only when the newly selected node is a leaf.
		 */
		@Override
		protected void onSelection() {
			jButtonOK.setEnabled(isLeaf());
		}
	}
}
