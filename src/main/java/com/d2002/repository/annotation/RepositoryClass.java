package com.d2002.repository.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * This annotation is used to mark a user class as an Object which could be stored in a repository.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.TYPE })

public @interface RepositoryClass {
	/**
	 * Indicate if the class could be instancied locally, or if it could be instancied only by linking to a community
	 * class.
	 * 
	 * @return true for local only object
	 */
	public abstract boolean local();

	/**
	 * Indicates the indexes used by this class
	 * 
	 * @return an array of String, each element representing a String method of the object. Could be empty
	 */
	public abstract String[] indexes();

	/**
	 * Gives the unique displayable name of this class
	 * 
	 * @return a valid pathfield like string
	 */
	public abstract String name();

	/**
	 * Gives the community classname, if this class is not local
	 * 
	 * @return the fully qualified canonical name of the associated community class name
	 */
	public abstract String communityClassName();
}
