/*
 * Marks a type with one string value, kept at run time so that reflection can read it.
 */
package com.d2002.misc;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface SystemPropertiesFile {
	
	String value();
	
}
