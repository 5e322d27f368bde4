/*
 * Holds a list of properties panels and shows them in one of three ways: a single plain panel, a
 * tabbed pane, or a vertical button bar that switches cards. The three containers are created once
 * and stacked in an outer card layout; setMode shows the matching card and re-adds every panel so
 * it moves into the new container. addPanel places a panel according to the current mode, and
 * load, refresh, save and verify forward to each panel in insertion order, so this panel can stand
 * in wherever a single properties panel is expected.
 */
package com.d2002.misc.swing2.properties;

import com.d2002.misc.Misc;
import com.d2002.misc.swing2.ImageIcon2;
import com.l2fprod.common.swing.JButtonBar;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.ButtonGroup;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JToggleButton;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class JPanelMultiProperties extends JPanelProperties {

	public enum EMode {
		eMono, eTabbed, eMulti
	};

	private static final long serialVersionUID = 1L;

	/**
	 * Starts as eMono and matches the card being shown; setMode compares against it, so setting
	 * the current mode again does nothing.
	 */
	private EMode mode = EMode.eMono;

	/**
	 * Panels in the order added; the source for re-adding on a mode change and for the load,
	 * refresh, save and verify loops.
	 */
	private List<JPanelProperties> jPanelProperties;

	/**
	 * Outer layout switching between the mono, tabbed and multi containers, keyed by their
	 * component names.
	 */
	private CardLayout cardLayout = null;

	/**
	 * Inner layout of the card panel in multi mode, keyed by a fresh UID for each added panel.
	 */
	private CardLayout cardLayout2 = null;

	/**
	 * Makes the toggle buttons of multi mode mutually exclusive, so only one shows as selected.
	 */
	private ButtonGroup buttonGroup = null;

	private JPanel jPanelMono = null;

	private JTabbedPane jTabbedPane = null;

	private JPanel jPanelMulti = null;

	private JButtonBar jButtonBar = null;

	private JPanel jPanelCard = null;

	/**
	 * This is the default constructor
	 */
	public JPanelMultiProperties() {
		super();
		jPanelProperties = new ArrayList<JPanelProperties>();
		initialize();
	}

	/**
	 * Creates the panel in the given display mode
	 */
	public JPanelMultiProperties(EMode mode) {
		this();
		setMode(mode);
	}

	/**
	 * This method initializes this
	 * 
	 */
	private void initialize() {
		this.setSize(300, 200);
		cardLayout = new CardLayout();
		cardLayout2 = new CardLayout();
		buttonGroup = new ButtonGroup();
		setLayout(cardLayout);

		// Each container is registered under its own name, the key setMode later passes to
		// cardLayout.show; mono, added first, is the card shown initially.
		add(getJPanelMono(), getJPanelMono().getName());
		add(getJTabbedPane(), getJTabbedPane().getName());
		add(getJPanelMulti(), getJPanelMulti().getName());

	}

	public void addPanel(JPanelProperties jPanelProperties) {
		switch (mode) {
			case eMono:
				// A second panel cannot share the mono container: switching to tabs re-adds the
				// existing panel as a tab, then the recursive call adds the new one. Example:
				// adding A then B to a mono panel leaves two tabs, A and B.
				if(this.jPanelProperties.size()>0) {
					setMode(EMode.eTabbed);
					addPanel(jPanelProperties);
					return;
				}
				this.jPanelProperties.add(jPanelProperties);
				getJPanelMono().add(jPanelProperties, BorderLayout.CENTER);
				break;
			case eTabbed:
				this.jPanelProperties.add(jPanelProperties);
				getJTabbedPane().add(jPanelProperties.getTitle(), jPanelProperties);
				if (jPanelProperties.getIcon() != null) {
    				// The new tab is the last component, so its index is the count minus 1; the
    				// icon is cast to ImageIcon2 to shrink it to 16 by 16.
    				getJTabbedPane().setIconAt(
    				        getJTabbedPane().getComponentCount() - 1,
    				        ((ImageIcon2) jPanelProperties.getIcon())
    				                .resize(16, 16));
				}
				getJTabbedPane().setEnabledAt(getJTabbedPane().getComponentCount() - 1, jPanelProperties.isEnabled());
				// Switching tabs refreshes all panels so each one shows values affected by edits
				// in the others.
				getJTabbedPane().addChangeListener(new ChangeListener() {
					@Override
					public void stateChanged(ChangeEvent e) {
						refresh();
					}
				});
				break;
			case eMulti:
				this.jPanelProperties.add(jPanelProperties);
				// A new unique id keys the card, so two panels with the same title still get
				// separate cards; the toggle button's listener keeps this id to show that card.
				String ID = Misc.getNewUID();
				getJPanelCard().add(jPanelProperties, ID);
				JToggleButton jToggleButton = new JToggleButton(jPanelProperties
				        .getTitle(), jPanelProperties.getIcon() == null ? null
				        : ((ImageIcon2) jPanelProperties.getIcon()).resize(32, 32));
				jToggleButton.addActionListener(new ToggleActionListener(ID));
				getJButtonBar().add(jToggleButton);
				buttonGroup.add(jToggleButton);
				break;
		}
	}

	/**
	 * Swing's remove does nothing for a container that is not the panel's parent, so both
	 * containers can be asked whatever the mode.
	 */
	public void removePanel(JPanelProperties jPanelProperties) {
		this.jPanelProperties.remove(jPanelProperties);
		getJTabbedPane().remove(jPanelProperties);
		getJPanelCard().remove(jPanelProperties);
	}

	public void removeAllPanels() {
		jPanelProperties.clear();
		getJTabbedPane().removeAll();
		getJPanelCard().removeAll();
	}

	public JPanelProperties[] getJPanelProperties() {
		// Returns a new array, so callers changing it do not change the list.
		return jPanelProperties.toArray(new JPanelProperties[]{});
	}

	public EMode getMode() {
		return mode;
	}

	public void setMode(EMode mode) {

		if (this.mode.equals(mode)) {
			return;
		}

		this.mode = mode;

		switch (mode) {
			case eMono:
				cardLayout.show(this, getJPanelMono().getName());
				break;
			case eTabbed:
				cardLayout.show(this, getJTabbedPane().getName());
				break;
			case eMulti:
				cardLayout.show(this, getJPanelMulti().getName());
				break;
		}

		// Panels are copied out before removeAllPanels clears the list, then re-added one by one;
		// since a Swing component has only one parent, each add moves the panel into the container
		// of the new mode.
		if (jPanelProperties.size() > 0) {

			JPanelProperties[] tmp = jPanelProperties.toArray(new JPanelProperties[0]);

			removeAllPanels();

			for(JPanelProperties p : tmp) {
				addPanel(p);
			}

		}

	}

	/**
	 * This method initializes jPanelMono
	 * 
	 * @return javax.swing.JPanel
	 */
	private JPanel getJPanelMono() {
		if (jPanelMono == null) {
			jPanelMono = new JPanel();
			jPanelMono.setLayout(new BorderLayout());
			jPanelMono.setName("jPanelMono");
			jPanelMono.setOpaque(false);
		}
		return jPanelMono;
	}

	/**
	 * This method initializes jTabbedPane
	 * 
	 * @return javax.swing.JTabbedPane
	 */
	private JTabbedPane getJTabbedPane() {
		if (jTabbedPane == null) {
			jTabbedPane = new JTabbedPane();
			jTabbedPane.setName("jTabbedPane");
			jTabbedPane.setOpaque(false);
		}
		return jTabbedPane;
	}

	/**
	 * This method initializes jPanelMulti
	 * 
	 * @return javax.swing.JPanel
	 */
	private JPanel getJPanelMulti() {
		if (jPanelMulti == null) {
			jPanelMulti = new JPanel();
			jPanelMulti.setLayout(new BorderLayout());
			jPanelMulti.setName("jPanelMulti");
			jPanelMulti.setOpaque(false);
			jPanelMulti.add(getJButtonBar(), BorderLayout.WEST);
			jPanelMulti.add(getJPanelCard(), BorderLayout.CENTER);
		}
		return jPanelMulti;
	}

	@Override
	public void load() {
		for (JPanelProperties p : jPanelProperties) {
			p.load();
		}
	}

	@Override
	public void refresh() {
		for (JPanelProperties p : jPanelProperties) {
			p.refresh();
		}
	}

	@Override
	public void save() {
		for (JPanelProperties p : jPanelProperties) {
			p.save();
		}
	}

	@Override
	public boolean verify() {
		boolean verif = true;
		for (JPanelProperties p : jPanelProperties) {
			// &= rather than && so every panel's verify still runs after one of them fails.
			verif &= p.verify();
		}
		return verif;
	}
	
	/**
	 * This method initializes jButtonBar
	 * 
	 * @return com.l2fprod.common.swing.JButtonBar
	 */
	private JButtonBar getJButtonBar() {
		if (jButtonBar == null) {
			jButtonBar = new JButtonBar(JButtonBar.VERTICAL);
			jButtonBar.setPreferredSize(new Dimension(200, 100));
		}
		return jButtonBar;
	}

	/**
	 * This method initializes jPanelCard
	 * 
	 * @return javax.swing.JPanel
	 */
	private JPanel getJPanelCard() {
		if (jPanelCard == null) {
			jPanelCard = new JPanel();
			jPanelCard.setLayout(cardLayout2);
			jPanelCard.setOpaque(false);
		}
		return jPanelCard;
	}

	/**
	 * Listener for one toggle button in multi mode; it holds the card id chosen in addPanel.
	 */
	class ToggleActionListener implements ActionListener {

		private String name;

		ToggleActionListener(String name) {
			this.name = name;
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			// All panels are refreshed before the next card is shown, as a tab change does. Edits
			// are saved only by the dialog's OK, after every panel verifies.
			refresh();
			cardLayout2.show(getJPanelCard(), name);
		}
	}

}
