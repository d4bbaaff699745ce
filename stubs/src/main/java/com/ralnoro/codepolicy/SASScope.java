/*
 * Stand-in for the platform's code policy annotation of the same name: it only marks a class, as the
 * original did for its code checks; nothing reads it at run time.
 */
package com.ralnoro.codepolicy;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a class as belonging to the platform's public scope.
 */
@Retention(RetentionPolicy.CLASS)
@Target(ElementType.TYPE)
public @interface SASScope
{
}
