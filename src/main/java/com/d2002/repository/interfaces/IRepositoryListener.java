package com.d2002.repository.interfaces;

/**
 * Receives repository events once added through IRepositoryManager.addListener, until removed with
 * removeListener.
 */
public interface IRepositoryListener {
	public void onClassAdded(IRepositoryClass entry);

	/**
	 * The object provided has been created, and needs to be initialized
	 * 
	 * @param object
	 */
	public void onObjectAdded(IRepositoryObject object);

	/**
	 * The object provided has been deleted
	 * 
	 * @param object
	 */
	public void onObjectDeleted(IRepositoryObject object);

	/**
	 * The object provided has been modified, and shall be saved
	 * 
	 * @param object
	 */
	public void onObjectSaved(IRepositoryObject object);

	/**
	 * The object provided has been restored
	 * 
	 * @param object
	 */
	public void onObjectRestored(IRepositoryObject object);

	public void onObjectSynchronized(IRepositoryObject object);

	/**
	 * Object could be null, when loading the repository or when there is no object to loaded
	 * 
	 * @param object
	 *            is the object loading
	 * @param progress
	 *            percent of object loaded
	 * @param step
	 *            indicate if the object is currently loading or successfully loaded
	 */
	public void onObjectsLoading(IRepositoryObject object, int progress, int step);
}
