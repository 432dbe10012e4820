package com.inet.helpdesk.components.editablelist;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.EventQueue;
import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyVetoException;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.DefaultListSelectionModel;
import javax.swing.JComponent;
import javax.swing.KeyStroke;
import javax.swing.ListModel;
import javax.swing.event.CellEditorListener;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import com.inet.helpdesk.core.components.EditableList;
import com.inet.helpdesk.util.ChangePermission;

/**
 * A list whose entries are edited in place (double click or F2) with a {@link DefaultListCellEditor}. Its model
 * is a {@link MutableListModel}. A change of the selection is announced as vetoable property
 * {@link EditableList#MOVE_OPERATION}, a new value of an entry as vetoable property {@link EditableList#VALUE_EDITING};
 * the permission listeners are asked before an entry is renamed or the user moves the selection, and are told when the
 * delete key asks to delete the selected entry. The change listeners learn that an edit ended, and by
 * {@link #wasEscapeEvent()} whether it was cancelled.
 */
public class JListMutable extends EditableList implements CellEditorListener {

    private static final long            serialVersionUID    = 1L;

    private DefaultListCellEditor        editor;

    private Component                    editorComponent;

    private int                          editingIndex        = -1;

    private boolean                      escapeEvent;

    private final List<ChangeListener>   changeListeners     = new ArrayList<>();

    private final List<ChangePermission> permissionListeners = new ArrayList<>();

    /**
     * @param dataModel the entries, a {@link MutableListModel}
     */
    public JListMutable( ListModel dataModel ) {
        super( dataModel );
        setSelectionModel( new VetoableSelectionModel() );
        addMouseListener( new MouseAdapter() {
            @Override
            public void mouseClicked( MouseEvent e ) {
                if( e.getClickCount() == 2 ) {
                    int index = locationToIndex( e.getPoint() );
                    if( index >= 0 ) {
                        editCellAt( index, e );
                    }
                }
            }
        } );
        getInputMap( JComponent.WHEN_FOCUSED ).put( KeyStroke.getKeyStroke( KeyEvent.VK_F2, 0 ), "editEntry" );
        getActionMap().put( "editEntry", new AbstractAction() {
            @Override
            public void actionPerformed( java.awt.event.ActionEvent e ) {
                int index = getSelectedIndex();
                if( index >= 0 ) {
                    editCellAt( index, e );
                }
            }
        } );
        // the editor's text field leaves Enter to the list: Enter ends the edit, Escape cancels it
        getInputMap( JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT ).put( KeyStroke.getKeyStroke( KeyEvent.VK_ENTER, 0 ), "stopEditing" );
        getInputMap( JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT ).put( KeyStroke.getKeyStroke( KeyEvent.VK_ESCAPE, 0 ), "cancelEditing" );
        getActionMap().put( "stopEditing", new EditingAction( true ) );
        getActionMap().put( "cancelEditing", new EditingAction( false ) );
        getInputMap( JComponent.WHEN_FOCUSED ).put( KeyStroke.getKeyStroke( KeyEvent.VK_DELETE, 0 ), "deleteEntry" );
        getActionMap().put( "deleteEntry", new AbstractAction() {
            @Override
            public void actionPerformed( java.awt.event.ActionEvent e ) {
                if( getSelectedIndex() >= 0 ) {
                    for( ChangePermission permission : new ArrayList<>( permissionListeners ) ) {
                        permission.notice( ChangePermission.ASK_FOR_DELETE, JListMutable.this );
                    }
                }
            }
        } );
    }

    /**
     * @param editor the editor of the entries
     */
    public void setListCellEditor( DefaultListCellEditor editor ) {
        if( this.editor != null ) {
            this.editor.removeCellEditorListener( this );
        }
        this.editor = editor;
        if( editor != null ) {
            editor.addCellEditorListener( this );
        }
    }

    /**
     * @param listener informed when an edit ends
     */
    public void addChangeListener( ChangeListener listener ) {
        changeListeners.add( listener );
    }

    /**
     * @param listener asked before an entry is renamed or the selection moves
     */
    public void addPermissionListener( ChangePermission listener ) {
        permissionListeners.add( listener );
    }

    /**
     * @return whether the last edit was cancelled with escape
     */
    public boolean wasEscapeEvent() {
        return escapeEvent;
    }

    /**
     * @return the index of the entry that is edited, or -1
     */
    public int getEditingIndex() {
        return editingIndex;
    }

    private MutableListModel getMutableModel() {
        ListModel model = getModel();
        return model instanceof MutableListModel ? (MutableListModel)model : null;
    }

    private boolean isAllowed( int changeType ) {
        for( ChangePermission permission : new ArrayList<>( permissionListeners ) ) {
            if( !permission.isAllowed( changeType ) ) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean editCellAt( int row, EventObject event ) {
        MutableListModel model = getMutableModel();
        if( editor == null || model == null || row < 0 || row >= model.getSize() || !model.isCellEditable( row ) ) {
            return false;
        }
        if( editingIndex >= 0 ) {
            editor.stopCellEditing();
        }
        if( !isAllowed( ChangePermission.RENAME ) ) {
            return false;
        }
        Component component = editor.getListCellEditorComponent( this, model.getElementAt( row ), true, row );
        if( component == null ) {
            return false;
        }
        editingIndex = row;
        editorComponent = component;
        Rectangle bounds = getCellBounds( row, row );
        add( component );
        component.setBounds( bounds );
        component.validate();
        component.requestFocusInWindow();
        repaint( bounds );
        return true;
    }

    @Override
    public void editingStopped( ChangeEvent e ) {
        int row = editingIndex;
        Object newValue = editor.getCellEditorValue();
        Object oldValue = row >= 0 && row < getModel().getSize() ? getModel().getElementAt( row ) : null;
        removeEditor();
        try {
            fireVetoableChange( VALUE_EDITING, oldValue == null ? null : oldValue.toString(), newValue );
        } catch( PropertyVetoException ex ) {
            return;
        }
        MutableListModel model = getMutableModel();
        if( model != null && row >= 0 ) {
            model.setValueAt( newValue, row );
        }
        fireChange( false );
    }

    @Override
    public void editingCanceled( ChangeEvent e ) {
        removeEditor();
        fireChange( true );
    }

    private void removeEditor() {
        if( editorComponent != null ) {
            remove( editorComponent );
            editorComponent = null;
        }
        if( editingIndex >= 0 ) {
            Rectangle bounds = getCellBounds( editingIndex, editingIndex );
            editingIndex = -1;
            if( bounds != null ) {
                repaint( bounds );
            }
        }
        requestFocusInWindow();
    }

    private void fireChange( boolean escape ) {
        escapeEvent = escape;
        ChangeEvent event = new ChangeEvent( this );
        for( ChangeListener listener : new ArrayList<>( changeListeners ) ) {
            listener.stateChanged( event );
        }
    }

    @Override
    public void setValueAt( Object aValue, int rowIndex ) {
        MutableListModel model = getMutableModel();
        if( model != null ) {
            model.setValueAt( aValue, rowIndex );
        }
    }

    @Override
    public void addValue( Object value ) {
        MutableListModel model = getMutableModel();
        if( model != null ) {
            model.addElement( value );
        }
    }

    @Override
    public void removeValueAt( int index ) {
        MutableListModel model = getMutableModel();
        if( model != null && index >= 0 && index < model.getSize() ) {
            model.remove( index );
        }
    }

    @Override
    public void sort() {
        MutableListModel model = getMutableModel();
        if( model != null ) {
            model.sort( ( a, b ) -> String.valueOf( a ).compareToIgnoreCase( String.valueOf( b ) ) );
        }
    }

    /**
     * Ends or cancels the running edit; without one the key goes on to the window.
     */
    private class EditingAction extends AbstractAction {

        private static final long serialVersionUID = 1L;

        private final boolean     stop;

        private EditingAction( boolean stop ) {
            this.stop = stop;
        }

        @Override
        public boolean isEnabled() {
            return editingIndex >= 0 && editor != null;
        }

        @Override
        public void actionPerformed( java.awt.event.ActionEvent e ) {
            if( stop ) {
                editor.stopCellEditing();
            } else {
                editor.cancelCellEditing();
            }
        }
    }

    /**
     * A selection model that asks before the user moves the selection to another entry (a click or a key in the list);
     * the program's own moves ask the permission themselves, or select an entry that it has just added.
     */
    private class VetoableSelectionModel extends DefaultListSelectionModel {

        private static final long serialVersionUID = 1L;

        @Override
        public void setSelectionInterval( int index0, int index1 ) {
            int old = getMinSelectionIndex();
            AWTEvent event = EventQueue.getCurrentEvent();
            if( old != index0 && event instanceof InputEvent && event.getSource() == JListMutable.this ) {
                if( !isAllowed( ChangePermission.MOVE ) ) {
                    return;
                }
                try {
                    fireVetoableChange( MOVE_OPERATION, Integer.valueOf( old ), Integer.valueOf( index0 ) );
                } catch( PropertyVetoException e ) {
                    return;
                }
            }
            super.setSelectionInterval( index0, index1 );
        }
    }
}
