/*
 * Runtime-visible annotation for model classes, naming their database table and an id column that
 * defaults to "Id".
 */
package com.activeandroid.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target( ElementType.TYPE )
@Retention( RetentionPolicy.RUNTIME )
public @interface Table {
	static final String DEFAULT_ID_NAME = "Id";
	String name();
	String id() default DEFAULT_ID_NAME;
}
