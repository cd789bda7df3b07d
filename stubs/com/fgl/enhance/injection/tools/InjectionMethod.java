/*
 * Stand-in for the Enhance SDK's injection tools: how an injected hook is added to a method.
 * Only a marker value for @Inject.
 */
package com.fgl.enhance.injection.tools;

public enum InjectionMethod {
	INSERT_OR_APPEND
}
