/*
 * Configuration panel for the columns of the user order list. The left JList holds the chosen
 * columns in display order, and the right side has a checkbox for each of 19 optional columns;
 * ticking or unticking one appends or removes its column in that list. Up and down buttons reorder
 * the list, with the first entry pinned. The column string and a show-processor flag are read from
 * addon config keys "UserColumns" and "ShowBearb" on construction, compared in changes() and
 * written back by saveConfiguration() to the addon config and the database row.
 */
package com.inet.helpdesk.dialogs.subdlgs;

import com.inet.helpdesk.components.SharedListModel;
import com.inet.helpdesk.core.provider.ResourceCache;
import com.inet.helpdesk.db.DataObject;
import com.inet.helpdesk.dialogs.orderdata.inquiry.InquiryColumnDefinitions;
import com.inet.helpdesk.shared.util.UtilityFunctions;
import com.inet.helpdesk.util.CommandHandler;
import com.inet.helpdesk.util.UtilFunctions;

import inet.HelpDeskClient;

import info.clearthought.layout.TableLayout;

import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.sql.ResultSet;
import java.util.Properties;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class AnfragenListeKonfiguration extends JPanel implements ListSelectionListener
{

    private static final long serialVersionUID = 1L;

    /**
     * Columns are the list (FILL), a 10px gap, the button column (PREFERRED), a 40px gap and the
     * checkbox column (FILL); -1 and -2 are TableLayout's FILL and PREFERRED.
     */
    static final double[] COLUMNS_CONFIG = {-1.0, 10.0, -2.0, 40.0, -1.0};

    /**
     * 41 rows: preferred rows at even indexes 0 to 36 for the 19 optional-column checkboxes,
     * separated by 5px gaps, then a FILL row at 38 and the show-processor checkbox in the last
     * row, 40.
     */
    static final double[] ROWS_CONFIG = {-2.0, 5.0, -2.0, 5.0, -2.0, 5.0, -2.0, 5.0, -2.0, 5.0, -2.0, 5.0, -2.0, 5.0,
        -2.0, 5.0, -2.0, 5.0, -2.0, 5.0, -2.0, 5.0, -2.0, 5.0, -2.0, 5.0, -2.0, 5.0, -2.0, 5.0, -2.0, 5.0, -2.0, 5.0,
        -2.0, 5.0, -2.0, 5.0, -1.0, 5.0, -2.0};

    static final double[] CENTER_COLUMNS = {-2.0};

    /**
     * Fill rows above and below center the up button (row 1) and the down button (row 3)
     * vertically, 10px apart.
     */
    static final double[] CENTER_ROWS = {-1.0, -2.0, 10.0, -2.0, -1.0};

    /**
     * Entry i wraps allColumns[i + 3], so allColumns needs at least 22 entries.
     */
    private OptinalTableColumn[] optColumns = new OptinalTableColumn[19];

    private DataObject[] allColumns;

    private JCheckBox showProcessor;

    private JList liste;

    /**
     * Backing model of liste, kept in display order; the checkboxes add and remove entries here.
     */
    private SharedListModel selectedColumns;

    private JButton upBtn, downBtn;

    private HelpDeskClient instance;

    public AnfragenListeKonfiguration( HelpDeskClient instance )
    {
        super( new TableLayout( COLUMNS_CONFIG, ROWS_CONFIG ) );
        this.instance = instance;
        setBorder( UtilFunctions.DIALOG_CENTER_BORDER );
        liste = new JList( selectedColumns = new SharedListModel( new Vector<Object>() ) );
        liste.setBorder( UtilFunctions.EMPTY_TREE_BORDER );
        liste.setSelectionMode( ListSelectionModel.SINGLE_SELECTION );
        allColumns = InquiryColumnDefinitions.getUserOrdersDefinitionColumns( instance );
        for( int i = 0; i < optColumns.length; i++ )
        {
            optColumns[i] = new OptinalTableColumn( allColumns[i + 3] ); // die ersten 3 sind nicht waehlbar
            // Checkbox i goes into row i * 2, so the last one, i = 18, sits in row 36.
            add( optColumns[i], ( "4," + ( i * 2 ) ) );
        }
        showProcessor = new JCheckBox( HelpDeskClient.getTranslation( "BearbAnzeigen" ) );
        add( showProcessor, "4," + ( ROWS_CONFIG.length - 1 ) );
        JPanel centerButtonPanel = new JPanel( new TableLayout( CENTER_COLUMNS, CENTER_ROWS ) );
        centerButtonPanel.add( upBtn = new JButton( ResourceCache.getResourceImage( "oben.gif" ) ), "0,1" );
        upBtn.addActionListener( new AbstractAction()
        {

            private static final long serialVersionUID = 1L;

            public void actionPerformed( ActionEvent e )
            {
                moveUp();
            }
        } );
        centerButtonPanel.add( downBtn = new JButton( ResourceCache.getResourceImage( "unten.gif" ) ), "0,3" );
        downBtn.addActionListener( new AbstractAction()
        {

            private static final long serialVersionUID = 1L;

            public void actionPerformed( ActionEvent e )
            {
                moveDown();
            }
        } );
        add( centerButtonPanel, "2,0,2," + ( ROWS_CONFIG.length - 1 ) );
        add( new JScrollPane( liste ), "0,0,0," + ( ROWS_CONFIG.length - 1 ) );
        // zuletzt gewaehlte Konfiguration setzen
        setConfiguration( instance.getAddonConfig().getProperty( "UserColumns", "0,1,3,2,5,4" ) );
        showProcessor.setSelected( "true".equals( instance.getAddonConfig().getProperty( "ShowBearb" ) ) );

        // Added after setConfiguration, so the selections made while restoring the configuration
        // do not call resetButtons.
        liste.addListSelectionListener( this );
        liste.getSelectionModel().setSelectionInterval( 0, 0 );
    }

    public void valueChanged( ListSelectionEvent evt )
    {
        resetButtons();
    }

    /**
     * Reports unsaved edits: a differing show-processor flag, or a column string that differs from
     * the stored one (default "0,1,3,2,5,4"), which includes a pure reorder.
     */
    public boolean changes()
    {
        if( instance.getAddonConfig() != null )
        {
            if( showProcessor.isSelected() != "true".equals( instance.getAddonConfig().getProperty( "ShowBearb" ) ) )
                return true;
        }
        String compare = instance.getAddonConfig().getProperty( "UserColumns", "0,1,3,2,5,4" );
        return !compare.equals( getConfig() );
    }

    /**
     * Joins the keys of the listed columns with commas in list order; it expects at least one
     * entry.
     */
    private String getConfig()
    {
        StringBuilder buf = new StringBuilder();
        buf.append( ( (DataObject)selectedColumns.elementAt( 0 ) ).key );
        for( int i = 1; i < selectedColumns.size(); i++ )
        {
            buf.append( ',' ).append( ( (DataObject)selectedColumns.elementAt( i ) ).key );
        }
        return buf.toString();
    }

    public void saveConfiguration()
    {
        // SPEICHERN
        String value = getConfig();
        // The new values are put into the Properties returned by getAddonConfig before the
        // database write.
        Properties props = instance.getAddonConfig();
        props.setProperty( "UserColumns", value );
        props.setProperty( "ShowBearb", String.valueOf( showProcessor.isSelected() ) );

        String command = "Optionen";
        CommandHandler.StatementWrapper st = null;
        ResultSet rs = null;
        try
        {
            // The first row of the Optionen result is updated in place, with its Config column set
            // to the encoded properties, so the statement must yield an updatable result.
            st = instance.getCommandHandler().getStatement( "HDS", true );
            rs = st.executeQueryCommand( command );
            rs.next();
            rs.updateString( "Config", new String( UtilityFunctions.getEncodedBytesFromProperties( props ) ) );
            rs.updateRow();
        }
        catch( Exception ex )
        {
            // Failures are only logged, and the caller gets no signal.
            HelpDeskClient.stacktraceOut( ex, "Config", instance );
        }
        finally
        {
            // Close errors are swallowed, including when st or rs was never assigned because an
            // earlier step threw.
            try
            {
                rs.close();
            }
            catch( Throwable e )
            {
            }
            try
            {
                st.close();
            }
            catch( Throwable e )
            {
            }
        }
    }

    private void setConfiguration( String config )
    {
        // Values above 2 tick checkbox value - 3, whose listener appends that column, while 0 to 2
        // are appended directly, so the list follows the string's order. With "0,1,3,2,5,4",
        // columns 0 and 1 are added first, then checkbox 0 adds column 3, then column 2 is added,
        // then checkboxes 2 and 1 add columns 5 and 4.
        final int[] selectedKeys = UtilFunctions.konvertKommaSeperatedStringToIntArray( config );
        for( int i = 0; i < selectedKeys.length; i++ )
        {
            int value = selectedKeys[i];
            if( value > 2 )
            {
                // bis 2 sind die Elemente nicht waehlbar
                optColumns[value - 3].setSelected( true );
            }
            else
            {
                selectedColumns.addElement( allColumns[value] );
            }
        }
    }

    private void moveUp()
    {
        // Enabled only for selections above 1, so nothing is ever moved into index 0.
        int index = liste.getSelectedIndex();
        Object obj = selectedColumns.remove( index );
        index--;
        selectedColumns.insertElementAt( obj, index );
        liste.getSelectionModel().setSelectionInterval( index, index );
    }

    private void moveDown()
    {
        // Enabled only when the selection is neither the first nor the last entry, so index + 1
        // stays in range.
        int index = liste.getSelectedIndex();
        Object obj = selectedColumns.remove( index );
        index++;
        selectedColumns.insertElementAt( obj, index );
        liste.getSelectionModel().setSelectionInterval( index, index );
    }

    private void resetButtons()
    {
        int anzahl = selectedColumns.getSize();
        int selection = liste.getSelectedIndex();
        // With no selection or the first entry selected, both buttons are disabled, which keeps
        // entry 0 fixed. With 6 entries, index 1 allows only down, index 5 only up and index 3
        // both.
        if( selection < 1 )
        {
            upBtn.setEnabled( false );
            downBtn.setEnabled( false );
        }
        else
        {
            upBtn.setEnabled( selection > 1 );
            downBtn.setEnabled( selection < anzahl - 1 );
        }
    }

    /**
     * Checkbox for one selectable column that keeps selectedColumns in step with its state.
     */
    private class OptinalTableColumn extends JCheckBox implements ItemListener
    {

        private static final long serialVersionUID = 1L;

        private DataObject dao;

        public OptinalTableColumn( DataObject dao )
        {
            super( dao.toString() );
            this.dao = dao;
            addItemListener( this );
        }

        public void itemStateChanged( ItemEvent evt )
        {
            int index;
            if( evt.getStateChange() == ItemEvent.SELECTED )
            {
                // A newly ticked column goes to the end of the list and is selected there.
                selectedColumns.addElement( dao );
                index = selectedColumns.size() - 1;
                liste.getSelectionModel().setSelectionInterval( index, index );
            }
            else
            {
                // Unticking removes the entry wherever it has been moved to.
                selectedColumns.removeElement( dao );
            }
        }
    }

}
