package com.d2002.misc.swing2;

import java.awt.event.ActionEvent;

/**
 * 
 * Interface used for custom action implementation
 *
 */
public interface IActionPerformer {
	/**
     * this method is the callback for the corresponding action.
     * The developer shall implement any responce to the corresponding UI-Action  
     * by implementing the method. 
     * 
     * @param action     - is the corresponding BasicAction
     * @param event      - the AWT event
     * @throws Exception 
     */
	void actionPerformed(BasicAction action, ActionEvent event) throws Exception;

}
