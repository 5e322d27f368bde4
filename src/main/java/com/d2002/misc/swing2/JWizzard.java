/*
 * Provides a wizard panel that shows one JWizzardPane at a time, with a header and previous, next
 * and cancel buttons. Before the panel gets a real parent, addImpl accepts only JWizzardPanes and
 * names each one after its String constraint. The "ancestor" listener then calls
 * switchToRuntimeMode once, which moves those panes into jPanelCard under a CardLayout and builds
 * the header and button bar. moveNext, movePrevious and setCurrentWizzardPane each call onHide on
 * the current pane's navigator, flip the card, and call showPane, which reapplies the pane's
 * settings and calls onShow. dispose closes the top-level window and notifies the registered
 * listeners.
 */
package com.d2002.misc.swing2;

import com.borland.jbcl.layout.VerticalFlowLayout;
import com.d2002.misc.Logger;
import com.d2002.misc.SwingActionListener;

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
import javax.swing.JPanel;

/**
 * This class implements Wizzard functionality. It contains previous, next and cancel
 * buttons and a header with an optional icon. The control can be used in 2 modes:
 * a.	Design time. JWizzardPanes are added to the control with their pane name as
 *		the layout constraint; any other component is rejected.
 * b.	Run time mode: The control switches to this mode once it gets an ancestor other
 *		than the JBuilder IDE browser. The JWizzardPanes added so far are moved into a
 *		panel using a standard CardLayout and the navigation buttons are activated.
 */
public class JWizzard extends JPanel {

	private static final long serialVersionUID = 160199335835915656L;

	/**
	 * Colour of the two-pixel lines under the header and above the buttons; it must be set before
	 * jbInit runs.
	 */
	private Color pageColor;
	
	BorderLayout borderLayout1 = new BorderLayout();
	JButton jButtonCancel = new JButton();
	JButton jButtonNext = new JButton();
	JPanel jPanelHeader = new JPanel();
	
	JPanel jPanelCard = new JPanel();
	JPanel jPanelButtons = new JPanel();
	CardLayout cardLayout = new CardLayout();
	FlowLayout flowLayout3 = new FlowLayout();
	JButton jButtonPrevious = new JButton();
	JLabel jLabel4 = new JLabel();
	JLabel jLabelHeader = new JLabel();
	JLabel jLabelHeaderIcon = new JLabel();
	VerticalFlowLayout verticalFlowLayout5 = new VerticalFlowLayout();
	ButtonGroup buttonGroupSelect = new ButtonGroup();

	private JWizzard()
	{
		// The initial CardLayout is only used before runtime mode; switchToRuntimeMode replaces it
		// with borderLayout1.
		super(new CardLayout());
		try
		{
			this.pageColor = Color.red.darker();
			jbInit();
		}
		catch (Exception e)
		{
			Logger.logException(e);
			throw new Error(e); //NOPMD
		}
	}
	
	public JWizzard(Color pageColor)
	{
		this(pageColor, null);
	}
	
	public JWizzard(Color pageColor, Icon icon)
	{
		super(new CardLayout());
		try
		{
			this.pageColor = pageColor;
			jbInit();
			// The icon is applied after jbInit, and it appears in the header only once runtime
			// mode adds jLabelHeaderIcon there.
			setIcon(icon);
		}
		catch (Exception e)
		{
			Logger.logException(e);
			throw new Error(e); //NOPMD
		}
	}
	
	/**
	 * Kept in a field so dispose can remove exactly this listener.
	 */
	private PropertyChangeListener propertyChangeListener =null;
	
	private void jbInit() throws Exception
	{
		setBackground(Color.white);
		
		propertyChangeListener = new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent evt)
			{
				// While the top-level ancestor is the IDE browser class named here, the panel
				// stays in design mode.
				if (getTopLevelAncestor().getClass().getName().equals("com.borland.primetime.ide.Browser"))
				{
					return;
				}
				
				// A non-null new ancestor means the panel was placed somewhere. A null one means
				// it was removed, so dispose(true) runs and does not try to close the window.
				if (evt.getNewValue()!=null) //means someone set the parent
					switchToRuntimeMode();
				else
					dispose(true);
			}
		};
		addPropertyChangeListener("ancestor", propertyChangeListener);
	}

	/**
	 * Default header text, used by showPane when the current pane has no header of its own.
	 */
	private String wizzardHeader = "";

	public String getWizzardHeader()
	{
		return wizzardHeader;
	}

	public Icon getIcon()
	{
		return jLabelHeaderIcon.getIcon();
	}
	
	public void setWizzardHeader(String wizzardHeader)
	{
		this.wizzardHeader = wizzardHeader;
	}

	public void setIcon(Icon icon)
	{
		jLabelHeaderIcon.setIcon(icon);
	}

	public void setPreviousButtonEnabled(boolean enable)
	{
		jButtonPrevious.setEnabled(enable);
	}

	public void setPreviousButtonText(String text)
	{
		jButtonPrevious.setText(text);
	}

	public void setNextButtonEnabled(boolean enable)
	{
		jButtonNext.setEnabled(enable);
	}

	public void setNextButtonText(String text)
	{
		jButtonNext.setText(text);
	}
	
	/**
	 * CardLayout keeps only the shown card visible, so the first visible child is the current
	 * pane. The result is 0 if no child is visible.
	 */
	public int getCurrentWizzardPaneIndex()
	{
		Component[] components = jPanelCard.getComponents(); 
		for(int i=0; i<components.length; i++)
		{
			if (components[i].isVisible())
				return i;
		}
		return 0;
	}

	public JWizzardPane getCurrentWizzardPane()
	{
		// The cast holds because jPanelCard receives children only from the loop in
		// switchToRuntimeMode, which adds JWizzardPanes.
		return (JWizzardPane)jPanelCard.getComponent(getCurrentWizzardPaneIndex());
	}

	public JWizzardPane getWizzardPane(int index)
	{
		// An out-of-range index throws. JWizzardPane.getNextPane and getPreviousPane catch that
		// and return null. For example, with three panes, the next pane after index 2 is null.
		return (JWizzardPane)jPanelCard.getComponent(index);
	}


	/**
	 * Note that the pane must be the same instance that was added to the wizzard.
	 * @param pane
	 * @return index of desired JWizzardPane, or -1 if not found
	 */
	public int getWizzardPaneIndex(JWizzardPane pane)
	{
		Component[] components = jPanelCard.getComponents(); 
		for(int i=0; i<components.length; i++)
		{
			// JPanel does not override equals, so this is an identity comparison.
			if (components[i].equals(pane))
				return i;
		}
		return -1;
	}
	
	public void setCurrentWizzardPane(JWizzardPane pane) throws Exception
	{
		// The old pane's navigator gets onHide before the skip check, so it has already been
		// notified if the exception below is thrown.
		JWizzardPane oldPane = getCurrentWizzardPane();
		if (oldPane.wizzardPaneNavigator!=null)
			oldPane.wizzardPaneNavigator.onHide();

		if (pane.isSkip())
		{
			throw new Exception("Invalid pane. Skip property set to true, pane cannot be selected");
		}

		cardLayout.show(jPanelCard, pane.getPaneName());
		try
		{
			showPane();
		}
		catch(Exception e)
		{
			// If the new pane's onShow fails, the old card is shown and refreshed again, and the
			// original exception is rethrown. A second failure here would replace it.
			cardLayout.show(jPanelCard, oldPane.getPaneName());
			showPane();
			throw e;
		}
	}


	/**
	 * Moves to the next pane that is not skipped. Disposes the wizzard when
	 * there is no such pane.
	 * @throws Exception
	 */
	public void moveNext() throws Exception
	{
		JWizzardPane oldPane = getCurrentWizzardPane();
		if (oldPane.wizzardPaneNavigator!=null)
			oldPane.wizzardPaneNavigator.onHide();
		
		JWizzardPane pane = getCurrentWizzardPane();
		
		// Walks forward past panes whose skip flag is set. For panes A, B (skipped) and C, with A
		// current, B is passed over and C is shown. With C current, null is reached and the wizard
		// is disposed, which is how the last page finishes.
		do
		{
			pane = pane.getNextPane();
			if (pane==null)
			{
				this.dispose();
				return;
			}
		} while (pane.isSkip());

		cardLayout.show(jPanelCard, pane.getPaneName());
		try
		{
			showPane();
		}
		catch(Exception e)
		{
			cardLayout.show(jPanelCard, oldPane.getPaneName());
			showPane();
			throw e;
		}
	}

	public void movePrevious() throws Exception
	{
		JWizzardPane oldPane = getCurrentWizzardPane();
		if (oldPane.wizzardPaneNavigator!=null)
			oldPane.wizzardPaneNavigator.onHide();

		JWizzardPane pane = getCurrentWizzardPane();

		// Mirrors moveNext backwards. Stepping back from the first non-skipped pane disposes the
		// wizard.
		do
		{
		pane = pane.getPreviousPane();
		if (pane==null)
		{
			this.dispose();
			return;
		}
		} while (pane.isSkip());


		cardLayout.show(jPanelCard, pane.getPaneName());
		try
		{
			showPane();
		}
		catch(Exception e)
		{
			cardLayout.show(jPanelCard, oldPane.getPaneName());
			showPane();
			throw e;
		}
	}
	
	/**
	 * Makes switchToRuntimeMode run only once, and lets addImpl pass components through unchecked
	 * afterwards.
	 */
	private boolean runtimeMode = false;
	
	private void switchToRuntimeMode()
	{
		if (runtimeMode)
		{
			return;
		}
		
		runtimeMode=true;
		
		// The design-time children are captured before removeAll. addImpl guaranteed they are all
		// JWizzardPanes, so the cast in the loop below holds.
		Component[] components = super.getComponents();
		
		super.removeAll();

		setLayout(borderLayout1);
		add(jPanelHeader, BorderLayout.NORTH);
		add(jPanelCard, BorderLayout.CENTER);
		add(jPanelButtons, BorderLayout.SOUTH);

		jButtonCancel.setOpaque(false);
		jButtonNext.setOpaque(false);
		jButtonPrevious.setOpaque(false);
		
		jButtonCancel.setBorder(null);
		jButtonCancel.setPreferredSize(new Dimension(80, 23));
		jButtonCancel.setText("Cancel");
		jButtonNext.setBorder(null);
		jButtonNext.setPreferredSize(new Dimension(80, 23));
		// These button captions are placeholders; showPane overwrites them for the current pane.
		jButtonNext.setText("next >");
		jPanelCard.setLayout(cardLayout);
		jPanelButtons.setLayout(flowLayout3);
		flowLayout3.setAlignment(FlowLayout.RIGHT);
		jButtonPrevious.setBorder(null);
		jButtonPrevious.setPreferredSize(new Dimension(80, 23));
		jButtonPrevious.setText("< Previous");
		// A blank label that acts as a spacer between the next and cancel buttons.
		jLabel4.setText(" ");
		
		jPanelHeader.setOpaque(false);
		jPanelHeader.setBorder(BorderFactory.createMatteBorder(0, 0, 2, 0, pageColor));
		// borderLayout2 is a field declared further down, but it is initialised when the object is
		// created, so it is not null here.
		jPanelHeader.setLayout(borderLayout2);
		jPanelButtons.setOpaque(false);
		jPanelButtons.setBorder(BorderFactory.createMatteBorder(2, 0, 0, 0, pageColor));
		jPanelCard.setOpaque(false);

		jPanelHeader.add(jLabelHeader, BorderLayout.CENTER);
		jPanelHeader.add(jLabelHeaderIcon, BorderLayout.EAST);

		jPanelButtons.add(jButtonPrevious, null);
		jPanelButtons.add(jButtonNext, null);
		jPanelButtons.add(jLabel4, null);
		jPanelButtons.add(jButtonCancel, null);

		
		for (int i=0; i<components.length;i++)
		{
			JWizzardPane jWizzardPane =(JWizzardPane)components[i];
			// Gives the pane the back-reference that its getNextPane and getPreviousPane use to
			// look up neighbours by index.
			jWizzardPane.setParent(this);
			// The pane name becomes the CardLayout key used by cardLayout.show.
			jPanelCard.add(jWizzardPane, jWizzardPane.getPaneName());
		}
		
		
		// Exceptions from the first showPane (no panes, failing onShow) are logged and otherwise
		// ignored so the switch still completes.
		try
		{
			showPane();
		}
		catch(Exception e)
		{
			Logger.logException(e);
		}		


		// Cancel goes through the public dispose, so it closes the top-level window.
		this.jButtonCancel.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				dispose();
			}
		});
		
		jButtonNext.addActionListener(new SwingActionListener(false, true)
		{
			private boolean inProgress = false;
			protected void swingActionPerformed(ActionEvent actionEvent)
				throws Exception
			{
				// inProgress ignores clicks that arrive while moveNext is still running. The
				// button is disabled first; showPane re-enables it according to the new pane's
				// nextButtonEnabled.
				if (inProgress)
					return;
				
				try
				{
					inProgress = true;
					jButtonNext.setEnabled(false);
					moveNext();
					inProgress = false;
				}
				catch(Exception e)
				{
					// The flag is reset before the exception is rethrown, so a failed move does
					// not block later clicks.
					inProgress = false;
					throw e;
				}
			}
		});
		
		
		jButtonPrevious.addActionListener(new SwingActionListener(false,true)
		{
			private boolean inProgress = false;
			protected void swingActionPerformed(ActionEvent actionEvent)
				throws Exception
			{
				if (inProgress)
					return;

				try
				{
					inProgress = true;
					jButtonPrevious.setEnabled(false);
					movePrevious();
					inProgress = false;
				}
				catch(Exception e)
				{
					inProgress = false;
					throw e;
				}
			}
		});
		
	}	
	

	@Override
	protected void addImpl(Component comp, Object constraints, int index)
	{
		// In design mode a pane's String constraint becomes its name, and that name is then passed
		// on as the constraint. After the switch, the header, card and button panels are added
		// with BorderLayout constraints.
		if (!runtimeMode)
		{
			if (!(comp instanceof JWizzardPane) || 
				!(constraints instanceof String))
			{
			  throw new IllegalArgumentException("cannot add to layout: component must be a JWizzardPane.");
			}
	
			JWizzardPane jWizzardPane = (JWizzardPane) comp;
			jWizzardPane.setPaneName((String)constraints);
			super.addImpl(comp, jWizzardPane.getPaneName(), index);
		}
		else
			super.addImpl(comp, constraints, index);
	}


	private void showPane() throws Exception
	{
		JWizzardPane currentPane = getCurrentWizzardPane();
		
		// A pane's header and previous caption win when they are non-empty; otherwise the wizard
		// defaults are used.
		if (currentPane.wizzardHeader !=null && currentPane.wizzardHeader.length()>0)
			jLabelHeader.setText(currentPane.wizzardHeader);
		else 
			jLabelHeader.setText(this.getWizzardHeader());

		if (currentPane.previousButtonCaption !=null && currentPane.previousButtonCaption.length()>0)
			jButtonPrevious.setText(currentPane.previousButtonCaption);
		else
			jButtonPrevious.setText("< Previous");

		

		jButtonPrevious.setEnabled(currentPane.previousButtonEnabled);

		if (currentPane.nextButtonCaption !=null && currentPane.nextButtonCaption.length()>0)
			jButtonNext.setText(currentPane.nextButtonCaption);
		else if (currentPane.getNextPane()==null)
			jButtonNext.setText("Finish");
			else
				jButtonNext.setText("Next >");


		jButtonNext.setEnabled(currentPane.nextButtonEnabled);

		IWizzardPaneNavigator wizzardPaneNavigator = currentPane.wizzardPaneNavigator;

		// onShow runs after the buttons are set, so a navigator that calls setNextButtonEnabled or
		// setPreviousButtonEnabled from it overrides the pane's defaults.
		if (wizzardPaneNavigator!=null)
			wizzardPaneNavigator.onShow();
	}

	public void dispose()
	{
		dispose(false);
	}

	/**
	 * Makes dispose run only once, whichever of the public or ancestor-triggered paths calls it
	 * first.
	 */
	private boolean disposeInProgress = false;
	private void dispose(boolean firedByAncestor)
	{
		if (disposeInProgress)
			return;

		disposeInProgress = true;

		// The listener is removed first, so closing the window cannot re-enter dispose through the
		// ancestor change.
		this.removePropertyChangeListener("ancestor", propertyChangeListener);
		if (!firedByAncestor)
		{
			try
			{
				// Calls a public no-argument dispose on whatever the top-level ancestor is. A
				// missing method or a null ancestor throws, and that is logged rather than
				// propagated.
				Method method = this.getTopLevelAncestor().getClass().getMethod("dispose");
				method.invoke(this.getTopLevelAncestor());
			}
			catch (Exception e)
			{
				Logger.logException(e);
			}
		}
		notifyOnDispose();
		// The list is dropped after the listeners are notified, so registering or unregistering
		// listeners after dispose is not supported.
		listeners = null;
	}

	private ArrayList<IWizzardEventListener> listeners =  new ArrayList<IWizzardEventListener>();
	BorderLayout borderLayout2 = new BorderLayout();

	public void registerEventListener(IWizzardEventListener listener)
	{
		listeners.add(listener);
		Logger.log("", "jWizzard " + listeners.size() + " events registered (R)\n");
	}
	
	public void unregisterEventListener(IWizzardEventListener listener)
	{
		listeners.remove(listener);
		Logger.log("", "jWizzard " + listeners.size() + " events registered (U)\n");

	}
	
	
	
	private void notifyOnDispose()
	{
		for(int i=0; i<listeners.size(); i++)
		{
			listeners.get(i).onDispose();
		}
	}
	
	
	
}
