/*
 * Stand-in for the Enhance SDK's injection tools: where an injected hook sits in a method.
 * Only a marker value for @Inject.
 */
package com.fgl.enhance.injection.tools;

public enum InsertionLocation {
	START_OF_METHOD,
	BEFORE_SUPER,
	AFTER_SUPER
}
