/*
 * Resolves a dot-separated path of members from a root object, then lets callers walk the path and
 * read or write each step. The constructor splits the path and builds one inner accessor per
 * segment, each against the value produced by the previous segment. It caches each segment's
 * result in a parallel array, and construction fails if an intermediate segment is unassigned or
 * unreadable. A cursor, left on the last segment, selects the segment that the public getters and
 * setValue act on. After a write, every cached value is re-read from the root, and segments shaped
 * like calls with arguments go through the static JavaScript helpers.
 */
package com.d2002.misc;

import java.lang.annotation.Annotation;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import javax.script.Bindings;
import javax.script.Compilable;
import javax.script.CompiledScript;
import javax.script.ScriptEngineManager;
import javax.script.SimpleBindings;

/**
 * Navigates path in Java Fields
 */
public class JavaNavigator {
	/**
	 * Resolves one path segment against the class of the object it was built for. A segment is the
	 * object itself, a no-argument getter with its derived setter, a field with an optional
	 * on<Name>Change notifier, or a script expression, and any of these may end with an [n]
	 * element index. Which of field, get or name is set decides how getValue reads.
	 */
	private class JavaAccessor {
		private String name;
		/**
		 * Runtime class of the object given to the constructor; later reads and writes reject
		 * objects not assignable to it.
		 */
		private Class declaringType;
		/**
		 * Declared type of the member, or the runtime class seen at construction for "this" and
		 * script segments; it stays the array type when an index is given.
		 */
		private Class type;
		private Field field = null;
		private Method notifyChange = null;
		private Method set = null;
		private Method get = null;
		/**
		 * Element index parsed from a trailing [n], or null when the segment has none.
		 */
		private Integer arrayIndex;

		/**
		 * Builds a JavaAccessor reflecting a field, a getter or a script
		 * expression of an object
		 * 
		 * @param declaringObject
		 *            the object to which this member belongs to
		 * @param name
		 *            the name of the member or a "this" string
		 */
		public JavaAccessor(Object declaringObject, String name)
		        throws IllegalArgumentException, IllegalAccessException {
			if (declaringObject == null)
				throw new IllegalArgumentException(
				        "Invalid paramteter declaringObject");

			if (name == null)
				throw new IllegalArgumentException("Invalid paramteter name: "
				        + "null");

			declaringType = declaringObject.getClass();
			arrayIndex = null;
			// a trailing "[n]" selects an element of an array member
			if (name.endsWith("]")) {
				// Example: "items[2]" gives "2]" after the last '[', and "2" once the closing
				// bracket is cut, so arrayIndex is 2 and name becomes "items"; a non-numeric index
				// makes new Integer throw NumberFormatException.
				String indexString = name
				        .substring(name.lastIndexOf("[") + 1);
				indexString = indexString.substring(0, indexString.length() - 1);
				arrayIndex = new Integer(indexString);
				name = name.substring(0, name.lastIndexOf("["));
			}

			// A bare index such as "[0]" leaves an empty name, which is treated as the object
			// itself.
			if (name == null || name.length() == 0)
				name = THIS;

			if (name.equals(THIS)) {
				type = declaringObject.getClass();
				name = THIS;
			} else if (name.endsWith("()")) {
				// The name without its parentheses is kept so the setter name can be derived from
				// it below.
				name = name.substring(0, name.length() - 2);
				get = Classes.getDeclaredMethod(declaringType, name,
				        new Class[0]);

				if (get == null)
					throw new IllegalArgumentException(String.format(
					        "Invalid paramteter name: %s for class %s", name,
					        declaringType));

				get.setAccessible(true);
				type = get.getReturnType();

				// derive the setter name from the getter name
				if (name.startsWith("is"))
					name = "set" + name.substring(2);

				if (name.startsWith("Is"))
					name = "Set" + name.substring(2);

				if (name.startsWith("get"))
					name = "set" + name.substring(3);

				if (name.startsWith("Get"))
					name = "Set" + name.substring(3);

				// Example: "getCount()" is kept as "getCount", rewritten to "setCount", then
				// looked up with the getter's return type as its single parameter. If no such
				// method exists, set stays null and the segment is read-only. The rewritten name
				// is the one this accessor stores.
				set = Classes.getDeclaredMethod(declaringType, name,
				        new Class[] { type });
				if (set != null)
					set.setAccessible(true);
			} else if (name.endsWith(")")) {
				// Other names ending in ")" are evaluated once here by the script engine.
				// navigate2 turns failures into null, so a failing result and a null result both
				// reject the segment, and the type is taken from the result's runtime class.
				Object object = navigate2(declaringObject, name);
				if (object == null)
					throw new IllegalArgumentException(
					        "Invalid paramteter name: " + name);
				else
					type = object.getClass();
			} else {
				// Plain names are fields. For a field "count", a method onCountChange taking the
				// field's type is looked up and, when present, called after each write.
				field = Classes.getDeclaredField(declaringType, name);
				if (field == null)
					throw new IllegalArgumentException(
					        "Invalid paramteter name: " + name);

				field.setAccessible(true);
				type = field.getType();

				String methodName = name.substring(0, 1).toUpperCase()
				        + name.substring(1);
				notifyChange = Classes.getDeclaredMethod(declaringType, "on"
				        + methodName + "Change", new Class[] { type });
				if (notifyChange != null)
					notifyChange.setAccessible(true);
			}

			// An index is only accepted when the resolved type is an array.
			if (!type.isArray() && arrayIndex != null)
				throw new IllegalArgumentException("Invalid paramteter name: "
				        + name + " type is not representing an array class");

			this.name = name;
		}

		/**
		 * Reports the element type for an indexed segment, so "items[2]" over a String[] gives
		 * String.
		 */
		public Class getType() {
			if (type.isArray() && arrayIndex != null)
				return type.getComponentType();
			else
				return type;
		}

		/**
		 * Only fields and getters carry annotations; "this" and script segments give null.
		 */
		public <T extends Annotation> T getAnnotation(Class<T> clazz) {
			if (field != null)
				return field.getAnnotation(clazz);
			else if (get != null)
				return get.getAnnotation(clazz);
			else if (name.equals(THIS))
				return null;
			else
				return null;
		}

		/**
		 * Called by setValue after a write; it does nothing unless an on<Name>Change method was
		 * found for a field segment.
		 */
		public void notifyValueChange(Object declaringObject, Object value)
		        throws Exception {
			if (declaringObject == null)
				throw new IllegalArgumentException(
				        "Invalid paramteter declaringObject");

			if (!declaringType.isAssignableFrom(declaringObject.getClass()))
				throw new IllegalArgumentException(
				        "Invalid paramteter declaringObject");

			if (notifyChange != null)
				notifyChange.invoke(declaringObject, value);
		}

		/**
		 * Base method to retrieve the value
		 * 
		 * @param declaringObject
		 *            the declaring object
		 * @return the value or the exception raised while reading it, null
		 *         when the value is not assigned
		 */
		public ObjectValue getValue(Object declaringObject) {
			try {
				if (declaringObject == null)
					throw new IllegalArgumentException(
					        "Invalid paramteter declaringObject");

				if (!declaringType.isAssignableFrom(declaringObject.getClass()))
					throw new IllegalArgumentException(
					        "Invalid paramteter declaringObject");

				// A script segment is evaluated again on each read. A null value is returned as a
				// null ObjectValue rather than as an ObjectValue holding null, and callers read
				// that as not assigned.
				Object value = null;
				if (field != null) {
					value = field.get(declaringObject);
				} else if (get != null) {
					value = get.invoke(declaringObject);
				} else if (name.equals(THIS)) {
					value = declaringObject;
				} else {
					value = navigate2(declaringObject, name);
				}

				if (value == null)
					return null;

				// An out-of-range index makes Array.get throw, and the last catch turns that into
				// an ObjectValue carrying the exception; a null element yields an ObjectValue with
				// both fields null.
				if (type.isArray() && arrayIndex != null)
					return new ObjectValue(Array.get(value, arrayIndex), null);
				else
					return new ObjectValue(value, null);
			} catch (InvocationTargetException exITE) {
				// Exceptions thrown inside a getter arrive wrapped. The cause is reported when it
				// is an Exception, while an Error cause keeps the wrapper.
				if (exITE.getCause() == null)
					return new ObjectValue(null, exITE);
				else {
					if (Exception.class.isAssignableFrom(exITE.getCause()
					        .getClass()))
						return new ObjectValue(null,
						        (Exception) exITE.getCause());
					else
						return new ObjectValue(null, exITE);
				}
			} catch (Exception e) {
				return new ObjectValue(null, e);
			}
		}

		/**
		 * Base method to update the value
		 * 
		 * @param declaringObject
		 *            the declaring object
		 * @param value
		 *            the value to assign
		 * @throws Exception
		 *             one thrown by a nested getter or setter
		 */
		void setValue(Object declaringObject, Object value) throws Exception {
			try {
				if (declaringObject == null)
					throw new IllegalArgumentException(
					        "Invalid paramteter declaringObject");

				if (!declaringType.isAssignableFrom(declaringObject.getClass()))
					throw new IllegalArgumentException(
					        "Invalid paramteter declaringObject get "
					                + declaringObject.getClass()
					                        .getCanonicalName()
					                + " instead of "
					                + declaringType.getCanonicalName());

				// With an index, the array is fetched and only its element is replaced, so the
				// member itself is not reassigned; a "this" segment with an index is left
				// unchanged.
				if (type.isArray() && arrayIndex != null) {
					if (field != null) {
						Object array = field.get(declaringObject);
						Array.set(array, arrayIndex, value);
					} else if (get != null) {
						Object array = get.invoke(declaringObject);
						Array.set(array, arrayIndex, value);
					} else if (!name.equals(THIS)) {
						Object array = navigate2(declaringObject, name);
						Array.set(array, arrayIndex, value);
					}
				} else {
					// Without an index, only a field or a setter is written; "this" and script
					// segments are left untouched.
					if (field != null) {
						field.set(declaringObject, value);
					} else if (set != null) {
						set.invoke(declaringObject, value);
					} else if (name.equals(THIS)) {

					}
				}

				// The value is read back so the notifier receives what the member now holds, which
				// is null when the read reports unassigned.
				ObjectValue newValue = getValue(declaringObject);
				notifyValueChange(declaringObject, newValue == null ? null : newValue.value);
			} catch (InvocationTargetException exITE) {
				// Same unwrapping as getValue, but the cause is thrown so the navigator's setValue
				// can reload and propagate it.
				if (exITE.getCause() == null)
					throw exITE;
				else {
					if (Exception.class.isAssignableFrom(exITE.getCause()
					        .getClass()))
						throw (Exception) exITE.getCause();
					else
						throw exITE;
				}
			} catch (Exception e) {
				throw e;
			}
		}
	}

	/**
	 * Segment name for the object itself; an empty path or segment name is turned into it.
	 */
	private static final String THIS = "this";
	private Object declaringObject;
	/**
	 * One accessor per path segment, in path order.
	 */
	private JavaAccessor[] accessors;
	private int current;
	/**
	 * Cached result per segment, parallel to accessors; a null entry means unassigned or not read.
	 */
	private ObjectValue[] values;

	public JavaNavigator(Object declaringObject, String path)
	        throws IllegalArgumentException, IllegalAccessException {
		try {
			this.declaringObject = declaringObject;
			if (path == null || path.length() == 0)
				path = THIS;

			// Misc.split is given '.' as the separator and '"' as its third argument. Example:
			// "owner.items[1]" yields one segment resolving owner on the root and one resolving
			// items[1] on the owner value.
			String[] names = Misc.split(path, '.', '"');
			accessors = new JavaAccessor[names.length];
			values = new ObjectValue[accessors.length];

			accessors[0] = new JavaAccessor(declaringObject, names[0]);
			values[0] = accessors[0].getValue(declaringObject);

			for (int i = 1; i < accessors.length; i++) {
				// A later segment needs a real object to resolve against, so an unassigned value
				// (including a null array element) stops construction, as does a read failure,
				// which is attached as the cause.
				if (values[i - 1] == null || (values[i - 1].value == null && values[i - 1].exception == null))
					throw new IllegalArgumentException(
					        "Invalid path parameter, item: " + names[i - 1] +
					        " not assigned");
				else if (values[i - 1].exception != null) {
					throw new IllegalArgumentException(
					        "Invalid path parameter, item: " + names[i - 1] +
					        " not accessible", values[i - 1].exception);
				} else {
					accessors[i] = new JavaAccessor(values[i - 1].value,
					        names[i]);
					values[i] = accessors[i].getValue(values[i - 1].value);
				}
			}

			// The cursor starts on the final segment, so getValue right after construction reads
			// the path's target.
			last();
		} catch (RuntimeException re) {
			throw re;
		}
	}

	public void first() {
		current = 0;
	}

	public boolean isFirst() {
		if (current == 0)
			return true;
		else
			return false;
	}

	public void last() {
		current = accessors.length - 1;
	}

	public boolean isLast() {
		if (current == accessors.length - 1)
			return true;
		else
			return false;
	}

	/**
	 * next and previous throw at the ends rather than clamping.
	 */
	public void next() {
		if (current == accessors.length - 1)
			throw new RuntimeException("EOF");

		current++;
	}

	public void previous() {
		if (current == 0)
			throw new RuntimeException("EOF");

		current--;
	}

	public String getName() {
		return accessors[current].name;
	}

	/**
	 * Joins the segments up to the cursor using the stored names, which have no index suffix or
	 * "()" and hold the derived set name for get/is getters.
	 */
	public String getPath() {
		String path = accessors[0].name;
		for (int i = 1; i <= current; i++)
			path += "." + accessors[i].name;
		return path;
	}

	/**
	 * True when the segment's owning object is available, even if reading the segment itself
	 * failed.
	 */
	public boolean isAccessible() {
		if (getDeclaringObject() != null)
			return true;
		else
			return false;
	}

	/**
	 * Only fields, and getters with a setter, can be written; "this", script and setter-less
	 * getter segments cannot.
	 */
	public boolean isReadOnly() {
		if (accessors[current].field == null && accessors[current].set == null)
			return true;
		else
			return false;
	}

	public Class getDeclaringType() {
		return accessors[current].declaringType;
	}

	public Class getType() {
		return accessors[current].getType();
	}

	/**
	 * The owner is the cached value of the previous segment, which is null when that segment was
	 * unassigned, failed, or was skipped by reloadJavaValues.
	 */
	public Object getDeclaringObject() {
		if (current == 0)
			return declaringObject;

		if (values[current - 1] == null)
			return null;

		return values[current - 1].value;
	}

	public <T extends Annotation> T getAnnotation(Class<T> clazz) {
		return accessors[current].getAnnotation(clazz);
	}

	public Object getValue() throws Exception {
		if (getDeclaringObject() == null)
			throw new IllegalArgumentException(
			        "Not Accessible (Declaring object not assigned)");

		if (values[current] == null)
			return null;

		if (values[current].exception != null)
			throw values[current].exception;
		else
			return values[current].value;
	}

	/**
	 * Falls back to the given value when there is no owner or the read failed, but still gives
	 * null for an unassigned segment.
	 */
	public Object getValue(Object valueInCaseOfException) {
		if (getDeclaringObject() == null)
			return valueInCaseOfException;

		if (values[current] == null)
			return null;

		if (values[current].exception != null)
			return valueInCaseOfException;
		else
			return values[current].value;
	}

	/**
	 * Returns, rather than throws, an IllegalArgumentException when there is no owner.
	 */
	public Exception getException() {
		if (getDeclaringObject() == null)
			return new IllegalArgumentException(
			        "Not Accessible (Declaring object not assigned)");

		if (values[current] == null)
			return null;

		if (values[current].exception != null)
			return values[current].exception;
		else
			return null;
	}

	public void setValue(Object value) throws Exception {
		if (getDeclaringObject() == null)
			throw new IllegalArgumentException(
			        "Not Accessible (Declaring object not assigned)");

		if (isReadOnly())
			throw new IllegalAccessException("Not Accessible (Read Only)");

		try {
			// The write goes to the cached owner of the current segment, and the chain is reloaded
			// whether or not the write succeeds, so the cache reflects any partial change before
			// the exception propagates.
			if (current > 0)
				accessors[current].setValue(values[current - 1].value, value);
			else
				accessors[0].setValue(declaringObject, value);

			reloadJavaValues();
		} catch (Exception e) {
			reloadJavaValues();
			throw e;
		}
	}

	/**
	 * Re-reads every segment from the root with the existing accessors. The loop stops at the
	 * first unassigned or failed value and leaves later entries null. If an intermediate object
	 * was replaced by one not assignable to the class an accessor was built for, that accessor's
	 * read comes back holding an IllegalArgumentException.
	 */
	public void reloadJavaValues() {
		values = new ObjectValue[accessors.length];

		values[0] = accessors[0].getValue(declaringObject);

		for (int i = 1; i < values.length; i++) {
			if (values[i - 1] == null)
				break;
			values[i] = accessors[i].getValue(values[i - 1].value);
			if (values[i] == null || values[i].value == null)
				break;
		}
	}

	/**
	 * Shared engine obtained at class initialisation; navigate and assign compile a new script on
	 * every call.
	 */
	private static Compilable compiler = (Compilable) new ScriptEngineManager().getEngineByName("JavaScript");

	/**
	 * Swallows every exception, so null means either a null value or a failed evaluation.
	 */
	public static Object navigate2(Object source, String path) {
		try {
			return navigate(source, path);
		} catch (Exception e) {
			return null;
		}
	}

	public static Object navigate(Object source, String path) throws Exception {
		if (source == null){
			return null;
		}

		// The source is bound as the script variable "source" and the path is appended after
		// "source.", so path "getItems()[0]" runs "source.getItems()[0]".
		Bindings bindings = new SimpleBindings();
		bindings.put("source", source);
		
		CompiledScript compiledScript = compiler.compile("source." + path);
		return compiledScript.eval(bindings);
	}

	public static Object assign(Object source, String path, Object value)
	        throws Exception {
		if (source == null){
			return null;
		}

		// Same binding as navigate plus "value", and the compiled script is "source.<path> =
		// value".
		Bindings bindings = new SimpleBindings();
		bindings.put("source", source);
		bindings.put("value", value);
		
		CompiledScript compiledScript = compiler.compile("source." + path + " = value");
		return compiledScript.eval(bindings);
	}
}
