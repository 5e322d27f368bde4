/*
 * Panel that is a plain CardLayout container while it is being built. The first time it is placed
 * under a top-level window whose class name differs from the one tested in the listener, it
 * rebuilds itself into a row of clickable tab labels above a card panel. Each child's component
 * name serves as both its card key and its tab caption, and the add methods here set that name.
 * The selected tab is drawn with the panel's foreground and background colors swapped.
 */
package com.d2002.misc.swing2;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class JTabbedPane2 extends JPanel {

	private static final long serialVersionUID = -2485289004803640095L;

	public JTabbedPane2() {

		super(new CardLayout());

		// The ancestor property fires both when the panel is added and when it is removed. A null
		// new value means removal, so only an add triggers the switch.
		addPropertyChangeListener("ancestor", new PropertyChangeListener() {
			@Override
			public void propertyChange(PropertyChangeEvent evt) {
				if (!getTopLevelAncestor().getClass().getName().equals("com.borland.primetime.ide.Browser")
						&& (evt.getNewValue() != null)) {
					switchToRuntimeMode();
				}
			}
		});
	}

	private boolean runtimeMode = false;

	private CardLayout cardLayout;
	private Container container;
	private JLabel selectedTab;

	private void switchToRuntimeMode() {

		// Keeps a later re-add of the panel elsewhere from rebuilding it a second time.
		if (runtimeMode) {
			return;
		}

		runtimeMode = true;

		// Panel pour les onglets
		JPanel tabs = new JPanel(new FlowLayout(FlowLayout.LEFT, 5, 0));

		// Panel pour les cartes (le plus large)
		cardLayout = new CardLayout();
		JPanel cards = new JPanel(cardLayout);

		// Conteneur des cartes, utilisé pour changer de carte
		this.container = cards;

		// Mise en place des couleurs de fond
		tabs.setOpaque(true);
		tabs.setBorder(BorderFactory.createEmptyBorder(0, 0, 5, 0));
		cards.setOpaque(true);
		tabs.setBackground(this.getBackground());
		cards.setBackground(this.getBackground());
		this.setOpaque(true);

		// On mémorise les composants attachés à ce panel
		Component[] components = new Component[this.getComponentCount()];
		for (int i = 0; i < components.length; i++) {
			components[i] = this.getComponent(i);
		}

		// On réinitialise le design
		super.removeAll();
		// Calling super.add bypasses the add(Component, Object) override, which would otherwise
		// rename the tabs and cards panels after their layout constraints.
		super.setLayout(new BorderLayout());
		super.add(tabs, BorderLayout.NORTH);
		super.add(cards, BorderLayout.CENTER);

		// Insertion des composants dans les cartes
		for (int i = 0; i < components.length; i++) {

			cards.add(components[i].getName(), components[i]);

			final JLabel tab = new JLabel();
			tab.setText("<html><B>" + components[i].getName());
			tab.setName(components[i].getName());
			tab.setOpaque(true);
			tab.setBackground(this.getForeground());
			tab.setForeground(this.getBackground());
			tab.setBorder(BorderFactory.createEmptyBorder(0, 4, 2, 4));

			tabs.add(tab);
			// The first child's tab starts selected, matching CardLayout, which shows the first
			// card added.
			if (i == 0) {
				selectTab(tab);
			} else {
				refreshUITab(tab, false);
			}

			tab.addMouseListener(new MouseListener() {

				@Override
				public void mouseClicked(MouseEvent e) {
					// The clicked label's name equals its card's name, so one click switches both
					// the tab look and the shown card.
					selectTab((JLabel) e.getComponent());
					cardLayout.show(container, e.getComponent().getName());
				}

				@Override
				public void mousePressed(MouseEvent e) {
				}

				@Override
				public void mouseReleased(MouseEvent e) {
				}

				@Override
				public void mouseEntered(MouseEvent e) {
				}

				@Override
				public void mouseExited(MouseEvent e) {
				}
			});
		}
	}

	/**
	 * Names the component after its title so that switchToRuntimeMode can use the title as card
	 * key and tab caption.
	 */
	public Component add(String title, Component component) {

		component.setName(title);
		super.add(title, component);

		return component;
	}

	@Override
	public void add(Component component, Object constraints) {

		if (constraints instanceof String) {
			component.setName((String) constraints);
		}
		super.add(component, constraints);
	}

	private void selectTab(JLabel tab) {

		if (selectedTab != null) {
			refreshUITab(selectedTab, false);
		}

		selectedTab = tab;

		if (selectedTab != null) {
			refreshUITab(selectedTab, true);
		}
	}

	/**
	 * Both looks give the same total insets of 0,4,2,4. The unselected look adds a 0,1,1,1 line to
	 * 0,3,1,3 padding, so tabs keep their size when the selection changes.
	 */
	private void refreshUITab(JLabel tab, boolean selected) {

		if (selected) {

			tab.setBackground(this.getForeground());
			tab.setForeground(this.getBackground());
			tab.setOpaque(true);
			tab.setBorder(BorderFactory.createEmptyBorder(0, 4, 2, 4));

		} else {

			tab.setBackground(this.getBackground());
			tab.setForeground(this.getForeground());
			tab.setOpaque(true);
			tab.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createMatteBorder(0, 1, 1, 1, getForeground()),
					BorderFactory.createEmptyBorder(0, 3, 1, 3)));
		}
	}
}
