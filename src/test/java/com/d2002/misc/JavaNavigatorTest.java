/*
 * Reaches private members through a path: a getter followed by a private setter with a boxed
 * argument, a field path that is both written and read, and a script segment holding a quoted dot.
 */
package com.d2002.misc;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Settings reached by a path, private setters called with boxed values, and a script
 * segment evaluated by the JavaScript engine.
 */
class JavaNavigatorTest
{
	static class Settings
	{
		private int baudRate;

		private void setSerialBaudRate(int baudRate)
		{
			this.baudRate = baudRate;
		}
	}

	static class Station
	{
		private Settings settings = new Settings();
		private List<String> names = new ArrayList<String>(Arrays.asList("a", "b.c"));

		private Settings getSettings()
		{
			return settings;
		}
	}

	@Test
	void invokesPrivateSetterThroughPath() throws Exception
	{
		Station station = new Station();
		// "getSettings()" is called first, then setSerialBaudRate on its result, and the boxed
		// 115200 has to reach the int parameter.
		new BasicMethodInvocator(station).invokeMethod("getSettings()", "setSerialBaudRate", 115200);
		assertEquals(115200, station.settings.baudRate);
		// The path goes through fields here, not getters.
		JavaNavigator navigator = new JavaNavigator(station, "settings.baudRate");
		navigator.setValue(9600);
		assertEquals(9600, navigator.getValue());
	}

	@Test
	void scriptSegmentKeepsQuotedDots() throws Exception
	{
		// The dot inside the quotes must not split the path, so indexOf looks for "b.c" and finds
		// it at index 1.
		assertEquals(1, ((Number) new JavaNavigator(new Station(), "names.indexOf(\"b.c\")").getValue()).intValue());
	}
}
