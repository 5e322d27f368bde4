package com.d2002.misc;

import java.lang.reflect.Method;
import java.net.URL;
import java.util.HashMap;

import org.eclipse.osgi.util.NLS;

/**
 * Abstract library class, to control libs dependencies.
 * Each lib has its own version and its own Messages class.
 * Dependencies is checked on construtor (order-wise)
 */
public abstract class AbstractLibrary<M extends IMain> {
	/**
	 * A null value marks a library still under construction. Meeting it again means a circular
	 * dependency.
	 */
	private static HashMap<Class,AbstractLibrary> libraryMap = new HashMap<Class,AbstractLibrary>();
	public static final <T extends AbstractLibrary> T getInstance(Class<? extends T> clazz)  {
		try {
			if (libraryMap.containsKey(clazz)) {
				if (libraryMap.get(clazz) == null) throw new Exception("Circular reference with library " + clazz.getCanonicalName());  //$NON-NLS-1$
				return (T)libraryMap.get(clazz);
			}
			// The placeholder goes in before newInstance, so dependency loading inside the
			// constructor can detect the cycle.
			libraryMap.put(clazz, null);
			T newLib = clazz.newInstance();
			libraryMap.put(clazz, newLib);
			return newLib;
		} catch (Exception e) {
			// Any failure, a cycle included, ends the JVM with status -1.
			e.printStackTrace();
			System.exit(-1);
			return null;
		}
	}
	
	public static AbstractLibrary[] getLoadedLibraries() {
		return libraryMap.values().toArray(new AbstractLibrary[0]);
	}
	
	private VersionControl version = null;
	private Class<? extends NLS> msgClass = null;
	
	protected AbstractLibrary() { 
		try {
			// Check dependencies
			for (Class<? extends AbstractLibrary> clazz: getDependencies()) {
				getInstance(clazz);
			}

			System.err.println("Loading library: " + getClass().getCanonicalName());  //$NON-NLS-1$
			
			// Init 
			version = new VersionControl(getClass());
			
			// Init messages class
			try {
				// The Messages class is found by name: a.b.FooLibrary gives a.b.FooMessages. Every
				// "Library" in the name is replaced. If it is absent, getMessagesClass returns
				// null.
				msgClass = (Class<? extends NLS>) Class.forName(getClass().getCanonicalName().replace("Library", "Messages")); //$NON-NLS-1$ //$NON-NLS-2$
				System.out.flush();
			} catch (Exception e) { }
			
			// Init system properties
			try {
				URL url = getClass().getResource("System.properties"); //$NON-NLS-1$
				// System.properties is optional beside the library class.
				if (url != null) {
					SystemPropertiesHolder.loadSystemProperties(getClass().getResource("System.properties"));   //$NON-NLS-1$
				}
			} catch (Exception e) {};
			
			// Load specifics
			load();
										
			System.err.println(version);
			System.err.println(""); //$NON-NLS-1$
		} catch (Exception e) {
			e.printStackTrace();
			System.exit(-1);
		}
	}
	
	public abstract Class<? extends AbstractLibrary>[] getDependencies();

	public Class<? extends NLS> getMessagesClass() {
		return msgClass;
	}
	
	/**
	 * Returns the main class of this library, taken from its generic type
	 */
	public Class<M> getMainClass() {
		return Classes.getGenericTypeSuperClass(getClass(),1);
	}
	
	public M getMainInstance() {
		if (getMainClass() == null) return null;
		try {
			// The main class must have a public static no-arg getInstance. It is invoked with a
			// null target.
			Method met = getMainClass().getMethod("getInstance"); //$NON-NLS-1$
			return (M)met.invoke(null);
		} catch (Exception e) {
			e.printStackTrace();
			System.exit(-1);
			return null;
		} 
	}
	
	/**
	 * Hook that runs after the version, messages and properties are set up.
	 */
	protected void load() {}
	
	public VersionControl getVersion() { return version; }

	@Override
	public String toString() {
		return version + " " + getMainClass(); //$NON-NLS-1$
	}
}
