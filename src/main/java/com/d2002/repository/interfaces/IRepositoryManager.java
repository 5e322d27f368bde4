/*
 * Declares the repository-wide entry point: lists of registered repository classes and their
 * objects, and lookups by Java class, community class name, UID or instance. It also covers
 * putting new objects with an optional save, searching, and pasting from XML, and it notifies
 * registered listeners.
 */
package com.d2002.repository.interfaces;

public interface IRepositoryManager {
	public String getAuthor();

	public IRepositoryClass[] getRepositoryClasses();

	public IRepositoryClass getRepositoryClass(Class clazz);

	public IRepositoryClass getRepositoryClassByCommunityName(
			String communityClassName);

	public IRepositoryObject[] getRepositoryObjects();

	public IRepositoryObject getRepositoryObject(Class clazz, String uid);

	public IRepositoryObject getRepositoryObject(Object object);

	public Object getObject(Class clazz, String uid);

	public <T> T[] getObjects(T[] array);

	public IRepositoryObject putObject(Object newObject, boolean save);

	public <T> T[] searchObjects(T[] array, String fieldName);

	public IRepositoryObject[] pasteFromXml(String xml);

	public void addListener(IRepositoryListener listener);

	public void removeListener(IRepositoryListener listener);
}
