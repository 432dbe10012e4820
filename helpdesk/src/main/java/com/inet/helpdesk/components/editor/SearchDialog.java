/*
 * Search dialog with a text field, direction radio buttons and a case-sensitivity box, laid out on
 * a TableLayout grid and placed relative to its parent. It does no searching itself. Pressing the
 * search button forwards that button's event to the registered ActionListeners, and every edit of
 * the search text sends them an event whose command is INCREMENTAL_SEARCH. Listeners read the
 * options back through the getters. The text last read by getText is kept statically and prefilled
 * in the next dialog.
 */
package com.inet.helpdesk.components.editor;

import com.inet.helpdesk.core.components.SizesAndPositionFunctions;

import inet.HelpDeskClient;

import info.clearthought.layout.TableLayout;
import info.clearthought.layout.TableLayoutConstants;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.EventListenerList;

/**
 * The search dialog shown to the user while editing description
 */
public class SearchDialog extends JDialog
    implements TableLayoutConstants, ActionListener
{
    /** serialVersionUID */
    private static final long serialVersionUID = 1L;
    private JTextField text;
    private JRadioButton forward;
    private JRadioButton backward;
    private JCheckBox caseSensitive;
    private JButton search, close;
    private JLabel status;
    /**
     * Holds the ActionListeners that fireActionEvent notifies.
     */
    private final EventListenerList listenerList= new EventListenerList();

    /**
     * Shared by all instances and updated only in getText, not on each keystroke.
     */
    private static String lastSearch="";

    /**
     * Action command of the events sent on text changes, so listeners can tell them apart from
     * search-button events.
     */
    static final String INCREMENTAL_SEARCH = "IncrementalSearch";

    public SearchDialog( Frame parent ) {
        super( parent );
        initGui( parent );
    }

    public SearchDialog( Dialog parent ) {
        super( parent );
        initGui( parent );
    }

    private void initGui( Window parent ) {
        setDefaultCloseOperation( JDialog.DISPOSE_ON_CLOSE );
        Container content = getContentPane();

        double gap = 10.0;
        double pre = TableLayout.PREFERRED;
        // Gaps of 10 surround four component columns: the label, a filling column for the field,
        // and two preferred columns for the buttons.
        double[] columns = new double[]{gap, pre, gap, TableLayout.FILL, gap, pre, gap, pre, gap};
        double[] rows = new double[]{
            gap, pre, gap, // suchen:
            pre, gap, // forward
            pre, gap, // backward
            pre, gap, // Case sensitive
            pre, gap, // search close
            pre};// Found message

        content.setLayout( new TableLayout( columns, rows ) );
        String suchen = HelpDeskClient.getTranslation( "Suchen" );

        setTitle( suchen );

        text = new JTextField( lastSearch, 20 );
        JLabel label = new JLabel( suchen + ":" );
        label.setLabelFor( text );
        content.add( label, "1,1" );
        // Spans columns 3 to 7 of row 1, so the field covers the fill column and both button
        // columns.
        content.add( text, "3,1,7,1" );

        // Every insert, remove or attribute change fires an incremental-search event, including
        // changes made with setText.
        text.getDocument().addDocumentListener( new DocumentListener() {

            public void changedUpdate( DocumentEvent e ) {
                fireSearchTextChanged();
            }

            public void insertUpdate( DocumentEvent e ) {
                fireSearchTextChanged();
            }

            public void removeUpdate( DocumentEvent e ) {
                fireSearchTextChanged();
            }
        } );

        ButtonGroup group = new ButtonGroup();
        forward = new JRadioButton( HelpDeskClient.getTranslation( "Forward" ) );
        forward.setSelected( true );
        content.add( forward, "1,3,7,1" );
        group.add( forward );
        backward = new JRadioButton( HelpDeskClient.getTranslation( "Backward" ) );
        content.add( backward, "1,5,7,1" );
        group.add( backward );

        caseSensitive = new JCheckBox( HelpDeskClient.getTranslation( "CaseSensitive" ) );
        content.add( caseSensitive, "1,7,7,1" );

        search = new JButton( HelpDeskClient.getTranslation( "Weitersuchen" ) );
        content.add( search, "5,9" );
        // Pressing Enter in the dialog triggers the search button.
        getRootPane().setDefaultButton( search );
        search.addActionListener( this );
        close = new JButton( HelpDeskClient.getTranslation( "Schlie\u00dfen" ) );
        content.add( close, "7,9" );
        close.addActionListener( this );

        // Escape reaches actionPerformed with the root pane as its source, and that closes the
        // dialog.
        getRootPane().registerKeyboardAction( this,
                                              KeyStroke.getKeyStroke( KeyEvent.VK_ESCAPE, 0 ),
                                              JComponent.WHEN_IN_FOCUSED_WINDOW );

        // A space instead of empty text gives the label a text height when pack sizes the dialog.
        status = new JLabel( " " );
        content.add( status, "1,11,7,1" );

        pack();
        // Runs after pack so the dialog's final size is known when it is positioned.
        SizesAndPositionFunctions.setRelativeLocation( parent, this );
    }

    /** Add an ActionListener.
     */
    public void addActionListener( ActionListener l ) {
        listenerList.add( ActionListener.class, l );
    }

    /** Get the text to search for.
     */
    public String getText() {
        // The returned text also becomes the prefill for dialogs created later.
        lastSearch = text.getText();
        return lastSearch;
    }

    /** Get the input component.
     * @return the JTextField where the search text is entered.
     */
    protected Component getInputComponent() {
        return text;
    }

    /** Get the direction of the search.
     * @return if search direction is forward.
     */
    public boolean isForwardSearch() {
        return forward.isSelected();
    }

    /** Get the case sensitive flag.
     * @return if the search should be case sensitive.
     */
    public boolean isCaseSensitive() {
        return caseSensitive.isSelected();
    }

    /** Update the label to show found/not found status.
     * @param found Set to true if text was found.
     */
    public void setFoundStatus( boolean found ) {
        if( found ) {
            status.setText( "" );
        } else {
            status.setText( HelpDeskClient.getTranslation( "StringNotFound" ) );
        }
    }

    /** React on events from the buttons of this dialog.
     */
    public void actionPerformed( ActionEvent ev ) {
        Object source = ev.getSource();
        // The root pane is the source of the Escape action registered in initGui.
        if( source == close || source == getRootPane() ) {
            // dispose if close is pressed or <ESCAPE> in the dialog.
            dispose();
        } else if( source == search ) {
            fireActionEvent( ev ); // inform listeners if search is pressed
        }
    }

    private void fireActionEvent( ActionEvent ev ) {
        Object[] listeners = listenerList.getListenerList();
        // EventListenerList stores class and listener pairs side by side, so the loop steps by two
        // from the end, and the most recently added listener is notified first.
        for( int i = listeners.length - 2; i >= 0; i -= 2 ) {
            if( listeners[i] == ActionListener.class ) {
                ( (ActionListener)listeners[i + 1] ).actionPerformed( ev );
            }
        }
    }

    private void fireSearchTextChanged() {
        // The source is the dialog itself, so a listener can read the search options from the
        // event source.
        fireActionEvent( new ActionEvent( this, ActionEvent.ACTION_PERFORMED,
                                          INCREMENTAL_SEARCH ) );
    }

}
