/*
 * Edits ITIL entries kept in the shared data cache, either master or non-master ones depending on
 * the dialog name. initHandler keeps only the cached entries whose master flag matches the mode
 * and wraps them in a DataEditHandler, which feeds the list on the left and the bound fields on
 * the right. When the selection changes, notice refreshes the button permissions, the message-type
 * radio buttons and the known problems, and selecting a radio button writes MsgTyp back through
 * the handler. save, neu and delete write through the handler, mirror the result into the cache
 * and set aktualisierungsChanges, which timeProcessPut or closing the dialog then reports. Only
 * master mode builds the mail options, the auto-finish checkbox and the known-problems tab; in the
 * other mode those fields stay null.
 */
package com.inet.helpdesk.dialogs;

import com.inet.helpdesk.components.LayoutComponent;
import com.inet.helpdesk.components.SharedListModel;
import com.inet.helpdesk.db.CachedDataDisposer;
import com.inet.helpdesk.db.Changeable;
import com.inet.helpdesk.db.DataEditHandler;
import com.inet.helpdesk.db.DataHandler;
import com.inet.helpdesk.db.DataObject;
import com.inet.helpdesk.db.DbFieldValues;
import com.inet.helpdesk.db.DbFieldValuesFactory;
import com.inet.helpdesk.dialogs.subdlgs.NewEntryInputBox;
import com.inet.helpdesk.dialogs.subdlgs.ProblemPanel;
import com.inet.helpdesk.util.ChangePermission;
import com.inet.helpdesk.util.EmailAddressHandler;
import com.inet.helpdesk.util.UtilFunctions;
import com.inet.looks.plastic.PlasticLookAndFeel;

import inet.HelpDeskClient;

import info.clearthought.layout.TableLayout;

import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;
import java.util.Properties;
import java.util.Vector;

import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButton;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.border.LineBorder;

/**
 * Dialog for editing the basic settings of a ITIL configuration
 * 
 */
public class DefinitionItil extends HelpDeskDialog implements ItemListener, ChangePermission
{
	/**
	 * Serial ID
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * TableLayout columns: a preferred-width label column (-2.0), a fixed 10 pixel gap, and a fill
	 * column (-1.0) that holds the editors at column 2.
	 */
	static final double COLUMNS[] = { -2.0,
			10.0,
			-1.0 };

	/**
	 * Rows alternate preferred-height content rows with 10 pixel spacers, and the last fill row
	 * lets the info editor, spanning rows 11 to 12, take the remaining height. initDialog turns
	 * spacers 6 and 8 into preferred rows in non-master mode.
	 */
	static final double ROWS[] = { -2.0,
			10.0,
			-2.0,
			-2.0,
			10.0,
			-2.0,
			10.0,
			-2.0,
			10.0,
			-2.0,
			10.0,
			-2.0,
			-1.0 };

	/**
	 * DB_TBL_ITIL: 'tblItil'
	 */
	public static final String DB_TBL_ITIL = "tblItil";

	/**
	 * TBLITIL_MAIN_KEY: tblItil.ItiID,  tblItil.ItilBezeichnung
	 */
	public static final String[] TBLITIL_MAIN_KEY = { DB_TBL_ITIL, "ItiID", "ItilBezeichnung" };

	/**
	 * TBLITIL_IMAGE: tblItil.ItiImage
	 */
	public static final String[] TBLITIL_IMAGE = { DB_TBL_ITIL, "ItiImage" };

	/**
	 * TBLITIL_PROTECTED: tblItil.protectedContent
	 */
	public static final String[] TBLITIL_PROTECTED = { DB_TBL_ITIL, "protectedContent" };

	/**
	 * TBLITIL_INFO: tblItil.Info
	 */
	public static final String[] TBLITIL_INFO = { DB_TBL_ITIL, "Info" };

	/**
	 * TBLITIL_MSGTYP: tblItil.MsgTyp
	 */
	public static final String[] TBLITIL_MSGTYP = new String[]{ "tblItil", "MsgTyp" };

	/**
	 * TBLITIL_MSGEMAIL: tblItil.MsgEmail
	 */
	public static final String[] TBLITIL_MSGEMAIL = new String[]{ "tblItil", "MsgEmail" };

	/**
	 * The same array is handed to the data handler and to the controller's move-button updates, so
	 * all of them share it by reference. A first element of -1 makes dialogActionImpl do the
	 * initial positioning.
	 */
	private int[] relativePosition = { -1, -1 };

	private DbFieldValues imageField, protectionField;

	private DbFieldValues infoField;

	/**
	 * Bound to the same protectedContent column as protectionField, but it uses checked value 2
	 * instead of 1. It is created only in master mode.
	 */
	private DbFieldValues autoFinish;

	/**
	 * The MsgEmail editor, which is editable only while mailAnAdresse is selected. It and the four
	 * radio buttons stay null outside master mode.
	 */
	private DbFieldValues emailField;

	private JRadioButton keineMail;

	private JRadioButton mailAnUser;

	private JRadioButton mailAnResource;

	private JRadioButton mailAnAdresse;

	/**
	 * Fixed by the constructor. It decides the list filter, the layout, the stored master flag of
	 * new entries and the help topic.
	 */
	private boolean masterDefinition;

	private JSplitPane horizontalSplit;

	private JPanel allgDaten;

	private JPanel mailData;

	private JTabbedPane masterTabs;

	private ProblemPanel knownProblems;

	private JPopupMenu listPopup;

	/**
	 * Creates the dialog for the master or slave ITIL values
	 */
	public DefinitionItil( HelpDeskClient parent, String dlgName )
	{
		// Set before init because initDialog and initHandler branch on this mode flag.
		masterDefinition = "262".equals( dlgName );
		// The default buttons are set first, so the possible actions can start as a copy of them.
		setDefaultButtons( 71 );
		setPossibleActions( getDefaultButtons() );
		init( parent, dlgName, true );
	}

	/**
	 * Gets the dialog-name
	 * 
	 * @return the readable dialog-name
	 */
	@Override
	public String getReadableName()
	{
		return getStartClass().getInstanceProperty( super.getReadableName() );
	}

	/**
	 * Inits the Dialog with checkboxes to set protected content
	 */
	@Override
	public void initDialog()
	{
		initHandler();
		double[] rows = ROWS.clone();
		if( !masterDefinition )
		{
			// In non-master mode rows 5, 7 and 9 stay empty, so making the 10 pixel spacers
			// preferred lets those rows collapse instead of leaving gaps.
			rows[6] = -2.0;
			rows[8] = -2.0;
		}
		allgDaten = new JPanel( new TableLayout( COLUMNS, rows ) );

		// --- the image selection
		imageField = getStartClass().getMainTabPanel().getDataField( TBLITIL_IMAGE, 513, 0, getInternDataHandler() );
		allgDaten.add( imageField.getLeftComponent(), "0,0" );
		allgDaten.add( imageField.getRightComponent(), "2,0" );

		// --- protected content of the ITIL
		protectionField = getStartClass().getMainTabPanel().getDataField( TBLITIL_PROTECTED, 144, 0, getInternDataHandler() );
		protectionField.setCheckBoxValues( 1, 0, HelpDeskClient.getTranslation( "ItilProtected" ) );
		protectionField.setSecondLabel( new JLabel( HelpDeskClient.getTranslation( "ProtectedAkt2" ) ) );
		// The left component is added only if the field supplies one, while the check box and the
		// second label always go in column 2.
		if( protectionField.getLeftComponent() != null )
		{
			allgDaten.add( protectionField.getLeftComponent(), "0,2" );
		}
		protectionField.getRightComponent().setName( "chkProtection" );
		allgDaten.add( protectionField.getRightComponent(), "2,2" );
		allgDaten.add( protectionField.getSecondLabel(), "2,3" );

		// --- The info panel
		infoField = getStartClass().getMainTabPanel().getDataField( TBLITIL_INFO, 2, 0, getInternDataHandler() );
		allgDaten.add( infoField.getLeftComponent(), "0,11" );
		// Spans rows 11 to 12, so the info editor also gets the fill row at the bottom.
		allgDaten.add( infoField.getRightComponent(), "2,11,2,12" );

		// --- set the layout to the dialog
		horizontalSplit = new JSplitPane();
		// When the window is resized, a quarter of the extra width goes to the list and the rest
		// to the editor side.
		horizontalSplit.setResizeWeight( 0.25 );
		horizontalSplit.setBorder( UtilFunctions.DIALOG_CENTER_BORDER );
		horizontalSplit.add( getInternDataHandler().getListScrollPane(), "left" );
		add( "Center", horizontalSplit );

		if( masterDefinition )
		{
			allgDaten.add( new JLabel( HelpDeskClient.getTranslation( "Msg" ) ), "0,5,2,5" );
			ButtonGroup group = new ButtonGroup();
			// A 10 pixel margin surrounds two fill columns. The first three radio buttons span
			// both columns, while the address button shares row 7 with the email editor in column
			// 2.
			mailData = new JPanel( new TableLayout( new double[] {
					10, -1.0, -1.0, 10
			}, new double[] {
					10, -2.0,
					10, -2.0,
					10, -2.0,
					10, -2.0,
					10
			} ) );
			keineMail = getRadioButton( "Ohne", group );
			mailData.add( keineMail, "1,1,2,1" );
			mailAnUser = getRadioButton( "ItilMsgUser", group );
			mailData.add( mailAnUser, "1,3,2,3" );
			mailAnResource = getRadioButton( "ItilMsgRes", group );
			mailData.add( mailAnResource, "1,5,2,5" );
			mailAnAdresse = getRadioButton( "ItilMsgMail", group );
			mailData.add( mailAnAdresse, "1,7" );
			emailField = DbFieldValuesFactory.createDbFieldValues( 1, TBLITIL_MSGEMAIL, getStartClass(), getInternDataHandler(), 1, null );
			// The field listens to focus on its own text field, and changes are routed to the data
			// handler.
			emailField.getTextField().addFocusListener( emailField );
			emailField.setChangeListener( getInternDataHandler() );
			mailData.add( emailField.getRightComponent(), "2,7" );
			mailData.setBorder( new LineBorder( PlasticLookAndFeel.getControlDisabled(), 1, true ) );
			allgDaten.add( mailData, "2,7" );

			// --- Initialisieren des AutoFinisch
			autoFinish = getStartClass().getMainTabPanel().getDataField( TBLITIL_PROTECTED, 144, 0, getInternDataHandler() );
			autoFinish.getJLabel().setText( HelpDeskClient.getTranslation( "AutoFinish" ) + ':' );
			autoFinish.setCheckBoxValues( 2, 0, HelpDeskClient.getCombinedTranslation( "AutoFinishLang", getStartClass().getInstanceProperty( "xSetx31" ), getStartClass().getInstanceProperty( "xSetx30" ) ) );
			allgDaten.add( autoFinish.getLeftComponent(), "0,9" );
			allgDaten.add( autoFinish.getRightComponent(), "2,9" );

			allgDaten.setBorder( UtilFunctions.DIALOG_CENTER_BORDER );

			masterTabs = new JTabbedPane();
			masterTabs.addTab( HelpDeskClient.getTranslation( "Allgemein" ), null, allgDaten, null );
			knownProblems = new ProblemPanel( getStartClass() );
			masterTabs.addTab( HelpDeskClient.getTranslation( "PublicProb" ), null, knownProblems, null );
			masterTabs.setBorder( UtilFunctions.DIALOG_LEFT_BORDER );
			horizontalSplit.add( masterTabs, "right" );
		}
		else
		{
			allgDaten.setBorder( UtilFunctions.DIALOG_LEFT_BORDER );
			horizontalSplit.add( allgDaten, "right" );
		}
		// Registers the dialog for timeProcessPut; handleDialogClose removes it again.
		getStartClass().getMainTabPanel().addToTimeProcess( this );
	}

	/**
	 * Initialisiert den DatenHandler
	 */
	private void initHandler()
	{
		// Only cached entries whose second object is non-zero count as master. For example, an
		// entry with objects[1] = 0 appears only in the non-master dialog. neu writes this slot
		// for new entries so they pass the same filter.
		DataHandler itilData = getStartClass().getDataCache().getData( CachedDataDisposer.ITIL, false );
		Vector<DataObject> validItilValues = itilData.getDataVector();
		Vector<DataObject> typDaos = new Vector<DataObject>();
		for( int i = 0; i < validItilValues.size(); i++ )
		{
			boolean isMaster = UtilFunctions.getSimpleInt( validItilValues.elementAt( i ).getObjects()[1] ) != 0;
			if( masterDefinition == isMaster )
			{
				typDaos.add( validItilValues.elementAt( i ) );
			}
		}

		// The full cache handler is passed along with the filtered model, so edits go to the
		// shared ITIL data while the list shows only this mode's entries.
		setInternDataHandler( new DataEditHandler( getStartClass(), itilData, new SharedListModel( typDaos ), TBLITIL_MAIN_KEY, this, this ) );
		getInternDataHandler().setPositionArray( relativePosition );
		getInternDataHandler().getList().addMouseListener( getPopupListener() );
		getInternDataHandler().getList().setName( "ItilList" );
	}

	/**
	 * Creates a translated radio button, adds it to the group so selections exclude each other,
	 * and registers this dialog for its selection changes.
	 */
	private JRadioButton getRadioButton( String showString, ButtonGroup group )
	{
		JRadioButton rb = new JRadioButton( HelpDeskClient.getTranslation( showString ) );
		rb.addItemListener( this );
		group.add( rb );
		return rb;
	}

	//*************************************************************************************************
	/**
	 * Reaktion auf die RadioButton..
	 */
	@Override
	public void itemStateChanged( ItemEvent evt )
	{
		// A ButtonGroup also fires DESELECTED for the button losing the selection, so only the
		// SELECTED event is acted on.
		if( evt.getStateChange() == ItemEvent.SELECTED )
		{
			Object source = evt.getSource();
			// The email editor is enabled only for the explicit-address option and disabled for
			// the other three.
			emailField.setEditable( source == mailAnAdresse );
			if( source == keineMail )
			{
				setMsgTypValue( 0 );
			}
			else if( source == mailAnUser )
			{
				setMsgTypValue( 1 );
			}
			else if( source == mailAnResource )
			{
				setMsgTypValue( 2 );
			}
			else if( source == mailAnAdresse )
			{
				setMsgTypValue( 3 );
			}
		}
	}

	/**
	 * Der wert hat sich geändert uns muss nun abgespeichert werden.
	 */
	private void setMsgTypValue( int val )
	{
		// Writes only when the value really differs. When notice selects a radio button after
		// loading a record, this event fires with the stored value and compares equal, so the
		// record is not marked as changed just by being displayed.
		int value = getInternDataHandler().getResultSetInt( "MsgTyp", 0 );
		if( value != val )
		{
			try
			{
				getInternDataHandler().updateObject( "MsgTyp", val );
			}
			catch( Exception ex )
			{
				// Update errors are only logged, so the radio selection and the stored MsgTyp can
				// then differ.
				HelpDeskClient.stacktraceOut( ex, "DefinitionItil", getStartClass() );
			}
		}
	}

	//*************************************************************************************************

	/**
	 * Handled die von Außen auftretenden Ereignise
	 * 
	 * @param evt Ereignis
	 */
	@Override
	public void actionPerformed( ActionEvent evt )
	{
		// no external events expected
	}

	/**
	 * Eigentliche Initalisierung des Dialogs.
	 * 
	 * @param typ Der Dialogtyp, 0 beim Öffnen des Dialogs.
	 */
	@Override
	public void dialogActionImpl( int typ )
	{
		// Only type 0 does the opening work; other types are ignored.
		if( typ == 0 )
		{
			// The selection is positioned only while no move position is recorded: on the passed
			// data object if there is one, otherwise on the first list entry.
			if( relativePosition[0] == -1 )
			{
				horizontalSplit.setDividerLocation( 0.33d );
				if( getDataObject() != null )
				{
					getInternDataHandler().moveTo( getDataObject() );
				}
				else
				{
					getInternDataHandler().moveTo( 0 );
				}
				getInternDataHandler().getList().requestFocusInWindow();
			}
			// Runs on every type-0 call, so the buttons match the current record even when
			// positioning is skipped.
			checkButtonConfig();
		}
	}

	/**
	 * Meldet geänderte ITIL-Werte in der übergebenen Liste
	 * @param list die Liste der Änderungen
	 */
	@Override
	public void timeProcessPut( Properties list )
	{
		if( aktualisierungsChanges )
		{
			// Reports the change at most once per batch, because the flag is cleared after it is
			// put into the list.
			setOptionChange( list, 2048 );
			aktualisierungsChanges = false;
		}
	}

	//******************************************************************************************************
	// --- Routinen für den Datenbezug
	//******************************************************************************************************

	/**
	 * Setzt die gemachten änderungen zurück
	 */
	private void resetChanges()
	{
		// Expects a selected data object, so callers reach it only after changes() returned true,
		// which already checks for null. A renamed entry first gets its stored name back, then the
		// handler discards field edits.
		DataObject dao = getDataObject();
		if( !dao.getDisplayString().equals( dao.getValueString() ) )
		{
			dao.setDisplayString( dao.getValueString() );
		}
		getInternDataHandler().reset();
	}

	/**
	 * Gibt an, ob Aenderungen in diesem Dialog vorhanden sind
	 * 
	 * @return Änderungen, ja nein ?
	 */
	public boolean changes()
	{
		if( getDataObject() == null )
		{
			return false;
		}
		// Changed either by a rename in the list (display string differs from value string) or by
		// an edited bound field reported by the handler.
		return !getDataObject().getDisplayString().equals( getDataObject().getValueString() ) || getInternDataHandler().isChanged();
	}

	/**
	 * Creates a new ITIL definition
	 */
	@Override
	public void neu()
	{
		// Pending edits of the current entry are saved first, so switching to the new entry does
		// not lose them.
		if( changes() )
		{
			save();
		}

		// --- Erstellt eine NEUE ITIL definition
		DbFieldValues[] values = new DbFieldValues[1];
		values[0] = getStartClass().getMainTabPanel().getDataField( DUMMY_NAME, 1, 0, null );
		values[0].setLabelText( getReadableName() );
		NewEntryInputBox nib = new NewEntryInputBox( getController().getDialog(), values, 50 );
		if( nib.isOk() )
		{
			// The value string is set to empty, so the entered name differs from it. For example,
			// the name "Net" against "" makes save write ItilBezeichnung and then set the value
			// string to "Net".
			selectValue( new DataObject( KEY_UNDEFINED, values[0].getStringValue(), 4, null ) );
			getDataObject().setValueString( "" );
			// Für das anlegen müssen wir das isMaster vermerken
			getDataObject().getObjects()[1] = (masterDefinition ? Integer.valueOf( 1 ) : Integer.valueOf( 0 ));
			getInternDataHandler().addItem( getDataObject() );
			// und nun auch für die Datenbank
			try
			{
				// Stores the master flag in the masterTyp column of the new row, in addition to
				// the in-memory slot set above.
				getInternDataHandler().getResultSet().updateInt( "masterTyp", masterDefinition ? 1 : 0 );
			}
			catch( Exception ex )
			{
				HelpDeskClient.stacktraceOut( ex, "DefinitionItil", getStartClass() );
			}
			getController().setMoveButtonState( relativePosition );
			// Saving right away makes save see the insert row and add the entry to the cache.
			save();
		}
	}

	/**
	 * Performs a saving progress
	 */
	@Override
	public void save()
	{
		try
		{
			// Renames are kept only in the data object until here. Writing ItilBezeichnung and
			// then copying the display string into the value string makes changes() false again.
			if( !getDataObject().getDisplayString().equals( getDataObject().getValueString() ) )
			{
				getInternDataHandler().updateObject( TBLITIL_MAIN_KEY[2], getDataObject().getDisplayString() );
				getDataObject().setValueString( getDataObject().getDisplayString() );
			}
			// Read before updateChanges, which writes the row, so newObject describes the row as
			// it was before the write.
			boolean newObject = getInternDataHandler().getResultSet().isOnInsertRow();
			if( getInternDataHandler().updateChanges() )
			{
				// Ändert die Repräsentation im Cache !
				getDataObject().setIcon( (ImageIcon)((LayoutComponent)imageField.getLeftComponent()).getIcon() );
				getDataObject().getObjects()[2] = getInternDataHandler().getResultSetObject( TBLITIL_PROTECTED[1], 0 );
				getDataObject().getObjects()[3] = getInternDataHandler().getResultSetObject( TBLITIL_INFO[1], "" );
				CachedDataDisposer cache = getStartClass().getDataCache();
				if( newObject )
				{
					// Only new entries are added to the cached ITIL list and announce
					// itilValuesChanged; existing entries are only updated from the result set.
					cache.getData( CachedDataDisposer.ITIL, false ).add( getDataObject() );
					getStartClass().itilValuesChanged();
				}
				cache.updateItem( CachedDataDisposer.ITIL, getInternDataHandler().getResultSet() );
			}
			// Set whenever no exception occurred, even if updateChanges reported nothing to write.
			aktualisierungsChanges = true;
		}
		catch( Exception er )
		{
			HelpDeskClient.stacktraceOut( er, "DefinitionItil", getStartClass() );
		}
	}

	/**
	 * Deletes the selected value
	 */
	@Override
	public void delete()
	{
		// The list selection decides the target. Saved entries (key above KEY_UNDEFINED) need
		// confirmation, while an entry not yet stored is removed without asking.
		selectValue( (DataObject)getInternDataHandler().getList().getSelectedValue() );
		if( getDataObject().key > KEY_UNDEFINED )
		{
			delete( false );
		}
		else
		{
			delete( true );
		}
	}

	private void delete( boolean dontAsk )
	{
		// With dontAsk false, nothing is removed unless YES is chosen in the confirmation dialog.
		if( dontAsk || JOptionPane.YES_OPTION == JOptionPane.showConfirmDialog( this, HelpDeskClient.getCombinedTranslation( "msgLoeschenDen", getReadableName(), getDataObject().getDisplayString() ), HelpDeskClient.getCombinedTranslation( "msgLoeschenTit", getReadableName() ), JOptionPane.YES_NO_OPTION ) )
		{
			try
			{
				// we need to disable it in the cache to
				getDataObject().setValid( false );
				CachedDataDisposer cache = getStartClass().getDataCache();

				// --- Loesche das ITIL auch im Handler
				cache.getData( CachedDataDisposer.ITIL, false ).getDataVector().removeElement( getDataObject() );
				getStartClass().itilValuesChanged();

				getInternDataHandler().loeschen();
				getController().setMoveButtonState( relativePosition );
				aktualisierungsChanges = true;
			}
			catch( Exception er )
			{
				HelpDeskClient.stacktraceOut( er, "DefinitionOrte", getStartClass() );
			}
		}
	}

	/**
	 * Printing of values is not supported by this dialog
	 */
	@Override
	public void print()
	{
	}

	/**
	 * Sends a help message to the HelpDeskClient
	 */
	@Override
	public void help()
	{
		getStartClass().showHelp( masterDefinition ? "itilmasterconfiguration" : "itilslaveconfiguration", this );
	}

	/**
	 * not need
	 */
	@Override
	public void handleReConnect()
	{
	}

	/**
	 * Handled die PopUp Events
	 */
	@Override
	public void handlePopupEvent( MouseEvent me )
	{
		if( listPopup == null )
		{
			listPopup = getEditPopup();
		}

		// Button Löeschen
		listPopup.getComponent( 2 ).setEnabled( (getPossibleActions() & 4) != 0 );
		listPopup.show( me.getComponent(), me.getX(), me.getY() );
	}

	/**
	 * Checks the close action. Called when the dialog is closed.
	 * 
	 * @return false when you want to prevent the dialog from closing, true if it
	 *         should be closed
	 */
	@Override
	public boolean handleDialogClose( boolean cancel, boolean internAction )
	{
		// Closing before the handler exists skips all cleanup. Otherwise cancel discards pending
		// edits and any other close saves them.
		if( getInternDataHandler() != null )
		{
			if( changes() )
			{
				if( cancel )
				{
					resetChanges();
				}
				else
				{
					save();
				}
			}
			getStartClass().getMainTabPanel().removeFromTimeProcess( this );
			// The dialog is already removed from the time process at this point, so a change still
			// pending is put directly into the marking list.
			if( aktualisierungsChanges )
			{
				timeProcessPut( getStartClass().getMarkingList() );
			}
			getInternDataHandler().close();
		}
		return true;
	}

	//**********************************************************************************************************
	// procedural interface
	//**********************************************************************************************************

	/**
	 * The requested change will be carry out after the return of the method
	 * @return true if you confirm the action
	 */
	public boolean isAllowed( int changeTyp )
	{
		switch( changeTyp )
		{
			case 1:
			{
				if( changes() )
				{
					// YES saves and NO discards. Any other answer, such as closing the prompt,
					// returns false so the caller does not carry out the change.
					int opt = JOptionPane.showConfirmDialog( this, HelpDeskClient.getTranslation( "msgSave" ), HelpDeskClient.getTranslation( "Speichern" ), JOptionPane.YES_NO_OPTION );
					if( opt == JOptionPane.YES_OPTION )
					{
						save();
					}
					else if( opt == JOptionPane.NO_OPTION )
					{
						resetChanges();
					}
					else
					{
						return false;
					}
				}
				break;
			}
		}
		// Change types other than 1, and type 1 with no pending edits, are always allowed.
		return true;
	}

	/**
	 * Act if we change something
	 */
	@Override
	public void fieldValueChanged( Changeable field )
	{
		HelpDeskClient.debugOut( this, "DBfieldValueChanged(DbFieldValues): " + field.getColumnName(), false );
		// Only the MsgEmail field is checked; the address check updates button 4 of the
		// controller's button panel.
		if( field.isDbField( TBLITIL_MSGEMAIL ) )
		{
			JButton btn = getController().getButtonPanel().getButton( 4 );
			EmailAddressHandler.validateEmailAddresses( field, btn );
		}
	}

	/**
	 * Event wurde angenommen und wird nun abgearbeitet. Wenn typ = SELECT, dann Objekt vom typ
	 * {@link com.inet.helpdesk.db.DataObject DataObject}, sonst typ {@link java.lang.Object Object}
	 * 
	 * @param changeTyp der hinweistyp, siehe {@link com.inet.helpdesk.dialogs.HelpDeskDialog HelpDeskDialog}
	 * @param source
	 */
	public void notice( int changeTyp, Object source )
	{
		switch( changeTyp )
		{
			case 1:
			{
				getController().setMoveButtonState( relativePosition );
				break;
			}
			case 0:
			{
				// Loads the new selection, then updates the buttons and, in master mode, the radio
				// buttons and known problems from the loaded row.
				selectValue( (DataObject)getInternDataHandler().getList().getSelectedValue() );
				checkButtonConfig();
				// keineMail is null outside master mode, so this check also protects
				// knownProblems, which exists only in master mode.
				if( keineMail != null )
				{
					switch( getInternDataHandler().getResultSetInt( "MsgTyp", 0 ) )
					{
						// An unknown MsgTyp changes no radio button, so the previous selection
						// stays shown.
						case 0:
							keineMail.setSelected( true );
							break;
						case 1:
							mailAnUser.setSelected( true );
							break;
						case 2:
							mailAnResource.setSelected( true );
							break;
						case 3:
							mailAnAdresse.setSelected( true );
							break;
					}
					knownProblems.loadProblems( getInternDataHandler().getCurrentKey() );
				}
				break;
			}
			case 6:
			{
				// Deletes only while the delete bit is among the possible actions.
				if( (getPossibleActions() & 4) > 0 )
				{
					delete();
				}
				break;
			}
			case 4:
			{
				// For an entry that was never stored, it is removed without confirmation.
				if( getDataObject().key == KEY_UNDEFINED )
				{
					delete( true );
				}
				break;
			}
		}
	}

	//************************************************************************************************
	// Internal interface
	//************************************************************************************************

	/**
	 * checks the selected dataobject for typ
	 */
	private void checkButtonConfig()
	{
		// A non-zero "intern" value limits the actions to 67, which is the default 71 without bit
		// 4, so deletion is disabled for such entries.
		if( 0 != getInternDataHandler().getResultSetInt( "intern", 1 ) )
		{
			// Unlöschbar
			setPossibleActions( 67 );
		}
		else
		{
			setPossibleActions( getDefaultButtons() );
		}
		getController().setButtonState( getPossibleActions() );
	}

	/**
	 * Move Button Positions are saved here
	 */
	@Override
	public int[] getMoveButtonPositions()
	{
		// Returns the shared array itself, not a copy, so callers see the handler's updates to it.
		return relativePosition;
	}

}
