/*
 * Fills object fields and static fields from JVM system properties named after the class and the
 * field. The constructor loads the @SystemProperty fields of each subclass instance. The URL
 * loader copies a properties file into system properties and static fields, once per URL. clone,
 * equals and hashCode all work on the object's XStream XML form.
 */
package com.d2002.misc;

import com.d2002.misc.xstream.XStreamProvider;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Properties;

/**
 * Gestion des propriétés systèmes.
 */
public class SystemPropertiesHolder {

	/**
	 * URLs already read, compared as strings; this list is shared by all callers and never
	 * emptied.
	 */
	private static ArrayList<String> loadedFile = new ArrayList<String>();

	/**
	 * Runs before the subclass's own field initializers, so an initializer on an annotated field
	 * overwrites the loaded value.
	 */
	protected SystemPropertiesHolder() {
		loadSystemProperties(this);
	}

	public Object clone() {
		return XStreamProvider.getDefaultXStream().fromXML(XStreamProvider.getDefaultXStream().toXML(this));
	}

	public boolean equals(Object obj) {
		if (obj == null)
			return false;
		// Two objects are equal when their XML texts match, and hashCode hashes the same text, so
		// equal objects share a hash.
		return XStreamProvider.getDefaultXStream().toXML(this)
				.equals(XStreamProvider.getDefaultXStream().toXML(obj));
	}

	public int hashCode() {
		return XStreamProvider.getDefaultXStream().toXML(this).hashCode();
	}

	/**
	 * Charge les propriétés systèmes correspondant aux champs d'un objet.
	 */
	public static void loadSystemProperties(Object object) {
		if (object == null)
			throw new InvalidParameterException("object parameter cannot be null");
		try {
			for (Field field : Classes.getDeclaredFields(object.getClass())) {
				SystemProperty spAnnotation = field.getAnnotation(SystemProperty.class);
				if (spAnnotation != null) {
					// For a field port in class com.example.Conf, the name is
					// com.example.Conf.port; getSystemPropertyName builds the same name.
					String propertyName = String.format("%s.%s",
							object.getClass().getCanonicalName(), field.getName());
					String propertyValue = System.getProperty(propertyName);
					if (propertyValue == null)
						throw new Exception(String.format("System propety %s is not defined",
								propertyName));
					Classes.setPrivateField(object, field.getName(), propertyValue);
				}
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public static void loadSystemProperties(URL instancePropertiesURL) {
		if (loadedFile.contains(instancePropertiesURL.toString()))
			return;
		loadedFile.add(instancePropertiesURL.toString());
		try {
			System.err.println("Load system properties from " + instancePropertiesURL);
			Properties instanceProperties = new Properties();
			InputStream in = instancePropertiesURL.openStream();
			try {
				instanceProperties.load(in);
			} finally {
				in.close();
			}
			Enumeration en = instanceProperties.keys();
			while (en.hasMoreElements()) {
				String propertyName = en.nextElement().toString();
				// A property that is already set, for instance with -D on the command line, keeps
				// its value over the file's value.
				if (System.getProperty(propertyName) == null) {
					System.setProperty(propertyName, instanceProperties.getProperty(propertyName));
					System.err.println(String.format("Force system property %s=%s", propertyName,
							System.getProperty(propertyName)));
				}
				try {
					// Example: the key a.b.C.x gives class a.b.C and field x; keys that name no
					// loadable class or field are skipped silently.
					int pos = propertyName.lastIndexOf(".");
					String field = propertyName.substring(pos + 1);
					String className = propertyName.substring(0, pos);
					Class clazz = Class.forName(className);
					Classes.setPrivateField(clazz, field, System.getProperty(propertyName).toString());
					System.err.println(String.format("Force static field %s=%s", propertyName,
							System.getProperty(propertyName)));
				} catch (Exception e) {
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}

	}

	public static String getSystemPropertyName(Class clazz, String fieldName) {
		return String.format("%s.%s", clazz.getCanonicalName(), fieldName);
	}

}
