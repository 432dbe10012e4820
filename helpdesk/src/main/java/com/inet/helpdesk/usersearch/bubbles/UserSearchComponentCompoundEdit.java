/*
 * Extends Swing's CompoundEdit to report how many child edits it has gathered and to give indexed
 * access to them, returning null for an index out of range.
 */
package com.inet.helpdesk.usersearch.bubbles;

import javax.swing.undo.CompoundEdit;
import javax.swing.undo.UndoableEdit;

public class UserSearchComponentCompoundEdit extends CompoundEdit
{

    public int getNumberOfElements()
    {
        return edits.size();
    }

    public UndoableEdit getElementAt(int index)
    {
        if (index >= 0 && index < edits.size())
            return edits.get(index);

        return null;
    }
}
