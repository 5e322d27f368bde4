package com.d2002.repository.interfaces;

import java.util.Date;

/**
 * A stored user object with its repository data: UID, author, display name, local and server
 * dates, and synchronization state. getObject returns the whole user object.
 */
public interface IRepositoryObject {

	/**
	 * State of the local copy against the server. It is shown to users through toString, not by
	 * constant name.
	 */
	public enum SynchronisationStatus {
		eSynchronized, // Object is synchronized with the server, local date and server timestamp are identical
		eModified, // Object has been locally modified, but neither synchronized, nor submitted, local date do not match
		// server date
		eSubmitted, // Object has been locally modified, and submitted, not yet accepted
		eDiverging, // Object has been locally and server modified, update needed
		eCorrupted, // Object is corrupted
		;

		/**
		 * Drops the leading "e", so eDiverging gives "Diverging". The fallback to the constant
		 * name is reached only by a constant that has no case here.
		 */
		@Override
		public String toString() {
			switch (this) {
				case eSynchronized:
					return "Synchronized";
				case eModified:
					return "Modified";
				case eSubmitted:
					return "Submitted";
				case eDiverging:
					return "Diverging";
				case eCorrupted:
					return "Corrupted";
			}
			return super.toString();
		}
	}

	/**
	 * @return the RepositoryClass for this object
	 */
	public IRepositoryClass getRepositoryClass();

	/**
	 * @return the UID
	 * @see com.d2002.repository.annotation.RepositoryUID
	 */
	public String getUID();

	/**
	 * @return the displayName
	 */
	public String getDisplayName();

	/**
	 * @param displayName
	 *            , etoile character will be removed from name
	 * @return true if displayName set, false if this displayName is already set
	 */
	public boolean setDisplayName(String displayName);

	/**
	 * @return the author
	 */
	public String getAuthor();

	/**
	 * @return the server date, used for synchronization
	 */
	public Date getServerLastModificationDate();

	/**
	 * @return the LastModification date, last date of modification from this client, wheter the server has gotten it.
	 */
	public Date getLocalLastModificationDate();

	/**
	 * Get version of this object in String format
	 */
	public String getVersion();

	/**
	 * Get version of this object in Integer format
	 */
	public int getFormatVersion();

	public SynchronisationStatus getSynchronisationStatus();

	/**
	 * @return Exception thrown when synchronizing
	 */
	public Exception getSynchronizationException();

	/**
	 * Date when an operation (a commit or a delete) has been submitted, but credit not yet received
	 */
	public Date getSubmissionDate();

	public Object getObject();

	/**
	 * "byte[]" field may be replaced by null, use getObject() for getting the whole Object
	 */
	public String getObjectXML();

	public void backup();

	public void restore();

	public void delete();

	public boolean isDeleted();
}
