/*
 * Maps Java classes to RepositoryClass entries kept in a local storage directory, and forwards
 * object lookups, stores, searches and backups to the entry for an object's class. Classes are
 * registered lazily: the first lookup of a class carrying the RepositoryClass annotation registers
 * it under both its Class and its community name, then walks its field types so that annotated
 * classes it refers to are registered too. A single XStream instance, built on first use, is
 * shared through getXStream. Listeners receive events through the package-private notify methods,
 * which RepositoryObject calls on add, delete and restore.
 */
package com.d2002.repository;

import com.d2002.misc.Classes;
import com.d2002.misc.Logger;
import com.d2002.misc.Misc;
import com.d2002.misc.xstream.XStream;
import com.d2002.misc.xstream.XStreamProvider;
import com.d2002.repository.annotation.RepositoryUID;
import com.d2002.repository.interfaces.IRepositoryListener;
import com.d2002.repository.interfaces.IRepositoryManager;
import com.d2002.repository.interfaces.IRepositoryObject;
import com.thoughtworks.xstream.converters.collections.MapConverter;

import java.awt.Color;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;

import javax.script.ScriptEngine;
import javax.script.SimpleBindings;
import javax.script.ScriptEngineManager;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

public class RepositoryManager implements IRepositoryManager {
	/**
	 * Text style passed to Logger for repository messages, with a light green foreground.
	 */
	public final static SimpleAttributeSet _AS;

	static {
		_AS = new SimpleAttributeSet();
		StyleConstants.setForeground(_AS, new Color(128, 255, 128));

		// --- javascript init
		try {
			// Any failure here is rethrown unchecked, so loading RepositoryManager itself fails
			// with ExceptionInInitializerError.
			scriptEngine = new ScriptEngineManager().getEngineByName("JavaScript");
		} catch (Exception e) {
			throw Misc.makeRuntimeException(e);
		}
	}
	public static ScriptEngine scriptEngine;

	private File localStorageDirectory; // Path where the repository stores the data

	/**
	 * Stays null until the first getXStream call.
	 */
	private XStream xstream = null;
	/**
	 * Maps each registered class to its repository class
	 */
	private HashMap<Class, RepositoryClass> classMap = new HashMap<Class, RepositoryClass>();

	/**
	 * Holds the same RepositoryClass entries as classMap, keyed by community class name; a later
	 * registration with an equal name replaces the earlier entry.
	 */
	private HashMap<String, RepositoryClass> communityClassNameMap = new HashMap<String, RepositoryClass>();

	/**
	 * Creates a repository storing its data in the directory given by localPath
	 */
	public RepositoryManager(URL localPath) throws Exception {
		Logger.log("rep", "Initialize repository: \n" + Misc.newline, _AS);
		Logger.log("rep", String.format("- storage URL: %s", localPath) + Misc.newline, _AS);

		if (localPath == null) {
			throw new InvalidParameterException("localPath parameter cannot be null");
		}
		Logger.log("rep", "Checking storage path...\n", _AS);
		// File(URI) accepts only file: URIs, so a URL with any other scheme throws
		// IllegalArgumentException here.
		this.localStorageDirectory = new File(localPath.toURI());
		// The result of mkdirs is not checked; the isDirectory test below catches both a failed
		// creation and a path that names an existing regular file.
		if (!this.localStorageDirectory.exists()) {
			this.localStorageDirectory.mkdirs();
		}
		if (!this.localStorageDirectory.isDirectory()) {
			throw new Exception("Invalid URL for storage path. URL does not localize a directory");
		}

	}

	/**
	 * Registers a new repository class. This method is private. One must use the
	 * getRepositoryClass() method to access the class
	 */
	private RepositoryClass registerRepositoryClass(Class clazz, String UIDFieldMethod, com.d2002.repository.annotation.RepositoryClass annotation) {
		// Arrays are rejected so callers must pass the component type, as the field walk below
		// does.
		if (clazz.isArray()) {
			throw new RuntimeException("Array type class are not supported");
		}
		Logger.logln("rep", String.format("Register repository class %s as %s ", clazz.getName(), annotation.local() ? "local" : "server"), _AS);

		RepositoryClass rc = new RepositoryClass(this, clazz, UIDFieldMethod, annotation);
		// Both map entries are written before the field walk, so a field whose type is this class,
		// or a cycle of classes, finds the entry in classMap and stops instead of recursing
		// forever.
		classMap.put(clazz, rc);
		communityClassNameMap.put(rc.getCommunityClassName(), rc);
		
		// --- propages registration recursively
		Field[] fields = Classes.getDeclaredFields(clazz);
		// Each field type goes through getRepositoryClass: unannotated types return null and are
		// ignored, while annotated ones are registered now rather than on first use.
		for (int f = 0; f < fields.length; f++) {
			// For an array field such as Foo[], the component type Foo is the one registered.
			if (fields[f].getType().isArray()) {
				getRepositoryClass(fields[f].getType().getComponentType());
			} else {
				getRepositoryClass(fields[f].getType());
			}
		}
		return rc;
	}

	public File getStorageDirectory() {
		return this.localStorageDirectory;
	}

	@Override
	public String getAuthor() {
		// TODO: add a author manager
		return "to be implemented";
	}

	/**
	 * Built once and reused, so every caller shares the same converters and aliases.
	 */
	XStream getXStream() {
		if (xstream == null) {
			xstream = XStreamProvider.createXStream();
			xstream.setReflectionConverter(new RepositoryReflectionConverter(this));
			// Index values are kept in a SimpleBindings, stored as a plain map.
			xstream.registerConverter(new MapConverter(xstream.getMapper(), SimpleBindings.class));
			
			// Both "RepositoryObject" and "repinfo" name RepositoryObject, so XML using either
			// element name is read back as that class.
			xstream.alias("RepositoryObject", RepositoryObject.class);
			xstream.alias("repinfo", RepositoryObject.class);
			xstream.alias("RepositoryReference", RepositoryReference.class);
			
			
		}
		return xstream;
	}

	@Override
	public RepositoryClass[] getRepositoryClasses() {
		// Contains only the classes registered so far; annotated classes that have not yet been
		// looked up are absent.
		RepositoryClass[] rcs = this.classMap.values().toArray(new RepositoryClass[0]);
		Arrays.sort(rcs, new Comparator<RepositoryClass>() {
			@Override
			public int compare(RepositoryClass o1, RepositoryClass o2) {
				if (o1 == null && o2 == null) {
					return 0;
				}
				if (o1 == null) {
					return -1;
				}
				if (o2 == null) {
					return 1;
				}
				// Sorting ignores case, so "beta" and "Alpha" come out as Alpha, beta; null
				// entries sort first.
				return o1.getDisplayName().compareToIgnoreCase(o2.getDisplayName());
			}
		});

		return rcs;
	}

	/**
	 * Both an unknown name (from Class.forName) and an unannotated class surface as a
	 * RuntimeException from Misc.makeRuntimeException, never as a null result.
	 */
	public RepositoryClass getRepositoryClass(String className) {
		try {
			Class clazz = Class.forName(className);
			RepositoryClass rc = getRepositoryClass(clazz);
			if (rc == null) {
				throw new Exception(String.format("Class %s not registered. Use registerRepositoryClass or RepositoryClass annotation", clazz.getName()));
			}
			return rc;
		} catch (Exception e) {
			throw Misc.makeRuntimeException(e);
		}
	}

	@Override
	public RepositoryClass getRepositoryClassByCommunityName(String communityClassName) {
		// Only classes that are already registered are found; this lookup does not trigger
		// registration, so a class never looked up by Class returns null here.
		if (communityClassNameMap.containsKey(communityClassName)) {
			return communityClassNameMap.get(communityClassName);
		} else {
			return null;
		}
	}

	@Override
	public RepositoryClass getRepositoryClass(Class clazz) {
		if (clazz.isArray()) {
			throw new RuntimeException("Array type class are not supported");
		}
		// A registered class returns its cached entry; otherwise an annotated class is registered
		// now and an unannotated one yields null.
		if (this.classMap.containsKey(clazz)) {
			return this.classMap.get(clazz);
		} else {
			if (clazz.isAnnotationPresent(com.d2002.repository.annotation.RepositoryClass.class)) {
				com.d2002.repository.annotation.RepositoryClass rca = (com.d2002.repository.annotation.RepositoryClass) clazz.getAnnotation(com.d2002.repository.annotation.RepositoryClass.class);
				
				
				// The UID member is searched among declared fields first, then declared methods,
				// and the first one with RepositoryUID wins; inherited members are not seen, and
				// when several members are annotated the pick follows reflection order, which Java
				// does not specify.
				Field[] fields = clazz.getDeclaredFields();
				for (int i = 0; i < fields.length; i++) {
					if (fields[i].isAnnotationPresent(RepositoryUID.class)) {
						return registerRepositoryClass(clazz, fields[i].getName(), rca);
					}
				}

				Method[] methods = clazz.getDeclaredMethods();
				for (int i = 0; i < methods.length; i++) {
					if (methods[i].isAnnotationPresent(RepositoryUID.class)) {
						return registerRepositoryClass(clazz, methods[i].getName(), rca);
					}
				}
				// With no RepositoryUID member, the class is registered with a null UID member
				// name.
				return registerRepositoryClass(clazz, null, rca);
			}
		}
		return null;
	}

	@Override
	public RepositoryObject[] getRepositoryObjects() {
		// The result is grouped by class, in the display-name order that getRepositoryClasses
		// sorts them into.
		ArrayList<RepositoryObject> ar = new ArrayList<RepositoryObject>();
		RepositoryClass[] rcs = getRepositoryClasses();
		for (int i = 0; i < rcs.length; i++) {
			RepositoryObject[] objs = rcs[i].getRepositoryObjects();
			for (int j = 0; j < objs.length; j++) {
				ar.add(objs[j]);
			}
		}
		return ar.toArray(new RepositoryObject[0]);

	}

	public RepositoryObject getRepositoryObject(String classname, String UID) {
		try {
			Class clazz = Class.forName(classname);
			RepositoryClass rc = getRepositoryClass(clazz);
			if (rc == null) {
				throw new Exception(String.format("Class %s not registered. Use registerRepositoryClass or RepositoryClass annotation", clazz.getName()));
			}
			return rc.getRepositoryObject(UID);

		} catch (Exception e) {
			throw Misc.makeRuntimeException(e);
		}
	}

	@Override
	public RepositoryObject getRepositoryObject(Class clazz, String UID) {
		RepositoryClass rc = getRepositoryClass(clazz);
		if (rc == null) {
			throw new RuntimeException(String.format("Class %s not registered. Use registerRepositoryClass or RepositoryClass annotation", clazz.getName()));
		}
		return rc.getRepositoryObject(UID);
	}

	@Override
	public RepositoryObject getRepositoryObject(Object object) {
		// object must be non-null; its class entry computes its UID, and the stored entry for that
		// UID is returned.
		RepositoryClass rc = getRepositoryClass(object.getClass());
		if (rc == null) {
			throw new RuntimeException(String.format("Class %s not registered. Use registerRepositoryClass or RepositoryClass annotation", object.getClass().getName()));
		}
		return rc.getRepositoryObject(rc.getInstanceUID(object));
	}

	@Override
	public Object getObject(Class clazz, String UID) {
		// Only Error is caught: it is logged as a warning and null is returned, while the
		// RuntimeException for an unregistered class still propagates.
		try {
			RepositoryObject ro = getRepositoryObject(clazz, UID);
			if (ro == null) {
				return null;
			}
			return ro.getObject();
		} catch (Error e) {
			Logger.logWarning(e);
			return null;
		}
	}

	@Override
	public <T> T[] getObjects(T[] a) {
		// The array's component type selects the class, so callers pass a typed array, for example
		// new Foo[0], to get Foo objects back.
		RepositoryClass rc = getRepositoryClass(a.getClass().getComponentType());
		if (rc == null) {
			throw new RuntimeException(String.format("Class %s not registered. Use registerRepositoryClass or RepositoryClass annotation", a.getClass().getComponentType().getName()));
		}
		return rc.getObjects(a);
	}

	@Override
	public IRepositoryObject putObject(Object object, boolean superceed) {
		RepositoryClass rc = getRepositoryClass(object.getClass());
		if (rc == null) {
			throw new RuntimeException(String.format("Class %s not registered. Use registerRepositoryClass or RepositoryClass annotation", object.getClass().getName()));
		}
		// classMap holds the same entry just returned as rc; superceed is passed through
		// unchanged.
		return this.classMap.get(object.getClass()).putObject(object, superceed);
	}

	@Override
	public <T> T[] searchObjects(T[] a, String expression) {
		// As in getObjects, the component type of a selects the class, and
		// RepositoryClass.searchObjects interprets the expression.
		RepositoryClass rc = getRepositoryClass(a.getClass().getComponentType());
		if (rc == null) {
			throw new RuntimeException(String.format("Class %s not registered. Use registerRepositoryClass or RepositoryClass annotation", a.getClass().getName()));
		}
		return rc.searchObjects(a, expression);
	}

	public void backup() {
		Logger.logln("", "*********** Backup all repository objects ***********");
		// Walks classMap in HashMap order, unlike the sorted getRepositoryClasses, and calls
		// backup on each registered class.
		Iterator<RepositoryClass> it = this.classMap.values().iterator();
		while (it.hasNext()) {
			it.next().backup();
		}
	}

	// ---------- Manager for listener events
	transient ArrayList<IRepositoryListener> listeners = new ArrayList<IRepositoryListener>();

	@Override
	public void addListener(IRepositoryListener listener) {
		// The list allows duplicates: a listener added twice is notified twice, and each
		// removeListener call drops only one occurrence.
		this.listeners.add(listener);
	}

	@Override
	public void removeListener(IRepositoryListener listener) {
		this.listeners.remove(listener);
	}

	/**
	 * Notifications run synchronously on the caller's thread, in the order the listeners were
	 * added.
	 */
	void notifyOnClassAdded(RepositoryClass clazz) {
		Iterator<IRepositoryListener> it = this.listeners.iterator();
		while (it.hasNext()) {
			it.next().onClassAdded(clazz);
		}
	}

	void notifyOnObjectAdded(RepositoryObject object) {
		Iterator<IRepositoryListener> it = this.listeners.iterator();
		while (it.hasNext()) {
			it.next().onObjectAdded(object);
		}
	}

	void notifyOnObjectDeleted(RepositoryObject object) {
		Iterator<IRepositoryListener> it = this.listeners.iterator();
		while (it.hasNext()) {
			it.next().onObjectDeleted(object);
		}
	}

	void notifyOnObjectRestored(RepositoryObject object) {
		Iterator<IRepositoryListener> it = this.listeners.iterator();
		while (it.hasNext()) {
			it.next().onObjectRestored(object);
		}
	}

	void notifyOnObjectSaved(RepositoryObject object) {
		Iterator<IRepositoryListener> it = this.listeners.iterator();
		while (it.hasNext()) {
			it.next().onObjectSaved(object);
		}
	}

	void notifyOnObjectSynchronized(RepositoryObject object) {
		Iterator<IRepositoryListener> it = this.listeners.iterator();
		while (it.hasNext()) {
			it.next().onObjectSynchronized(object);
		}
	}

	void notifyOnObjectsLoading(RepositoryObject object, int index, int count) {
		Iterator<IRepositoryListener> it = this.listeners.iterator();
		while (it.hasNext()) {
			// index and count are passed through unchanged.
			it.next().onObjectsLoading(object, index, count);
		}
	}

	@Override
	public IRepositoryObject[] pasteFromXml(String xml) {
		// fromXML yields either one object or an array; a single object is wrapped so that both
		// cases go through the same loop.
		Object[] objects = new Object[] { getXStream().fromXML(xml) };
		if (objects[0].getClass().isArray()) {
			objects = (Object[]) objects[0];
		} 
		
		IRepositoryObject [] ros = new IRepositoryObject[objects.length];
		for (int i=0 ; i<objects.length ; i++) {
			try {
				// Each object is stored with superceed false; one that fails is logged and leaves
				// null at its index, so three objects with the second failing give [ro0, null,
				// ro2].
				ros[i] = putObject(objects[i], false);
			} catch (Exception e) {
				Logger.logException(new Exception(String.format("pasteFromXml was unable to add  XML object index %d", i), e));
			}
		}
		return ros;
	}
}
