/*
 * Lets the user browse, create, edit, delete, search and print location entries. The entries are
 * listed beside a form with four fields: info, priority, address and values. The DataEditHandler
 * built in initDialog owns the list, the field bindings and the relativePosition array that the
 * controller uses for move-button state, and it calls back into this dialog through isAllowed and
 * notice. Every save or delete goes through saveInternal, which sends a CustomerDataSet to the
 * server over a JSON-RPC proxy and, on success, updates the client cache and the form. Renames
 * only set needsSorting, so re-sorting waits until the dialog acts again, closes or is not
 * showing.
 */
package com.inet.helpdesk.dialogs;

import com.inet.guilib.AsyncWorker;
import com.inet.guilib.LockPane;
import com.inet.helpdesk.components.SharedListModel;
import com.inet.helpdesk.core.provider.ResourceCache;
import com.inet.helpdesk.db.CachedDataDisposer;
import com.inet.helpdesk.db.DataEditHandler;
import com.inet.helpdesk.db.DataObject;
import com.inet.helpdesk.db.DatabaseColumnDefinitions;
import com.inet.helpdesk.db.DbFieldValues;
import com.inet.helpdesk.dialogs.orderdata.model.CustomerModel;
import com.inet.helpdesk.dialogs.reports.ReportWindow;
import com.inet.helpdesk.dialogs.subdlgs.FieldsSearch;
import com.inet.helpdesk.dialogs.subdlgs.NewEntryInputBox;
import com.inet.helpdesk.shared.communication.CustomerDataAccess;
import com.inet.helpdesk.shared.model.CustomerDataSet;
import com.inet.helpdesk.util.ChangePermission;
import com.inet.helpdesk.util.CommandHandler;
import com.inet.helpdesk.util.UtilFunctions;
import com.inet.jj.cli.JJResultSet;

import inet.HelpDeskClient;

import info.clearthought.layout.TableLayout;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.util.Vector;

import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSplitPane;

/**
 * Dialog zum verwalten der Gebäudedefinitionen.
 */
public class DefinitionOrte extends HelpDeskDialog implements ChangePermission
{

    private static final long serialVersionUID = 1L;

    /**
     * Column widths for rightPanel: a 10-pixel gap, a preferred-width label column (index 1),
     * another 10-pixel gap and a filling editor column (index 3), matching the "1,r" and "3,r"
     * constraints used in initDialog.
     */
    static final double[] COLUMNS = new double[] { 10, TableLayout.PREFERRED, 10, TableLayout.FILL };

    /**
     * Nine rows: info at 0, priority at 2, address spanning 4 to 5 and values spanning 7 to 8; the
     * FILL rows 5 and 8 give the two multi-row editors the remaining height, with 10-pixel gaps
     * between blocks.
     */
    static final double[] ROWS = new double[] { TableLayout.PREFERRED, 10, TableLayout.PREFERRED, 10, TableLayout.PREFERRED, TableLayout.FILL, 10, TableLayout.PREFERRED, TableLayout.FILL };

    /**
     * Field wrappers for the four editable columns, created in initDialog and bound to the data
     * handler; each supplies a left and a right component for the form.
     */
    private DbFieldValues info, adresse, anzeigen, prio;

    private JSplitPane horizontalSplit;

    private JPanel rightPanel;

    /**
     * The handler, the controller and getMoveButtonPositions all share this one array;
     * dialogActionImpl treats a first element of -1 as the first activation and does its one-time
     * setup then.
     */
    private int[] relativePosition = new int[] {-1,-1};

	/**
	 * Built lazily on the first popup event and reused afterwards.
	 */
	private JPopupMenu listPopup;

	/**
	 * Set by a RENAME notice and cleared by handleSorting, so a rename made while the dialog is
	 * visible is sorted later rather than at once.
	 */
	private boolean needsSorting = false;
    
    /**
     * Konstruktor
     * 
     * @param hdc Das Hauptprogramm
     * @param dlgName Der Rand Name des Dialogs
     */
    public DefinitionOrte( HelpDeskClient hdc, String dlgName )
    {
        // Default and possible buttons start equal; checkButtonConfig later narrows the possible
        // set for the entry named by opt_GebID.
        setDefaultButtons( 207 );
        setPossibleActions( getDefaultButtons() );

        init( hdc, dlgName, true );
        setBorder( UtilFunctions.DIALOG_CENTER_BORDER );
    }

    public void actionPerformed( ActionEvent evt )
    {
    }

    /**
     * initialisieren des Dialogs
     */
    public void initDialog()
    {
        // The class implements ChangePermission and is passed to the handler, which is keyed on
        // TBLGEB_MAIN_KEY and works on the ORT data of the cache.
        DataEditHandler dtaHndl = new DataEditHandler( getStartClass(), CachedDataDisposer.ORT, TBLGEB_MAIN_KEY, this, this );
        setInternDataHandler( dtaHndl );
        
        // The array itself is passed, not a copy, so values the handler writes are what
        // setMoveButtonState and getMoveButtonPositions read.
        getInternDataHandler().setPositionArray( relativePosition );
        getInternDataHandler().getList().addMouseListener( getPopupListener() );
        
        rightPanel = new JPanel( new TableLayout( COLUMNS, ROWS ) );

        // Each field comes from the main tab panel bound to the internal handler, so the handler
        // can read, set and reset its value; the left component goes to column 1 and the right one
        // to column 3.
        info = getStartClass().getMainTabPanel().getDataField( TBLGEB_INFO, 1, 0, getInternDataHandler() );
        String layoutLeft = "1,0"; //$NON-NLS-1$
        String layoutRight = "3,0"; //$NON-NLS-1$
        rightPanel.add( info.getLeftComponent(), layoutLeft );
        rightPanel.add( info.getRightComponent(), layoutRight );

        prio = getStartClass().getMainTabPanel().getDataField( TBLGEB_PRIO, 8, 0, getInternDataHandler() );
        layoutLeft = "1,2"; //$NON-NLS-1$
        layoutRight = "3,2"; //$NON-NLS-1$
        rightPanel.add( prio.getLeftComponent(), layoutLeft );
        rightPanel.add( prio.getRightComponent(), layoutRight );

        adresse = getStartClass().getMainTabPanel().getDataField( TBLGEB_ADRESSE, 2, 0, getInternDataHandler() );
        layoutLeft = "1,4"; //$NON-NLS-1$
        // TableLayout's "col1,row1,col2,row2" form makes the address editor span rows 4 to 5, so
        // it grows into FILL row 5.
        layoutRight = "3,4,3,5"; //$NON-NLS-1$
        rightPanel.add( adresse.getLeftComponent(), layoutLeft );
        rightPanel.add( adresse.getRightComponent(), layoutRight );

        anzeigen = getStartClass().getMainTabPanel().getDataField( TBLGEB_WERTE, 2, 0, getInternDataHandler() );
        layoutLeft = "1,7"; //$NON-NLS-1$
        // Spans rows 7 to 8 the same way; dialogActionImpl shows or hides this field by a system
        // property.
        layoutRight = "3,7,3,8"; //$NON-NLS-1$
        rightPanel.add( anzeigen.getLeftComponent(), layoutLeft );
        rightPanel.add( anzeigen.getRightComponent(), layoutRight );

        horizontalSplit = new JSplitPane();
        horizontalSplit.add( getInternDataHandler().getListScrollPane(), JSplitPane.LEFT );
        horizontalSplit.add( rightPanel, JSplitPane.RIGHT );
        // On resize, a quarter of the extra width goes to the list and three quarters to the form.
        horizontalSplit.setResizeWeight( 0.25 );

        add( BorderLayout.CENTER, horizontalSplit );
        
        // Undone in handleDialogClose by removeFromTimeProcess.
        getStartClass().getMainTabPanel().addToTimeProcess( this );
    }

    public void dialogActionImpl( int typ )
    {
        // typ 0 refreshes the priority choices and the button state; any other typ resolves
        // unsaved edits through isAllowed(MOVE) and then applies a deferred sort.
        if( typ == 0 )
        {
            CachedDataDisposer cache = getStartClass().getDataCache();
            Vector<DataObject> vec = cache.getData( CachedDataDisposer.PRIORITAET, false ).getDataVector();
            JComboBox prioCombo = ((JComboBox)prio.getRightComponent());
            // An existing SharedListModel is refilled; otherwise a new one is built with the
            // not-defined value prepended as its default at index 0, so three priorities give a
            // four-item model.
            if(prioCombo.getModel() instanceof SharedListModel) {
            	SharedListModel slm = (SharedListModel)prioCombo.getModel();
            	slm.resetData( vec, true );
            } else {
            	Vector<DataObject> data = new Vector<DataObject>(); 
            	data.addElement( getNotDefinedValue() );
                for( int i = 0; i < vec.size(); i++ )
                {
                    data.addElement( vec.elementAt( i ) );
                }
                SharedListModel slm = new SharedListModel(data);
                slm.setDefaultObject( data.elementAt(0) );
                prioCombo.setModel( slm );
            }
            // State 0 when opt_PrioSelection equals 1, else 2, which includes the fallback -1.
            prio.setState( getStartClass().getSystemPropertyInt( "opt_PrioSelection", -1 ) == 1 ? 0 : 2 ); //$NON-NLS-1$
            // The values field shows only for a positive ySety19; the fallback -1 hides it.
            anzeigen.setVisible( getStartClass().getSystemPropertyInt( "ySety19", -1 ) > 0 ); //$NON-NLS-1$

            // First activation: place the divider, select the preset object or else row 0, focus
            // the list and apply all possible buttons. Later activations only recheck the button
            // rule for the current entry.
            if( relativePosition[0] == -1 )
            {
                horizontalSplit.setDividerLocation( 0.33 );
                if( getDataObject() != null )
                {
                    getInternDataHandler().moveTo( getDataObject() );
                }
                else
                {
                    getInternDataHandler().moveTo( 0 );
                }

                getInternDataHandler().getList().requestFocusInWindow();

                getController().setButtonState( getPossibleActions() );
            }
            else
            {
                checkButtonConfig();
            }
        }
        else
        {
            // With unsaved changes this prompts to save or discard them before the deferred sort
            // below.
            isAllowed( MOVE );
            if( needsSorting ) handleSorting( true );
        }
    }

    /**
     * Diese Mehtode bestimmt welche Buttens zur Verfügung stehen. Im Moment geht es nur um den Löschen Button der ausgegraut wird wenn ein
     * Gebäude gewählt wurde welches das Standard Gebäude ist.
     */
    private void checkButtonConfig()
    {
        
        // When the current key equals opt_GebID, the possible set becomes 203, which is 207 with
        // the bit of value 4 cleared, the bit that handlePopupEvent and notice test. Example: key
        // 5 with opt_GebID 5 gives 203, key 6 gives 207.
        Number loadedgeb = (Number)getInternDataHandler().getCurrentKey();
        if( getStartClass().getSystemPropertyInt( "opt_GebID", -1 ) == loadedgeb.intValue() ) setPossibleActions( 203 ); //$NON-NLS-1$
        else setPossibleActions( getDefaultButtons() );

        getController().setButtonState( getPossibleActions() );
    }

    /**
     * Rückgängig machen der noch nicht gespeicherten Änderungen.
     */
    private void resetChanges()
    {
        // An edited name is held in the display string while the value string keeps the saved one,
        // so copying the value back restores the name; the handler then resets the bound fields.
        DataObject dao = getDataObject();
        if( !dao.getDisplayString().equals( dao.getValueString() ) ) dao.setDisplayString( dao.getValueString() );
        getInternDataHandler().reset();
    }

    /**
     * gibt an ob Änderungen am Dialog vorgenommen wurden
     * @return true wenn die Eingabe Felder nicht identisch mit den in der DB gespeicherten Werten sind
     */
    public boolean changes()
    {
        // No current object means no changes; otherwise a difference between display and value
        // strings, or any field change the handler reports, counts as a change.
        DataObject dao = getDataObject();
        if( dao == null ) return false;
        boolean nameChange = dao.getDisplayString().equals( dao.getValueString() );

        return !nameChange || getInternDataHandler().isChanged();
    }

    /**
     * Methode welche von den Neu-Button aufgerufen wird
     */
    public void neu()
    {
        // Pending edits to the current entry are offered for saving first; declining leaves them
        // unsaved.
        if( changes() )
        {
            if( JOptionPane.YES_OPTION == JOptionPane.showConfirmDialog( this, HelpDeskClient.getTranslation( "msgSave" ), HelpDeskClient.getTranslation( "Speichern" ), JOptionPane.YES_NO_OPTION ) ) //$NON-NLS-1$ //$NON-NLS-2$
                save();
        }

        DbFieldValues[] values = new DbFieldValues[1];
        // A temporary field, not bound to the handler, collects the new name; its label comes from
        // instance property xSetx1 and its length limit from the main key column.
        values[0] = getStartClass().getMainTabPanel().getDataField( DUMMY_NAME, 1, 0, null );
        values[0].setLabelText( getStartClass().getInstanceProperty( "xSetx1" ) ); //$NON-NLS-1$
        NewEntryInputBox nib = new NewEntryInputBox( getController().getDialog(), values, DatabaseColumnDefinitions.getMaxLength( TBLGEB_MAIN_KEY ) );

        // Nothing is created if the input box is cancelled or isUniqueEntry rejects the name.
        if( nib.isOk() && isUniqueEntry( values[0].getStringValue() ) )
        {
            // The new object gets KEY_UNDEFINED as its key and an empty value string, so changes()
            // reports a name change until a save succeeds.
            selectValue( new DataObject( KEY_UNDEFINED, values[0].getStringValue(), 3, null ) );
            getDataObject().setIcon( ResourceCache.getResourceImage( "folder_open_16.gif" ), ResourceCache.getResourceImage( "folder_closed_16.gif" ) ); //$NON-NLS-1$ //$NON-NLS-2$
            getDataObject().setValueString( "" ); //$NON-NLS-1$
            getInternDataHandler().addItem( getDataObject() );
            
            // Sorted at once so the new entry takes its place in the list before the move buttons
            // are refreshed.
            handleSorting( true );
            getController().setMoveButtonState( relativePosition );
            
            // Saved immediately, so the new entry reaches the server without a separate Save
            // click.
            save();
        }
    }

    /**
     * Methode welche von den Speichern-Button aufgerufen wird
     */
    public void save()
    {
        saveInternal( false );
    }

    /**
     * call() builds and sends the data set; onFailure or onSuccess handles the outcome. delete is
     * true only when called from delete(boolean).
     */
    public void saveInternal( final boolean delete )
    {
        LockPane.callInPool( this, new AsyncWorker<CustomerDataSet,CustomerDataSet>()
        {

            @Override
            public CustomerDataSet call() throws Exception
            {

                // The name is taken from the display string, which holds the edited text, and the
                // four other values from the handler's bound fields.
                DataObject dao = getDataObject();
                CustomerDataSet customerData = new CustomerDataSet();
                customerData.setGebId( dao.getKeyValue() );
                customerData.setName( dao.getDisplayString() );
                customerData.setSlaPriority( getInternDataHandler().getField( TBLGEB_PRIO ).getIntValue() );
                customerData.setAddress( getInternDataHandler().getField( TBLGEB_ADRESSE ).getStringValue() );
                customerData.setValues( getInternDataHandler().getField( TBLGEB_WERTE ).getStringValue() );
                customerData.setComment( getInternDataHandler().getField( TBLGEB_INFO ).getStringValue() );
                customerData.setDeleted( delete );

                // The server's returned data set is passed to onSuccess and drives every update
                // there.
                CustomerDataAccess customerDataWriter = getStartClass().getJsonRpcClient().createRPCProxy( CustomerDataAccess.class );
                return customerDataWriter.updateCustomerData( customerData );
            }

            @Override
            public void onFailure( Throwable ex )
            {
                // Errors are logged and shown; the form keeps its edited state, so changes() still
                // reports it.
                HelpDeskClient.stacktraceOut( ex, "DefinitionOrte", getStartClass() ); //$NON-NLS-1$
                JOptionPane.showMessageDialog( DefinitionOrte.this, UtilFunctions.getMessageFromError( ex ), HelpDeskClient.getTranslation( "Fehler" ), JOptionPane.ERROR_MESSAGE ); //$NON-NLS-1$
            }

            @Override
            public void onSuccess( CustomerDataSet data )
            {
                DataObject dao = getDataObject();
                CustomerModel customer = null;
                CachedDataDisposer cache = getStartClass().getDataCache();
                cache.setInternChanges( String.valueOf( 2 ) );
                // A negative key marks an entry that is not yet stored: it takes the id the server
                // assigned and is saved into the handler's data under that key.
                if( dao.key < 0 )
                {
                    dao.key = data.getGebId();
                    getInternDataHandler().getDataHandler().saveDataObject( dao );
                }
                // The cached CustomerModel for the returned id receives the server's values,
                // deleted flag included.
                customer = (CustomerModel)cache.getCustomer( data.getGebId() );
                customer.setName( data.getName() );
                customer.setComment( data.getComment() );
                customer.setCustomerSpecificValues( data.getValues() );
                customer.setSlaPriority( data.getSlaPriority() );
                customer.setDeleted( data.isDeleted() );

                // For an entry that is not deleted, the value string takes the saved name so that
                // changes() no longer sees a rename, and the fields are reloaded from the reply
                // before the change flag is cleared; a deleted entry skips this.
                if( !data.isDeleted() )
                {
                    dao.setValueString( data.getName() );
                    try
                    {
                        getInternDataHandler().getField( TBLGEB_PRIO ).setValue( data.getSlaPriority() );
                        getInternDataHandler().getField( TBLGEB_ADRESSE ).setValue( data.getAddress() );
                        getInternDataHandler().getField( TBLGEB_WERTE ).setValue( data.getValues() );
                        getInternDataHandler().getField( TBLGEB_INFO ).setValue( data.getComment() );
                        getInternDataHandler().resetChangesFlag();
    
                    }
                    catch( Exception ex )
                    {
                        HelpDeskClient.stacktraceOut( ex, "DefinitionOrte", getStartClass() ); //$NON-NLS-1$
                    }
                }
            }
        } );
    }

    /**
     * Methode welche von den Löschen-Button aufgerufen wird
     */
    public void delete()
    {

        // The current object is taken from the list selection before any check.
        selectValue( getInternDataHandler().getList().getSelectedValue() );
        // A stored entry is checked with the GebaeudeLoeschen query, and any returned row blocks
        // deletion with an error message. An entry whose key is not above KEY_UNDEFINED is removed
        // without asking.
        if( getDataObject().key > KEY_UNDEFINED )
        {

            CommandHandler.PreparedStatementWrapper pst = null;
            JJResultSet rs = null;
            boolean delPosible = true;
            try
            {
                pst = getStartClass().getCommandHandler().getPreparedStatement( "HDS", "GebaeudeLoeschen", 1, false ); //$NON-NLS-1$ //$NON-NLS-2$
                pst.setInt( 1, getDataObject().key );
                rs = pst.executeQuery();
                if( rs.next() )
                {
                    JOptionPane.showMessageDialog( this, HelpDeskClient.getTranslation( "msgLoeschenGebUser" ), HelpDeskClient.getCombinedTranslation( "msgLoeschenTit", getStartClass().getDisplayNameForColumn( "xSetx1" ) ), JOptionPane.ERROR_MESSAGE ); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                    delPosible = false;
                }
            }
            catch( Exception ex )
            {
                // On a query error the exception is only logged and delPosible stays true, so the
                // flow goes on to the confirmation prompt.
                HelpDeskClient.stacktraceOut( ex, "DefinitionOrte", getStartClass() ); //$NON-NLS-1$
            }
            finally
            {
                // Each close has its own try, so a failure closing the result set does not skip
                // closing the statement; any Throwable here is ignored.
                try
                {
                    rs.close();
                }
                catch( Throwable e )
                {
                }
                try
                {
                    pst.close();
                }
                catch( Throwable e )
                {
                }
            }
            
            if( delPosible ) delete(false);
        }
        else delete( true );
        
    }

    /**
     * dontAsk skips the confirmation; it is true for entries that were never stored and for ESCAPE
     * on a new entry.
     */
    private void delete(boolean dontAsk) {
		if( dontAsk || JOptionPane.YES_OPTION == JOptionPane.showConfirmDialog( this, HelpDeskClient.getCombinedTranslation( "msgLoeschenDen", getStartClass().getDisplayNameForColumn( "xSetx1" ), getDataObject().getDisplayString() ), HelpDeskClient.getCombinedTranslation( "msgLoeschenTit", getStartClass().getDisplayNameForColumn( "xSetx1" ) ), JOptionPane.YES_NO_OPTION ) ) //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
        {
		    try
		    {
		        // The object is marked invalid and sent with the deleted flag, then removed from
		        // the model and the list, and the move buttons are refreshed.
		        getDataObject().setValid( false );
		        saveInternal( true );
		        getInternDataHandler().removeFromModelAndGui();
		        getController().setMoveButtonState( relativePosition );
		    }
		    catch( Exception er )
		    {
		        HelpDeskClient.stacktraceOut( er, "DefinitionOrte", getStartClass() ); //$NON-NLS-1$
		    }
		}
	}
    
    /**
     * Methode welche von den Drucken-Button aufgerufen wird
     */
    public void print()
    {
        // The report name is the client's report prefix plus GebaeudeListe.rpt; the window's
        // parent is the controller's dialog when a controller exists, else this panel.
        new ReportWindow( getStartClass().getReportPrefix() + "GebaeudeListe.rpt", getController() != null ? getController().getDialog() : this ); //$NON-NLS-1$
    }

    /**
     * Zeigt die Hilfe des Dialogs an
     */
    public void help()
    {
        getStartClass().showHelp( "optionsforplacesandcustomers", this ); //$NON-NLS-1$
    }

    /**
     * Behandelt das Schließen des Dialogs
     */
    public boolean handleDialogClose( boolean canceled, boolean orderChanges )
    {
    	// The handler is created in initDialog; without one there is nothing to save or release.
    	if(getInternDataHandler() == null) {
    		return true;
    	}
    	// Cancel discards pending edits; any other close saves them without asking.
    	if( changes() )
        {
            if( canceled ) resetChanges();
            else save();
        }
    	
    	// Undoes the registration from initDialog, then applies a deferred sort without triggering
    	// selection before the handler is closed.
    	getStartClass().getMainTabPanel().removeFromTimeProcess(this);
    	timeProcessPut(getStartClass().getMarkingList());
    	if( needsSorting ) handleSorting( false );
        
        getInternDataHandler().close();
    	
        return true;
    }
    
    protected void handleSorting( boolean triggerSelection )
	{
        // The flag is cleared first; triggerSelection is false only for the sort on close.
        needsSorting = false;
        getInternDataHandler().sort( true, triggerSelection );
	}

    public void handleReConnect()
    {
    }

    public void handleOtherCommand( String command )
    {
        // The search fields are info first and address last, with priority in the middle only when
        // it is not disabled: [info, prio, adresse] or [info, adresse]. The values field is not
        // searched, and other commands are only logged.
        if( "Suchen".equals( command ) ) //$NON-NLS-1$
        {
            DbFieldValues[] fields;
            if( prio.notIsDisabled() )
            {
                fields = new DbFieldValues[3];
                fields[1] = prio;
            }
            else
            {
                fields = new DbFieldValues[2];
            }
            fields[0] = info;
            fields[fields.length - 1] = adresse;
            new FieldsSearch( getStartClass(), this, fields, TBLGEB_MAIN_KEY, false );
        }
        else
        {
            HelpDeskClient.debugOut( this, "handleOtherCommand unkown: " + command, true ); //$NON-NLS-1$
        }
    }

    public void setValue( int index )
    {
        // Looks up the object at the given index in the handler's data and moves the selection to
        // it.
        DataObject dao = getInternDataHandler().getDataHandler().getDao( index );
        getInternDataHandler().moveTo( dao );
    }

    public void handlePopupEvent( MouseEvent me )
    {
        if( listPopup == null ) listPopup = getEditPopup();

        // The popup's component at index 2 is enabled only when the possible actions hold the bit
        // of value 4, so it is greyed while the set is 203.
        listPopup.getComponent( 2 ).setEnabled( ( getPossibleActions() & 4 ) != 0 );
        listPopup.show( me.getComponent(), me.getX(), me.getY() );
    }

    /**
     * Ein Dialog in welchen dieses Interface implementiert ist kann hiermit befragt werden ob Änderungen mit dem Handeln ausgeführt werden
     * dürfen
     * 
     * @param changeTyp Der Typ von Änderung welcher durchgeführt werden soll (Text Änderung, Objekt-änderung, Selektion Änderung)
     * @return Der Rückgabewert gibt an ob die Änderung stattfinden kann
     */
    public boolean isAllowed( int changeTyp )
    {
        // Only MOVE with unsaved changes prompts. Yes saves and returns false, No discards and
        // returns true, and closing the prompt returns false with the edits kept.
        if( changeTyp == MOVE && changes() )
        {
            int opt = JOptionPane.showConfirmDialog( this, HelpDeskClient.getTranslation( "msgSave" ), HelpDeskClient.getTranslation( "Speichern" ), JOptionPane.YES_NO_OPTION ); //$NON-NLS-1$ //$NON-NLS-2$
            if( opt == JOptionPane.YES_OPTION )
            {
                save();
                return false;
            }
            else if( opt == JOptionPane.NO_OPTION )
            {
                resetChanges();
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * Benachrichtigung das Änderungen stattgefunden haben
     * 
     * @param changeTyp Der Typ von Änderung welcher durchgeführt wurde (Text Änderung, Objekt-änderung, Selektion Änderung)
     */
    public void notice( int changeTyp, Object source )
    {
        // MOVE refreshes the move buttons. DATA_LOAD syncs the current object to the selection and
        // reapplies the button rule. ASK_FOR_DELETE deletes only when bit 4 is set. RENAME defers
        // sorting while the dialog is showing and sorts at once otherwise. ESCAPE on a
        // KEY_UNDEFINED entry removes it without asking.
        if( changeTyp == MOVE )
        {
            getController().setMoveButtonState( relativePosition );
        }
        else if( changeTyp == DATA_LOAD )
        {
            selectValue( getInternDataHandler().getList().getSelectedValue() );
            checkButtonConfig();
        }
        else if( changeTyp == ASK_FOR_DELETE )
        {
            if( ( getPossibleActions() & 4 ) > 0 ) delete();
        }
        else if( changeTyp == RENAME )
        {
            needsSorting = true;
            
            if( !isShowing() ) handleSorting( true );
        }
        else if( changeTyp == ESCAPE && getDataObject() != null && getDataObject().key == KEY_UNDEFINED )
        {
            delete(true);
        }
    }


    /**
     * Returns the shared array itself, so callers see the handler's later updates.
     */
    public int[] getMoveButtonPositions()
    {
        return relativePosition;
    }
}
