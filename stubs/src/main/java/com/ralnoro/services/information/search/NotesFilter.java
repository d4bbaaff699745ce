/*
 * Stand-in for the platform's search filter of the same name (information service search).
 */
package com.ralnoro.services.information.search;

import com.ralnoro.standin.PublicObjectView;

import java.rmi.RemoteException;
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

    /** Each text must be part of some note, regardless of case. */
    @Override
    boolean matches(PublicObjectView object) throws RemoteException
    {
        List<String> objectNotes = object.getNotes();
        for (String text : notes)
        {
            boolean found = false;
            for (String note : objectNotes)
            {
                found |= note.toLowerCase().contains(text.toLowerCase());
            }
            if (!found)
            {
                return false;
            }
        }
        return true;
    }
}
