/*
 * Stand-in for the platform's search filter of the same name (information service search).
 */
package com.ralnoro.services.information.search;

/**
 * A condition that objects found by a search must meet.
 */
public abstract class SearchFilter
{
}
