/*
 * Base panel for editing one properties holder of type T: subclasses supply load, save, refresh
 * and verify, while the base keeps the holder, the title and icon used for tabs or button bars,
 * and a reusable refresh listener. showInDialog wraps one or several panels in a JDialogProperties
 * and reports whether the user confirmed with OK.
 */
package com.d2002.misc.swing2.properties;

import java.awt.Image;
import java.awt.LayoutManager;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.security.InvalidParameterException;

import javax.swing.ImageIcon;
import javax.swing.JPanel;

public abstract class JPanelProperties<T> extends JPanel {

	private static final long serialVersionUID = -5260253349361909622L;

	/**
	 * Null until a holder is given; the holder-taking constructors and setPropertiesHolder both
	 * reject null.
	 */
	private T propertiesHolder;

	private ImageIcon icon;

	private String title;

	private ActionListener refreshActionListener = null;

	/**
	 * Set after the first load done by setPropertiesHolder; until then even an equal holder gets
	 * loaded.
	 */
	private boolean loaded;

	public JPanelProperties() {
		 setOpaque(false);
	}

	public JPanelProperties(LayoutManager manager) {
		super(manager);
		 setOpaque(false);
	}

	public JPanelProperties(T propertiesHolder) {
		super();
		 setOpaque(false);
		initPropertiesHolder(propertiesHolder);
	}

	public JPanelProperties(T propertiesHolder, LayoutManager manager) {
		super(manager);
		 setOpaque(false);
		initPropertiesHolder(propertiesHolder);
	}

	private void initPropertiesHolder(T propertiesHolder) {
		if (propertiesHolder == null)
			throw new InvalidParameterException(
			        "propertiesHolder parameter cannot be null");
		this.propertiesHolder = propertiesHolder;
	}

	public T getPropertiesHolder() {
		return propertiesHolder;
	}

	public void setPropertiesHolder(T propertiesHolder) {
		if (propertiesHolder == null)
			throw new InvalidParameterException(
			        "propertiesHolder parameter cannot be null");
		// Example: passing the same holder twice loads it once; passing an equal holder before any
		// load still loads it.
		if (loaded && propertiesHolder.equals(this.propertiesHolder)) {
			return;
		}
		this.propertiesHolder = propertiesHolder;
		// A holder passed to a constructor is only stored; the first call to this method loads it.
		load();
		loaded = true;
		refresh();
	}

	public abstract void load();

	public abstract void save();

	public abstract void refresh();

	public abstract boolean verify();

	public boolean showInDialog(String title, Image picIcon, boolean modal) {
		JDialogProperties jDialogProperties = new JDialogProperties(title, picIcon, modal, this);
		jDialogProperties.setVisible(true);
		// For a modal dialog setVisible blocks until OK or Cancel disposes it, so the result is
		// the user's choice; a modeless dialog returns at once while canceled is still true,
		// giving false.
		return !jDialogProperties.isCanceled();
	}

	public static boolean showInDialog(String title, Image picIcon, boolean modal, boolean tabbed,
			JPanelProperties... jPanelPropertiesArray) {
		JDialogProperties jDialogProperties = new JDialogProperties(title, picIcon, modal, tabbed, jPanelPropertiesArray);
		jDialogProperties.setVisible(true);
		return !jDialogProperties.isCanceled();
	}


	public ImageIcon getIcon() {
    	return icon;
    }

	public void setIcon(ImageIcon icon) {
    	this.icon = icon;
    }

	public String getTitle() {
    	return title;
    }

	public void setTitle(String title) {
    	this.title = title;
    }

	void setRefreshActionListener(ActionListener refreshActionListener) {
		this.refreshActionListener = refreshActionListener;
	}

	/**
	 * Created on first use and then reused, so every caller gets the same instance; it calls this
	 * panel's refresh.
	 */
	public ActionListener getRefreshActionListener() {
		if (refreshActionListener == null) {
			refreshActionListener = new ActionListener() {
				@Override
                public void actionPerformed(ActionEvent e) {
					refresh();
                }
			};
		}
		return refreshActionListener;
	}

}
