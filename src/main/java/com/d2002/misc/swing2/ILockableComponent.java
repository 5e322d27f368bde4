package com.d2002.misc.swing2;

/**
 * internal usage
 * Used to block and unblock User input
 */
interface ILockableComponent {

	
	/**
     * lock and unlock the component
     * 
     * @param value true to lock, false to unlock
     */
	void setLocked(boolean value);
	
	/**
     * return the locked/unlock of the component
     * 
     * @return true if locked false if unlock
     */
	boolean isLocked();
}
