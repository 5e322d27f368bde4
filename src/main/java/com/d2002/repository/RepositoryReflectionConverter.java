/*
 * Writes fields whose type, or array element type, is a registered repository class as
 * RepositoryReference values, and turns them back into live objects when reading. Fields without a
 * repository class fall through to the converter named by their XStreamConverter annotation. When
 * reading, an old string form of ImageIcon2 is tried next, then the inherited reflection handling.
 * Fields holding references are not assigned during the read; completion callbacks set them after
 * XStream finishes unmarshalling. Failures while converting become StreamException, but failures
 * inside those callbacks are only logged.
 */
package com.d2002.repository;

import com.d2002.misc.Logger;
import com.d2002.misc.swing2.ImageIcon2;
import com.d2002.misc.xstream.CustomizedReflectionConverter;
import com.d2002.repository.annotation.RepositoryAutoSave;
import com.thoughtworks.xstream.annotations.XStreamConverter;
import com.thoughtworks.xstream.converters.Converter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.StreamException;

import java.lang.ref.WeakReference;
import java.lang.reflect.Array;
import java.lang.reflect.Field;

/**
 * This class is a specialised converter for XStream to manipulate RepositoryObjects : it is able to marshal and unmarshal them as
 * RepositoryReference
 * 
 * @see RepositoryReference
 * 
 */
@SuppressWarnings("all")
public class RepositoryReflectionConverter extends CustomizedReflectionConverter {
	/**
	 * Held weakly so this converter does not keep the manager reachable; once the manager is
	 * garbage collected, get() yields null.
	 */
	private WeakReference<RepositoryManager> repositoryWR = null;

	public RepositoryReflectionConverter(RepositoryManager repository) {
		// The manager must be non-null and already own its XStream, because that XStream is passed
		// to the superclass before the weak reference is made.
		super(repository.getXStream());
		repositoryWR = new WeakReference<RepositoryManager>(repository);
	}

	protected RepositoryManager getRepositoryManager() {
		return repositoryWR.get();
	}

	@Override
	protected void marshallField(final MarshallingContext context, final Object newObj, final Field field) {
		try {
			// Arrays are matched by element type, so a Foo[] field is treated as references when
			// Foo is registered, and is written as a RepositoryReference[].
			if (field.getType().isArray()) {
				final RepositoryClass rc = getRepositoryManager().getRepositoryClass(field.getType().getComponentType());
				if (rc != null) {
					// Here newObj is the field's value, not the object that owns the field.
					Object[] array = (Object[]) newObj;
					final RepositoryReference[] objRefList = new RepositoryReference[array.length];
					System.out.println(String.format("[%75s] Marshall Collection of Object Reference %s of %s as %s", getClass().getName(), field.getName(), field
							.getDeclaringClass().getCanonicalName(), newObj.getClass().getCanonicalName()));
					// Nulls keep their position: for an array [a, null, b], objRefList becomes
					// [ref(a), null, ref(b)], with the same length of 3.
					for (int i = 0; i < array.length; i++) {
						if (array[i] == null) {
							objRefList[i] = null;
							continue;
						}
						objRefList[i] = new RepositoryReference(rc, array[i]);
						System.out.println(String.format("[%75s] Object Reference " + i + " : %s", getClass().getName(), objRefList[i].toString()));
						System.out.println(field.getType().getCanonicalName());
						// With RepositoryAutoSave, each non-null element is put into its
						// repository class with save set to true as it is converted; null elements
						// are never put.
						if (field.isAnnotationPresent(RepositoryAutoSave.class)) {
							rc.putObject(array[i], true);
						}
					}
					// The references are written as one array, only after every element has been
					// processed.
					context.convertAnother(objRefList);
					return;
				}
			} else {
				final RepositoryClass rc = getRepositoryManager().getRepositoryClass(field.getType());
				if (rc != null) {
					System.out.println(String.format("[%75s] Marshall Object Reference %s of %s as %s", getClass().getName(), field.getName(), field
							.getDeclaringClass().getCanonicalName(), newObj.getClass().getCanonicalName()));
					final RepositoryReference objRef = new RepositoryReference(rc, newObj);
					System.out.println(String.format("[%75s] Object Reference: %s", getClass().getName(), objRef.toString()));
					context.convertAnother(objRef);
					System.out.println(field.getType().getCanonicalName());
					// For a single field, the object is put and saved only after its reference has
					// been written.
					if (field.isAnnotationPresent(RepositoryAutoSave.class)) {
						rc.putObject(newObj, true);
					}
					return;
				}
			}
			// field object is not a repository class or collection
			final XStreamConverter xsc = field.getAnnotation(XStreamConverter.class);
			// An annotated converter takes over only if getConverter can supply an instance; a
			// null result falls through to the default reflection handling.
			if (xsc != null) {
				Class converterClass = xsc.value();
				Converter converter = getConverter(converterClass);
				if (converter != null) {
					System.out.println(String.format("[%75s] Marshall %s of %s as %s with special converter %s", getClass().getName(), field.getName(), field
							.getDeclaringClass().getCanonicalName(), newObj.getClass().getCanonicalName(), converterClass.getCanonicalName()));
					context.convertAnother(newObj, converter);
					return;
				}
			}
			super.marshallField(context, newObj, field);
		} catch (Exception e) {
			// Any exception raised above, including reflection and cast errors, reaches XStream
			// wrapped in a StreamException.
			throw new StreamException(e);
		}
	}

	@Override
	protected Object unmarshallField(final UnmarshallingContext context, final Object result, final Class type, final Field field) {
		try {
			if (field.getType().isArray()) {
				final RepositoryClass rc = getRepositoryManager().getRepositoryClass(field.getType().getComponentType());
				if (rc != null) {
					System.out.println(String.format("[%75s] Unmarshall Collection of Object Reference %s of %s as %s", getClass().getName(), field.getName(), result
							.getClass().getName(), type.getCanonicalName()));
					// The array is read back in the form marshallField wrote it, so null entries
					// come back as nulls.
					final RepositoryReference[] objRefList = (RepositoryReference[]) context.convertAnother(result, RepositoryReference[].class);
					for (int i = 0; i < objRefList.length; i++) {
						System.out.println(String.format("[%75s] Object Reference " + i + " : %s", getClass().getName(), String.valueOf(objRefList[i])));
					}
					// The field is set later by a callback with priority 1, and this method
					// returns null for now.
					context.addCompletionCallback(new Runnable() {
						@Override
						public void run() {
							try {
								System.out.println(String.format("[%75s] Set Field (Collection) %s of %s ", getClass().getName(), field.getName(), result.getClass()
										.getName()));
								field.setAccessible(true);
								// The array is built with the field's real element type and the
								// same length: three references [r0, null, r2] give a
								// three-element array with a null in the middle.
								Object[] array = (Object[]) Array.newInstance(field.getType().getComponentType(), objRefList.length);
								for (int i = 0; i < objRefList.length; i++) {
									// null entries are written as null references when marshalling
									array[i] = objRefList[i] == null ? null : objRefList[i].getObject(rc);
								}
								field.set(result, array);
							} catch (Exception e) {
								// A failed lookup or set is logged, leaves the field unassigned,
								// and does not stop the other callbacks.
								Logger.logException(e);
							}
						}
					}, 1);
					return null;
				}
			} else {
				final RepositoryClass rc = getRepositoryManager().getRepositoryClass(field.getType());
				if (rc != null) {
					System.out.println(String.format("[%75s] Unmarshall Object Reference %s of %s as %s", getClass().getName(), field.getName(), result.getClass()
							.getName(), type.getCanonicalName()));
					// A single reference is read; getObject(rc) resolves it only when the callback
					// runs.
					final RepositoryReference objRef = (RepositoryReference) context.convertAnother(result, RepositoryReference.class);
					System.out.println(String.format("[%75s] Object Reference: %s", getClass().getName(), objRef.toString()));
					context.addCompletionCallback(new Runnable() {
						@Override
						public void run() {
							try {
								System.out.println(String.format("[%75s] Set Field  %s of %s ", getClass().getName(), field.getName(), result.getClass().getName()));
								field.setAccessible(true);
								field.set(result, objRef.getObject(rc));
							} catch (Exception e) {
								Logger.logException(e);
							}
						}
					}, 1);
					return null;
				}
			}
			// field object is not a repository class or collection
			final XStreamConverter xsc = field.getAnnotation(XStreamConverter.class);
			if (xsc != null) {
				Class converterClass = xsc.value();
				Converter converter = getConverter(converterClass);
				if (converter != null) {
					System.out.println(String.format("[%75s] Unmarshall %s of %s with special converter %s", getClass().getName(), field.getName(), field
							.getDeclaringClass().getCanonicalName(), converterClass.getCanonicalName()));
					return context.convertAnother(result, type, converter);
				}
			}
			// special case for ImageIcon2 stored in the old string encoding
			if (ImageIcon2.class.isAssignableFrom(field.getType())) {
				// ImageIcon2 fields, including subclasses, are first read as a string and passed
				// to the ImageIcon2 constructor; if that constructor throws
				// IllegalArgumentException, the value is not in this form and is handled by the
				// superclass.
				try {
					final ImageIcon2 img = new ImageIcon2((String) context.convertAnother(result, String.class));
					System.err.println("Unmarshal ImageIcon2 using old fashion encoding");
					context.addCompletionCallback(new Runnable() {
						@Override
						public void run() {
							try {
								field.setAccessible(true);
								field.set(result, img);
							} catch (Exception e) {
								Logger.logException(e);
							}
						}
					}, 1);
					return null;
				} catch (IllegalArgumentException e1) {
					// not the old encoding, fall back to the default unmarshalling
				}
			}
			// Plain fields with no repository class, no usable converter and no old ImageIcon2
			// form are handled here.
			return super.unmarshallField(context, result, type, field);
		} catch (Exception e1) {
			// Unlike the callbacks, failures here end the read with a StreamException.
			throw new StreamException(e1);
		}
	}
}
