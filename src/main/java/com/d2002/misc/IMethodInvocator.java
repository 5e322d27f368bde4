package com.d2002.misc;

/**
 * Invokes a method designated by its class name and method name.
 */
public interface IMethodInvocator
{
	/**
	 * Call the given method of the given class.
	 * @param className	Name of the class
	 * @param methodName	Name of the method
	 * @param args	Arguments of the method
	 * @return the result of the invocation
	 */
	Object invokeMethod(String className, String methodName, Object ...args) throws Exception;
}
