/*
 * Provides a Swing Action that forwards actionPerformed to an IActionPerformer callback,
 * optionally on a SwingWorker thread. The action can carry a typed tag for the callback to read.
 * Anything the callback throws is shown through ErrorBox instead of reaching the caller. Name,
 * icon and short description are read and written as standard Action properties.
 */
package com.d2002.misc.swing2;

import com.d2002.misc.ErrorBox;

import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.SwingWorker;

/**
 * To create a basic action :
 * 
 *    BasicAction a = new BasicAction("Name", ICON, true, false, new IActionPerformer() {
 *      public void actionPerformed(BasicAction action, ActionEvent e) {
 *  
 *      }
 *    });
 */
public class BasicAction<T> extends AbstractAction {

	/**
	 * Raw-typed factory; the resulting action has a null tag.
	 */
	public static BasicAction newAction(
			String name, 
			Icon icon, 
			boolean enabled, 
			boolean useSwingWorker,
			IActionPerformer target 
			) {		
		return new BasicAction(name,icon,enabled,useSwingWorker,target);
	}
	
	/**
	 * Typed factory that also stores a tag the callback can read with getTag.
	 */
	public static <T> BasicAction newAction(
			String name, 
			Icon icon, 
			boolean enabled, 
			boolean useSwingWorker,
			IActionPerformer target,
			T tag
		) {		
		return new BasicAction<T>(name,icon,enabled,useSwingWorker,target,tag);
	}
	
	/**
	 * Receives every invocation; a null target makes actionPerformed fail with a
	 * NullPointerException, which is caught and shown in the error box.
	 */
	private IActionPerformer target;
	private T tag;
	/**
	 * When true, the callback runs on a background thread instead of the event dispatch thread.
	 */
	private boolean useSwingWorker = false;
	
	public BasicAction(
			String name, 
			Icon icon, 
			boolean enabled, 
			boolean useSwingWorker,
			IActionPerformer target
			) {
		super(name, icon);
		setEnabled(enabled);
		this.useSwingWorker = useSwingWorker;
		this.target = target;
	}
	
	public BasicAction(
			String name, 
			Icon icon, 
			boolean enabled, 
			boolean useSwingWorker,
			IActionPerformer target,
			String shortDescription
			) {
		this(name, icon, enabled, useSwingWorker ,target);
		setShortDescription(shortDescription);
	}
	
	public BasicAction(
			String name, 
			Icon icon, 
			boolean enabled, 
			boolean useSwingWorker,
			IActionPerformer target,
			T tag
			) {
		this(name, icon, enabled, useSwingWorker ,target);
		this.tag = tag;
	}

	public IActionPerformer getTarget() {
		return target;
	}

	public T getTag() {
		return tag;
	}
	
	public void setTag(T tag) {
		this.tag = tag;
	}
	
	public String getName() {
		return (String)getValue(Action.NAME);
	}
	public void setName(String name) {
		putValue(Action.NAME, name);
	}
	
	public Icon getIcon() {
		return (Icon)getValue(Action.SMALL_ICON);
	}
	
	public void setIcon(Icon icon) {
		putValue(Action.SMALL_ICON, icon);
	}
	
	public String getShortDescription() {
		return (String)getValue(Action.SHORT_DESCRIPTION);
	}
	
	public void setShortDescription(String shortDescription) {
		putValue(Action.SHORT_DESCRIPTION, shortDescription);
	}
	
	public boolean isUseSwingWorker() {
		return useSwingWorker;
	}

	public void setUseSwingWorker(boolean useSwingWorker) {
		this.useSwingWorker = useSwingWorker;
	}

	/**
	 * Final, so subclasses cannot skip the worker choice and the error box; callbacks receive this
	 * action as their first argument.
	 */
	final public void actionPerformed(final ActionEvent e) {
		if (useSwingWorker) {
			// The worker runs the callback off the event dispatch thread, so code there must hand
			// Swing updates back to that thread.
			new SwingWorker() {
				@Override
				protected Object doInBackground() throws Exception {
					try {
						target.actionPerformed(BasicAction.this, e);
					}
					catch(Throwable t) {
						ErrorBox.display(t);
					}
					return null;
				}
			}.execute();
		}
		else {
			try {
				target.actionPerformed(this, e);
			}
			catch(Throwable t) {
				ErrorBox.display(t);
			}
		}
	}
	
	/**
	 * Lets mouse handlers trigger the action: the MouseEvent is converted into an ActionEvent with
	 * an empty command string.
	 */
	final public void actionPerformed(MouseEvent me) {
		actionPerformed(MouseListenerForPopup.getActionEventFromMouseEvent(me,""));
	}
}
