/*
 * Stand-in for com.l2fprod.common.propertysheet.DefaultProperty (L2FProd common components, property sheet: the
 * sheet jar is served by no package registry). Plain stand-in with the members the callers use.
 */
package com.l2fprod.common.propertysheet;

import java.io.Serializable;

/** A named, typed value; subclasses read it from and write it to an object. */
public class DefaultProperty implements Property, Serializable {

	private static final long serialVersionUID = 1L;

	private String name;
	private String displayName;
	private String shortDescription;
	private Class type;
	private Object value;

	public void setName(String name) {
		this.name = name;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public void setShortDescription(String shortDescription) {
		this.shortDescription = shortDescription;
	}

	public void setType(Class type) {
		this.type = type;
	}

	public Class getType() {
		return type;
	}

	public Object getValue() {
		return value;
	}

	/** Sets the value read from an object. */
	public void initializeValue(Object value) {
		this.value = value;
	}

	public void readFromObject(Object object) {
	}

	public void writeToObject(Object object) {
	}
}
