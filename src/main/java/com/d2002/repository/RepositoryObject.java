package com.d2002.repository;

import com.d2002.misc.Classes;
import com.d2002.misc.Logger;
import com.d2002.misc.Misc;
import com.d2002.misc.exceptions.MethodNotImplementedException;
import com.d2002.misc.xstream.XStream;
import com.d2002.repository.interfaces.IRepositoryObject;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Date;

import javax.script.Bindings;

public class RepositoryObject extends AbstractRepositoryObject implements IRepositoryObject {

	private static final String UNDEFINED = "<undefined>";

	private transient WeakReference<RepositoryClass> parent = null;

	private Date submissionDate = null; // Date of last submission
	private Exception synchronizationException = null;

	/**
	 * Returns the parent repository class
	 */
	@Override
	public RepositoryClass getRepositoryClass() {
		return parent.get();
	}

	@Override
	public String getUID() {
		return UID;
	}

	@Override
	public String getAuthor() {
		return author;
	}

	@Override
	public Date getLocalLastModificationDate() {
		return new Date(lastModificationDate);
	}

	/**
	 * Retrieve the local version number of the repository object
	 */
	public int getClientVersion() {
		return clientVersion;
	}

	/**
	 * Retrieve the server version number of the repository object
	 */
	public int getServerVersion() {
		return serverVersion;
	}

	/**
	 * Retrieve the versionUID of the repository object
	 */
	public String getVersionUID() {
		return versionUID;
	}

	@Override
	public String getVersion() {
		return serverVersion + "." + clientVersion + "(" + versionUID + ")";
	}

	@Override
	public int getFormatVersion() {
		return formatVersion;
	}

	/**
	 * Returns the display name of the repository object
	 */
	@Override
	public String getDisplayName() {
		return displayName;
	}

	@Override
	public boolean setDisplayName(String displayName) {
		if (displayName == null) {
			return false;
		}

		if (object != null) {
			Classes.setDefaultName(object, true, displayName);
			displayName = Classes.getDisplayName(this.getObject(), true, this.getObject().toString());
		}

		if (!displayName.equals(this.displayName)) {
			this.displayName = displayName;
			saveToLocalFile();
		}

		return this.displayName.equals(displayName);
	}

	Bindings getIndexBindings() {
		return indexBindings;
	}

	@Override
	public Date getSubmissionDate() {
		return submissionDate;
	}

	@Override
	public SynchronisationStatus getSynchronisationStatus() {
		if (clientVersion > 0) {
			if (submissionDate == null) {
				return SynchronisationStatus.eModified;
			} else {
				return SynchronisationStatus.eSubmitted;
			}
		} else {
			return SynchronisationStatus.eSynchronized;
		}
	}

	@Override
	public Exception getSynchronizationException() {
		return this.synchronizationException;
	}

	protected void setSynchronizationException(Exception exception) {
		this.synchronizationException = exception;
		Logger.logWarning(synchronizationException);
		saveToLocalFile();
	}

	void setObject(Object object) {
		if (this.object == null) {
			this.object = object;
		} else if (!this.object.equals(object)) {
			System.out.println("xxxxxxxxxxxxxxxxx OLD xxxxxxxxxxxxxxxxxxxxx");
			System.out.println(this.object.hashCode());
			System.out.println(this.object.toString());
			System.out.println("xxxxxxxxxxxxxxxxx NEW xxxxxxxxxxxxxxxxxxxxx");
			System.out.println(object.hashCode());
			System.out.println(object.toString());
			throw new Error(String.format("Repository inconsistency. You try to set an object already defined. UID: %s, old class: %s, new class: %s  ", getUID(), this.object.getClass().getCanonicalName(),
					object.getClass().getCanonicalName()));
		}
		author = getRepositoryClass().getRepositoryManager().getAuthor();
		newVersion();
		lastModificationDate = System.currentTimeMillis();
		saveToLocalFile();
	}

	/**
	 * Constructs a new repository object for an object not already in the
	 * repository. This constructor should not be used directly. Use the
	 * appropriate method in the IRepositoryClass or
	 * IRepositoryManager Interfaces so that the communication between the
	 * server and the client can be performed properly
	 */
	public RepositoryObject(RepositoryClass parent, Object object) {
		this.parent = new WeakReference<RepositoryClass>(parent);

		UID = this.getRepositoryClass().getInstanceUID(object);
		file = new File(parent.getStorageDirectory(), escape(UID) + ".xml");
		this.object = object;

		this.author = parent.getRepositoryManager().getAuthor();

		this.clientVersion = 0; // Initializing client version
		this.serverVersion = 0; // Server version is zero by default
		this.versionUID = "";
		newVersion();

		this.lastModificationDate = System.currentTimeMillis();

		this.displayName = Classes.getDisplayName(this.object, true, this.object.toString());

		saveToLocalFile();

		this.getRepositoryClass().getRepositoryManager().notifyOnObjectAdded(this);
	}
	
	/**
	 * Constructs a new repository object for an object localized by the given
	 * file. Serialized object is loaded from the file immediately.
	 * This constructor should not be used directly. Use the appropriate method
	 * in the IRepositoryClass or IRepositoryManager Interfaces so
	 * that the communication between the server and the client can be performed
	 * properly
	 */
	public RepositoryObject(RepositoryClass parent, File file) {
		this.parent = new WeakReference<RepositoryClass>(parent);

		this.file = file;
		this.UID = unescape(file.getName().substring(0, file.getName().length() - 4));
		this.object = null;
		this.author = parent.getRepositoryManager().getAuthor();

		this.clientVersion = 0; // Initializing client version
		this.serverVersion = 0; // Server version is zero by default
		this.versionUID = "";

		displayName = UNDEFINED;
		indexBindings = null;

		loadFromLocalFile(true, false, false);

		// Test for unknown index. forced saving for new indexes if any
		String[] indexes = getRepositoryClass().getIndexes();
		for (int i = 0; i < indexes.length; i++) {
			if (!indexBindings.containsKey(indexes[i].replace(".", "_"))) {
				Logger.log("rep", "    - missing index " + indexes[i] + " " + this.toString() + Misc.newline, RepositoryManager._AS);
				saveToLocalFile();
				return;
			}
		}
	}

	private transient boolean isDeleted = false;

	@Override
	public void delete() {
		getRepositoryClass().remove(this);
		file.delete();
		this.isDeleted = true;
		getRepositoryClass().getRepositoryManager().notifyOnObjectDeleted(this);

	}

	@Override
	public boolean isDeleted() {
		return this.isDeleted;
	}

	/**
	 * The new version method creates a new version. The versionUID is also
	 * modified to avoid version number conflict which would occur on
	 * synchronisation if two different versions with the same version number on
	 * two different computers are in conflict
	 */
	private void newVersion() {
		clientVersion++;
		versionUID = Misc.getNewUID();
		submissionDate = null;
	}

	@Override
	public void backup() {
		backup(true);
	}

	void backup(boolean versionChanged) {
		if (versionChanged) {
			// set last local modification date and increment version
			author = getRepositoryClass().getRepositoryManager().getAuthor();
			lastModificationDate = System.currentTimeMillis();
			newVersion();
		}

		// Saving the file
		saveToLocalFile();
	}

	@Override
	public void restore() {
		// restore the file
		loadFromLocalFile(true, object != null, objectXML != null);

		// fire notification
		getRepositoryClass().getRepositoryManager().notifyOnObjectRestored(this);
	}

	@Override
	public String toString() {
		if (parent == null) {
			return "?." + UID + "[" + displayName + "](#" + this.serverVersion + "." + this.clientVersion + " VUID=" + versionUID + " by " + author + ")";

		} else {
			return getRepositoryClass().getClazz().getCanonicalName() + "." + UID + "[" + displayName + "](#" + this.serverVersion + "." + this.clientVersion + " VUID=" + versionUID + " by " + author + ")";
		}
	}

	@Override
	protected XStream getXStream() {
		return getRepositoryClass().getXStream();
	}

	@Override
	public Date getServerLastModificationDate() {
		throw new MethodNotImplementedException();
	}


}
