/*
 * Holds a pointer to a repository object as its class's community name plus the object's UID, and
 * resolves it back to the live object on request. The manager registers this class under the
 * XStream alias "RepositoryReference". If building the reference fails, the exception text is kept
 * in error and both keys stay null, so isNull reports true and getObject returns null.
 */
package com.d2002.repository;

import com.d2002.misc.ErrorBox;
import com.d2002.misc.Logger;
import com.d2002.repository.interfaces.IRepositoryClass;
import com.d2002.repository.interfaces.IRepositoryManager;
import com.d2002.repository.interfaces.IRepositoryObject;

public class RepositoryReference {
	private String communityClassName=null;
	private String UID = null;
	private String error = null;

	public RepositoryReference() {
		super();
	}

	public RepositoryReference(IRepositoryClass rc, Object obj) {
		try {
			communityClassName = rc.getCommunityClassName();  
			UID = rc.getInstanceUID(obj);
		} catch (Exception e) {
			error = e.toString();
			communityClassName = null;  
			UID = null;
		}
	}

	public boolean isNull() {
		if (communityClassName==null) {
			return true;
		} else {
			return false;
		}
	}

	public String getCommunityClassName() {
		return communityClassName;
	}

	public String getError() {
		return error;
	}

	public Object getObject(IRepositoryManager rm) {
		if (communityClassName == null) {
			return null;
		}
		// An unknown community name is shown in an error box and logged, and null is returned.
		IRepositoryClass rc = rm.getRepositoryClassByCommunityName(getCommunityClassName());
		if (rc == null) {
			Exception exception = new Exception(String.format("Community class %s unregistered in repository", communityClassName));
			ErrorBox.display(exception);
			Logger.logException(exception);
			return null;
		}
		return getObject(rc);
	}
	
	public Object getObject(IRepositoryClass rc) {
		if (communityClassName == null) {
			return null;
		}
		// A class entry with a different community name throws Error rather than returning null.
		if (!rc.getCommunityClassName().equals(communityClassName)) {
			throw new Error(String.format("Class integrity lost!!! RC class=%s RC community name=%s  REF  community name=%s", rc.getClazz().getCanonicalName(), rc.getCommunityClassName(),getCommunityClassName()));
		}
		IRepositoryObject ro = rc.getRepositoryObject(UID);
		if (ro == null) {
			return null;
		} else {
			return ro.getObject(); 
		}
	}
	
	@Override
	public String toString() {
		// A null reference prints "null.null"; otherwise the output looks like "Foo.42".
		return getCommunityClassName()+"."+UID;
	}
}
