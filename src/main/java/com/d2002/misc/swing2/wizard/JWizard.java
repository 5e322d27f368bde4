/*
 * A modal-style wizard dialog that stacks JPanelWizard pages in a CardLayout and moves between
 * them with Previous, Next, Cancel and an optional Help button. Pages are added by name.
 * Navigation asks the current page for a named neighbour and falls back to the page's position in
 * the card panel. showJPanelWizard is the single path for changing pages: it runs the old page's
 * prepareHidePanel veto, the new page's prepareShowPanel, switches the card, refreshes the
 * buttons, and then calls hidePanel and showPanel. actionPerformed records which button was
 * pressed in the action field, which callers read back through getAction.
 */
package com.d2002.misc.swing2.wizard;

import com.d2002.misc.Misc;
import com.d2002.misc.resources.Messages;
import com.d2002.misc.resources.ResourceManager;
import com.d2002.misc.swing2.BasicAction;
import com.d2002.misc.swing2.IActionPerformer;
import com.d2002.misc.swing2.ImageIcon2;
import com.d2002.misc.swing2.JWaterMark;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * JWizard
 * This is the Wizard class.
 */

public class JWizard extends JDialog implements IActionPerformer {
	/**
	 * Shared by every wizard: the large icon is drawn as the faint watermark behind the pages, and
	 * the small one becomes the dialog's window icon.
	 */
	private static ImageIcon	iconD2002			= new ImageIcon2(ResourceManager.pngD2002128, 256, 256);
	private static ImageIcon	iconD2002s			= new ImageIcon2(ResourceManager.pngD200216);

	public final static int		ACTIONNEXT			= 1;
	public final static int		ACTIONPREVIOUS		= 2;
	public final static int		ACTIONCANCEL		= 3;

	private static final long	serialVersionUID	= 1L;
	private BasicAction			actionNext				= BasicAction.newAction(Messages.Next, null, true, false, this);
	private BasicAction			actionPrevious			= BasicAction.newAction(Messages.Previous, null, false, false, this);
	private BasicAction			actionHelp				= BasicAction.newAction("Help", null, true, false, this);
	private BasicAction			actionCancel			= BasicAction.newAction(Messages.Cancel, null, true, false, this);

	/**
	 * When set, Cancel navigates to this page instead of closing the dialog.
	 */
	private JPanelWizard		jPanelWizardCancel	= null;

	/**
	 * Holds one of the ACTION codes while a button is handled; actionPerformed clears it to 0
	 * unless a branch returns early.
	 */
	private int					action				= 0;

	private String				defaultTitle		= null;

	private CardLayout			cardLayout			= null;

	private JPanel				jContentPane		= null;

	private JWaterMark			jWaterMark			= null;

	private JPanel				jPanelHeader		= null;

	private JPanel				jPanelCard			= null;

	private JPanel				jPanelButtons		= null;

	private JButton				jButtonHelp			= null;

	private JButton				jButtonPrevious		= null;

	private JButton				jButtonNext			= null;

	private JLabel				jLabelHeader		= null;

	private JLabel				jLabelIcon			= null;
	private JButton				jButtonCancel		= null;

	/**
	 * Null until the first showJPanelWizard, which setVisible triggers for the first page.
	 */
	private JPanelWizard currentPanel;
	/**
	 * These flags and texts are caller overrides; refreshButtons combines them with the page order
	 * to set each action's label and enabled state.
	 */
	private boolean nextButtonEnabled = true;
	private boolean previousButtonEnabled = true;

	private String nextButtonText = null;

	private String previousButtonText = null;

	public JWizard(Frame owner) {
		super(owner);
		initialize();
	}

	private void initialize() {
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);

		setSize(550, 200);
		setBackground(Color.white);
		setContentPane(getJContentPane());

		// Called after the content pane exists so the header and button borders get a colour
		// derived from red.
		setForeground(Color.red);
		setIconImage(iconD2002s.getImage());
	}

	/**
	 * Requires at least one JPanelWizard to have been added, because card 0 is cast and shown
	 * before the dialog appears.
	 */
	public void setVisible(boolean b) {
		pack();
		Misc.centerWindow(this);
		showJPanelWizard((JPanelWizard) getJPanelCard().getComponent(0));
		super.setVisible(b);
	}

	public void setForeground(Color c) {
		super.setForeground(c);
		// The 2-pixel lines separate the header (bottom edge) and the button bar (top edge) from
		// the page area.
		getJPanelHeader().setBorder(BorderFactory.createMatteBorder(0, 0, 2, 0, Misc.getPageColor(c)));
		getJPanelButtons().setBorder(BorderFactory.createMatteBorder(2, 0, 0, 0, Misc.getPageColor(c)));
	}

	public ImageIcon getWizardIcon() {
		return (ImageIcon) jLabelIcon.getIcon();
	}

	public void setWizardIcon(ImageIcon icon) {
		if (icon == null)
			jLabelIcon.setIcon(null);
		else
			jLabelIcon.setIcon(new ImageIcon2(icon.getImage()));
	}

	public String getWizardTitle() {
		return defaultTitle;
	}

	public void setWizardTitle(String title) {
		defaultTitle = title;
		setWizardTitleLabel(title);
	}

	// "%t" in the title is replaced by the default wizard title
	void setWizardTitleLabel(String title) {
		if (title != null)
			jLabelHeader.setText(title.replace("%t", getWizardTitle()));
	}

	public void setHelpButtonVisible(boolean visible) {
		getJButtonHelp().setVisible(visible);
	}

	public boolean isHelpButtonVisible() {
		return getJButtonHelp().isVisible();
	}

	public void setCancelButtonVisible(boolean visible) {
		getJButtonCancel().setVisible(visible);
	}

	public boolean isCancelButtonVisible() {
		return getJButtonCancel().isVisible();
	}

	public void setCancelButtonEnabled(boolean enabled) {
		getJButtonCancel().setEnabled(enabled);
	}

	public boolean isCancelButtonEnabled() {
		return getJButtonCancel().isEnabled();
	}

	public int getAction() {
		return action;
	}

	public Action getPreviousAction() {
		return actionPrevious;
	}

	public void setPreviousButtonEnabled(boolean enabled) {
		previousButtonEnabled = enabled;
		refreshButtons();
	}

	public boolean isPreviousButtonEnabled() {
		return previousButtonEnabled;
	}

	public void setPreviousButtonText(String text) {
		previousButtonText = text;
		refreshButtons();
	}

	public String getPreviousButtonText() {
		return previousButtonText;
	}

	public Action getNextAction() {
		return actionNext;
	}

	public void setNextButtonEnabled(boolean enabled) {
		nextButtonEnabled = enabled;
		refreshButtons();
	}

	public boolean isNextButtonEnabled() {
		return nextButtonEnabled;
	}

	public void setNextButtonText(String text) {
		nextButtonText = text;
		refreshButtons();
	}

	public String getNextButtonText() {
		return nextButtonText;
	}

	
	public JPanelWizard getJPanelWizardCancel() {
		return jPanelWizardCancel;
	}

	public void setJPanelWizardCancel(JPanelWizard panelWizardCancel) {
		this.jPanelWizardCancel = panelWizardCancel;
	}

	public void addPanel(String name, JPanelWizard jPanelWizard, int index) {
		// The name doubles as the CardLayout key and as the target of other pages' next/previous
		// names, so it should be unique.
		jPanelWizard.setName(name);
		jPanelWizard.attachToWizard(this);
		// An index of -1 appends the page to the end of the card order.
		getJPanelCard().add(jPanelWizard, jPanelWizard.getName(), index);
	}

	public void addPanel(String name, JPanelWizard jPanelWizard) {
		addPanel(name, jPanelWizard, -1);
	}

	public void addPanel(String name, JPanelWizard jPanelWizard, boolean before, String location) {
		for (int i = 0; i < getJPanelCard().getComponentCount(); i++)
			System.out.println("" + i + "-" + getJPanelCard().getComponent(i).getName());
		// Inserts relative to the first page named location. For example, with A,B,C, location "B"
		// and before=false, the index is 2, giving A,B,new,C. If no page matches, the new page is
		// appended.
		for (int i = 0; i < getJPanelCard().getComponentCount(); i++)
			if (getJPanelCard().getComponent(i).getName().equals(location)) {
				addPanel(name, jPanelWizard, before ? i : i + 1);
				for (int j = 0; j < getJPanelCard().getComponentCount(); j++)
					System.out.println("" + j + "-" + getJPanelCard().getComponent(j).getName() + " " + getJPanelCard().getComponent(j).getClass().getName());
				return;
			}
		addPanel(name, jPanelWizard, -1);
	}

	public int getCurrentJPanelWizardIndex() {
		for (int i = 0; i < getJPanelCard().getComponentCount(); i++)
			if (getJPanelCard().getComponent(i).equals(currentPanel))
				return i;
		// Also returns 0 when there is no current page or it is not in the card panel, so callers
		// cannot tell that case from the first page.
		return 0;
	}

	public int getNumberOfJPanelWizard() {
		return getJPanelCard().getComponentCount();
	}

	public JPanelWizard getCurrentJPanelWizard() {
		return currentPanel;
	}

	public JPanelWizard getPreviousJPanelWizard() {
		// A null previous-page name means "no previous page", and no positional fallback is tried.
		String prev = getCurrentJPanelWizard().getPreviousPanelName();
		if (prev == null)
			return null;
		for (Component comp : getJPanelCard().getComponents()) {
			if (comp instanceof JPanelWizard) {
				JPanelWizard jPanelWizard = (JPanelWizard) comp;
				if (jPanelWizard.getName().equals(prev))
					return jPanelWizard;
			}
		}
		// The page named by getPreviousPanelName was not found, so the method falls back to the
		// page just before the current one in card order.
		if (getCurrentJPanelWizardIndex() == 0)
			return null;
		return (JPanelWizard) getJPanelCard().getComponent(getCurrentJPanelWizardIndex() - 1);

	}

	public JPanelWizard getNextJPanelWizard() {
		// Follows the same rules as getPreviousJPanelWizard. A null name ends the wizard, and an
		// unmatched name falls back to the next page in card order, or to null after the last
		// page.
		String next = getCurrentJPanelWizard().getNextPanelName();
		if (next == null)
			return null;
		for (Component comp : getJPanelCard().getComponents()) {
			if (comp instanceof JPanelWizard) {
				JPanelWizard jPanelWizard = (JPanelWizard) comp;
				if (jPanelWizard.getName().equals(next))
					return jPanelWizard;
			}
		}
		if (getCurrentJPanelWizardIndex() + 1 >= getJPanelCard().getComponentCount())
			return null;
		return (JPanelWizard) getJPanelCard().getComponent(getCurrentJPanelWizardIndex() + 1);
	}

	void refreshButtons() {
		// The Next label becomes "Close" when no next page exists, which matches actionPerformed
		// closing the dialog in that case. For example, on the last of three pages with no custom
		// text, the label reads Close.
		actionPrevious.setName(previousButtonText != null ? previousButtonText : Messages.Previous);
		// Previous is enabled only if a previous page exists and the caller has not disabled it.
		actionPrevious.setEnabled(getPreviousJPanelWizard() != null && previousButtonEnabled);
		actionNext.setName(nextButtonText != null ? nextButtonText : (getNextJPanelWizard() != null ? Messages.Next : Messages.Close));
		actionNext.setEnabled(nextButtonEnabled);
	}

	public void showJPanelWizard(JPanelWizard jPanelWizard) {
		if (jPanelWizard == null)
			return;
		JPanelWizard oldJPanelWizard = getCurrentJPanelWizard(); 
		// A false return from prepareHidePanel vetoes the change, and the current page stays
		// shown.
		if (oldJPanelWizard != null) {
			System.out.println("Prepare hide "+oldJPanelWizard.getName()+" "+oldJPanelWizard.getClass().getName());
			if (!oldJPanelWizard.prepareHidePanel())
				return;
		}
		
		System.out.println("Prepare show "+jPanelWizard.getName()+" "+jPanelWizard.getClass().getName());
		jPanelWizard.prepareShowPanel();
		// The label is first set to the page title or, if that is null, to the default title. The
		// later call at the end of the method leaves it unchanged when the page title is null.
		if (jPanelWizard.getWizardTitle() == null)
			setWizardTitleLabel(getWizardTitle());
		else
			setWizardTitleLabel(jPanelWizard.getWizardTitle());

		// currentPanel must be updated before refreshButtons, because the previous/next lookups
		// start from the current page.
		currentPanel = jPanelWizard;
		cardLayout.show(getJPanelCard(), jPanelWizard.getName());
		refreshButtons();
		// hidePanel runs only after the new card is visible and the buttons reflect the new page.
		if (oldJPanelWizard != null) 
			oldJPanelWizard.hidePanel();
		setWizardTitleLabel(jPanelWizard.getWizardTitle());
		jPanelWizard.showPanel();

	}

	/**
	 * Layout: the header sits north, the watermark holding the card panel sits in the centre, and
	 * the button bar sits south.
	 */
	private JPanel getJContentPane() {
		if (jContentPane == null) {
			jContentPane = new JPanel();
			jContentPane.setBackground(Color.WHITE);
			jContentPane.setLayout(new BorderLayout());
			jContentPane.add(getJPanelHeader(), BorderLayout.NORTH);
			jContentPane.add(getJWaterMark(), BorderLayout.CENTER);
			jContentPane.add(getJPanelButtons(), BorderLayout.SOUTH);
		}
		return jContentPane;
	}

	private JWaterMark getJWaterMark() {
		if (jWaterMark == null) {
			jWaterMark = new JWaterMark(iconD2002);
			jWaterMark.setLayout(new BorderLayout());
			jWaterMark.setOpaque(true);
			jWaterMark.setBackground(Color.white);
			jWaterMark.setTransparency(30);
			jWaterMark.add(getJPanelCard(), BorderLayout.CENTER);
		}
		return jWaterMark;
	}

	private JPanel getJPanelHeader() {
		if (jPanelHeader == null) {
			jLabelIcon = new JLabel();
			jLabelIcon.setOpaque(false);
			jLabelIcon.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));

			jLabelHeader = new JLabel();
			jLabelHeader.setText("JLabel");
			jLabelHeader.setOpaque(false);
			jLabelHeader.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
			jPanelHeader = new JPanel();
			jPanelHeader.setLayout(new BorderLayout());
			jPanelHeader.setOpaque(false);
			jPanelHeader.add(jLabelHeader, BorderLayout.CENTER);
			jPanelHeader.add(jLabelIcon, BorderLayout.EAST);

		}
		return jPanelHeader;
	}

	private JPanel getJPanelCard() {
		if (jPanelCard == null) {
			jPanelCard = new JPanel();
			// cardLayout is created only here. showJPanelWizard uses the field directly and
			// depends on this getter having run first, which initialize ensures through
			// getJContentPane.
			cardLayout = new CardLayout();
			jPanelCard.setLayout(cardLayout);
			jPanelCard.setOpaque(false);
			jPanelCard.setPreferredSize(new Dimension(300, 200));
			jPanelCard.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		}
		return jPanelCard;
	}

	private JPanel getJPanelButtons() {
		if (jPanelButtons == null) {
			FlowLayout flowLayout = new FlowLayout();
			flowLayout.setAlignment(FlowLayout.RIGHT);
			jPanelButtons = new JPanel();
			jPanelButtons.setLayout(flowLayout);
			jPanelButtons.setOpaque(false);
			jPanelButtons.add(getJButtonHelp(), null);
			jPanelButtons.add(getJButtonPrevious(), null);
			jPanelButtons.add(getJButtonNext(), null);
			jPanelButtons.add(getJButtonCancel(), null);
		}
		return jPanelButtons;
	}

	private JButton getJButtonHelp() {
		if (jButtonHelp == null) {
			jButtonHelp = new JButton(actionHelp);
			jButtonHelp.setPreferredSize(new Dimension(90, 23));
			jButtonHelp.setOpaque(false);
			// Help starts hidden, and actionPerformed has no branch for actionHelp.
			jButtonHelp.setVisible(false);
		}
		return jButtonHelp;
	}

	private JButton getJButtonPrevious() {
		if (jButtonPrevious == null) {
			jButtonPrevious = new JButton(actionPrevious);
			jButtonPrevious.setPreferredSize(new Dimension(90, 23));
			jButtonPrevious.setOpaque(false);
		}
		return jButtonPrevious;
	}

	private JButton getJButtonNext() {
		if (jButtonNext == null) {
			jButtonNext = new JButton(actionNext);
			jButtonNext.setPreferredSize(new Dimension(90, 23));
			jButtonNext.setOpaque(false);
		}
		return jButtonNext;
	}

	public void actionPerformed(BasicAction action, ActionEvent e) throws Exception {
		if (action.equals(actionCancel)) {
			this.action = JWizard.ACTIONCANCEL;
			// Without a cancel page, the current page gets its hide callbacks and the dialog is
			// disposed. The return value of prepareHidePanel is ignored here, so the page cannot
			// veto.
			if (jPanelWizardCancel == null) {
				getCurrentJPanelWizard().prepareHidePanel();
				getCurrentJPanelWizard().hidePanel();
				dispose();
			} else
				showJPanelWizard(jPanelWizardCancel);
		}

		if (action.equals(actionPrevious)) {
			this.action = JWizard.ACTIONPREVIOUS;
			JPanelWizard jPanelWizardPrev = getPreviousJPanelWizard();
			// Returning here keeps ACTIONPREVIOUS in action instead of resetting it to 0.
			if (jPanelWizardPrev == null)
				return;
			showJPanelWizard(jPanelWizardPrev);
		}

		if (action.equals(actionNext)) {
			this.action = JWizard.ACTIONNEXT;

			JPanelWizard jPanelWizardNext = getNextJPanelWizard();
			if (jPanelWizardNext == null) {
				// last panel: close the wizard and keep ACTIONNEXT as the result
				getCurrentJPanelWizard().prepareHidePanel();
				getCurrentJPanelWizard().hidePanel();
				dispose();
				return;
			}
			showJPanelWizard(jPanelWizardNext);
		}

		// Paths that reach this line leave getAction at 0. The end-of-wizard Next and the
		// missing-previous case return early and keep their codes.
		this.action = 0;
	}

	private JButton getJButtonCancel() {
		if (jButtonCancel == null) {
			jButtonCancel = new JButton(actionCancel);
			// Cancel starts hidden and is shown through setCancelButtonVisible.
			jButtonCancel.setVisible(false);
		}
		return jButtonCancel;
	}

}
