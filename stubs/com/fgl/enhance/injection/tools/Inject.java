/*
 * Stand-in for the Enhance SDK's injection marker: it tells the SDK's build tool where its hooks
 * go in a method. Nothing reads it here; it only has to compile.
 */
package com.fgl.enhance.injection.tools;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.CLASS)
@Target(ElementType.METHOD)
public @interface Inject {
	InsertionLocation insertion();

	InjectionMethod method();
}
