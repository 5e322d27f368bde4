package com.d2002.misc;

import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

/**
 * Runs focus handlers through SwingWorker. Gain and loss each keep their own exception and share one
 * finishing callback.
 */
public abstract class SwingFocusListener implements FocusListener {

	protected abstract void swingFocusGained(FocusEvent e) throws Exception;
	protected abstract void swingFocusLost(FocusEvent e) throws Exception;
	/**
	 * Gère la fin de l'action. Si l'action s'est bien déroulée, exception vaut null.
	 * Il est préconisé de retourner "false" si le message d'erreur a été affiché par le traitement de la méthode. Sinon retourner "true".
	 * Si vous avez fait un "ErrorBox.display(e);", vous devez retourner false.
	 */
	protected abstract boolean swingFocusFinished(Exception exception);
	
	public void focusGained(final FocusEvent e) {
		new SwingWorker() {

			private Exception focusException=null;

			public Object construct() {
				try {
					swingFocusGained(e);
				} catch (Exception exception) {focusException=exception;}
				return null;
			}
			
			
			public void finished() {
				// The callback receives null on success. Logging and display happen only when it
				// returns true for a real exception.
				if (swingFocusFinished(focusException) && focusException!=null) {
					Logger.logException(focusException);
					ErrorBox.display(focusException);
				}
			}
			
		}.start();
		
	}

	/**
	 * Same flow as focusGained, but it calls swingFocusLost.
	 */
	public void focusLost(final FocusEvent e) {
		new SwingWorker() {

			private Exception focusException=null;

			public Object construct() {
				try {
					swingFocusLost(e);
				} catch (Exception exception) {focusException=exception;}
				return null;
			}
			
			
			public void finished() {
				if (swingFocusFinished(focusException) && focusException!=null) {
					Logger.logException(focusException);
					ErrorBox.display(focusException);
				}
			}
			
		}.start();
	}
	
}
