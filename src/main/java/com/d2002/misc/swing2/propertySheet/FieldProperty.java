/*
 * A property-sheet property bound to one field, read and written through reflection. Either
 * constructor resolves the field, makes it accessible and takes the field's type as the property
 * type. readFromObject loads the field's current value into the property, and writeToObject stores
 * the property's value back into the field.
 */
package com.d2002.misc.swing2.propertySheet;

import com.d2002.misc.Classes;
import com.l2fprod.common.propertysheet.DefaultProperty;

import java.lang.reflect.Field;

/** Property bound to an object field */
public class FieldProperty extends DefaultProperty {

	private static final long serialVersionUID = -2467491844720626519L;
	
	Field field;
	
	public FieldProperty (Class clazz, String fieldName, String displayName, String shortDescription) {
		super();
		this.field = Classes.getDeclaredField(clazz, fieldName);
		// Making the field accessible lets private fields be read and written.
		field.setAccessible(true);
		setName(fieldName);
		setDisplayName(displayName);
		setShortDescription(shortDescription);
		setType(field.getType());
	}
	
	public FieldProperty (Field field, String displayName, String shortDescription) {
		super();
		this.field = field;
		this.field.setAccessible(true);
		setName(this.field .getName());
		setDisplayName(displayName);
		setShortDescription(shortDescription);
		setType(this.field .getType());
	}

	@Override
	public void readFromObject(Object object) {
		try {
			initializeValue(field.get(object));
		} catch (Exception e) {
			// Reflection failures are rethrown unchecked. For example, a target that is not an
			// instance of the field's class fails here.
			throw new RuntimeException(e);
		}
	}

	@Override
	public void writeToObject(Object object) {
		try {
			// Writing null into a primitive field makes Field.set throw IllegalArgumentException,
			// which is then wrapped in a RuntimeException.
			field.set(object, getValue());
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}


}
