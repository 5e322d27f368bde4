/*
 * Unchecked exception holding the class and field name of a failed lookup; for field items in
 * String.class the message reads "Field items not existing in class class java.lang.String".
 */
package com.d2002.misc.xstream;

public class FieldNotExistingInClassException extends RuntimeException {
	private static final long serialVersionUID = 9166362112461224608L;
	private Class definedIn;
	private String itemFieldName;

	public FieldNotExistingInClassException(Class definedIn, String itemFieldName) {
		super(String.format("Field %s not existing in class %s", itemFieldName, definedIn));
		this.definedIn = definedIn;
		this.itemFieldName = itemFieldName;
	}

	public Class getDefinedIn() {
		return definedIn;
	}

	public String getItemFieldName() {
		return itemFieldName;
	}
}
