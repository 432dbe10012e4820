package com.inet.helpdesk.util;

import com.inet.helpdesk.components.RealtimeValidationPopup;
import com.inet.helpdesk.db.FormatInputVerifier;
import com.inet.looks.common.PlasticTableCellRenderer;

import inet.HelpDeskClient;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.text.DateFormat;
import java.text.Format;
import java.util.Calendar;
import java.util.Date;

import javax.swing.AbstractAction;
import javax.swing.InputMap;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JFormattedTextField;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.KeyStroke;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.JTextComponent;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

/**
 * Statische Methoden zur dynamischen anpassung von Komponenten an bestehende Inhalte.
 *
 * @hide
 */
public class ComponentAdjustment
{
    
    /**
     * Konstant um sicherzustellen, dass alle Felder ein Minimum an Weite besitzen.
     */
    public static final String SIZE_STRING = "Frau Dr. Leutheuser Schnarrenberger";

    /**
     * Cached pixel width from getMaxDateLength; -1 means not yet computed. Once positive, it is
     * returned for every later call, whatever component or format is passed then.
     */
    private static int dateLen = -1;

    /**
     * Cached pixel width from getMaxNumberLength, with the same rules as dateLen.
     */
    private static int numberLen = -1;


    /**
     * Registriert eine Tastenkombination, welche das Aktuelle Datum in das angegebene Textfled einf&uuml;gt.
     * 
     * @param textcmp das Feld wo das Datum angezeigt werden soll.
     */
    public static void registerCurrentDateKey( final JTextComponent textcmp )
    {
        // A null field gets no key binding.
        if( textcmp == null )
        {
            return;
        }
                
        // WHEN_FOCUSED makes F8 act only while this field itself has the focus.
        InputMap inputMap = textcmp.getInputMap( JComponent.WHEN_FOCUSED );
        inputMap.put( KeyStroke.getKeyStroke( KeyEvent.VK_F8, 0 ), "printCurrentDate" );
        textcmp.getActionMap().put( "printCurrentDate", new AbstractAction()
        {
            private static final long serialVersionUID = 1L;
            @Override
            public void actionPerformed( ActionEvent e )
            {
                // The date is taken in the medium style at the moment of the key press, not when
                // the key is registered.
                String formattedDate = HelpDeskClient.getFormatInstance( DateFormat.MEDIUM ).format( new Date() );
                // A BadLocationException from the insert is swallowed, and the text then stays as
                // it was.
                try
                {
                    // Editability is checked on each press, so a field made read-only after
                    // registration ignores F8.
                    if( ( textcmp != null ) && textcmp.isEditable() )
                    {
                        Document document = textcmp.getDocument();
                        // A non-empty selection is replaced by the date. Without a selection, the
                        // date is inserted at the caret and nothing is removed.
                        if( ( textcmp.getSelectedText() != null ) && ( textcmp.getSelectedText().length() > 0 ) )
                        {
                            textcmp.replaceSelection( formattedDate );
                        }
                        else
                        {
                            document.insertString( textcmp.getCaretPosition(), formattedDate, null );
                        }
                    }
                }
                catch( BadLocationException e1 )
                {
                }
            }
        } );
    }


    /**
     * Bestimmt ber&uuml;cksichtigt alle expandierten und sichbaren elemente des Baumes um die Gr&ouml;&szlig;e eines
     * Knotens festzustellen.
     * 
     * @param tree
     * @return Gr&ouml;sste Automatisch bestimmte Weite des Baumes
     */
    public static int[] calcTreeSize( JTree tree )
    {
        FontMetrics fontMetrics = tree.getFontMetrics( tree.getFont() );
        // Slots are [0] deepest level reached, [1] running child count, [2] widest label in pixels
        // at the deepest level, [3] current depth during the walk. Slot 3 starts at 1 and is 2
        // while the root is handled.
        int[] treedat = new int[] { 0, 1, 0, 1 };
        // The root and every child are cast to DefaultMutableTreeNode, so a model with other node
        // types throws ClassCastException.
        calcNodeStruktur( (DefaultMutableTreeNode)tree.getModel().getRoot(), treedat, fontMetrics );
        // After the walk the depth counter is back at its start value, so the slot is reused to
        // return the row height.
        treedat[3] = tree.getRowHeight();
        return treedat;
    }


    private static void calcNodeStruktur( DefaultMutableTreeNode node, int[] treeData, FontMetrics fontMetrics )
    {
        // Every entry raises the depth, and the decrement at the end restores it. Both must stay
        // paired, or slot 3 drifts.
        treeData[3]++;
        // Reaching a new deepest level resets the width, so slot 2 only holds labels measured at
        // the deepest level.
        if( treeData[3] > treeData[0] )
        {
            treeData[0] = treeData[3]; // Tiefe
            treeData[2] = 0; // Dieser Knoten ist tiefer
        }
        // Each node adds at most 20 to the count. For example, a node with 35 children adds 20.
        treeData[1] += node.getChildCount() > 20 ? 20 : node.getChildCount();
        for( int i = 0; i < node.getChildCount(); i++ )
        {
            DefaultMutableTreeNode childNode = (DefaultMutableTreeNode)node.getChildAt( i );
            if( treeData[0] == treeData[3] )
            {
                // Namen auf dieser Ebene sichbar
                Object userObject = childNode.getUserObject();
                if( userObject == null )
                {
                    // The continue also skips descending into this child's subtree.
                    continue;
                }
                String str = userObject.toString();
                int strLength = fontMetrics.stringWidth( str );
                if( strLength > treeData[2] )
                {
                    treeData[2] = strLength;
                }
            }
            // Descent stops once the count reaches 20, so large trees are only partly measured.
            // Leaf children are never entered.
            if( ( childNode.getChildCount() > 0 ) && ( treeData[1] < 20 ) )
            {
                calcNodeStruktur( childNode, treeData, fontMetrics );
            }

        }
        treeData[3]--;
    }


    /**
     * Zeigt alle Eintr&auml;ge des Ergebnisbaumes an
     *  
     */
    public static void expandAllTreeNodes( JTree ergTree )
    {
        setTreeState( ergTree, true, null );
    }


    /**
     * Versteckt alle Eintr&auml;ge des Ergebnisbaumes
     *  
     */
    public static void colapseAllTreeNodes( JTree ergTree )
    {
        TreePath selectionPath = ergTree.getSelectionPath();
        Object[] sel = null;
        // ermitteln ob alle Pfade bis zum Selektierten Pfad verborgen werden können oder nicht
        if( ( selectionPath != null ) && ( selectionPath.getPathCount() > 1 ) )
        {
            // Only "more than one" matters, so counting stops at the second expanded top-level
            // branch.
            int expandetCount = 0;
            DefaultMutableTreeNode root = (DefaultMutableTreeNode)ergTree.getModel().getRoot();
            for( int i = 0; i < root.getChildCount(); i++ )
            {
                DefaultMutableTreeNode node = (DefaultMutableTreeNode)root.getChildAt( i );
                if( node.getChildCount() > 0 )
                {
                    TreePath path = new TreePath( node.getPath() );
                    if( ergTree.isExpanded( path ) )
                    {
                        if( ++expandetCount > 1 )
                        {
                            break;
                        }
                    }
                }
            }
            // The selection path stays open only when more than one top-level branch is expanded.
            // With one or none, everything collapses, including the selected path.
            if( expandetCount > 1 )
            {
                sel = selectionPath.getPath();
            }
        }
        setTreeState( ergTree, false, sel );
    }


    private static void setTreeState( JTree ergTree, boolean expand, Object[] currentSelection )
    {
        // The root itself is never expanded or collapsed, only its descendants.
        DefaultMutableTreeNode root = (DefaultMutableTreeNode)ergTree.getModel().getRoot();
        for( int i = 0; i < root.getChildCount(); i++ )
        {
            setPathState( ergTree, (DefaultMutableTreeNode)root.getChildAt( i ), expand, currentSelection );
        }
    }


    /**
     * Children are handled before the node, so on collapse the inner branches are already closed
     * when their parent closes.
     */
    private static void setPathState( JTree ergTree, DefaultMutableTreeNode node, final boolean forcedExpandState,
                                      final Object[] currentSelection )
    {
        if( node.getChildCount() == 0 )
        {
            return;
        }
        for( int i = 0; i < node.getChildCount(); i++ )
        {
            DefaultMutableTreeNode childNode = (DefaultMutableTreeNode)node.getChildAt( i );
            setPathState( ergTree, childNode, forcedExpandState, currentSelection );
        }
        // Wenn die selektion zu schliessen nicht möglich ist müssen die Kinder sowieso schon geschlossen worden sein
        if( ( currentSelection != null ) && !forcedExpandState )
        {
            for( int i = 0; i < currentSelection.length; i++ )
            {
                // Comparison is by identity with the nodes of the selection path. Such a node
                // keeps its state, but its children were already processed above.
                if( currentSelection[i] == node )
                {
                    return;
                }
            }
        }
        TreePath path = new TreePath( node.getPath() );
        if( forcedExpandState )
        {
            if( !ergTree.isExpanded( path ) )
            {
                ergTree.expandPath( path );
            }
        }
        else
        {
            if( ergTree.isExpanded( path ) )
            {
                ergTree.collapsePath( path );
            }
        }
    }


    /**
     * Bestimmt die Längste Darstellung eines Datums und beachtet dabei die Schriftart in der die Komponente
     * dargestellt wird. <br>
     *  <br>
     * Achtung: Die Werte sind für ein Datum bzw. für die Zahl 2000000 genau so wie es vom Format beschrieben ist.
     * 
     * @param compo Komponente in welcher die Daten dargestellt werden sollen
     * @param format Datumsformat
     * @return PixelGr&ouml;&szlig;e wenn das Datum mit dem angegebenen Format in der Komponente dargestellt wird
     */
    public static int getMaxDateLength( JComponent compo, Format format )
    {
        if( dateLen > 0 )
        {
            return dateLen;
        }
        if( compo == null )
        {
            compo = new JTextField();
        }
        Calendar cal = Calendar.getInstance();
        // Calendar months are zero-based, so 10 is November. Day, month and hour all have two
        // digits. Seconds and milliseconds keep the current time, because set does not clear them.
        cal.set( 2000, 10, 30, 20, 33 );
        FontMetrics fontMetrics = compo.getFontMetrics( compo.getFont() );
        String str = format.format( cal.getTime() );
        // 10 pixels of padding are added. For example, 70 pixels of text give 80.
        dateLen = fontMetrics.stringWidth( str ) + 10;
        return dateLen;
    }


    /**
     * Bestimmt die PixelGr&ouml;&szlig;e einer Dezimalzahl bis maximal 2'000'000
     * 
     * @param compo Komponente in welcher die Daten dargestellt werden sollen
     * @param format
     * @return L&auml;ge der Zahl bei Beachtung der Schriftart
     */
    public static int getMaxNumberLength( JComponent compo, Format format )
    {
        if( numberLen > 0 )
        {
            return numberLen;
        }
        if( compo == null )
        {
            compo = new JTextField();
        }
        FontMetrics fontMetrics = compo.getFontMetrics( compo.getFont() );
        String str = format.format( new Integer( 2000000 ) );
        // The same 10-pixel padding as for dates applies, measured on 2000000 as the format writes
        // it.
        numberLen = fontMetrics.stringWidth( str ) + 10;
        return numberLen;
    }


    /**
     * Stellt ein Feld für die Bearbeitung eines Feldtypen zur Verfügung bei dem die unterschiedlichen Formattypen
     * berücksichtigt werden. (TIMESTAMP, DATE, TIME, LONG, INTEGER, DOUBLE ...)
     * 
     * @param format das Format welches das Anzuzeigende Objekt besitzt bzw. erhalten soll
     * @param defaultValue Default Wert
     * @param instance die Hauptanwendungsinstanz
     * @return ein Textfeld mit den angegeben Formatierungsstandarts.
     */
    public static JFormattedTextField getFormatedField( Format format, Object defaultValue, HelpDeskClient instance )
    {
        JFormattedTextField dropDateValue = new JFormattedTextField( format );
        // defaultValue only sizes the field and is never set as its value. It must be accepted by
        // format.format.
        setFieldLength( dropDateValue, format.format( defaultValue ) );
        new RealtimeValidationPopup( instance, dropDateValue, null );
        FormatInputVerifier inVerifi = new FormatInputVerifier( instance );
        dropDateValue.setInputVerifier( inVerifi );
        return dropDateValue;
    }


    /**
     * Bestimmt eine angemessene Breite für das übergebene Feld und stellt diese ein.
     * 
     * @param feld Feld welches die Size erhalten soll
     * @param showstr der Inhalt der später angezeigt wird
     */
    public static void setFieldLength( JComponent feld, String showstr )
    {
        FontMetrics fontMetrics = feld.getFontMetrics( feld.getFont() );
        int len = fontMetrics.stringWidth( showstr );
        Dimension dim = feld.getPreferredSize();
        // Only the width is derived, as text width plus 10. The height is kept from the current
        // preferred size. Minimum and preferred are both set, so a layout does not shrink the
        // field below its content.
        dim = new Dimension( 10 + len, dim.height );
        feld.setMinimumSize( dim );
        feld.setPreferredSize( dim );
    }


    /**
     * Liefert ein Optionsfeld mit vordefinierter Selektion.
     * 
     * @param value der Schl&uuml;ssel f&uuml;r die &uuml;bersetzte Beschriftung und das ActionCommand
     * @param checked ob default checked oder nicht
     * @param listener wird hinten angeh&auml;ngt
     * @return das bearbeitete CheckboxOptionsfeld
     */
    public static JCheckBoxMenuItem getMenuItem( String value, boolean checked, ActionListener listener )
    {
        JCheckBoxMenuItem cbmi = new JCheckBoxMenuItem( HelpDeskClient.getTranslation( value ) );
        // The action command is the untranslated key, so listeners can compare it independently of
        // the language.
        cbmi.setActionCommand( value );
        cbmi.setSelected( checked );
        cbmi.addActionListener( listener );
        return cbmi;
    }


    /**
     * Berechnet die bennötigte Weite einer Tabellen spalte,
     * 
     * @param txt
     * @return int
     */
    public static int calcTableColumnWidth( String txt )
    {
        // A new renderer per call supplies the header font. Width is text plus font size plus 10.
        // For example, 60 pixels at size 12 give 82.
        PlasticTableCellRenderer ptcr = new PlasticTableCellRenderer();
        Font headerFont = ptcr.getFont();
        return ptcr.getFontMetrics( headerFont ).stringWidth( txt ) + headerFont.getSize() + 10;
    }
}
