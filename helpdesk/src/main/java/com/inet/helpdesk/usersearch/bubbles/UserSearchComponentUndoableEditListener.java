/*
 * Routes document undoable edits either straight into the undo manager, refreshing the undo and
 * redo actions, or into an open compound edit. Start and stop calls nest. The first start opens
 * the compound edit, and each later start raises a counter. Each stop lowers the counter, and only
 * the outermost stop ends the compound edit, hands it to the undo manager and discards it.
 */
package com.inet.helpdesk.usersearch.bubbles;

import javax.swing.event.UndoableEditEvent;
import javax.swing.event.UndoableEditListener;
import javax.swing.undo.UndoableEdit;

public class UserSearchComponentUndoableEditListener implements UndoableEditListener
{

    private UserSearchComponentCompoundEdit compoundEdit = null;

    private UserSearchComponentUndoManager undo;

    private UserSearchComponentUndoManager.UndoAction undoAction;

    private UserSearchComponentUndoManager.RedoAction redoAction;

    /**
     * Counts start calls made while a compound edit was already open. Only the outermost stop
     * commits the edit.
     */
    private int additionalCallCounter = 0;

    public UserSearchComponentUndoableEditListener(UserSearchComponentUndoManager undo)
    {
        this.undo = undo;
        this.undoAction = undo.getUndoAction();
        this.redoAction = undo.getRedoAction();
    }

    @Override
    public void undoableEditHappened(UndoableEditEvent e)
    {
        if (compoundEdit == null)
        {
            undo.addEdit(e.getEdit());
            undoAction.updateUndoState();
            redoAction.updateRedoState();
        }
        else
            compoundEdit.addEdit(e.getEdit());
    }

    public void startGatheringEventsIntoCompoundEdit()
    {
        if (compoundEdit == null)
            compoundEdit = new UserSearchComponentCompoundEdit();
        else
            additionalCallCounter++;
    }

    /**
     * Same nesting as the no-argument start, and a non-null edit is added as the compound's first
     * child.
     */
    public void startGatheringEventsIntoCompoundEdit(UndoableEdit edit)
    {
        if (compoundEdit == null)
            compoundEdit = new UserSearchComponentCompoundEdit();
        else
            additionalCallCounter++;

        if (edit != null)
            compoundEdit.addEdit(edit);
    }

    public void stopGatheringEventsIntoCompoundEdit()
    {
        // A stop with no open compound edit does nothing.
        if (compoundEdit != null)
            if (additionalCallCounter > 0)
            {
                additionalCallCounter--;
                return;
            }
            else
            {
                compoundEdit.end();
                // An empty or non-undoable compound edit is discarded, so undo never gains an
                // empty step.
                if (compoundEdit.getNumberOfElements() > 0 && compoundEdit.canUndo())
                {
                    undo.addEdit(compoundEdit);
                    undoAction.updateUndoState();
                    redoAction.updateRedoState();
                }
                compoundEdit = null;
            }
    }
}
