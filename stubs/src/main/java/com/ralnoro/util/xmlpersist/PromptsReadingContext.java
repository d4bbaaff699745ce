/*
 * Stand-in for the XML persistence library's context of reading prompt definitions; the stand-in needs
 * nothing from it.
 */
package com.ralnoro.util.xmlpersist;

/**
 * The context prompt definitions are read in.
 */
public class PromptsReadingContext
{
}
