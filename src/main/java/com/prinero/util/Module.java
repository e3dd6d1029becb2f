/*
 * Annotation kept at runtime and placed on types; it carries an integer priority that defaults to
 * 100.
 */
package com.prinero.util;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ ElementType.TYPE })
@Retention(RetentionPolicy.RUNTIME)
public @interface Module {
	int priority() default 100;
}
