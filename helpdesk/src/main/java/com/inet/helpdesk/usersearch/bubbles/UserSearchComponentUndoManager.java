package com.inet.helpdesk.usersearch.bubbles;

import java.awt.event.ActionEvent;
import java.util.ArrayDeque;
import java.util.Deque;

import javax.swing.AbstractAction;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;
import javax.swing.undo.UndoableEdit;

/**
 * The undo history of a {@link UserSearchComponent}, with the actions that undo and redo its edits. After each
 * undo or redo the listener learns whether the component can take more users.
 */
public class UserSearchComponentUndoManager {

    private final UserSearchComponent component;
    private final Deque<UndoableEdit> undoEdits = new ArrayDeque<>();
    private final Deque<UndoableEdit> redoEdits = new ArrayDeque<>();
    private final UndoAction undoAction = new UndoAction();
    private final RedoAction redoAction = new RedoAction();
    private NumberOfInsertedUsersListener listener;

    /**
     * @param component the component whose edits are kept
     */
    public UserSearchComponentUndoManager( UserSearchComponent component ) {
        this.component = component;
    }

    /**
     * Adds an edit; the edits that could be redone are dropped.
     * @param edit the edit
     */
    public void addEdit( UndoableEdit edit ) {
        undoEdits.push( edit );
        redoEdits.clear();
    }

    /**
     * Takes the last edit out of the history, so that it can become part of a compound edit.
     * @return the last edit, null if there is none
     */
    public UndoableEdit pullLastUndoableEdit() {
        return undoEdits.poll();
    }

    /**
     * @param listener the listener to tell after an undo or redo, null for none
     */
    public void setUndoManagerListener( NumberOfInsertedUsersListener listener ) {
        this.listener = listener;
    }

    /**
     * @return the action that undoes the last edit
     */
    public UndoAction getUndoAction() {
        return undoAction;
    }

    /**
     * @return the action that redoes the last undone edit
     */
    public RedoAction getRedoAction() {
        return redoAction;
    }

    private void notifyListener() {
        if( listener != null ) {
            listener.notifyWhetherLimitOfInsertedUsersIsReachedOrNot( component.getNumberOfUsersWhichCanBeInserted() == 0 );
        }
    }

    /**
     * Undoes the last edit.
     */
    public class UndoAction extends AbstractAction {

        private static final long serialVersionUID = 1L;

        UndoAction() {
            super( "Undo" );
            setEnabled( false );
        }

        @Override
        public void actionPerformed( ActionEvent e ) {
            UndoableEdit edit = undoEdits.poll();
            if( edit != null ) {
                try {
                    edit.undo();
                    redoEdits.push( edit );
                } catch( CannotUndoException ex ) {
                    // the edit is gone
                }
                notifyListener();
            }
            updateUndoState();
            redoAction.updateRedoState();
        }

        /**
         * Enables the action if there is an edit to undo.
         */
        public void updateUndoState() {
            setEnabled( !undoEdits.isEmpty() );
        }
    }

    /**
     * Redoes the last undone edit.
     */
    public class RedoAction extends AbstractAction {

        private static final long serialVersionUID = 1L;

        RedoAction() {
            super( "Redo" );
            setEnabled( false );
        }

        @Override
        public void actionPerformed( ActionEvent e ) {
            UndoableEdit edit = redoEdits.poll();
            if( edit != null ) {
                try {
                    edit.redo();
                    undoEdits.push( edit );
                } catch( CannotRedoException ex ) {
                    // the edit is gone
                }
                notifyListener();
            }
            updateRedoState();
            undoAction.updateUndoState();
        }

        /**
         * Enables the action if there is an edit to redo.
         */
        public void updateRedoState() {
            setEnabled( !redoEdits.isEmpty() );
        }
    }
}
