/*
 * Stand-in for the Enhance SDK's injection tools: START_INJECTION / END_INJECTION mark where
 * injected code begins and ends in a method. The marks do nothing.
 */
package com.fgl.enhance.injection.tools;

public class InjectionUtils {

	private InjectionUtils() {
	}

	public static void START_INJECTION() {
	}

	public static void END_INJECTION() {
	}
}
