/*
 * Runtime annotation on types that carries a database table name in value, readable through
 * reflection.
 */
package com.brinotro.xdddev.jia.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Describe DB Table
 *
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.TYPE })
public @interface Table {
    String value();
}
