/*
 * Implements find-in-text as one shared action whose fields carry the search state between calls,
 * for a single editor, an array of editors, or the steps of a history table. Each actionPerformed
 * call runs on a new thread, synchronized on the action, and branches on the event source. An
 * editor or editor array opens the search dialog for it, a JTable selects the current step and
 * opens the dialog, and any other source performs one search step. The dialog receives this action
 * as its listener. A search scans the current document from the caret, then moves to the next or
 * previous step, editor or wrap-around. It records where the round began so it can stop after one
 * full circle. A hit expands the step, fakes focus, and scrolls and selects on the event thread.
 */
package com.inet.helpdesk.components.editor;

import com.inet.helpdesk.components.ComponentFocusator;
import com.inet.helpdesk.components.auftrag.HistorieEditor;
import com.inet.helpdesk.components.auftrag.HistorieTableModel;
import com.inet.helpdesk.components.auftrag.ReaStep;

import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.AbstractAction;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.text.BadLocationException;
import javax.swing.text.Caret;
import javax.swing.text.Document;

/**
 * Searches text in editors, in a list of editors or in the steps of a history table.
 */

public class EditorSearchAction extends AbstractAction {
    private static final long serialVersionUID = 1L;

    /**
     * Shared instance. Each action runs in its own thread.
     */
    public final static EditorSearchAction ACTION = new EditorSearchAction();

    /**
     * The editor being searched right now; it changes as the search moves across steps or array
     * entries.
     */
    private JEditorPane editor;

    private JTable table;

    private ReaStep reaStep;

    /**
     * The step where the current search round started; isLastStep compares against it to detect a
     * full circle, and it is null between rounds.
     */
    private ReaStep startReaStep;

    /**
     * Caret offset in the start step, used to stop once the wrapped search returns to or past the
     * starting point.
     */
    private int startOffs;

    /**
     * Set once the search has wrapped past the end (or beginning) back to the other side.
     */
    private boolean startOnTop;

    /**
     * Set after a round that found nothing, so the next search resets the start position instead
     * of continuing the failed round.
     */
    private boolean isNotFound;

    private SearchDialog searchDlg;

    private HistorieTableModel model;

    /**
     * Non-null only when invoked with an editor array; searching then moves through the entries in
     * order without wrapping.
     */
    private JEditorPane[] searchEditors;

    /**
     * Simple TextLoadListener to allow waiting for the loaded text of an
     * editor.
     */
    private class LoadListener implements com.inet.editor.BaseEditor.TextLoadListener {

        /**
         * Volatile because loadEditor polls it from the search thread while another thread may
         * report the finished load.
         */
        private volatile boolean textReady = false;

        @Override
        public void notifyTextLoaded( Document doc ) {
            textReady = true;
        }

        private boolean isTextLoaded() {
            return textReady;
        }

    }

    @Override
    public void actionPerformed( final ActionEvent ev ) {
        // Runs off the event thread, so the polling sleeps in loadEditor and the invokeAndWait in
        // markMatch do not block or deadlock the UI.
        Thread thread = new Thread( new Runnable() {

            @Override
            public void run() {
                // The shared fields are used by every search thread, so each action is serialized
                // on the instance.
                synchronized( EditorSearchAction.this ) {
                Object source = ev.getSource();
                // called from within an editor
                if( source instanceof JEditorPane || source instanceof JEditorPane[] ) {
                    if( source instanceof JEditorPane[] ) {
                        searchEditors = (JEditorPane[])source;
                        editor = searchEditors[0];
                    } else {
                        searchEditors = null;
                        editor = (JEditorPane)source;
                    }
                    showSearchDlg();

                    // Go up in the component tree to find a
                    // HistorieEditor that is part of a HistorieTableModel
                    // If none is found, this editor will be treated as a
                    // stand-alone property editor
                    Container parent = editor.getParent();
                    // Stepping up the parent chain tells a history-step editor apart from a
                    // stand-alone one; the latter leaves model null.
                    while( parent != null && !( parent instanceof HistorieEditor ) ) {
                        parent = parent.getParent();
                    }
                    table = null;
                    if( parent != null ) {
                        reaStep = ( (HistorieEditor)parent ).getReaStep();
                        model = reaStep.getModel();
                    } else {
                        reaStep = null;
                        model = null;
                    }

                } else if( source instanceof JTable ) {
                    table = (JTable)source;
                    model = (HistorieTableModel)table.getModel();
                    selectReaStep();
                    showSearchDlg();
                } else {
                    // The "IncrementalSearch" command starts the search at the near side of the
                    // current selection, so a growing search text can extend the same match.
                    search( "IncrementalSearch".equals( ev.getActionCommand() ) );
                }
                }
            }
        }, "Text Searcher" );
        thread.start();
    }

    private void showSearchDlg() {
        if( searchDlg != null ) {
            // Only one search dialog exists at a time; the previous one is disposed before a new
            // one is created.
            searchDlg.dispose();
        }
        Window parent = SwingUtilities.getWindowAncestor( editor );
        if( parent == null && table != null ) {
            parent = SwingUtilities.getWindowAncestor( table );
        }
        if( parent != null && parent instanceof Dialog ) {
            searchDlg = new SearchDialog( (Dialog)parent );
        } else if( parent != null && parent instanceof Frame ) {
            searchDlg = new SearchDialog( (Frame)parent );
        } else {
            // Without a Dialog or Frame ancestor, a new JFrame is used as the owner.
            searchDlg = new SearchDialog( new JFrame() );
        }
        searchDlg.addActionListener( this );
        ComponentFocusator.assureFocusation( searchDlg, searchDlg.getInputComponent() );
        searchDlg.setVisible( true );
        // Clears the round state, so the next search begins a new round from the then-selected
        // step.
        startReaStep = null;
        reaStep = null;
    }

    /**
     * Hide the searchdialog
     */
    public void hideSearchDialog() {
        if( searchDlg != null ) {
            searchDlg.dispose();
        }
    }

    private void selectReaStep() {
        if( model != null ) {
            table = model.getTableHeader().getTable();
            int row = table.getSelectedRow();
            // Converts the selected view row to a model index; if that yields -1, the first model
            // row is searched.
            row = model.modelIndex( row );
            if( row == -1 ) {
                row = 0;
            }
            reaStep = model.getReaStep( row );
            loadEditor();
        }
    }

    private void loadEditor() {
        HistorieEditor e = reaStep.createEditor();
        // The listener is attached before checking isLoading, so a load that finishes in between
        // is not missed.
        LoadListener lisi = new LoadListener();
        e.addTextLoadListener( lisi );
        boolean loading = e.isLoading();
        editor = e.getEditor();
        int i = 0;
        // Polls every 100 ms for at most 500 rounds, about 50 seconds, then searches whatever text
        // is present.
        while( loading && !lisi.isTextLoaded() && i < 500 ) {
            // wait for finish of loading
            try {
                Thread.sleep( 100 );
                i++;
            } catch( InterruptedException e1 ) {
                return;
            }
        }
        e.removeTextLoadListener( lisi );
    }

    private void search( boolean incremental ) {
        selectReaStep();
        JEditorPane current = editor;
        String searchText = searchDlg.getText().trim();
        boolean isForward = searchDlg.isForwardSearch();
        boolean isCaseSensitive = searchDlg.isCaseSensitive();

        Caret caret = editor.getCaret();
        int offs;
        // XOR picks the start offset. Forward searching begins after the selection, and backward
        // before it, so the same match is not found again. Incremental mode swaps the sides: with
        // a selection of 10–14, a forward search starts at 14 and an incremental forward search at
        // 10.
        if( isForward ^ incremental ) {
            offs = Math.max( caret.getDot(), caret.getMark() );
        } else {
            offs = Math.min( caret.getDot(), caret.getMark() );
        }
        // Starts a new round at the current position; otherwise repeated searches keep the
        // original start for wrap detection.
        if( incremental || isNotFound ) {
            startReaStep = reaStep;
            startOffs = offs;
            startOnTop = false;
            isNotFound = false;
        }
        if( searchText.length() == 0 ) {
            // An empty search text just collapses the selection at the computed offset.
            markMatch( current, offs, offs );
            return;
        }
        match: while( true ) {
            try {
                Document doc = editor.getDocument();
                String str = editor.getDocument().getText( 0, doc.getLength() );
                int flags = ( isCaseSensitive ? 0 : Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE );
                // LITERAL makes regex characters in the search text match themselves; adding the
                // flag is safe because it is distinct from the case flags.
                flags = flags + Pattern.LITERAL;
                Pattern pattern = Pattern.compile( searchText, flags );
                Matcher matcher = pattern.matcher( str );
                int start = -1;
                int end = -1;
                if( isForward ) {
                    matcher.region( offs, str.length() );
                    if( matcher.find() ) {
                        start = matcher.start();
                        end = matcher.end();
                    }
                    // After wrapping back into the starting step, a match at or beyond the start
                    // offset means the whole text was covered, so the search stops.
                    if( isLastStep() && start >= startOffs ) {
                        break match;
                    }
                } else {
                    matcher.region( 0, offs );
                    // Keeps the last match before offs, which is the nearest one when searching
                    // backward.
                    while( matcher.find() ) {
                        start = matcher.start();
                        end = matcher.end();
                    }
                    if( isLastStep() && end <= startOffs ) {
                        break match;
                    }
                }
                // Both start and end stay -1 when nothing matched, so they are equal and the
                // search moves on.
                if( start != end ) {
                    markMatch( current, start, end );
                    return;
                }
            } catch( BadLocationException e ) {
                // try next editor
            }
            // Back at the starting step after wrapping, with no match, means no match exists
            // anywhere.
            if( isLastStep() ) {
                break match;
            }
            if( model != null ) {
                int row = model.getRowView( reaStep );
                if( row == -1 ) {
                    break match;
                }
                if( isForward ) {
                    row++;
                } else {
                    row--;
                }
                reaStep = model.getReaStep( model.modelIndex( row ) );
                // Past the first or last row, the search wraps to the other end of the table once
                // and marks the wrap.
                if( reaStep == null && startReaStep != null ) {
                    // search the other side
                    row = isForward ? 0 : model.getRowCount() - 1;
                    reaStep = model.getReaStep( model.modelIndex( row ) );
                    startOnTop = true;
                }
                if( reaStep == null ) {
                    break match;
                }
                loadEditor();
            } else if( searchEditors != null ) {
                int i = 0;
                // Finds the current editor in the array; leaving either end of the array ends the
                // search as not found.
                while( i < searchEditors.length && searchEditors[i] != editor ) {
                    i++;
                }
                if( isForward ) {
                    i++;
                } else {
                    i--;
                }
                if( i >= 0 && i < searchEditors.length ) {
                    editor = searchEditors[i];
                } else {
                    break match;
                }

            } else if( !startOnTop ) {
                // A single editor wraps once; the next loop searches it from the top, or from the
                // bottom when searching backward.
                startOnTop = true;
            } else {
                break match;
            }

            // A newly entered document is searched from its start when going forward, or its end
            // when going backward.
            offs = isForward ? 0 : editor.getDocument().getLength();
        }
        startReaStep = null;
        // Marks the round as failed, so the next search starts a fresh round from the caret.
        isNotFound = true;
        searchDlg.setFoundStatus( false );

    }

    private boolean isLastStep() {
        // For a single editor, reaStep and startReaStep are both null, so this becomes true right
        // after the one wrap.
        return startOnTop && reaStep == startReaStep;
    }

    private void markMatch( JEditorPane current, int start, int end ) {
        // activate first (as selection is interpreted as caret movement)
        current.setCaretPosition( current.getCaretPosition() );

        // A collapsed history step is expanded on the event thread and laid out before scrolling,
        // so the cell rectangle reflects the expanded row.
        if( model != null && !reaStep.isExpand() ) {
            try {
                SwingUtilities.invokeAndWait( new Runnable() {

                    @Override
                    public void run() {
                        reaStep.setExpand( true );
                        model.getTableHeader().getTable().doLayout();
                    }
                } );
            } catch( Exception e ) {
                e.printStackTrace();
            }
        }
        // set focus by force
        FocusListener[] listeners = editor.getFocusListeners();
        // Calls the focus listeners directly, so the editor reacts as if focused even though the
        // focus request comes from the search thread.
        FocusEvent ev = new FocusEvent( editor, FocusEvent.FOCUS_GAINED, true );
        for( FocusListener listener : listeners ) {
            listener.focusGained( ev );
        }
        searchDlg.setFoundStatus( true );
        try {
            // short pause before scrolling and selecting
            Thread.sleep( 10 );
        } catch( Exception e ) {
            e.printStackTrace();
        }
        SwingUtilities.invokeLater( new Runnable() {

            @Override
            public void run() {
                if( table != null ) {
                    int row = model.getRowView( reaStep );
                    Rectangle rect = table.getCellRect( row, 0, false );
                    if( rect != null ) {
                        // Two rows of height are scrolled into view, so the selected step and some
                        // context below it are visible.
                        rect.height = table.getRowHeight() * 2;
                        table.scrollRectToVisible( rect ); // scrolls the table to the
                                                           // selected editor
                    }
                }
                editor.select( start, end ); // selects the match in the editor
                // Runs in a later event-thread task, so the selection made just above is processed
                // before it is made visible.
                SwingUtilities.invokeLater( new Runnable() {

                    @Override
                    public void run() {
                        // Selektion sichtbar machen
                        Caret caret = editor.getCaret();
                        if( caret != null ) {
                            caret.setSelectionVisible( true );
                        }
                    }
                } );
            }
        } );
    }
}
