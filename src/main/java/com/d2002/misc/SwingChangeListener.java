package com.d2002.misc;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Runs the change handler through SwingWorker. swingChangeFinished is called after every change,
 * with null on success.
 */
public abstract class SwingChangeListener implements ChangeListener {
	
	protected abstract void swingChangePerformed(ChangeEvent e) throws Exception;
	/**
	 * Gère la fin de l'action. Si l'action s'est bien déroulée, exception vaut null.
	 * Il est préconisé de retourner "false" si le message d'erreur a été affiché par le traitement de la méthode. Sinon retourner "true".
	 * Si vous avez fait un "ErrorBox.display(e);", vous devez retourner false.
	 */
	protected abstract boolean swingChangeFinished(Exception exception);
	
	public void stateChanged(final ChangeEvent e) {
		new SwingWorker() {

			private Exception changeException=null;

			public Object construct() {
				try {
					swingChangePerformed(e);
				} catch (Exception exception) {changeException=exception;}
				return null;
			}
			
			
			public void finished() {
				// Logs and displays only when the callback returns true and an exception actually
				// occurred.
				if (swingChangeFinished(changeException) && changeException!=null) {
					Logger.logException(changeException);
					ErrorBox.display(changeException);
				}
			}
			
		}.start();
	}

}
