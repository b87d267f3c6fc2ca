/*
 * Runtime-visible annotation that gives a state a required name string.
 */
package com.mellario.fsm.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface StateDescription {
	String name();
}
