/*
 * Checks that each JavaScriptCore instance evaluates scripts in its own lasting scope: a variable
 * declared in one eval stays visible to later evals of that instance only.
 */
package com.talritia.jsc;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JavaScriptCoreTest {
	@Test
	public void evalKeepsOneScopePerObject() {
		JavaScriptCore first = new JavaScriptCore();
		JavaScriptCore second = new JavaScriptCore();
		assertEquals("3", first.eval("var n = 1 + 2; n"));
		assertEquals("6", first.eval("n * 2"));
		assertEquals("undefined", second.eval("typeof n"));
	}
}
