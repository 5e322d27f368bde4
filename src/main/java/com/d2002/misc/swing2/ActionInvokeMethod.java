/*
 * Wraps a reflective method call as a Swing Action. The constructor resolves the method once from
 * the target object, or from a Class for static methods, and the argument values. actionPerformed
 * then invokes it with those same arguments, either on the calling thread or in a SwingWorker.
 * Invocation failures are logged and never rethrown.
 */
package com.d2002.misc.swing2;

import com.d2002.misc.Classes;
import com.d2002.misc.Logger;

import java.awt.event.ActionEvent;
import java.lang.reflect.Method;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.SwingWorker;

public class ActionInvokeMethod extends AbstractAction {
	private static final long serialVersionUID = -3632753401165411597L;
	private Method method = null;
	private Object object = null;
	private Object[] args = null;
	private boolean useWorker = false;
	
	public ActionInvokeMethod(String name, Icon icon, 
			boolean enabled,
			boolean useWorker, 
			Object object,
			String methodName, Object ... args) {
		super(name,icon);
		setEnabled(enabled);
		if (object == null) throw new IllegalArgumentException ("object argument shall not be null");
		if (object == null) throw new IllegalArgumentException ("methodName argument shall not be null");
		
		// Parameter types come from the runtime class of each argument, so a null element in args
		// throws NullPointerException here.
		Class<?>[] classes = new Class[args.length];
		for (int i=0; i<args.length; i++) classes[i] = args[i].getClass();
		
		this.useWorker = useWorker;
		this.object = object;
		this.args = args;
		
		// Passing a Class as object means the method is looked up on that class and called as
		// static with a null receiver.
		if (object instanceof Class) {
			method = Classes.getDeclaredMethod((Class)object, methodName, classes);
		} 
		else {
			method = Classes.getDeclaredMethod(object.getClass(), methodName, classes);
		}
		
		// An unresolved method only logs the error; the action is still built, and actionPerformed
		// then does nothing.
		if (method == null) {
			Logger.logException(
				new Exception("Unknown methode: "+methodName)
			);
		}
		else {
			// Allows private or protected methods to be invoked.
			method.setAccessible(true);
		}
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		if (method == null) return; 
		// With useWorker the call runs off the event dispatch thread, so the target method must
		// not touch Swing components directly.
		if (useWorker) {
			new SwingWorker() {
				@Override
				protected Object doInBackground() throws Exception {
					try {
						if (object instanceof Class) {
							method.invoke(null, args);
						} else {
							method.invoke(object, args);
						}
					}
					catch (Exception ex) {
						Logger.logException(
							new Exception("Unable to invoke action "+getValue(Action.NAME),ex)
						);
					}
					return null;
				}
			}.execute();			
		}
		else {
			// Exceptions, including those thrown by the target method, are logged under the
			// action's NAME and not passed to the caller.
			try {
				method.invoke(object, args);
			}
			catch (Exception ex) {
				Logger.logException(
					new Exception("Unable to invoke action "+getValue(Action.NAME),ex)
				);
			}
		}
	}

}
