/*
 * Stand-in for the platform's code policy annotation of the same name: it only marks a class that may be
 * extended outside its scope; nothing reads it at run time.
 */
package com.ralnoro.codepolicy;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a class that classes of the named scope may extend.
 */
@Retention(RetentionPolicy.CLASS)
@Target(ElementType.TYPE)
public @interface SASScopeExtension
{
    /** The scope whose classes may extend the marked class. */
    String value();
}
