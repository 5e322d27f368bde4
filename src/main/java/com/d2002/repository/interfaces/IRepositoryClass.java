package com.d2002.repository.interfaces;

/**
 * One class of storable objects and its registered instances. getInstanceUID also accepts
 * instances that are not registered.
 */
public interface IRepositoryClass {
	public IRepositoryManager getRepositoryManager();

	public Class getClazz();

	/**
	 * A name for this class, used by the editor to calculate the Source Path of the class
	 */
	public String getDisplayName();

	/**
	 * @return the uid of this class in the Community
	 */
	public String getCommunityClassName();

	public boolean isLocal();

	/**
	 * Return indexes of this repository class. For Tracker, value could be Type, Status, Author
	 */
	public String[] getIndexes();

	/**
	 * This method may be called on unregistered instances of this class
	 * 
	 * @param obj
	 *            the instance to get the UID
	 * 
	 * @return the UID or null if object is a repository object or obj's class is not this
	 */
	public String getInstanceUID(Object obj);

	/**
	 * @return all RepositoryObjects of this class
	 */
	public IRepositoryObject[] getRepositoryObjects();

	/**
	 * @param uid
	 * @return a RepositoryObject
	 */
	public IRepositoryObject getRepositoryObject(String uid);

	public <T> T[] getObjects(T[] array);

	/**
	 * Add an object into this repository class. If isLocal, check the autofix on add property for this repository manager
	 * 
	 * @param newObject
	 * @param save
	 */
	public IRepositoryObject putObject(Object newObject, boolean save);

	public <T> T[] searchObjects(T[] array, String fieldName);

	/**
	 * Checks registration by UID, where isObjectRegistered checks by equality with a registered
	 * object.
	 */
	public boolean isUIDRegistered(String uid);

	/**
	 * 
	 * @param obj
	 * @return true if the object equals a RepositoryObject which is registered
	 */
	public boolean isObjectRegistered(Object obj);

	/**
	 * create a new instance which is an IRepositoryObject
	 * 
	 * 
	 * @param newUID
	 *            new UID to set
	 * @param displayName
	 * @param author
	 *            the author to set
	 * @return the instance
	 * @throws Exception
	 */
	public IRepositoryObject newInstance(String newUID, String displayName, String author) throws Exception;

	public IRepositoryObject[] pasteFromXml(String xml);
}
