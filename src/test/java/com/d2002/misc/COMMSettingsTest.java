/*
 * Checks how a serial settings string is parsed into defaults and written back, and how a flow
 * control value is read from its text.
 */
package com.d2002.misc;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/**
 * The serial settings string, short and full forms.
 */
class COMMSettingsTest
{
	@Test
	void shortFormTakesDefaults()
	{
		// The missing stop bits, parity and flow control take 1, n and none.
		assertEquals("COM3,115200,7,1,n[none]", new COMMSettings("COM3,115200,7").toStrCode());
		assertEquals("COM1,9600,8,2,e[none]", new COMMSettings("COM1,9600,8,2,e").toStrCode());
	}

	@Test
	void flowControlIsReadBackFromItsCodes()
	{
		assertEquals(COMMSettings.FlowControl.rtscts, COMMSettings.FlowControl.fromStrCode("Hardware"));
	}
}
