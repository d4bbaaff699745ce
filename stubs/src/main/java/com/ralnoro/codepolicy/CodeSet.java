/*
 * Stand-in for the platform's code policy annotation of the same name: it only names the code set of a
 * package; nothing reads it at run time.
 */
package com.ralnoro.codepolicy;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Names the code set that every class of a package belongs to.
 */
@Retention(RetentionPolicy.CLASS)
@Target(ElementType.PACKAGE)
public @interface CodeSet
{
    /** The code set name. */
    String value();
}
