package com.d2002.misc;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;

/**
 * Runs the action through SwingWorker: construct() does the work and finished() handles any
 * exception.
 */
public abstract class SwingActionListener implements ActionListener {

	private boolean disabled=false;
	private boolean errorBox=false;
	
	public SwingActionListener() {
		this(false,false);
	}
	public SwingActionListener(boolean disabled,boolean errorBox) {
		this.disabled=disabled;
		this.errorBox=errorBox;
	}
	
	protected abstract void swingActionPerformed(ActionEvent e) throws Exception;
	/**
	 * Gère la fin de l'action lorsqu'elle s'est terminée par une exception.
	 * Il est préconisé de retourner "false" si le message d'erreur a été affiché par le traitement de la méthode. Sinon retourner "true".
	 * Si vous avez fait un "ErrorBox.display(e);", vous devez retourner false.
	 */
	protected boolean swingActionFinished(Exception exception) {
		// By default the exception is logged and displayed here, unless errorBox has shown it already.
		return !errorBox;
	}
	
	private Exception invokingThread;
	public Exception getInvokingThread() {return invokingThread;}
	
	public void actionPerformed(final ActionEvent e) {
		// Records the caller's stack trace when the event arrives; getInvokingThread() exposes it.
		invokingThread=new Exception("Invoking Thread");
		// With disabled set, a JButton source stays disabled while the action runs. It
		// is enabled again whether or not the action threw.
		if (disabled & e.getSource() instanceof JButton) {
			((JButton)e.getSource()).setEnabled(false);
		}
		new SwingWorker() {
			
			private Exception actionException=null;
			
			public Object construct() {
				try {
					swingActionPerformed(e);
				} catch (Exception exception) {
					if (errorBox) {
						ErrorBox.display(exception);
					}
					actionException=exception;
				}
				return null;
			}
			
			
			public void finished() {
				if (disabled & e.getSource() instanceof JButton) {
					((JButton)e.getSource()).setEnabled(true);
				}
				if (actionException!=null) {
					// A true return means the error still needs showing, so it is logged and
					// displayed.
					if (swingActionFinished(actionException)) {
						Logger.logException(actionException);
						ErrorBox.display(actionException);
					}
				}
			}
			
		}.start();
	}
	
}
