/*
 * Edits the list of service level agreement entries. A DataEditHandler provides the list on the
 * left of a split pane and feeds an SLADataTab on the right with the selected entry's fields. It
 * differs from the license dialog in setting up a drop-down field, using different button and
 * option masks and passing 1 as the new entry's third DataObject argument. Unsaved edits are
 * detected by comparing the display and value strings plus the handler's change flag, and moving
 * away from an edited entry prompts to save or discard. Renames defer a resort until the dialog is
 * left or closed, and a saved name change is reported into a Properties list by timeProcessPut.
 */
package com.inet.helpdesk.dialogs;

import com.inet.helpdesk.core.components.popup.PopupComp;
import com.inet.helpdesk.db.CachedDataDisposer;
import com.inet.helpdesk.db.Changeable;
import com.inet.helpdesk.db.DataEditHandler;
import com.inet.helpdesk.db.DataObject;
import com.inet.helpdesk.db.DbFieldDropDownBox;
import com.inet.helpdesk.db.DbFieldValues;
import com.inet.helpdesk.dialogs.reports.ReportWindow;
import com.inet.helpdesk.dialogs.subdlgs.NewEntryInputBox;
import com.inet.helpdesk.dialogs.subdlgs.SLADataTab;
import com.inet.helpdesk.util.ChangePermission;
import com.inet.helpdesk.util.UtilFunctions;

import inet.HelpDeskClient;

import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.util.Properties;

import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JSplitPane;

public class DefinitionSLA extends HelpDeskDialog implements ChangePermission
{

    private static final long serialVersionUID = 1L;

    private JSplitPane horizontalSplit;
    private SLADataTab rightPanel = null;

    /**
     * The same array object is given to the handler and to the controller's setMoveButtonState. A
     * first slot of -1 tells dialogActionImpl that the list has not been positioned yet.
     */
    private int[] relativePosition = { -1, -1 };

    private JPopupMenu listPopup;
    /**
     * Set by a RENAME notice while the dialog is showing, and cleared in handleSorting.
     */
    private boolean needsSorting = false;

    public DefinitionSLA( HelpDeskClient parent, String dlgName )
    {
        // The mask is set before init runs. 79 has bit 4 set, which the popup and the
        // ASK_FOR_DELETE notice require before deleting.
        setDefaultButtons( 79 );
        setPossibleActions( getDefaultButtons() );

        init( parent, dlgName, true );
        setBorder( UtilFunctions.DIALOG_CENTER_BORDER );
    }


    public void actionPerformed( ActionEvent evt )
    {
    }


    public void initDialog()
    {
        // Created before the right panel, because setFieldHandler and the getField lookup below
        // both depend on it.
        setInternDataHandler( new DataEditHandler( getStartClass(), CachedDataDisposer.GERAETE_SLA, TBLSLA_MAIN_KEY, this, this ) );
        getInternDataHandler().setPositionArray( relativePosition );
        getInternDataHandler().getList().addMouseListener( getPopupListener() );

        rightPanel = new SLADataTab( getStartClass(), this, true );
        rightPanel.setFieldHandler( getInternDataHandler() );
        // The TBLSLA_RES field is looked up from the handler, so it must already be registered by
        // SLADataTab, and the cast assumes it is a DbFieldDropDownBox. It gets default 0, may be
        // left empty and is editable. Its popup component is given that same default through
        // setRevertingObjectByFocusLost.
        final DbFieldDropDownBox resField = (DbFieldDropDownBox)getInternDataHandler().getField( TBLSLA_RES );
        resField.setDefault( 0 );
        resField.setAllowsEmpty( true );
        resField.setComponentState( 0 );
        resField.setEditable( true );
        ( (PopupComp)resField.getRightComponent() ).setRevertingObjectByFocusLost( resField.getDefault() );

        horizontalSplit = new JSplitPane();
        horizontalSplit.add( getInternDataHandler().getListScrollPane(), "left" );
        horizontalSplit.add( rightPanel, "right" );
        // Extra width on resize goes a quarter to the list and three quarters to the field panel.
        horizontalSplit.setResizeWeight( 0.25 );
        add( "Center", horizontalSplit );

        // Paired with removeFromTimeProcess in handleDialogClose.
        getStartClass().getMainTabPanel().addToTimeProcess( this );
    }


    /**
     * typ 0 acts as activation. The first time it places the divider at a third of the width,
     * selects the remembered DataObject or row 0, and focuses the list. Buttons are rechecked on
     * every activation. Other typ values run the MOVE save prompt and apply a deferred resort.
     */
    public void dialogActionImpl( int typ )
    {
        if( typ == 0 )
        {
            if( relativePosition[0] == -1 )
            {
                horizontalSplit.setDividerLocation( 0.33 );
                if( getDataObject() != null )
                    getInternDataHandler().moveTo( getDataObject() );
                else
                    getInternDataHandler().moveTo( 0 );
                getInternDataHandler().getList().requestFocusInWindow();
            }
            checkButtonConfig();
        }
        else
        {
            isAllowed( MOVE );
            if( needsSorting )
                handleSorting( true );
        }
    }


    /**
     * An empty list, a null key or key 0 switches to mask 73 (64+8+1). That mask lacks bit 4, so
     * the popup delete item is disabled and ASK_FOR_DELETE notices are ignored. A real key
     * restores the default mask.
     */
    private void checkButtonConfig()
    {
        Number loadedSla = null;
        if( getInternDataHandler().getItemCount() > 0 )
            loadedSla = (Number)getInternDataHandler().getCurrentKey();
        if( loadedSla != null && 0 != loadedSla.intValue() )
            setPossibleActions( getDefaultButtons() );
        else
            setPossibleActions( 73 );
        getController().setButtonState( getPossibleActions() );
    }


    /**
     * Reports a saved rename as option 1024 once, then clears the flag.
     */
    public void timeProcessPut( Properties list )
    {
        if( aktualisierungsChanges )
        {
            setOptionChange( list, 1024 );
            aktualisierungsChanges = false;
        }
    }


    /**
     * Restores the name from the value string and resets the handler's field edits, undoing
     * everything changes() detects. Requires a selected DataObject.
     */
    private void resetChanges()
    {
        DataObject dao = getDataObject();
        if( !dao.getDisplayString().equals( dao.getValueString() ) )
            dao.setDisplayString( dao.getValueString() );
        getInternDataHandler().reset();
    }


    /**
     * For example, display "ABD" with value "ABC" counts as an unsaved rename. No selection means
     * no changes.
     */
    public boolean changes()
    {
        if( getDataObject() == null )
            return false;
        return !getDataObject().getDisplayString().equals( getDataObject().getValueString() ) || getInternDataHandler().isChanged();
    }


    /**
     * Pending edits are saved before the input box opens. The name field comes from the TBLGER_SLA
     * data field and is labelled with the "SLA" translation.
     */
    public void neu()
    {
        if( changes() )
            save();

        DbFieldValues[] values = new DbFieldValues[1];
        values[0] = getStartClass().getMainTabPanel().getDataField( TBLGER_SLA, 1, 0, null );
        values[0].setLabelText( HelpDeskClient.getTranslation( "SLA" ) );

        NewEntryInputBox nib = new NewEntryInputBox( getController().getDialog(), values, 50 );
        if( nib.isOk() )
        {
            selectValue( new DataObject( KEY_UNDEFINED, values[0].getStringValue(), 1, null ) );
            // An empty value string makes the typed name differ from the value, so the save below
            // writes it as a rename.
            getDataObject().setValueString( "" );

            getInternDataHandler().addItem( getDataObject() );
            // Resorts with the new entry selected before saving, so the move buttons reflect its
            // sorted position.
            handleSorting( true );
            getController().setMoveButtonState( relativePosition );
            save();
        }
    }


    /**
     * A changed name is written to TBLSLA_MAIN_KEY[2] and then copied into the value string so
     * changes() sees it as saved. Other field edits are committed next, and the rename flag is
     * raised only after that succeeds. Exceptions are logged, not rethrown.
     */
    public void save()
    {
        try
        {
            boolean newDiaplayName = !getDataObject().getDisplayString().equals( getDataObject().getValueString() );
            if( newDiaplayName )
            {
                getInternDataHandler().updateObject( TBLSLA_MAIN_KEY[2], getDataObject().getDisplayString() );
                getDataObject().setValueString( getDataObject().getDisplayString() );
            }

            getInternDataHandler().updateChanges();

            if( newDiaplayName )
                aktualisierungsChanges = true;
        } catch( Exception er )
        {
            HelpDeskClient.stacktraceOut( er, "DefinitionSLA", getStartClass() );
        }
    }


    /**
     * The list's current entry is selected before the prompt, and buttons are rechecked afterwards
     * in case the list became empty.
     */
    public void delete()
    {
        selectValue( getInternDataHandler().getList().getSelectedValue() );
        delete( false );
        checkButtonConfig();
    }


    /**
     * With dontAsk the confirmation is skipped, as on ESCAPE from a not-yet-saved entry. The entry
     * is marked invalid before loeschen runs.
     */
    private void delete( boolean dontAsk )
    {
        if( dontAsk || JOptionPane.YES_OPTION == JOptionPane.showConfirmDialog(
                this,
                HelpDeskClient.getCombinedTranslation( "msgLoeschenDie", HelpDeskClient.getTranslation( "SLA" ), getDataObject()
                        .getDisplayString() ), HelpDeskClient.getCombinedTranslation( "msgLoeschenTit", HelpDeskClient
                        .getTranslation( "SLA" ) ), JOptionPane.YES_NO_OPTION ) )
        {
            try
            {
                getDataObject().setValid( false );

                getInternDataHandler().loeschen();
                getController().setMoveButtonState( relativePosition );
            } catch( Exception er )
            {
                HelpDeskClient.stacktraceOut( er, "DefinitionSLA", getStartClass() );
            }
        }
    }


    public void print()
    {
        // Parented to the controller's dialog when a controller exists, otherwise to this panel.
        new ReportWindow( getStartClass().getReportPrefix() + "SLAs.rpt", getController() != null ? getController().getDialog() : this );
    }


    public void help()
    {
        getStartClass().showHelp( "inventorysettingsserviceagreementtab", this );
    }


    /**
     * Cancel discards edits and any other close saves them. It then deregisters from time
     * processing, flushes a pending rename into the marking list and resorts without reselecting
     * before closing the handler. Always returns true.
     */
    public boolean handleDialogClose( boolean bCancel, boolean bInternAction )
    {
        if( getInternDataHandler() != null )
        {
            if( changes() )
            {
                if( bCancel )
                    resetChanges();
                else
                    save();
            }

            getStartClass().getMainTabPanel().removeFromTimeProcess( this );
            if( aktualisierungsChanges )
                timeProcessPut( getStartClass().getMarkingList() );
            if( needsSorting )
                handleSorting( false );

            getInternDataHandler().close();
        }

        return true;
    }


    /**
     * Clears the flag before sorting. selectSelf is true while the dialog stays open and false on
     * close.
     */
    protected void handleSorting( boolean selectSelf )
    {
        needsSorting = false;
        getInternDataHandler().sort( true, selectSelf );
    }


    public void handleReConnect()
    {
    }


    /**
     * Resolves the row to its DataObject and moves the selection there.
     */
    public void setValue( int row )
    {
        DataObject dao = getInternDataHandler().getDataHandler().getDao( row );
        getInternDataHandler().moveTo( dao );
    }


    /**
     * The popup is created once. Index 2 is enabled only while bit 4 is set in the possible
     * actions, the same test notice uses for ASK_FOR_DELETE.
     */
    public void handlePopupEvent( MouseEvent me )
    {
        if( listPopup == null )
            listPopup = getEditPopup();
        listPopup.getComponent( 2 ).setEnabled( ( getPossibleActions() & 4 ) != 0 );
        listPopup.show( me.getComponent(), me.getX(), me.getY() );
    }


    public void fieldValueChanged( Changeable cField )
    {
        HelpDeskClient.debugOut( this, "DBfieldValueChanged(DbFieldValues): " + cField.getColumnName(), false );
    }


    /**
     * A move goes ahead only when isAllowed(MOVE) returns true.
     */
    public void handleMoveCommands( String strActionCommand )
    {
        if( isAllowed( MOVE ) )
            super.handleMoveCommands( strActionCommand );
    }


    /**
     * Only MOVE is checked. With unsaved edits, Yes saves and allows, No discards and allows, and
     * dismissing the prompt returns false, which blocks the move.
     */
    public boolean isAllowed( int changeTyp )
    {
        if( changeTyp == MOVE )
        {
            if( changes() )
            {
                int opt = JOptionPane.showConfirmDialog(
                        this,
                        HelpDeskClient.getTranslation( "msgSave" ),
                        HelpDeskClient.getTranslation( "Speichern" ),
                        JOptionPane.YES_NO_OPTION );
                if( opt != JOptionPane.YES_OPTION )
                {
                    if( opt == JOptionPane.NO_OPTION )
                    {
                        resetChanges();
                        return true;
                    }
                    return false;
                }
                save();
            }
        }
        return true;
    }


    /**
     * DATA_LOAD syncs the selected DataObject with the list and refreshes buttons. A RENAME while
     * showing defers the resort. An ESCAPE while the entry still has KEY_UNDEFINED removes it
     * without asking.
     */
    public void notice( int changeTyp, Object source )
    {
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
            if( ( getPossibleActions() & 4 ) > 0 )
                delete();
        }
        else if( changeTyp == RENAME )
        {
            needsSorting = true;
            if( !isShowing() )
                handleSorting( true );
        }
        else if( changeTyp == ESCAPE && getDataObject().key == KEY_UNDEFINED )
        {
            delete( true );
        }
    }


    /**
     * Returns the live shared array rather than a copy.
     */
    public int[] getMoveButtonPositions()
    {
        return relativePosition;

    }
}
