/*
 * Stand-in for the platform's search filter of the same name (information service search).
 */
package com.ralnoro.services.information.search;

import java.util.List;

/**
 * Finds objects whose notes hold all of the texts.
 */
public class NotesFilter extends SearchFilter
{
    private final List<String> notes;

    public NotesFilter(List<String> notes)
    {
        this.notes = notes;
    }
}
