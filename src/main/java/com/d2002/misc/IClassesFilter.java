package com.d2002.misc;

import java.net.URL;

/**
 * Filter for a class scan. Returning false skips that JAR, path or class before it is analysed.
 */
public interface IClassesFilter
{
	/**
	 * Method called just before analyse of the given JAR or path.
	 * @param jarOrPath	URL of the JAR path or file
	 * @return true to enable analyse of given jar or path. 
	 */
	boolean analyseJARorPath(URL jarOrPath);
	
	/**
	 * Method called just before analysing of the given class.
	 * @param className	Name of the class to analyse
	 * @return true to enable analyse of given class. 
	 */
	boolean analyseClass(String className);
}
