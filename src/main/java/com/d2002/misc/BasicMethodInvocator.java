/*
 * Passes base and source to JavaNavigator, then calls the named method, even a private one, on the
 * value it yields.
 */
package com.d2002.misc;

public class BasicMethodInvocator implements IMethodInvocator {
	private Object base;
	
	public BasicMethodInvocator(Object base) {
		this.base = base;
	}

	@Override
	public Object invokeMethod(String source, String method, Object... parameters)
			throws Exception {
		return Classes.invokePrivateMethod(new JavaNavigator(this.base, source).getValue(), method, parameters);
	}
}
