/*
 * Keeps, for one annotated Java class, the in-memory map from UID to RepositoryObject and the
 * directory where that class's XML files are stored. The constructor creates the directory and
 * registers the class with the manager's shared XStream. It then loads every .xml file into a
 * RepositoryObject and finally notifies the manager. UIDs are read and written by reflection: the
 * configured name is tried first, then the getUID/setUID methods or a UID field. Objects enter
 * through putObject, newInstance and pasteFromXml, which all settle duplicate UIDs, and
 * searchObjects runs one compiled JavaScript expression against each object's index bindings.
 */
package com.d2002.repository;

import com.d2002.misc.Classes;
import com.d2002.misc.Logger;
import com.d2002.misc.Misc;
import com.d2002.misc.swing2.JProgressReportDialog;
import com.d2002.misc.xstream.XStream;
import com.d2002.repository.interfaces.IRepositoryClass;
import com.d2002.repository.interfaces.IRepositoryObject;

import java.awt.Color;
import java.io.File;
import java.io.FilenameFilter;
import java.lang.ref.WeakReference;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.script.Bindings;
import javax.script.Compilable;
import javax.script.CompiledScript;
import javax.script.ScriptEngineManager;

public class RepositoryClass implements IRepositoryClass {
	
	/**
	 * The progress dialog appears only when the file count is strictly greater than this, so 17
	 * files show it and 16 do not.
	 */
	public static int MINOBJETCOUNTTODISPLAYWINDOW = 16;
	
	/**
	 * Transient, so it is not serialized; getRepositoryManager resolves it on each call.
	 */
	private transient WeakReference<RepositoryManager> parent = null;
	
	private Class clazz;
	private String displayName;		
	private String communityClassName;
	
	private boolean local = true;
	
	/**
	 * Name of a public no-arg method or a declared field holding the UID, tried before the
	 * getUID/UID conventions; null skips it.
	 */
	private String UIDFieldMethod = null;
	private String[] indexes = new String[0];
	private File dir;
	/**
	 * Keyed by UID, using RepositoryObject.getUID for loaded files and getInstanceUID for objects
	 * put later.
	 */
	private HashMap<String, RepositoryObject> objectMap = new HashMap<String, RepositoryObject>(); // Map of instance
	
	
	RepositoryClass(RepositoryManager parent, Class clazz, String UIDFieldMethod, com.d2002.repository.annotation.RepositoryClass annotation) {
		this.parent = new WeakReference<RepositoryManager>(parent);	
		this.clazz = clazz;
		this.local = annotation.local();
		this.UIDFieldMethod = UIDFieldMethod;
		this.indexes = annotation.indexes();
		this.communityClassName = annotation.communityClassName();
		
		// One subdirectory per class, named by the community class name under the manager's
		// storage directory.
		dir = new File(parent.getStorageDirectory(), getCommunityClassName());
		if (!dir.exists())
			dir.mkdirs();
		
		this.displayName = annotation.name(); // Default visible name
		
		// Registered before any file is read, so stored elements named with the community class
		// name resolve to clazz.
		getXStream().alias(getCommunityClassName(), getClazz());
		// Its objects, in any package, and what they hold from its package, are read back.
		getXStream().allowTypes(new Class[] { getClazz() });
		getXStream().allowTypesByWildcard(new String[] { getClazz().getPackageName() + ".**" });
		
		// Load all stored instances
		File[] files = dir.listFiles(new FilenameFilter() {
			public boolean accept(File dir, String name) {
				// Only regular files ending in .xml are loaded; subdirectories are skipped.
				if (new File(dir, name).isFile() && name.endsWith(".xml")) 
					return true;
				return false;
			}
		});
		
		long start = System.currentTimeMillis();
		Logger.log("rep", 
				String.format("    - load local information (%d objects)", files.length) + Misc.newline,
				RepositoryManager._AS);
		
		JProgressReportDialog prdlg = null;	
		if (files.length > RepositoryClass.MINOBJETCOUNTTODISPLAYWINDOW) {
			prdlg = new JProgressReportDialog("Object Repository", Color.gray);
			prdlg.displayProgressReport(String.format("Loading repository class: %s", clazz.getSimpleName()), 0);
		}
		for (int f = 0; f < files.length; f++) {
			RepositoryObject ro = new RepositoryObject(this, files[f]);
			// If two files yield the same UID, the one listed later replaces the earlier in the
			// map.
			objectMap.put(ro.getUID(), ro);
			if (prdlg != null)
				prdlg.displayProgressReport(String.format("Loading repository class: %s (%d/%d) ", clazz.getSimpleName(), f, files.length), f*100/files.length);
		}
		if (prdlg != null)
			prdlg.dispose();			
		Logger.log("rep", String.format("    - processing time: %d", System.currentTimeMillis() - start) + Misc.newline,
				RepositoryManager._AS);		
				
		// Notified only after all files are loaded, so the manager sees the class fully populated.
		getRepositoryManager().notifyOnClassAdded(this);
	}
	
	public RepositoryManager getRepositoryManager() {
		return parent.get();
	}
	
	public String getDisplayName() {
		return displayName;
	}	
	
	public String getCommunityClassName() {
		return communityClassName;
	}
	
	public Class getClazz() {
		return clazz;
	}

	public boolean isLocal() {
		return local;
	}
	
	public String[] getIndexes() {
		return indexes;
	}
	
    public File getStorageDirectory() {
    	return dir;
    }
    
    
    
    
	// Check for Objects 
	//----------------------------------------------------------------------------------------------------------------
	
	public String getInstanceUID(Object object) {
		// A null object fails isInstance, so it throws an Error naming null as its class.
		if (!clazz.isInstance(object)) 
			throw new Error(String.format("Invalid object class (%s not assignable to %s)",
					object == null ? null : object.getClass().getCanonicalName(), clazz.getCanonicalName()));
		if (UIDFieldMethod != null) {
			try {
				// getMethod finds only public methods, inherited ones included. Any failure,
				// including a non-String result failing the cast, falls back to a declared field
				// of that name on the runtime class.
				Method method = object.getClass().getMethod(UIDFieldMethod, new Class[0]); 
				method.setAccessible(true);
				return (String)method.invoke(object, new Object[0]);
			} catch (Exception e) {
				try {
					Field field = object.getClass().getDeclaredField(UIDFieldMethod);
					field.setAccessible(true);
					return (String)field.get(object);
				} catch (Exception ee) {		
				}
			}
		}
		// When the configured name is absent or unusable, the getUID method and then the UID field
		// are tried; if both fail, an Error is thrown.
		try {
			Method method = Classes.getDeclaredMethod(object.getClass(),"getUID", new Class[0]);
			method.setAccessible(true);
			return (String)method.invoke(object, new Object[0]);
		} catch (Exception e) {
			try {
				Field field = Classes.getDeclaredField(object.getClass(),"UID");
				field.setAccessible(true);
				return (String)field.get(object);
			} catch (Exception ee) {
				throw new Error(String.format("No UID information available for class %s", clazz.getName()));
			}
		}
	}
	
	public boolean setInstanceUID(Object object, String UID) {
		checkObjectClass(object);
		
		// Unlike getInstanceUID, the configured name is used here only as a field. The method
		// returns false when no route succeeds, and its callers here ignore that result.
		if (UIDFieldMethod != null) {
			try {
				Field field = object.getClass().getDeclaredField(UIDFieldMethod);
				field.setAccessible(true);
				field.set(object, UID);
				return true;
			} catch (Exception e ) {	
			}
		}
		
		try {
			Method method = Classes.getDeclaredMethod(object.getClass(),"setUID", new Class[] {String.class}); 
			method.setAccessible(true);
			method.invoke(object, UID);
			return true;
		} catch (Exception e) {
			try {
				Field field = Classes.getDeclaredField(object.getClass(),"UID");
				field.setAccessible(true);
				field.set(object, UID);
				return true;
			} catch (Exception ee) {
				return false;
			}
		}
	}
	
	
	
	
	
	// Managment of Repository Objects
	//----------------------------------------------------------------------------------------------------------------
	
	public RepositoryObject[] getRepositoryObjects() {
		// Works on a copy sorted case-insensitively by display name; the sort is stable, so names
		// that tie keep the map's unspecified iteration order.
		RepositoryObject[] ros = objectMap.values().toArray(new RepositoryObject[0]);
		Arrays.sort(ros, new Comparator<RepositoryObject>() {
			public int compare(RepositoryObject o1, RepositoryObject o2) {
				if (o1 == null && o2 == null) return 0;
				if (o1 == null) return -1;
				if (o2 == null) return 1;
				return o1.getDisplayName().compareToIgnoreCase(o2.getDisplayName());
			}
		});
		return ros;
	}
	
	public RepositoryObject getRepositoryObject(String UID) {
		if (objectMap.containsKey(UID)) {
			return (RepositoryObject) objectMap.get(UID);
		}
		// An unknown UID is logged in red and yields null, so callers must check.
		Logger.log("rep", String.format("Invalid object reference: %s.%s", clazz.getName(), UID) +  Misc.newline, Logger.Red);
		return null;
	}
	
	
	
	
	
	// Object catch and registration
	//----------------------------------------------------------------------------------------------------------------
	
	public <T> T[] getObjects(T[] a) {
		// The passed array serves only for its element type, which must be clazz or a supertype,
		// for example Object[]; otherwise an empty array comes back. A new array of exactly the
		// map's size is always built.
		if (a.getClass().getComponentType().isAssignableFrom(clazz)) {				
			int size = objectMap.size();
			a = (T[]) Array.newInstance(a.getClass().getComponentType(), size);	
			Iterator<Map.Entry<String, RepositoryObject> > it = objectMap.entrySet().iterator();
			Object result[] = (Object[])a;
			for (int i=0; i<size; i++) {
				RepositoryObject obj = (RepositoryObject) it.next().getValue();
				// The manager is told the position and total before each object is fetched, for
				// progress reporting.
				getRepositoryManager().notifyOnObjectsLoading(obj, i, size);
				result[i] = obj.getObject();
		    }
			return a;
		} else {
			return (T[]) Array.newInstance(a.getClass().getComponentType(), 0);
		}		
	}

	public IRepositoryObject putObject(Object object, boolean superceed) {
		String UID = getInstanceUID(object);
		if (UID == null || UID.length() == 0)
			throw new RuntimeException("UID not initialized");
		
		checkObjectClass(object);
			
		// On a duplicate, superceed swaps the object inside the existing entry. Otherwise "copy of
		// " is prefixed until the UID is free, so when "A" and "copy of A" are taken the result is
		// "copy of copy of A".
		if (objectMap.containsKey(UID)) {
			// UID doublon 
			if (superceed) {
				RepositoryObject ro = (RepositoryObject) objectMap.get(UID);
				ro.setObject(object);
				// Overload RO
				return ro;
			} else {
				do {
					UID = "copy of " + UID;
				} while (objectMap.containsKey(UID));
				// The new UID is written back into the object so that its own UID matches the map
				// key.
				setInstanceUID(object, UID);
				RepositoryObject newRO = new RepositoryObject(this, object);
				objectMap.put(UID, newRO);
				return newRO;
			}
		} else {
			// Add a new RO
			RepositoryObject newRO = new RepositoryObject(this, object);
			objectMap.put(UID, newRO);
			return newRO;
		}
	}
	
	public <T> T[] searchObjects(T[] a, String expression) {
		
		// Requires the exact class, unlike getObjects' assignability test, so Object[] yields an
		// empty result here.
		if (a.getClass().getComponentType().equals(clazz)) {
	
			long start = System.currentTimeMillis();
			Logger.log("rep", String.format("Evaluate expression : %s for class %s", 
					expression, clazz.getCanonicalName()) + Misc.newline,
					RepositoryManager._AS);
			ArrayList<T> matches = new ArrayList<T>();
			// The expression is compiled once and evaluated for each object; a compile error is
			// rethrown unchecked through the outer catch.
			Compilable compiler = (Compilable) new ScriptEngineManager().getEngineByName("JavaScript");
			try {
				CompiledScript compiledScript = compiler.compile(expression);
				
				Logger.log("rep", String.format("%d  potentional objects", objectMap.size()) + Misc.newline,
						RepositoryManager._AS);
				
				int size = objectMap.size();
				int i = 0;
				Iterator<Map.Entry<String, RepositoryObject> > it = objectMap.entrySet().iterator();
				while (it.hasNext()) {
					
					RepositoryObject ro = (RepositoryObject) it.next().getValue();			
					
					getRepositoryManager().notifyOnObjectsLoading(ro, i++, size);
					
					// Each object's index bindings are the script's scope, and only a Boolean true
					// result selects it. A failure for one object, including a null result, is
					// logged and the loop goes on.
					Bindings bindings = ro.getIndexBindings();
					try {
						Object res = compiledScript.eval(bindings);
						if (bindings != null && res.getClass().equals(Boolean.class)) {
							if (((Boolean)res).booleanValue()) 
								matches.add((T) ro.getObject());
						}
					} catch (Exception e) {
						Logger.log("rep", String.format("    - Exception %s during estimation of object %s", e.getMessage(), ro) + Misc.newline, 
								RepositoryManager._AS);
					}			
				}
			} catch(Exception e) {
				throw Misc.makeRuntimeException(e);
			}
			Logger.log("rep", String.format("    - processing time: %d ms, matches: %d", System.currentTimeMillis() - start, matches.size()) +  Misc.newline,
					RepositoryManager._AS);
			// toArray reuses the caller's array when it is large enough.
			return matches.toArray(a);
		} else {
			return (T[]) Array.newInstance(a.getClass().getComponentType(), 0);
		}			
	}
		
	void remove(RepositoryObject object) {
		// Removes by the object's current UID, so it only works if that UID still equals its key.
		objectMap.remove(object.getUID());	
	}
	
	public void backup() {
		Iterator<RepositoryObject> it = objectMap.values().iterator();
		while(it.hasNext()) {
			RepositoryObject ro = (RepositoryObject) it.next();
			ro.backup(false);
		}
	}
	
	
	
	private void checkObjectClass(Object object) {
		if (!getClazz().isInstance(object)) {
			// Unchecked, unlike the Error thrown by getInstanceUID for the same mismatch.
			throw new RuntimeException(String.format("Invalid object class (%s not assignable to %s)", object.getClass().getCanonicalName(), getClazz().getCanonicalName()));
		}		
	}
	
	
	
	
	// Instance management
	//----------------------------------------------------------------------------------------------------------------
	
	public boolean isUIDRegistered(String UID) {
		return objectMap.containsKey(UID);
	}
	
	public boolean isObjectRegistered(Object object) {
		String UID = getInstanceUID(object);
		// A null or empty UID is rejected just as in putObject.
		if (UID == null || UID.length() == 0)
			throw new RuntimeException("UID not initialized");
		return isUIDRegistered(UID);
	}	
	
	public IRepositoryObject newInstance(String UID, String displayName, String xml) throws Exception {
		Object newObject = null;
		// Non-empty XML is deserialized and class-checked; otherwise the no-arg constructor is
		// used.
		if (xml != null && xml.length() != 0) {
			newObject = (Object) getXStream().fromXML(xml);
			checkObjectClass(newObject);
		} else {
			newObject = getClazz().newInstance();
		}
		if (UID != null) {
			setInstanceUID(newObject, UID);
		}
		// putObject is called with superceed false, so a UID already taken, even one passed in,
		// becomes a "copy of" UID.
		IRepositoryObject ro = putObject(newObject, false);
 		// The display name is applied to the registered entry after it has been added.
 		if (displayName != null)
 			ro.setDisplayName(displayName);
 		return ro;
	}
	
	public void deleteInstance(String UID) {
		// An unknown UID is ignored here without being logged.
		if (isUIDRegistered(UID))
			getRepositoryObject(UID).delete();
	}
	
	public IRepositoryObject[] pasteFromXml(String xml) {
		// The XML may hold a single object or an array, and each element is added as a possible
		// copy. Entries that fail are logged and left null, so the result length always equals the
		// number of deserialized objects.
		Object[] objects = new Object[] { getXStream().fromXML(xml) };
		if (objects[0].getClass().isArray()) {
			objects = (Object[])objects[0];
		}
		IRepositoryObject ros[] = new IRepositoryObject[objects.length];
		for(int i=0; i<objects.length; i++) {
			try {
				ros[i] = putObject(objects[i], false);
			} catch(Exception | Error e) {
				Logger.logException(new Exception(String.format("pasteFromXml was unable to add  XML object index %d", i), e));
			}
		}
		return ros;
		
	}
	
	
	
	// XML Support
	//----------------------------------------------------------------------------------------------------------------
	
	XStream getXStream() {
		// This XStream is shared through the manager, so aliases and allowed types registered here
		// apply to every class.
		return getRepositoryManager().getXStream();
	}
	
	public void addAlias(String alias) {
		getXStream().alias(alias, getClazz());
		// The community class name is registered again after the extra alias, so it stays the most
		// recent alias while the new one still maps to clazz when reading.
		getXStream().alias(getCommunityClassName(), getClazz());
	}
	
}
