/*
 * Hosts a sequence of JWizardPane pages behind a header and Previous, Next, Cancel and Help
 * buttons. Pages are first added as direct children keyed by their UUID; when the panel gains an
 * ancestor, switchToRuntimeMode moves them into a CardLayout panel and wires up the buttons.
 * Navigation calls fireOnHide on the page being left, which may pick the target, or else follows
 * that page's next or previous link. It skips pages flagged skip, shows the target card, and calls
 * showPane to refresh the header and buttons and to fire fireOnShow. Cancelling, walking off
 * either end, or losing the ancestor leads to dispose, which informs the registered
 * IWizardEventListener objects.
 */
package com.d2002.sdmu.util;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.lang.reflect.Method;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingWorker;

/**
 * To add and dispose of panels when the wizard is embeded in a a JDialog
 * {@code addPropertyChangeListener}
 * 
 * Internaly this class uses a borderlayout. If the wizzard is not runnig in
 * designtime mode then it stores all the components (the panels) that are added
 * to it as underlying components and replaces them with a card layout.
 * 
 */
public class JWizard extends JPanel
{
	private static final long serialVersionUID = 160199335835915656L;
	// The color of the lines in the wizard
	private Color pageColor;
	private PropertyChangeListener propertyChangeListener = null;
	BorderLayout borderLayout1 = new BorderLayout();
	JButton jButtonCancel = new JButton();
	JButton jButtonNext = new JButton();
	JButton jButtonHelp = new JButton();
	JPanel jPanelHeader = new JPanel();
	JPanel jPanelCard = new JPanel();
	JPanel jPanelButtons = new JPanel();
	JPanel jPanelButtonsW = new JPanel();
	JPanel jPanelButtonsC = new JPanel();
	JPanel jPanelButtonsE = new JPanel();
	CardLayout cardLayout = new CardLayout();
	JButton jButtonPrevious = new JButton();
	JLabel jLabelHeader = new JLabel();
	JLabel jLabelHeaderIcon = new JLabel();
	ButtonGroup buttonGroupSelect = new ButtonGroup();
	/**
	 * Pane requested through setCurrentWizzardPane before runtime mode; switchToRuntimeMode shows
	 * it first.
	 */
	private JWizardPane currentPane = null;

	@SuppressWarnings("unused")
	private JWizard()
	{
		super(new CardLayout());
		try
		{
			pageColor = Color.red.darker();
			jbInit();
		}
		catch (Exception ex)
		{
			throw new Error(ex);
		}
	}

	public JWizard(Color pageStripesColor)
	{
		this(pageStripesColor, null);
	}

	/**
	 * Create a new wizzard.
	 * 
	 * @param pageStripesColor
	 *            Color The color of the horizontal lines at the top and at the
	 *            bottom of the panel.
	 * @param icon
	 *            the icon shown in the header.
	 */
	public JWizard(Color pageStripesColor, Icon icon)
	{
		// Until runtime mode the pages sit directly in this card layout, keyed by the UUID that
		// addImpl supplies.
		super(new CardLayout());
		try
		{
			pageColor = pageStripesColor;
			jbInit();
			setIcon(icon);
		}
		catch (Exception ex)
		{
			throw new Error(ex);
		}
	}

	/** This method is called from within the constructor to initialize the form. */
	private void jbInit() throws Exception
	{
		this.setBackground(Color.white);
		// Adding the wizard to a container fires this with a non-null ancestor, which builds the
		// runtime layout. Removal passes null and disposes without closing the enclosing window.
		// Both are skipped when the top-level ancestor has the one class name checked here.
		propertyChangeListener = new PropertyChangeListener()
		{
			public void propertyChange(PropertyChangeEvent evt)
			{
				if (!getTopLevelAncestor().getClass().getName().equals("com.borland.primetime.ide.Browser"))
				{
					if (evt.getNewValue() != null)
						switchToRuntimeMode();
					else
						dispose(true);
				}
			}
		};
		this.addPropertyChangeListener("ancestor", propertyChangeListener);

		// -------------
		// Create generic buttons
		jButtonCancel.setText("Cancel");
		jButtonHelp.setText("Help");

	}

	private String wizzardHeader = "";

	public String getWizzardHeader()
	{
		return wizzardHeader;
	}

	public Icon getIcon()
	{
		return jLabelHeaderIcon.getIcon();
	}

	public void setWizzardHeader(String s)
	{
		wizzardHeader = s;
	}

	public void setIcon(Icon icon)
	{
		jLabelHeaderIcon.setIcon(icon);
	}

	public void setPreviousButtonEnabled(boolean b)
	{
		jButtonPrevious.setEnabled(b);
	}

	public void setPreviousButtonText(String s)
	{
		jButtonPrevious.setText(s);
	}

	public void setNextButtonEnabled(boolean b)
	{
		jButtonNext.setEnabled(b);
	}

	public void setNextButtonText(String s)
	{
		jButtonNext.setText(s);
	}

	public void setCancelButtonEnabled(boolean b)
	{
		jButtonCancel.setEnabled(b);
	}

	public void setCancelButtonText(String s)
	{
		jButtonCancel.setText(s);
	}

	public void setHelpButtonVisible(boolean b)
	{
		jButtonHelp.setVisible(b);
	}

	public void setHelpButtonText(String s)
	{
		jButtonHelp.setText(s);
	}
	
	public int getCurrentWizzardPaneIndex()
	{
		// CardLayout leaves only the shown card visible, so the first visible child is the current
		// page; when none is visible this yields 0.
		Component[] comp = jPanelCard.getComponents();
		int index = 0;
		for(int i=0; i< comp.length; i++)
		{
			if(comp[i].isVisible())
			{
				index = i;
				break;
			}
		}
		return index;
	}

	public JWizardPane getCurrentWizzardPane()
	{
		return (JWizardPane) jPanelCard.getComponent( getCurrentWizzardPaneIndex());
	}

	public JWizardPane getWizzardPane(int index)
	{
		return (JWizardPane) jPanelCard.getComponent(index);
	}

	public int getWizzardPaneIndex(JWizardPane pane)
	{
		Component[] comp = jPanelCard.getComponents();
		// Stays -1 when the pane is not one of the card children.
		int index = -1;
		for (int i = 0; i < comp.length; i++)
		{
			if (comp[i].equals(pane))
			{
				index = i;
				break;
			}
		}
		return index;
	}

	public void setCurrentWizzardPane(JWizardPane pane) throws Exception
	{
		// Before runtime mode there are no cards to switch, so the pane is only remembered.
		if (!runtimeMode)
		{
			currentPane = pane;
			return;
		}

		JWizardPane oldPane = getCurrentWizzardPane();

		// This check comes before the old page is told it is hidden.
		if (pane.isSkip())
			throw new Exception("Invalid pane. Skip property set to true, pane cannot be selected");

		try
		{
			oldPane.fireOnHide(IWizardPaneNavigator.eAction.Select);
		}
		catch (Exception ex)
		{
			// If the old page refuses to hide, the header and buttons are refreshed for it without
			// firing its show event again, and the exception is rethrown.
			showPane(false);
			throw ex;
		}

		cardLayout.show(jPanelCard, pane.getPaneUUID());

		try
		{
			showPane(true);
		}
		catch (Exception ex)
		{
			// If the new page fails while being shown, the old card comes back and is shown again
			// before rethrowing.
			cardLayout.show(jPanelCard, oldPane.getPaneUUID());
			showPane(true);
			throw ex;
		}
	}

	public void moveNext() throws Exception
	{

		JWizardPane oldPane = getCurrentWizzardPane();
		JWizardPane pane = null;

		try
		{
			// The page being left may return the pane to go to; null means follow its own next
			// link.
			pane = oldPane.fireOnHide(IWizardPaneNavigator.eAction.Next);
		}
		catch (Exception ex)
		{
			showPane(false);
			throw ex;
		}

		if (pane == null)
			pane = getCurrentWizzardPane().getNextPane();

		// Panes flagged skip are walked past, and running off the end finishes the wizard. For
		// example, with A whose next is B (skip) whose next is null: B is skipped, its next is
		// null, so eow is set and the wizard disposes.
		while (pane == null || pane.isSkip())
		{
			if (pane == null)
			{
				// Marks a normal finish, so listeners get false from onDispose.
				eow = true;
				dispose();
				oldPane.setVisible(false);
				return;
			}
			pane = pane.getNextPane();
		}

		cardLayout.show(jPanelCard, pane.getPaneUUID());

		try
		{
			showPane(true);
		}
		catch (Exception ex)
		{
			cardLayout.show(jPanelCard, oldPane.getPaneUUID());
			showPane(true);
			throw ex;
		}
	}

	public void movePrevious() throws Exception
	{

		JWizardPane oldPane = getCurrentWizzardPane();
		JWizardPane pane = null;

		try
		{
			pane = oldPane.fireOnHide(IWizardPaneNavigator.eAction.Previous);
		}
		catch (Exception ex)
		{
			showPane(false);
			throw ex;
		}

		if (pane == null)
			pane = getCurrentWizzardPane().getPreviousPane();

		// Running off the start disposes the wizard as a cancel, without setting eow.
		while (pane == null || pane.isSkip())
		{
			if (pane == null)
			{
				dispose();
				return;
			}
			pane = pane.getPreviousPane();
		}

		cardLayout.show(jPanelCard, pane.getPaneUUID());

		try
		{
			showPane(true);
		}
		catch (Exception ex)
		{
			cardLayout.show(jPanelCard, oldPane.getPaneUUID());
			showPane(true);
			throw ex;
		}

	}

	private boolean runtimeMode = false;

	/**
	 * Moves the added wizzard pages into the card layout and builds the header
	 * and button panels. Called when the wizard gets an ancestor.
	 */
	private void switchToRuntimeMode()
	{
		// Runs only once, even if the panel is removed and added again.
		if (runtimeMode)
			return;
		runtimeMode = true;

		// The children present now are the design-time pages; addImpl let only JWizardPane
		// instances in, so the casts below hold.
		Component[] comp = super.getComponents();
		super.removeAll();
		this.setLayout(borderLayout1);

		this.add(jPanelHeader, BorderLayout.NORTH);
		this.add(jPanelCard, BorderLayout.CENTER);
		this.add(jPanelButtons, BorderLayout.SOUTH);

		jButtonCancel.setOpaque(false);
		jButtonNext.setOpaque(false);
		jButtonPrevious.setOpaque(false);

		jButtonCancel.setBorder(null);
		jButtonCancel.setPreferredSize(new Dimension(80, 23));
		jButtonNext.setBorder(null);
		jButtonNext.setPreferredSize(new Dimension(80, 23));
		jButtonNext.setText("next >");
		jButtonHelp.setOpaque(false);
		jButtonHelp.setBorder(null);
		jButtonHelp.setPreferredSize(new Dimension(80, 23));

		jPanelButtons.setLayout(new BorderLayout());
		jPanelButtons.setOpaque(false);
		jPanelButtons.setBorder(BorderFactory.createMatteBorder(2, 0, 0, 0, pageColor));
		jPanelButtonsW.setLayout(new FlowLayout(FlowLayout.LEFT));
		jPanelButtonsW.setOpaque(false);
		jPanelButtonsC.setLayout(new FlowLayout(FlowLayout.RIGHT));
		jPanelButtonsC.setOpaque(false);
		jPanelButtonsE.setLayout(new FlowLayout(FlowLayout.RIGHT));
		jPanelButtonsE.setOpaque(false);
		jPanelCard.setLayout(cardLayout);
		jButtonPrevious.setBorder(null);
		jButtonPrevious.setPreferredSize(new Dimension(80, 23));
		jButtonPrevious.setText("< Previous");
		jPanelHeader.setOpaque(false);
		jPanelHeader.setBorder(BorderFactory.createMatteBorder(0, 0, 2, 0, pageColor));
		jPanelHeader.setLayout(borderLayout2);
		jLabelHeader.setBorder(BorderFactory.createEmptyBorder(12, 8, 12, 4));
		jLabelHeaderIcon.setBorder(BorderFactory.createEmptyBorder(0, 8, 0, 8));
		jPanelCard.setOpaque(false);

		jPanelHeader.add(jLabelHeader, BorderLayout.CENTER);
		jPanelHeader.add(jLabelHeaderIcon, BorderLayout.EAST);
		jPanelButtons.add(jPanelButtonsW, BorderLayout.WEST);
		jPanelButtons.add(jPanelButtonsC, BorderLayout.CENTER);
		jPanelButtons.add(jPanelButtonsE, BorderLayout.EAST);
		jPanelButtonsW.add(jButtonHelp);
		jPanelButtonsC.add(jButtonPrevious);
		jPanelButtonsC.add(jButtonNext);
		jPanelButtonsE.add(jButtonCancel);

		// Each page becomes a card named by its UUID, the name every cardLayout.show call uses.
		for (int i = 0; i < comp.length; i++)
		{
			JWizardPane jWizzardPane = (JWizardPane) comp[i];
			jWizzardPane.setParent(this);
			jPanelCard.add(jWizzardPane, jWizzardPane.getPaneUUID());
		}

		try
		{
			// Without a requested pane the first card stays shown; errors from this initial show
			// are ignored.
			if (currentPane != null)
			{
				cardLayout.show(jPanelCard, currentPane.getPaneUUID());
				
			}
			showPane(true);
		}
		catch (Exception ex)
		{
		}

		// -------------
		jButtonHelp.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				JWizard.this.notifyOnHelp();
			}
		});

		// -------------
		jButtonCancel.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				JWizard.this.dispose();
			}
		});

		// -------------
		jButtonNext.addActionListener(new ActionListener()
		{

			private boolean inProgress = false;

			// SwingWorker.run() is called directly, so doInBackground executes on the thread that
			// delivered the click. The inProgress flag drops repeated clicks while a move runs.
			// The button is disabled first, and showPane later sets its enabled state from the new
			// page.
			public void actionPerformed(ActionEvent e)
			{
				new SwingWorker()
				{

					@Override
					protected Object doInBackground() throws Exception
					{
						if (inProgress)
							return null;

						try
						{
							inProgress = true;
							jButtonNext.setEnabled(false);
							moveNext();
							inProgress = false;
							return null;
						}
						catch (Exception ex)
						{
							inProgress = false;
							ex.printStackTrace();
							// Failures are printed, shown to the user in an error dialog and
							// rethrown to the worker.
							JOptionPane.showMessageDialog(JWizard.this, ex.toString(), "", JOptionPane.ERROR_MESSAGE);
							throw ex;
						}
					}

				}.run();
			}
		});

		// -------------
		jButtonPrevious.addActionListener(new ActionListener()
		{
			private boolean inProgress = false;

			// Same guard and error handling as the Next button, around movePrevious.
			public void actionPerformed(ActionEvent e)
			{
				new SwingWorker()
				{

					@Override
					protected Object doInBackground() throws Exception
					{
						if (inProgress)
							return null;

						try
						{
							inProgress = true;
							jButtonPrevious.setEnabled(false);
							movePrevious();
							inProgress = false;
							return null;
						}
						catch (Exception ex)
						{
							inProgress = false;
							ex.printStackTrace();
							JOptionPane.showMessageDialog(JWizard.this, ex.toString(), "", JOptionPane.ERROR_MESSAGE);
							throw ex;
						}
					}

				}.run();
			}
		});
		// -------------
	}

	/**
	 * Overriden to allow visual designer to place pages on the wizzard. Adds
	 * the specified component to this container's array of children.
	 * 
	 * @param comp
	 *            java.awt.Component the component to be added
	 * @param constraints
	 *            the constraints object (replaced by the pane UUID before
	 *            runtime mode)
	 * @param index
	 *            int the position in the container's list at which to insert
	 *            the component, where <code>-1</code> means append to the end
	 * @exception IllegalArgumentException
	 *                if, before runtime mode, <code>component</code> is not a
	 *                JWizardPane.
	 */
	@Override
	protected void addImpl(java.awt.Component comp, Object constraints, int index)
	{
		// Before runtime mode the caller's constraints are replaced by the pane UUID so the
		// design-time card layout can name each page. Afterwards the wizard adds its own header,
		// card and button panels with BorderLayout constraints.
		if (!runtimeMode)
		{
			if (comp instanceof JWizardPane)
			{
				JWizardPane jWizzardPane = (JWizardPane) comp;
				super.addImpl(comp, jWizzardPane.getPaneUUID(), index);
			}
			else
			{
				throw new IllegalArgumentException("cannot add to layout: component must be a JWizardPane.");
			}
		}
		else
		{
			// In runtime mode
			super.addImpl(comp, constraints, index);
		}
	}

	// ----------------------------------
	private void showPane(boolean callFireOnShow) throws Exception
	{

		JWizardPane currentPane = getCurrentWizzardPane();

		// A page's own header, caption or flag takes precedence; a null or empty value falls back
		// to the wizard header or the default caption.
		if (currentPane.wizzardHeader != null && currentPane.wizzardHeader.length() > 0)
			jLabelHeader.setText(currentPane.wizzardHeader);
		else
			jLabelHeader.setText(getWizzardHeader());

		if (currentPane.previousButtonCaption != null && currentPane.previousButtonCaption.length() > 0)
			jButtonPrevious.setText(currentPane.previousButtonCaption);
		else
			jButtonPrevious.setText("< Previous");
		jButtonPrevious.setEnabled(currentPane.previousButtonEnabled);

		if (currentPane.nextButtonCaption != null && currentPane.nextButtonCaption.length() > 0)
			jButtonNext.setText(currentPane.nextButtonCaption);
		else if (currentPane.getNextPane() == null)
			jButtonNext.setText("Finish");
		else
			jButtonNext.setText("Next >");

		jButtonNext.setEnabled(currentPane.nextButtonEnabled);

		// False is passed when the page refused to hide, so its show event is not fired a second
		// time.
		if (callFireOnShow)
			currentPane.fireOnShow();

	}

	// ----------------------------------
	public void dispose()
	{
		dispose(false);
	}

	private boolean disposeInProgress = false;

	/**
	 * calledByWizzardParent is true when the ancestor listener saw the wizard removed, so the
	 * enclosing window is left alone.
	 */
	private void dispose(boolean calledByWizzardParent)
	{

		JWizardPane oldPane = getCurrentWizzardPane();

		// The Cancel hide event reaches the current page on every call, before the guard; the rest
		// of the disposal runs only once.
		try
		{
			// Ignore exceptions when cancelling
			oldPane.fireOnHide(IWizardPaneNavigator.eAction.Cancel);
		}
		catch (Exception ex)
		{
		}

		if (disposeInProgress)
			return;
		disposeInProgress = true;

		// Removed first so later ancestor changes no longer trigger runtime mode or another
		// dispose.
		this.removePropertyChangeListener("ancestor", propertyChangeListener);

		if (!calledByWizzardParent)
		{
			// Close the top level ancestor (e.g. a JDialog) if it has a dispose method
			try
			{
				// Calls a public no-argument dispose() on the top-level ancestor by reflection,
				// such as a JDialog's; if there is none, the exception is ignored.
				@SuppressWarnings("rawtypes")
				Class cl = getTopLevelAncestor().getClass();

				@SuppressWarnings("unchecked")
				Method methodDispose = cl.getMethod("dispose");
				methodDispose.invoke(getTopLevelAncestor());
			}
			catch (Exception ex)
			{

			}
		}

		notifyOnDispose();
		listeners = null;
	}

	private ArrayList<IWizardEventListener> listeners = new ArrayList<IWizardEventListener>();
	BorderLayout borderLayout2 = new BorderLayout();
	private boolean eow = false;

	public void addListener(IWizardEventListener listener)
	{
		listeners.add(listener);
	}

	public void removeListener(IWizardEventListener listener)
	{
		listeners.remove(listener);
	}

	private void notifyOnDispose()
	{
		// onDispose receives true unless moveNext walked past the last page.
		for (int i = 0; i < listeners.size(); i++)
			listeners.get(i).onDispose(!eow);
	}

	private void notifyOnHelp()
	{
		for (int i = 0; i < listeners.size(); i++)
			listeners.get(i).onHelp();
	}

}
