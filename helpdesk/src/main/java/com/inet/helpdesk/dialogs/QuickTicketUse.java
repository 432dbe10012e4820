/*
 * Shows a dialog that loads a stored ticket template (the "QuickSelect" row keyed by the dialog's
 * data object) into editable fields. It then either creates a new ticket for the selected end user
 * or applies the template to a ticket already open in another view. preLoadingOperations must
 * create the plugin component handlers before initDialog, because initDialog builds the field
 * panel with getAdditionalFields, and that method also creates the editors, the action row, the
 * effort field and the automail field. selectValue captures the source ticket provider or ticket
 * parameter, and dialogActionImpl(0) fills the fields through setQuickTicketValues. When a source
 * ticket exists, that method also builds the per-field replace toggles held in replaceActions and
 * replaceStates, which run parallel to REPLACE_COLUMNS. On confirm, handleDialogClose runs plausi
 * and then save, which runs applyQT in a background worker either per user in ticketUsers or once
 * for the source ticket.
 */
package com.inet.helpdesk.dialogs;

import com.inet.guilib.AsyncWorker;
import com.inet.guilib.LockPane;
import com.inet.helpdesk.components.LayoutComponent;
import com.inet.helpdesk.components.LinkedItemsPanel;
import com.inet.helpdesk.components.MenuButton;
import com.inet.helpdesk.components.MenuButtonPopup;
import com.inet.helpdesk.components.auftrag.ReaStep;
import com.inet.helpdesk.components.editor.SimpleEditor;
import com.inet.helpdesk.core.PluginOperationFailedException;
import com.inet.helpdesk.core.components.ToolBarPanel;
import com.inet.helpdesk.core.control.AdditionalComponentHandler;
import com.inet.helpdesk.core.control.PluginStepEditing;
import com.inet.helpdesk.core.model.ActionModel;
import com.inet.helpdesk.core.model.TicketViewModel;
import com.inet.helpdesk.core.provider.TicketViewModelProvider;
import com.inet.helpdesk.db.CachedDataDisposer;
import com.inet.helpdesk.db.Changeable;
import com.inet.helpdesk.db.DataHandler;
import com.inet.helpdesk.db.DataObject;
import com.inet.helpdesk.db.DbFieldPanelAdapter;
import com.inet.helpdesk.db.DbFieldValues;
import com.inet.helpdesk.db.DbFieldValuesFactory;
import com.inet.helpdesk.db.FieldUtilFunctions;
import com.inet.helpdesk.dialogs.email.AbsenderRenderer;
import com.inet.helpdesk.dialogs.orderdata.model.UserModel;
import com.inet.helpdesk.dialogs.orderdata.processing.QuickticketResourceticketFields;
import com.inet.helpdesk.dialogs.subdlgs.FieldContainer;
import com.inet.helpdesk.dialogs.subdlgs.MandatoryFieldPanel;
import com.inet.helpdesk.dialogs.subdlgs.ResMsgInputBox;
import com.inet.helpdesk.loader.TicketReferences;
import com.inet.helpdesk.plugin.InjectableInstance;
import com.inet.helpdesk.plugin.extensionpoint.NewTicketsComponentExtension;
import com.inet.helpdesk.shared.communication.QuickTicketAccess;
import com.inet.helpdesk.shared.model.QuickTicketDataSet;
import com.inet.helpdesk.shared.model.Status;
import com.inet.helpdesk.shared.search.rpc.UserListEntry2;
import com.inet.helpdesk.shared.util.UtilityFunctions;
import com.inet.helpdesk.usersearch.DbFieldValuesUserSearchPanelController;
import com.inet.helpdesk.util.ChangePermission;
import com.inet.helpdesk.util.CommandHandler;
import com.inet.helpdesk.util.ComponentAdjustment;
import com.inet.helpdesk.util.UserDataUtilities;
import com.inet.helpdesk.util.UtilFunctions;
import com.inet.helpdesk.util.UtilSpellAndEditor;
import com.inet.jj.cli.JJResultSet;

import inet.HelpDeskClient;

import java.awt.BorderLayout;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.io.IOException;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.event.PopupMenuEvent;

/**
 * Quick-Ticket Ansicht
 *
 */
public class QuickTicketUse extends HelpDeskDialog implements ChangePermission, FocusListener,
                                                          DbFieldValuesUserSearchPanelController.NewUserCreator
{

	/**De-/Serialization id.*/
	private static final long serialVersionUID = 1L;

	/**Benutzeroption: was in den Erstellen Dialog ersetzt werden soll.*/
	static final String QUICKI_REPLACES = "QuTiRep";

	/**
	 * Tabelle, Spaltenname
	 */
	public static final String[] DUMMY_MAIL = { "tblAuftraege",
		                                                   "Absender" };
	/**
	 * Tabelle, Spaltenname
	 */
	static final String[] DUMMY_AUFWAND = { "tblAuftraege",
		                              "Aufwand" };

	/**
	 * Tabelle, Spaltenname
	 */
	static final String[] DUMMY_DEFAULT_AKTION = { "tblAuftraege",
		                                       "DefAktID" };

	/**
	 * Tabelle, Spaltenname
	 */
	static final String[] DUMMY_AUTOMAIL = { "tblAuftraege",
		                                       "Automails" };

	/**Spaltenname: werden ersetzt wenn Auftrag+QuickTicket betroffen sind.
	 * */
	static final String[][] REPLACE_COLUMNS = { TBLAUF_RES,
												TBLAUF_ITI,
												TBLAUF_PRIO,
												TBLAUF_KLA,
												TBLAUF_KATEG,
												TBLAUF_DEADL,
												TBLAUF_SPEZ,
												TBLBUN_BUN1,
												TBLBUN_BUN2,
												TBLBUN_BUN3,
												TBLBUN_BUN4,
												TBLBUN_ZEIT,
												TBLAUF_SUBJ,//Betreff
												TBLAUF_AUFTRAG,
										        };

	/**Speichert die letzte vom Nutzer eingestellte "Replace-Option"
	 * */
	private boolean[] replaceStates = new boolean[] {false,
 												  false,
 												  false,
 												  false,
 												  false,
 												  false,
 												  false,
 												  false,
 												  false,
 												  false,
 												  false,
 												  false,
 												  false,
 												  true};
	/**Die aktuellen Replacementoptionen, jeweils gültig für eine Auswahl
	 * der Auftrages und des Quickticket.
	 * */
	private ReplaceAction[] replaceActions;

	/**Hier werden die Auftragsdaten angezeigt.
	 * */
	private FieldContainer auftragsDaten;

	/**Editor, der den Text der Anfrage aufnimmt.
	 */
	private SimpleEditor aufTextEditor;

	/**Editor, der den Bearbeitungstext aufnimmt.
	 */
	private SimpleEditor reaTextEditor;

	/**Der Editor, der zuletzt den Focus hatte.
	 * Wird benötigt, um bei der Textbausteingenerierung
	 * zu wissen, ob im Anfrage oder Bearbeitungsfeld
	 * der Textbaustein eingefügt werden muss.
	 * */
	private SimpleEditor lastFocusedEditor;

	/**Feld für die Aktion, die auf das Ticket angewendet wird.*/
	private DbFieldValues actionField;

	/**Feld für Aufwand.*/
	private DbFieldValues aufwand;

	/**Feld für Automails.*/
	private DbFieldValues automail;

	/**Aktionen für eigene Ressourcen.*/
	private Vector<ActionModel> ownResourceActions;

	/**Aktionen für fremde Ressourcen, ist null bis zum ersten Nutzen fuer fremde Ressource.*/
	private Vector<ActionModel> forignResourceActions;

	/**Das Menu für Dialogspezifische Optionen.*/
	private MenuButtonPopup fieldsPopup;

	/**Die Ersetzungs-optionen.
	 * */
	private MenuButtonPopup replacePopup;

	/**Das Textbausteinmenu.*/
	private MenuButtonPopup textbPopup;

	/**darf Workflow aktiv sein beim Autorisieren?*/
	private boolean autoMailingAuthorization = false;

	/**darf Workflow aktiv sein beim Beenden?*/
	private boolean autoMailingFinishOrder = false;

	/**Hier werden die Default-Benutzer gespeichert.*/
	private Vector<UserModel> ticketUsers;

	/** der Status des Originalauftrages.
	 * Status 0 wenn kein Originalauftrag verwendet wird. */
	private Status status;

	/**Die Auftragnummer des Originalauftrages.
	 * */
	private Number aufnr;
    /**the id of the ticket the new ticket gets linked to.*/
	private Number siblingOrder;
	/**Liefert den Auftrag, zu dem ein Quickticket angewendet werden soll.
	 */
	private TicketViewModelProvider baseOrderDataProvider;

	/**parameter information for the ticket.*/
	private TicketViewModel ticketParameter;

	/**Plugin Objekte.*/
	private ArrayList<DbFieldValues> pluginFields = new ArrayList<>();

    /**the ids of the own resources.*/
	private int[] resIDs;

	/**start time of the dialog, passed to the ticket reference.*/
	private long start;

	/**initial list of additional component handler.*/
	private List<AdditionalComponentHandler> additionalPluginComponents;

	/** Create a new DialogBase for a Quickticket.
	 *
	 * @param aThis StartClass
	 * @param dlgName name of the dialog
	 */
	public QuickTicketUse( HelpDeskClient aThis, String dlgName )
	{
		super();
		setDefaultButtons( 2048 );
		setPossibleActions( 0 );
		init( aThis, dlgName, true );
		// Starts empty; setQuickTicketValues adds the first user, and setUser, actionPerformed,
		// plausi and fieldValueChanged all read or replace element 0, so they depend on that load
		// having run first.
		ticketUsers = new Vector<>();
	}

	/**
	 * Creates the plugin handlers with this dialog injected as the DialogBase instance;
	 * getAdditionalFields reads additionalPluginComponents.size(), so this must run before
	 * initDialog or that call fails on a null list.
	 */
	@Override
	public void preLoadingOperations()
	{
        additionalPluginComponents = getStartClass().createLazyComponentFactory(
                        new InjectableInstance[] { new InjectableInstance( "com.inet.helpdesk.core.components.DialogBase", this ) } ).
                        createInstances( NewTicketsComponentExtension.class, AdditionalComponentHandler.class );
	}

	/**
	 * Notwendige Alokationen und Initialisierungen im Dialog.
	 */
	@Override
    public void initDialog()
	{
		// Dialog open time; applyQT passes it to TicketReferences.setOpened for every created or
		// updated ticket whose follow-up status is above 100.
		start = System.currentTimeMillis();

		//Popup für Dialogspezifische Optionen
		MenuButton mb = HelpDeskClient.getRollOverMenuButton( "dialog_mods_24.gif", "Dialogmodifikation", 2 );
		// The popup stays empty here; dialogActionImpl(0) fills it through
		// auftragsDaten.configPopUp once the panel exists.
		fieldsPopup = mb.getPopup();
		ToolBarPanel toolBar = getController().getToolBar();
		toolBar.addComponent( mb, 0 );


	    //das Textbausteinmenu (onDemand gefüllt).
		if (getStartClass().getTextBaustein().textbausteineAvailable("100")>0)
		{
			// The text-block button exists only when texts for the inquiry key "100" are
			// available; otherwise textbPopup stays null and popupMenuWillBecomeVisible never
			// matches it.
			mb = HelpDeskClient.getRollOverMenuButton( "autotext_24.gif", "150", 2 );
			// Filled on demand: this dialog is registered as popup listener so
			// popupMenuWillBecomeVisible builds the entries for whichever editor last had focus.
			textbPopup = mb.getPopup();
	        textbPopup.addPopupMenuListener( this );
	        mb.setEnabled( true );
	        toolBar.addComponent( mb, 1 );
		}

		// getAdditionalFields runs as part of this call and creates aufTextEditor, actionField,
		// aufwand, automail and reaTextEditor as side effects, so every later use of those fields
		// depends on this line.
		auftragsDaten = QuickticketResourceticketFields.initFieldPanel( getStartClass(), this, pluginFields, getAdditionalFields() );
		auftragsDaten.setName( "ticketDataFields" );//for testing purposes
		add( auftragsDaten, BorderLayout.CENTER );
		setBorder( UtilFunctions.DIALOG_SIDE_BORDER );

		//set default itilevel from config if set

		int itilDefault=getStartClass().getSystemPropertyInt("opt_ItiID", 0);

		// The default ITIL level comes from the system property opt_ItiID (0 when unset) and is
		// looked up in cached data type 7 before being set as the field default.
		getField(HelpDeskDialog.TBLAUF_ITI).setDefault(getDataObjectFromCache(7, itilDefault), true);

		DbFieldValues abs = getField(QuickTicketUse.DUMMY_MAIL);
		// The sender field starts disabled; fieldValueChanged enables it only while the selected
		// action leads to follow-up status 211.
		abs.setEnabled(false);
		// The sender renderer is installed only when the field's right component is a combo box;
		// other component types keep their default rendering.
		if (abs.getRightComponent() instanceof JComboBox)
		{
			JComboBox combo=(JComboBox)abs.getRightComponent();
			combo.setRenderer(new AbsenderRenderer());
		    // The prefix is set through the class rather than through the renderer instance just
		    // created, using the session owner.
		    AbsenderRenderer.setPrefixString( getStartClass().getSessionOwner() );
		}

		// The command strings passed to these buttons ("HistorieBenutzer", "etwas", "Hilfe") are
		// the ones matched in actionPerformed.
		toolBar.addComponent( HelpDeskClient.getToolBarImageButton( "history_user_24.gif", "HistorieBenutzer", 10, this ) );
		toolBar.addComponent( HelpDeskClient.getToolBarImageButton( "history_comment_24.gif",
																HelpDeskClient.getTranslation( "etwas" )
																+ getStartClass().getInstanceProperty( "xSetx13" ),
																8,
																"etwas",
																this ) );
		toolBar.addComponent( HelpDeskClient.getToolBarImageButton( "help_24.gif", "Hilfe", 2, this ) );
		CachedDataDisposer cache=getStartClass().getDataCache();
		// Starts with cached status 0 so getFolgeStatus can resolve a -100 follow-up status even
		// without a source ticket; setQuickTicketValues replaces it with the source ticket's
		// status when one exists.
		status=cache.getStatus(0);

		// Only the exact string "true" enables a flag; an absent property gives null, and
		// "true".equals(null) is false, so mailing stays off.
		autoMailingFinishOrder = "true".equals( getStartClass().getInstanceProperty( "mail.beenden.user" ) );
		// Authorization mailing is allowed when either the user or the resource property is
		// "true"; fieldValueChanged uses this flag for follow-up statuses below 300.
		autoMailingAuthorization = "true".equals( getStartClass().getInstanceProperty( "mail.autorisierung.user" ) )
				|| "true".equals( getStartClass().getInstanceProperty( "mail.autorisierung.res" ) );
	}

	@Override
	public void removeNotify()
	{
		super.removeNotify();
		// Every field of the panel is closed after the superclass has detached the dialog, so
		// fields release their resources together with the dialog.
		DbFieldValues f[]=auftragsDaten.getFields();
		for (DbFieldValues f1 : f)
		{
			f1.close();
		}
	}

	/**Die Editorfelder: Anfrage und Bearbeitungstext sowie die Plugin Komponenten.
	 * @return die zusätzlichen Objekte für das Feldpanel
	 */
	private Object[] getAdditionalFields()
	{
		Object[] additionalObjects;
		// Number of fixed objects placed before the plugin components in the returned array: 3
		// with action access, 1 without.
		int offset;
		//erstmal die Objekte für das rechte Panel
		if ( getStartClass().checkAktionAccess( 5 ) )
		{
			offset = 3;

			additionalObjects = new Object[ offset + additionalPluginComponents.size() ];

			additionalObjects[ 0 ] = aufTextEditor = new SimpleEditor( getStartClass(), "100", this );
			aufTextEditor.setName( "AuftragstextAE" );//for testing
			UtilSpellAndEditor.setEditorDefaults( getStartClass(), aufTextEditor );

			// The action field is the anchor of a composite row; its right component is replaced
			// further down by a panel that also holds effort and automail.
			additionalObjects[ 1 ] = actionField = DbFieldValuesFactory.createDbFieldValues( 0, DUMMY_DEFAULT_AKTION, getStartClass(), null, 8, null );

			// nur die Actions anbieten, die auch der Resource
			// und dem Benutzer erlaubt sind
			Vector<ActionModel> avActions = getStartClass().getAvailableActions();

			// Order of the combo entries: action 4 (only with a ticket parameter), action 5, the
			// action -7 when SMTP is available, then the filtered available actions.
			ownResourceActions = new Vector<>();

			CachedDataDisposer cache=getStartClass().getDataCache();
			// mit Ticketparameter zusätzlich Aktion 4
			if ( ticketParameter != null )
			{
				// ticketParameter is non-null here only if selectValue stored it before the panel
				// was built.
				ownResourceActions.add( cache.getAction(4) );
				ownResourceActions.add( cache.getAction(5) );
			}
			else
			{
				ownResourceActions.add( cache.getAction(5) );
			}

			if( getStartClass().isSmtpAvailable() )
			{
				// 'EMail' action
				ownResourceActions.add( cache.getAction(-7) );
			}

			// Keeps an available action unless its id is -25 or 7, and only when its resulting
			// status is at least 100 but not 260 or 150, or is -100. Example: resulting status 200
			// is kept, 150 and 50 are dropped, and -100 is kept and later resolved by
			// getFolgeStatus.
			for ( int i = 0; i < avActions.size(); i++ )
			{
				ActionModel aktion = avActions.elementAt( i );
				int folgeStatus = aktion.getResultingStatus().getStatusId();

				// Folgestatus 260 und 150 werden nicht angeboten,
				// -100: Folgestatus ist der Status des Auftrages
				if ( ( aktion.getActionId() != -25 ) &&
				     ( aktion.getActionId() != 7 ) &&
				     ( ( ( folgeStatus >= 100 ) && ( folgeStatus != 260 ) && ( folgeStatus != 150 ) ) ||
				       ( folgeStatus == -100 ) ) )
				{
					ownResourceActions.add( aktion );
				}
			}

			// Each combo item is a data object whose first object is the ActionModel;
			// getFolgeStatus, applyQT and fieldValueChanged all cast getObjects()[0] of the
			// selected item to ActionModel.
			actionField.setComboBoxData( UtilFunctions.getDataObjects( ownResourceActions ) );
			// Registering this dialog as listener makes every action selection run
			// fieldValueChanged, which toggles sender, effort, automail and processing text.
			actionField.setChangeListener( this );

			// The provider is passed as owning dialog only when it is a HelpDeskDialog, and it is
			// non-null here only if selectValue delivered it before initDialog.
			aufwand = DbFieldValuesFactory.createDbFieldValues( 0, DUMMY_AUFWAND, getStartClass(), null, baseOrderDataProvider instanceof HelpDeskDialog ? (HelpDeskDialog)baseOrderDataProvider : null );
			// Format 16 with field type 1 makes the effort an hh:mm value; the text field is sized
			// to fit " 00:00 " and labeled with the expected format.
			aufwand.setFormat( HelpDeskClient.getFormatInstance( 16 ) );
			aufwand.setFieldTyp(1, null);
			ComponentAdjustment.setFieldLength( aufwand.getTextField(), " 00:00 " );
			aufwand.setSecondLabel( new JLabel( "Format \"hh:mm\"" ) );
			aufwand.setComponent( 1, new LayoutComponent( aufwand.getTextField(), aufwand.getSecondLabel(), false ) );

			automail = DbFieldValuesFactory.createDbFieldValues( 0, DUMMY_AUTOMAIL, getStartClass(), null, 16, null );

			// Puts action combo, effort label and field, and the automail box on one left-aligned
			// row with 30/10/30 pixel gaps, and installs that row as the action field's right
			// component.
			JPanel pan = new JPanel( new FlowLayout( FlowLayout.LEFT, 0, 0 ) );
			pan.add( actionField.getComboBox() );
			pan.add( Box.createHorizontalStrut( 30 ) );
			pan.add( aufwand.getLeftComponent() );
			pan.add( Box.createHorizontalStrut( 10 ) );
			pan.add( aufwand.getRightComponent() );
			pan.add( Box.createHorizontalStrut( 30 ) );
			pan.add( automail.getRightComponent() );
			actionField.setComponent( 1, pan );

			// The processing editor uses text-block key "101", which popupMenuWillBecomeVisible
			// picks when this editor last had focus.
			additionalObjects[ 2 ] = reaTextEditor = new SimpleEditor( getStartClass(), "101", this );
			reaTextEditor.setName( "reaTextEditor" );//for testing
			UtilSpellAndEditor.setEditorDefaults( getStartClass(), reaTextEditor );

			// Both editors report focus to focusGained so the text-block menu inserts into the
			// editor the user last worked in.
			aufTextEditor.addFocusListener( this );
			reaTextEditor.addFocusListener( this );
		}
		else
		{
			// Explicitly null so every action-dependent branch elsewhere is skipped for users
			// without action access 5.
			actionField = null;

			offset = 1;

			additionalObjects = new Object[ offset + additionalPluginComponents.size() ];

			additionalObjects[ 0 ] = aufTextEditor = new SimpleEditor( getStartClass(), "100", this );

			UtilSpellAndEditor.setEditorDefaults( getStartClass(), aufTextEditor );
		}

		// Plugin components follow the fixed objects. Example: offset 3 with two handlers gives an
		// array of length 5, with the handlers' components at indices 3 and 4.
		for ( int i = 0; i < additionalPluginComponents.size(); i++ )
		{
			additionalObjects[ i + offset ] = additionalPluginComponents.get( i ).getComponent();
		}

		return additionalObjects;
	}

	/**
	 * Checks whether all fields are valid
	 * @param bits  eigenschaft der Felder from {@link HelpDeskDialog}.
	 * @return true if all fields from bits are valid
	 */
	private boolean checkMandatoryFields( int bits )
	{
		// Returns true at once when no mandatory field is defined for these bits; otherwise
		// collects every field in DB_MANDATORY_FIELD that is mandatory for the bits and currently
		// invalid.
		if ( hasMandatoryFields( bits ) )
		{
			ArrayList<DbFieldValues> problems = new ArrayList<>();

			for ( int i = 0; i < DB_MANDATORY_FIELD.length; i++ )
			{
				if ( isMandatoryField( i, bits ) )
				{
					DbFieldValues mandatoryField = getField( DB_MANDATORY_FIELD[ i ] );

					if ( mandatoryField.hasInvalidValue() )
					{
						problems.add( mandatoryField );
					}
				}
			}

			if ( problems.size() > 0 )
			{
				// Shows the invalid fields for input; the check fails only when the user leaves at
				// least one of them unset, and with no problems nothing is shown and true is
				// returned.
				MandatoryFieldPanel eingabeAuforderung = new MandatoryFieldPanel( getController().getDialog(), this, problems );

				if ( !eingabeAuforderung.allValuesSet() )
				{
					return false;
				}
			}
		}

		return true;
	}

    private DataObject getDataObjectFromCache(int dataType, int dataKey)
    {
        // Looks up the handler for the data type in the client cache (second argument false) and
        // returns its object for the key; used for the ITIL default.
        CachedDataDisposer cache = getStartClass().getDataCache();
        DataHandler dh=cache.getData(dataType,false);

        return dh.getDao(dataKey);
    }

	@Override
	public DbFieldValues getField( String[] name )
	{
		// Linear search over the panel fields by table and column pair; returns null when no field
		// matches, so callers that dereference the result assume the column is part of the panel.
		DbFieldValues f[] = auftragsDaten.getFields();
		for (DbFieldValues f1 : f)
        {
            if (f1.isDbField(name))
            {
                return f1;
            }
        }

		return null;
	}

	/**
	 * Sets the new enduser.
	 */
	private void setUser()
	{
		// at the beginning set initial default value
        DbFieldPanelAdapter userSelection = (DbFieldPanelAdapter) getField( TBLAUF_USER );
		// Reads the user that setQuickTicketValues has just added; a null user skips the initial
		// value but still installs the user creator and focus target.
		UserModel user = ticketUsers.elementAt( 0 );

		if ( user != null )
		{
		    // Sets the id as initial value and shows the display name built from username, surname
		    // and first name, without raising a user change.
		    userSelection.setInitialValue( user.getUsrId() );
		    String name = UtilityFunctions.getDisplayNameFor( user.getUsername(), user.getSurname(), user.getFirstname() );
            userSelection.updateTextForObject( name );
		}
        DbFieldValuesUserSearchPanelController controller = (DbFieldValuesUserSearchPanelController)userSelection.getInternalController();
        // Registers this dialog so the user search panel can call createNewUser for a typed name
        // that matches no user.
        controller.setNewUserCreator( this );
        setDefaultFocusableComponent( getField( TBLAUF_SUBJ ).getTextField() );
	}

	/**
	 * @see com.inet.helpdesk.util.ChangePermission#isUserChangeable()
	 */
	@Override
    public boolean isUserChangeable()
	{
		// Always permits changing the end user.
		return true;
	}

	/**
	 * Loads the quickticket values into the fields
	 */
	private void setQuickTicketValues()
	{
		// The data object carries the user at index 0 and the source ticket provider at index 1;
		// both are taken over into fields and then cleared in the array, so the data object no
		// longer holds them.
		baseOrderDataProvider=(TicketViewModelProvider)getDataObject().getObjects()[1];
		ticketUsers.addElement((UserModel)getDataObject().getObjects()[0]);
		getDataObject().getObjects()[0]=null;
		getDataObject().getObjects()[1]=null;

		setUser();//sichtbare felder setzen

	    CommandHandler.PreparedStatementWrapper pst=null;
		ResultSet rs=null;
		try
		{
            // Loads the template row for the data object's key; only the first row is read.
            pst = getStartClass().getCommandHandler().getPreparedStatement( "HDS", "QuickSelect", 1, false );
            pst.setInt( 1, getDataObject().key );

    		rs = pst.executeQuery();

    		rs.next();

            // Each column is read by the second element of the field's table and column pair, so
            // field definition and result set must use the same column names.
            getField( TBLAUF_RES ).setValue(rs.getObject(QuickTicketUse.TBLAUF_RES[1]) );

            getField( TBLAUF_ITI ).setValue(rs.getObject(QuickTicketUse.TBLAUF_ITI[1]) );

            getField( TBLAUF_PRIO ).setValue(rs.getObject(QuickTicketUse.TBLAUF_PRIO[1]) );

            getField( TBLAUF_KLA ).setValue(rs.getObject(QuickTicketUse.TBLAUF_KLA[1]) );

            getField( TBLAUF_KATEG ).setValue(rs.getObject(QuickTicketUse.TBLAUF_KATEG[1]) );

            // The deadline is calculated from the resource and priority just set rather than read,
            // so it must follow those two assignments.
            getField( TBLAUF_DEADL ).setValue(getStartClass().calculatDeadline((DataObject)(getField( TBLAUF_RES ).getValue()),(DataObject)(getField( TBLAUF_PRIO ).getValue()),null) );

            getField( TBLAUF_SPEZ ).setValue(rs.getString(QuickTicketUse.TBLAUF_SPEZ[1]) );

            getField( TBLBUN_BUN1 ).setValue(rs.getString(QuickTicketUse.TBLBUN_BUN1[1]));

            getField( TBLBUN_BUN2 ).setValue(rs.getString(QuickTicketUse.TBLBUN_BUN2[1]) );

            getField( TBLBUN_BUN3 ).setValue(rs.getString(QuickTicketUse.TBLBUN_BUN3[1]) );

            getField( TBLBUN_BUN4 ).setValue(rs.getString(QuickTicketUse.TBLBUN_BUN4[1]) );

            getField( TBLAUF_SUBJ ).setValue(rs.getString( "Betreff" ));

            // Processing text, effort and default action are loaded only in action mode, since
            // those fields exist only then.
            if ( actionField != null )
            {
                reaTextEditor.setText(rs.getString( "BearbeitungsText" ), rs.getInt( "ishtmlBT" ) != 0 );

                aufwand.setValue(rs.getObject( "Aufwand" ));

                int akt = rs.getInt( "DefAktID" );
                // A default action id of 0 falls back to action 2; an SQL NULL in DefAktID also
                // reads as 0 through getInt, and so also ends up as 2.
                akt = akt == 0 ? 2 : akt;

                actionField.setValue(akt);
            }

            TicketViewModel baseTicket;

    		// Replace options are built only when the provider is a dialog that currently shows a
    		// ticket; baseTicket is assigned inside the condition and used for the rest of the
    		// branch.
    		if ((baseOrderDataProvider!=null)&&(baseOrderDataProvider instanceof HelpDeskDialog) && ((baseTicket=baseOrderDataProvider.getCurrentTicketViewModel()) != null))
    		{
        		// prüfe verfügbare Ersetzungen
                String replaceSettings = getStartClass().getUserOption( QuickTicketUse.QUICKI_REPLACES, "ffffffffffffft" );

                // eine Einstellung mit 15 Zeichen wird auf 14 Zeichen gekürzt
                if ( replaceSettings.length() == 15 )
                    replaceSettings = replaceSettings.substring( 0, 6 ) + replaceSettings.substring( 7 );

        		// One character per REPLACE_COLUMNS entry, 't' meaning use the source ticket's
        		// value; the default has 13 'f' and a final 't'. A stored 15-character value loses
        		// its seventh character, so "abcdefXghijklmn" becomes "abcdefghijklmn".
        		replaceActions=new ReplaceAction[QuickTicketUse.REPLACE_COLUMNS.length];

        		// The last slot stands for the inquiry text and is read separately, because the
        		// loop covers only the 13 field columns.
        		replaceStates[QuickTicketUse.REPLACE_COLUMNS.length-1] = 't'==replaceSettings.charAt(QuickTicketUse.REPLACE_COLUMNS.length-1);//Auftrag neu setzen
                for(int i=0;i<QuickTicketUse.REPLACE_COLUMNS.length-1;i++)
                {
                	replaceStates[i] =  't'==replaceSettings.charAt(i);

                    // das zu ersetzende Feld
                	DbFieldValues feld=getField(QuickTicketUse.REPLACE_COLUMNS[i]);

                	//das Feld des Auftrages
                	Object order=((HelpDeskDialog)baseOrderDataProvider).getFieldValue(QuickTicketUse.REPLACE_COLUMNS[i]);
                    Object definition=feld.getValue();

                    // A replace option exists only when the source value differs from the template
                    // value, is non-null, is not a data object with key 0, and has a non-empty
                    // string form. Example: source priority key 3 and template key 3 give no
                    // option, and a source resource key 0 gives none either.
                    if (!UtilFunctions.objectsEqual(order, definition)&&(order != null)&&(!(order instanceof DataObject)|| ((DataObject)order).key!=0)&&(order.toString().length()!=0))
                    {
                    	replaceActions[i]=new ReplaceAction();
                    	replaceActions[i].displayText=feld.getLabelText();
	                    replaceActions[i].feld=feld;
	                    replaceActions[i].orderValue=order;
	                    replaceActions[i].definitionValue=definition;
                    }
                }

                // The inquiry-text option needs content in the source ticket's inquiry; its source
                // value is that text, and its template value is the "Auftrag" column with its HTML
                // flag.
                if (UtilSpellAndEditor.contentAvailable(baseTicket.getData().getInquiryText(),baseTicket.getData().isInquiryHtmlText(),true,1))
                {
                	replaceActions[QuickTicketUse.REPLACE_COLUMNS.length-1]=new ReplaceAction();

                	replaceActions[QuickTicketUse.REPLACE_COLUMNS.length-1].displayText=HelpDeskClient.getTranslation("Auftrag");

                	replaceActions[QuickTicketUse.REPLACE_COLUMNS.length-1].orderValue=new EditorText(baseTicket.getData().getInquiryText(),baseTicket.getData().isInquiryHtmlText());
                	replaceActions[QuickTicketUse.REPLACE_COLUMNS.length-1].definitionValue=new EditorText(rs.getString("Auftrag"), rs.getInt( "ishtml" ) != 0);
                }

                // <Set Quickticket text>
                if ( replaceActions[QuickTicketUse.REPLACE_COLUMNS.length-1] != null && replaceStates[QuickTicketUse.REPLACE_COLUMNS.length-1] )
                {
                    // Auftragstext wird übernommen, ohne Recht -22 nur anzeigen
                    if ( !getStartClass().checkAktionAccess( -22 ) )
                    {
                        // Without right -22 the editor only shows the source text and the option
                        // is disabled, so its checkbox is left out of the popup further down and
                        // the user cannot switch back.
                        aufTextEditor.setTextShowMode();
                        replaceActions[QuickTicketUse.REPLACE_COLUMNS.length-1].setEnabled(false);
                    }
                }
                else
                    aufTextEditor.setText( rs.getString( "Auftrag" ), rs.getInt( "ishtml" ) != 0 );
                // </Set Quickticket text>

                // Erzeuge Menu fuer Auftragdatenersetzung und setze bisherige Ersetzungen
                MenuButton mb = HelpDeskClient.getRollOverMenuButton( "paste_content_24.gif", "Uebernehmen", 2 );
        		replacePopup = mb.getPopup();

                ToolBarPanel toolBar = getController().getToolBar();
                toolBar.addComponent( mb, 2 );

                JCheckBoxMenuItem cbm;
                // Adds a checkbox for each existing option; options without a differing source
                // value get no entry and keep the template value.
                for (int i = 0; i < QuickTicketUse.REPLACE_COLUMNS.length; i++)
                {
                	if (replaceActions[i]!=null)
                	{
	                    cbm=new JCheckBoxMenuItem(replaceActions[i]);
	                    cbm.setText(replaceActions[i].displayText);
                        cbm.setName( "check" + replaceActions[i].displayText );// for testing purposes

                        if ( replaceStates[i] )
                        {
                            // replaceValue toggles the set flag, so it is called exactly once for
                            // a stored 't', turning set from false to true and writing the source
                            // value into the field or editor.
                            cbm.setSelected( replaceStates[i] );
                            replaceValue( replaceActions[i] );
                        }

                        // Disabled options stay applied but are not offered in the popup.
                        if ( replaceActions[i].isEnabled() )
                        {
                            replacePopup.add( cbm );
                        }
                	}
                }

                // Status and ticket id of the source ticket are kept so
                // executeQuickticketSourceOrder can check, when saving, that neither the selection
                // nor the status has changed.
                status=baseTicket.getStatus();
                aufnr=baseTicket.getTicketId();
            }
            else // ohne Originalauftrag den Quickticket-Text setzen
                aufTextEditor.setText( rs.getString( "Auftrag" ), rs.getInt( "ishtml" ) != 0 );

            if ( actionField != null )
            {
                // Runs the action change logic for the loaded default action, which also sets
                // automail to its enabled state; the template's Automails value is applied after
                // it so that it is not overwritten.
                fieldValueChanged(actionField);//für abhängige Felder

                automail.setValue( rs.getObject( "Automails" ) );
            }

			// The resource message check is queued on the event thread and so runs after the
			// current loading has finished.
			SwingUtilities.invokeLater(new Runnable()
			{
				@Override
                public void run()
				{
					ResMsgInputBox.checkForRessourceMessage((DataObject)getField(HelpDeskDialog.TBLAUF_RES).getValue(), QuickTicketUse.this);
			    }
			});

		}
		catch(Exception  ex)
		{
			// Any failure while loading is logged under "AnfrageErstellen"; fields set before the
			// failure keep their values.
			HelpDeskClient.stacktraceOut(ex,"AnfrageErstellen", getStartClass());
		}
		finally
		{
			// Both closes are attempted separately in the finally block, and errors from either
			// are ignored.
			try {rs.close();} catch(Throwable ign) {}
			try {pst.close();}    catch(Throwable ign) {}
		}
	}

	/**
	 * Dient zum ersetzen des Auftragstext <-> andere Auftragsdaten.
	 * Standard für QuickTicket.
	 * @param replace
	 */
	private void replaceValue(ReplaceAction replace)
	{
		// Each call flips between the two values: set true writes the source ticket's value, set
		// false the template value. Example: loading with a stored 't' writes the source value,
		// and unticking the checkbox afterwards restores the template value.
		replace.set=!replace.set;

		// A null field marks the inquiry-text option, whose two values are EditorText objects
		// written into the inquiry editor with their HTML flag.
		if (replace.feld==null)
		{
			 EditorText editText=(EditorText)(replace.set?replace.orderValue:replace.definitionValue);
			 aufTextEditor.setText(editText.getText(),editText.getHtml());
		}
		else
		{
			replace.feld.setValue(replace.set?replace.orderValue:replace.definitionValue);
		}
	}

	@Override
	public void actionPerformed( ActionEvent evt )
	{
		String command = evt.getActionCommand();
		if ( "Hilfe".equals( command ))
		{
			help();
		}
		else if ( "HistorieBenutzer".equals( command )) // Alle Aufträge des Benutzers anzeigen
		{
			// Lists all tickets of the current end user (element 0 of ticketUsers), limited by the
			// session's resource visibility SQL.
			UserModel user = ticketUsers.elementAt( 0 );
			String name=UtilityFunctions.getDisplayNameFor( user.getUsername(), user.getSurname(), user.getFirstname() );
			getStartClass().getMainTabPanel().showSomeOrders( null,
															  HelpDeskClient.getCombinedTranslation( "AnfragenZu",
																									 HelpDeskClient.getTranslation( "Users" ),
																									 name ),
															  getStartClass().getResourceIdVisibilitySQL(),
															  0,
															  Integer.valueOf( user.getUsrId() ) );
		}
		else if ( "etwas".equals( command ))
		{
			DbFieldValues kennung = getField( TBLAUF_SPEZ );
			// Filters tickets by the identifier field with single quotes doubled, so O'Neil
			// becomes 'O''Neil' in the condition; an empty value instead lists tickets whose field
			// is empty or null.
			String etwasText = kennung.getStringValue().trim();
			if ( etwasText.length() > 0 )
			{
				getStartClass().getMainTabPanel().showSomeOrders( null,
																  HelpDeskClient.getCombinedTranslation( "AnfragenZu",
																										 kennung.getLabelText(),
																										 etwasText ),
																  getStartClass().getResourceIdVisibilitySQL(),
																  1,
																  "tblAuftraege.spezFeld Like '" + etwasText.replace( "'", "''" ) + '\'' );
			}
			else
			{
				getStartClass().getMainTabPanel().showSomeOrders( null,
																  HelpDeskClient.getCombinedTranslation( "AnfragenZu",
																										 kennung.getLabelText(),
																										 etwasText ),
																  getStartClass().getResourceIdVisibilitySQL(),
																  1,
																  "(tblAuftraege.spezFeld Like '' OR tblAuftraege.spezFeld is null)" );
			}
		}
		else
			HelpDeskClient.debugOut(this,"actionPerformed: " + command,false);
	}

	@Override
	public void focusGained( FocusEvent e )
	{
		if (e.getComponent() instanceof SimpleEditor)
		{
			// Only SimpleEditor components are recorded; other components that report focus leave
			// lastFocusedEditor unchanged.
			lastFocusedEditor=(SimpleEditor)e.getComponent();
		}
	}

	@Override
	public void focusLost( FocusEvent e )
	{
	}

	@Override
	public void dialogActionImpl( int typ )
	{
		// Only action type 0 is handled: it enables the configured field popup options and then
		// loads the template values; other types do nothing.
		if ( typ == 0 )
		{
			//erstmal die aktivierten optionsmenüs aufrufen. (basisklasse)
			auftragsDaten.configPopUp(fieldsPopup,true);

			setQuickTicketValues();
		}
	}

	/**
	 * @see com.inet.helpdesk.dialogs.HelpDeskDialog#selectValue(java.lang.Object)
	 */
	@Override
	public void selectValue( Object obj )
	{
		// The superclass handles the object first; then the object array decides the mode. A
		// TicketViewModelProvider at index 1 means applying to an existing ticket, otherwise a
		// TicketViewModel at index 0 is a ticket parameter for a new ticket.
		super.selectValue( obj );

		//wir bekommen das dataobject
		if (obj instanceof DataObject)
		{
			Object data[]=((DataObject)obj).getObjects();

			// Quickticket from Ticket
			if ( data != null && data.length > 1 )
			{
				//Hauptlistenobjekt übernehmen
				if ( data[ 1 ] instanceof TicketViewModelProvider )
				{
					baseOrderDataProvider = (TicketViewModelProvider) data[ 1 ];
				}
				else if ( data[ 0 ] instanceof TicketViewModel )
				{
					ticketParameter = (TicketViewModel) data[ 0 ];

					if ( data.length > 2 && data[ 2 ] instanceof Integer )
					{
						// The ticket to link to is taken from index 2 only when option 65536 is
						// set and the id is positive; otherwise siblingOrder stays null and no
						// link is created.
						if ( getStartClass().isOptionSet( 65536 ) && ( (Number) data[ 2 ] ).intValue() > 0 )
							siblingOrder = (Number) data[ 2 ];
					}
				}
			}
		}
	}

	/**
	 * Arbeitet die Liste der Benutzer ab und legt zu jedem Benutzer die
	 * dazu erstellte Anfrage ab, oder wendet das Quickticket auf den Ursprungsauftrag an.
	 */
	@Override
	public void save()
	{
		// Without a source provider, one new ticket is created per user in ticketUsers; with one,
		// the template is applied to the source ticket only.
		if (baseOrderDataProvider == null)
		{
			for (int i = 0; i < ticketUsers.size(); i++)
			{
				saveNewOrder( ticketUsers.elementAt( i ) );
			}
		}
		else
		{
			executeQuickticketSourceOrder();
		}
	}

	/**Wendet das Quickticket auf den Ursprungsauftrag an, sofern dieser
	 * noch ausgewählt ist, und setzt den Folgestatus.
	 *
	 */
	private void executeQuickticketSourceOrder()
	{
		//prüfen ob Auftrag der gleiche ist wie beim Erstellen
		if ((baseOrderDataProvider.getCurrentTicketViewModel() == null)||(!aufnr.equals(baseOrderDataProvider.getCurrentTicketViewModel().getTicketId())))
		{
		  return;
		}

		// The remaining work runs in a pooled worker while the dialog is locked; exceptions reach
		// onFailure.
		LockPane.callInPool( this, new AsyncWorker<Object, Object>()
		{
			@Override
			public Object call() throws Exception
			{
				//prüfen ob der Status des Auftrages unverändert ist
				int[] status_res = getStartClass().getBundleStatus(aufnr.intValue());

				// The first value of the bundle status must still equal the status read at load
				// time; otherwise the worker returns without writing anything.
				if (status_res[0] != status.getStatusId()) return null;

				int folgeStatus = getFolgeStatus();

				// Mailing needs automail missing or set to 1, and additionally either the sixth
				// bundle-status value equal to -1 or a follow-up status of at least 300.
				boolean mailing = (automail == null || automail.getIntValue() == 1) && (status_res[5]==-1 || folgeStatus >= 300);

				// Each plugin that edits steps gets the update call for the existing ticket before
				// the template is applied.
				for ( AdditionalComponentHandler handler : additionalPluginComponents )
				{
					if ( handler instanceof PluginStepEditing )
					{
						((PluginStepEditing) handler).stepUpdate( aufTextEditor, aufnr.intValue(), -1, true, this );
					}
				}

				// Reads AutorisierenReaID of the source ticket; a null value selects the normal
				// path below, a number selects the path for tickets taken from the authorization
				// list.
				CommandHandler.PreparedStatementWrapper pst = getStartClass().getCommandHandler().getPreparedStatement( "HDS", "BearbeitungDataSlave", 1, false );
		        JJResultSet rs = null;
		        Integer loadAutorisierenReaId;
		        try
		        {
		        pst.setInt( 1, aufnr.intValue() );
		        rs=pst.executeQuery();

		    	// Daten
		        rs.next();

		        Object autorisierenReaID = rs.getObject("AutorisierenReaID");
		        // Any numeric column type is normalized to an Integer, and SQL NULL stays null.
		        loadAutorisierenReaId = autorisierenReaID == null? null : Integer.valueOf( ((Number)autorisierenReaID).intValue() );
		        }
		        finally
		        {
		            try {rs.close();} catch(Throwable ign) {}
		            try {pst.close();} catch(Throwable ign) {}
		        }

		        // The result of applyQT is ignored here; the bundle status is set to the follow-up
		        // status even when the email check inside applyQT failed.
		        applyQT(ticketUsers.elementAt(0), folgeStatus, mailing, aufnr.intValue(), this);
				getStartClass().setBuendelStatus(aufnr.intValue(), folgeStatus, 0, 0);

				// Normal path: a Dispatch provider drops the ticket from its current call when the
				// follow-up status is above 99, then other clients are notified and a refresh is
				// forced. Otherwise the provider is treated as an AuftragsListe and told that the
				// template was executed.
				if( loadAutorisierenReaId == null )// normales Quickticket
				{
					if ((baseOrderDataProvider instanceof Dispatch) && (folgeStatus > 99))
						((Dispatch)baseOrderDataProvider).removeCurrentCall(aufnr.intValue());

					getStartClass().meldeChangeInOffenen(aufnr.intValue(), folgeStatus, 0);//meldet an die anderen Clients
					getStartClass().forceRefreshCycle();
				}
				else // From Authorization
				{
					((AuftragsListe)baseOrderDataProvider).quickTicketExecuted( aufnr.intValue() );
				}

				//für Quickticket zurückschreiben
                char[] newReplaceStates = new char[replaceStates.length];
                // Builds the new option string: 't' where an option existed and is set, or where
                // no option existed but the stored state was 't'. Example: stored
                // "ffffffffffffft", user ticks priority (index 2), and the text option is absent
                // or set, giving "fftfffffffffft".
                for (int i = 0; i < replaceStates.length; i++)
                {
                    if ((replaceActions[i] != null && replaceActions[i].set) ||
                        (replaceActions[i] == null && replaceStates[i]))
                        newReplaceStates[i] = 't';
                    else
                        newReplaceStates[i] = 'f';
                }

                // Stored only after a successful apply on this path, so the next use starts with
                // these toggles.
                getStartClass().setUserOption(QuickTicketUse.QUICKI_REPLACES, new String(newReplaceStates));

				return null;
			}

			@Override
			public void onSuccess( Object result )
			{
			}

			@Override
			public void onFailure( Throwable ex )
			{
				// Shows the error text in a message dialog over this dialog and logs the stack
				// trace.
				JOptionPane.showMessageDialog( QuickTicketUse.this,
											   UtilFunctions.getMessageFromError( ex ),
											   HelpDeskClient.getTranslation( "Fehler" ),
											   JOptionPane.ERROR_MESSAGE );
				HelpDeskClient.stacktraceOut( ex, "AnfrageErstellen", getStartClass() );
			}
		} );
	}

	/**Erzeugt für einen Benutzer ein Quickticket basiertes Schnellticket.
	 * Dazu wird die Methode applyQT() verwendet.
	 */
	private void saveNewOrder(final UserModel theUser)
	{
		// Follow-up status and mailing flag are read from the fields on the calling thread before
		// the worker starts, so later field changes do not affect this ticket.
		final int folgeStatus = getFolgeStatus();

		// Mailing here depends only on automail: missing or set to 1 means mails are sent.
		final boolean mailing = automail == null || automail.getIntValue() == 1;

		LockPane.callInPool( this, new AsyncWorker<Object, Object>()
		{
			@Override
			public Object call() throws Exception
			{
				// A null id means the follow-up status was 211 and the user has no valid email
				// address; status update and linking are skipped.
				Integer ticketId = applyQT(theUser, folgeStatus, mailing, null, this);

				if( ticketId == null )
				{
					// E-Mail-Adresse des Benutzers ist nicht gültig
					return null;
				}

				// Sets the new ticket's bundle status to the follow-up status returned by
				// getFolgeStatus, 0 without action access.
				getStartClass().setBuendelStatus(ticketId.intValue(), folgeStatus, 0, 0);

				// A refresh is forced only for tickets created from a ticket parameter with a
				// follow-up status below 300.
				if ( ticketParameter != null && folgeStatus < 300 )
					getStartClass().forceRefreshCycle();

                if ( siblingOrder != null )
                {
                    // Links the new ticket to the ticket delivered in selectValue, using link type
                    // 3.
                    LinkedItemsPanel.createNewLink( getStartClass(),
                                                    QuickTicketUse.this,
                                                    3,
                                                    siblingOrder.intValue(),
                                                    ticketId.intValue() );
                }

				return null;
			}

			@Override
			public void onSuccess( Object result )
			{
				// nothing needed
			}

			@Override
			public void onFailure( Throwable ex )
			{
				JOptionPane.showMessageDialog( QuickTicketUse.this,
											   UtilFunctions.getMessageFromError( ex ),
											   HelpDeskClient.getTranslation( "Fehler" ),
											   JOptionPane.ERROR_MESSAGE );
				HelpDeskClient.stacktraceOut( ex, "AnfrageErstellen", getStartClass() );
			}
		} );
	}


	/**
	 * Dient als wrapper für die Erstellung eines Quickticket basierten Schnelltickets
	 * bzw. die Anwendung eines Quicktickets auf einen bestehenden Auftrag.
	 * @param theUser
	 * @param folgeStatus
	 * @param mailing
	 * @param ticketId Auftragnummer des bestehenden Auftrages, kann null sein.
	 * @param asyncWorker
	 *
	 * @return null wenn die E-Mail-Adresse des Benutzers nicht gültig ist.
	 * @throws IOException
	 * @throws PluginOperationFailedException
	 */
	private Integer applyQT(UserModel theUser, int folgeStatus, boolean mailing, Integer ticketId, AsyncWorker<Object, Object> asyncWorker) throws IOException, PluginOperationFailedException
	{
		// Collects resource, subject, texts, category, priority, identifier, classification, ITIL
		// level, the four bundle fields, deadline and target time into one data set for the remote
		// call.
		DataObject resourceDao = (DataObject) getField( TBLAUF_RES ).getValue();
		String subjectString = getField( TBLAUF_SUBJ ).getStringValue();

		// The write goes through a JSON-RPC proxy of QuickTicketAccess created from the client's
		// RPC connection.
		QuickTicketAccess qtDataWriter = getStartClass().getJsonRpcClient().createRPCProxy( QuickTicketAccess.class );
		QuickTicketDataSet qtDataSet = new QuickTicketDataSet();
		qtDataSet.setQuiID( getDataObject().key );
		qtDataSet.setResID( resourceDao.key );
		qtDataSet.setSubject( subjectString );
		qtDataSet.setTicketText( aufTextEditor.getText() );
		qtDataSet.setIshtml( aufTextEditor.isHtml() );
		qtDataSet.setBetID( getField( TBLAUF_KATEG ).getIntValue() );
		// Priority and resource are read as data object keys, while category, classification and
		// ITIL level use the fields' int values.
		qtDataSet.setPriID( ((DataObject) getField( TBLAUF_PRIO ).getValue()).key );
		qtDataSet.setIdentifier( getField( TBLAUF_SPEZ ).getStringValue() );
		qtDataSet.setKlaID( getField( TBLAUF_KLA ).getIntValue() );
		qtDataSet.setItiID( getField( TBLAUF_ITI ).getIntValue() );
		qtDataSet.setBunFeld1( getField( TBLBUN_BUN1 ).getStringValue() );
		qtDataSet.setBunFeld2( getField( TBLBUN_BUN2 ).getStringValue() );
		qtDataSet.setBunFeld3( getField( TBLBUN_BUN3 ).getStringValue() );
		qtDataSet.setBunFeld4( getField( TBLBUN_BUN4).getStringValue() );
		Date deadline = (Date) getField( TBLAUF_DEADL ).getValue();
		qtDataSet.setDeadline( deadline );
		Integer sollzeit = (Integer) getField( HelpDeskDialog.TBLBUN_ZEIT ).getValue();
		qtDataSet.setTargetTime( sollzeit );

		// Action, processing text and effort are sent only in action mode; effort is left unset
		// when the field is empty.
		if ( actionField != null )
		{
			DataObject aktionDao = (DataObject) actionField.getValue();
			ActionModel aktion = (ActionModel) aktionDao.getObjects()[ 0 ];
			qtDataSet.setAktID( aktion.getActionId() );

			String reaText = reaTextEditor.getText();
			boolean reaHtml = reaTextEditor.isHtml();

			qtDataSet.setProcessingText( reaText );
			qtDataSet.setIshtmlPt( reaHtml );

			Number zeit = (Number) aufwand.getValue();
			if ( zeit != null )
			{
				qtDataSet.setProcessingTime( Integer.valueOf( zeit.intValue() ) );
			}
		}

		qtDataSet.setAutomailSetting( mailing ? 1 : 0 );

		// A null ticketId creates a new ticket for the user's id, and a number applies to that
		// ticket; the returned id replaces the parameter for all following steps.
		QuickTicketAccess.ApplyQTResult qtResult = qtDataWriter.applyConstrainedQuickTicket( ticketId, qtDataSet, theUser.getUsrId() );
		ticketId = qtResult.getTicketId();

		// Plugin step order: inquiry creation start, finish with the returned inquiry step id,
		// inquiry creation end; then the ticket reference; then processing creation end and finish
		// with the returned action step id.
		for ( AdditionalComponentHandler handler : additionalPluginComponents )
		{
			if ( handler instanceof PluginStepEditing )
			{
				((PluginStepEditing) handler).stepCreation( aufTextEditor, true );
			}
		}
		for ( AdditionalComponentHandler handler : additionalPluginComponents )
		{
			if ( handler instanceof PluginStepEditing )
			{
				((PluginStepEditing) handler).stepFinished( ticketId, qtResult.getAnfrageReaId(), asyncWorker );
			}
		}
		for ( AdditionalComponentHandler handler : additionalPluginComponents )
		{
			if ( handler instanceof PluginStepEditing )
			{
				((PluginStepEditing) handler).stepCreation( aufTextEditor, false );
			}
		}

        // Only for follow-up statuses above 100 is a ticket reference created and closed with the
        // dialog's open time as its opening time.
        if( folgeStatus > 100 ) // Handelt es sich um ein Schnellticket ?
		{
			// Ticketreferenz mit der Öffnungszeit des Dialogs schliessen
			TicketReferences tRef = new TicketReferences(ticketId.intValue(), 0, getStartClass());
			tRef.setResource(resourceDao, false);
			tRef.setOpened(start);
			tRef.noticeClose(this, false);
		}

		for ( AdditionalComponentHandler handler : additionalPluginComponents )
		{
			if ( handler instanceof PluginStepEditing )
			{
				((PluginStepEditing) handler).stepCreation( reaTextEditor, false );
			}
		}
		for ( AdditionalComponentHandler handler : additionalPluginComponents )
		{
			if ( handler instanceof PluginStepEditing )
			{
				((PluginStepEditing) handler).stepFinished( ticketId, qtResult.getActionReaId(), asyncWorker );
			}
		}

		// For follow-up status 211 the user's email is checked after the ticket has already been
		// written; null tells the caller to skip status update and linking.
		if ( folgeStatus == 211 && !checkEmailAddress( theUser, null, (DataObject) getField( DUMMY_MAIL ).getValue() ) )
		{
			return null;
		}

		return ticketId;
	}

	/**
	 * New, delete, print and reconnect do nothing in this dialog.
	 */
	@Override
	public void neu() {
	}

	@Override
	public void delete() {
	}

	@Override
	public void print()
	{
	}

	/**
	 * @see com.inet.helpdesk.dialogs.HelpDeskDialog#handleReConnect()
	 */
	@Override
	public void handleReConnect()
	{
	}

	@Override
	public void help() {
		// Opens the help topic "howtoassignquicktickets" for this dialog.
		getStartClass().showHelp( "howtoassignquicktickets", this );
	}

	/**
	 * Checks whether email address of userModel is valid and writes (optional) sender and receiver to the step
	 * @param theUser
	 * @param step workflow dialog OperationStep
	 * @param sender if step is NOT null, the senderstring is writen to the operationstep step
	 *
	 * @return false, if the email address is missing or invalid, true otherwise
	 */
	protected boolean checkEmailAddress(UserModel theUser, ReaStep step, DataObject sender)
	{
		// A missing email is treated as an empty string, which then goes through the same address
		// check.
		String emaliAdr = theUser.getEmail() != null ? theUser.getEmail() : "";
        if( !Email.checkAddressString( emaliAdr ))
        {
        	// applyQT calls this from a worker thread, so the error dialog is queued on the event
        	// thread; on the event thread itself it is shown directly. Both cases return false.
        	if ( !EventQueue.isDispatchThread() )
        	{
	            SwingUtilities.invokeLater( new Runnable()
	            {
	                @Override
                    public void run()
	                {
	                    JOptionPane.showMessageDialog( QuickTicketUse.this, HelpDeskClient.getTranslation( "msgUserOhneEmailAdr" ),
	                        HelpDeskClient.getTranslation( "msgUnvollstaendig" ), JOptionPane.ERROR_MESSAGE );
	                }
	            } );
        	}
        	else
        	{
                JOptionPane.showMessageDialog( this, HelpDeskClient.getTranslation( "msgUserOhneEmailAdr" ),
                		                       HelpDeskClient.getTranslation( "msgUnvollstaendig" ), JOptionPane.ERROR_MESSAGE );
        	}

            return false;
        }
        else if( step != null )
        {
        	// Only with a step are sender and recipient written; the sender text is the second
        	// object of the sender data object, so callers passing a step must also pass a
        	// non-null sender.
        	step.setEmailAbsender( sender.getObjects()[1].toString() );
        	step.setEmailAn( emaliAdr );
        }

        return true;

	}

	/**
	 * Überprüft ob alle Eingabevorausetzungen gegeben sind beim Schnellticket
	 * erstellen
	 * @return true oder false
	 */
	private boolean plausi()
	{
		//prüfen ob users gesetzt darf nie fehlen.
		DbFieldPanelAdapter userSelection = (DbFieldPanelAdapter) getField( TBLAUF_USER );
		// A ticket without an end user is always refused, whatever the action.
		if ( userSelection.getValue() == null )
		{
            String user18n = HelpDeskClient.getTranslation( "Users" );
            String incompletei18n = HelpDeskClient.getTranslation( "msgLeereAnfSendenTit" );
            String missingUseri18n = HelpDeskClient.getTranslation( "msgLeerePflicht", new Object[] { user18n }, null );

            JOptionPane.showMessageDialog( this, missingUseri18n, incompletei18n, JOptionPane.ERROR_MESSAGE );
			return false;
		}



		// Anfrage/Bearbeitungstext | Resource | Status Bloecke vorhanden?
		String betreff = getField( TBLAUF_SUBJ ).getStringValue();
		boolean hasAuftext =  UtilSpellAndEditor.containsText( aufTextEditor );
		int folgeStatus = getFolgeStatus();
		// From follow-up status 100 on, a resource with a non-zero key is required; without action
		// access the status is 0 and this check is skipped.
		DataObject resourceDao = (DataObject) getField( HelpDeskDialog.TBLAUF_RES ).getValue();

		// Ressource darf ab Folgestatus 100 nicht fehlen
		if ( folgeStatus >= 100
		     && ( resourceDao == null
		          || resourceDao.key == 0 ) )
		{
			JOptionPane.showMessageDialog( this,
										   HelpDeskClient.getTranslation( "EskaTitNoRes" ),
										   HelpDeskClient.getTranslation( "ResID" ),
										   JOptionPane.ERROR_MESSAGE );

			return false;
		}



		// Betreff oder Anfragetext muss angegeben werden
		if ( checkMandatoryFields( folgeStatus >= 100 ? 3 : 1 ) )
		{
			// Mandatory bits are 3 for follow-up status 100 or more and 1 otherwise; if that check
			// fails, plausi returns false at the end. A blank subject together with an empty
			// inquiry text is refused with a message that depends on the status.
			if ( betreff.trim().length() < 1 && !hasAuftext )
			{

				if( folgeStatus < 100 )
				{
					JOptionPane.showMessageDialog( this,
												   HelpDeskClient.getTranslation( "msgLeereAnfSenden" ),
												   HelpDeskClient.getTranslation( "msgLeereAnfSendenTit" ),
												   JOptionPane.ERROR_MESSAGE );
				}
				else
				{
					JOptionPane.showMessageDialog( this,
												   HelpDeskClient.getTranslation( "msgLeerenAuftragAutoris" ),
												   HelpDeskClient.getTranslation( "msgUnvollstaendig" ),
												   JOptionPane.ERROR_MESSAGE );
				}

				getField( TBLAUF_SUBJ ).requestFocus();
				return false;
			}
			else if ( betreff.trim().length() < 1 ) // Hier ist zumindest Anfragetext vorhanden
			{
				// A blank subject with inquiry text present is filled with a default subject
				// derived from the text, its length taken from opt_BetreffZeichen (0 when unset).
				getField( TBLAUF_SUBJ ).setCurrentValue( getDefaultBetreff( aufTextEditor.getText(),
																			aufTextEditor.isHtml(),
																			getStartClass().getSystemPropertyInt("opt_BetreffZeichen",0 ) ) );
			}


			// Ab hier wird getestet ob die gewählte Action (Resource Action) korrekt ist
			if ( actionField != null )
            {
                // Follow-up status 211 requires a valid email for the current user and a non-empty
                // processing text.
                if ( folgeStatus == 211 ) // Email an den Benutzer
                {
                	if( !checkEmailAddress( ticketUsers.elementAt( 0 ), null, null ) )
        			{
                		return false;
        			}

                	if( !UtilSpellAndEditor.containsText( reaTextEditor ) )
                	{
                		JOptionPane.showMessageDialog( this, HelpDeskClient.getTranslation( "msgEmailLeer" ),
                						HelpDeskClient.getTranslation( "msgUnvollstaendig" ), JOptionPane.ERROR_MESSAGE );
                		reaTextEditor.requestFocus();

                		return false;
                	}
                }

                // Aufwand vorhanden?
                Number zeit = (Number) aufwand.getValue();

                // Above status 100, with option 8388608 set, an effort that is empty or below 1 is
                // refused; for example 0 blocks the save and focuses the effort field.
                if( folgeStatus > 100
                    && ( ( zeit == null ) || ( zeit.intValue() < 1 ) )
                    && getStartClass().isOptionSet(8388608) )
                {
                    JOptionPane.showMessageDialog( this,
                        HelpDeskClient.getCombinedTranslation( "msgLeerePflicht",
                                                               aufwand.getLabelText() ),
                        HelpDeskClient.getTranslation( "msgLeereAnfSendenTit" ),
                        JOptionPane.ERROR_MESSAGE );
                    aufwand.requestFocus();
                    return false;
                }
            }
			return true;
		}

		return false;
	}

	/**
	 * Dient zum ermitteln des zugehörigen Folgstatus an Hand der eingestellten
	 * Aktion.
	 *
	 * @return Status
	 */
	private int getFolgeStatus()
	{
		// Without the action field the follow-up status is 0. Otherwise it is the selected
		// action's resulting status, where -100 takes the source status, raised to at least 100.
		// Example: status 50 gives 100, status 200 gives 200, and with no source ticket (status 0)
		// it gives 100.
		if (actionField!=null)
		{
			DataObject aktDao = (DataObject) actionField.getValue();

			ActionModel hdaction = (ActionModel) aktDao.getObjects()[ 0 ];
			int folgeStatus = hdaction.getResultingStatus().getStatusId();

			if (folgeStatus==-100)
			{
				if (status.getStatusId()<100)
					folgeStatus =  100;
				else
					folgeStatus =  status.getStatusId();
			}

			return folgeStatus;
		}
		return 0;
	}

	@Override
	public boolean isAllowed(int changeTyp)
	{
		// Every change type is permitted, and notifications are ignored.
		return true;
	}

	@Override
	public void notice(int changeTyp, Object source)
	{
	}

	/**
	 * Fired when a field value changed by the user.
	 */
    @Override
    public void fieldValueChanged( Changeable changed )
	{
    	// A user selection replaces element 0 of ticketUsers, which must already exist for
    	// Vector.setElementAt; a user missing from the cache is added there as a new UserModel
    	// holding only the id.
    	if (changed.isDbField(TBLAUF_USER) && changed.getValue() != null)
		{
    		CachedDataDisposer cache=getStartClass().getDataCache();
    		int usrID=((Number)changed.getValue()).intValue();
    		UserModel user = cache.getUser(usrID);
    		if (user == null)
    		{
    			//user fehlt im cache.
    			user = new UserModel(usrID);
    			cache.addUser( user );
    		}
    		ticketUsers.setElementAt(user, 0);
		}

		if ( changed == actionField )
		{
			// jedesmal, wann sich die Action aendert, so muessen die Defaulteigenschaften
			// der neuen Action wiederhergestellt werden
			int folgeStatus = getFolgeStatus();

			// On action change, the sender is enabled only for status 211 and the effort only
			// above 100. Automail uses the authorization flag below 300 and the finish flag
			// otherwise, and its value is reset to its enabled state.
			getField( DUMMY_MAIL ).setEnabled( folgeStatus == 211 );
			aufwand.setEnabled( folgeStatus > 100 );

			if (folgeStatus < 300)
			{
				automail.setEnabled( autoMailingAuthorization );
			}
			else
			{
				automail.setEnabled( autoMailingFinishOrder );
			}

			automail.setValue(new Boolean(automail.isEnabled()));


			DataObject aktionDao = (DataObject) actionField.getValue();
			ActionModel aktion = (ActionModel) aktionDao.getObjects()[ 0 ];
			// Processing text is editable above status 100, or at exactly 100 unless the chosen
			// action is 5.
			reaTextEditor.setEnabled( folgeStatus > 100 || (folgeStatus == 100 && 5 != aktion.getActionId()) );

			// For status 211 the sender is derived from the category text and written into the
			// sender field, then the user's email is checked, which shows a message if it is
			// invalid.
			if (folgeStatus== 211)
				Email.setSender( getField(HelpDeskDialog.TBLAUF_KATEG).getStringValue(),  null, getField(QuickTicketUse.DUMMY_MAIL), getStartClass() );

			if( folgeStatus == 211 )
			{
				checkEmailAddress( ticketUsers.elementAt( 0 ), null, null );
			}

		}
		else if (changed.isDbField(TBLAUF_KATEG))
		{
			// A category change checks the selected resource against the new category.
			FieldUtilFunctions.checkResourceForCategory(changed.getField(), getField( TBLAUF_RES ));
		}
		else if ( changed.isDbField( TBLAUF_PRIO ) || changed.isDbField( TBLAUF_RES ) )
		{

			if(changed.isDbField(TBLAUF_RES))
			{
				// A resource change shows any message attached to the new resource; resource or
				// priority changes then recalculate the deadline.
				ResMsgInputBox.checkForRessourceMessage((DataObject)changed.getValue(), this);
			}

			// bei Prioritaets- oder Ressourcenaenderung Deadline
			// neu berechnen
			DataObject resData = (DataObject) getField( TBLAUF_RES ).getValue();
			getField( TBLAUF_DEADL ).setValue( getStartClass().calculatDeadline( resData,
					(DataObject) getField( TBLAUF_PRIO ).getValue(), null ) );


			// The action list is adapted only when both the resource id list and the action list
			// exist, and only for resource changes.
			if (resIDs!=null && ownResourceActions != null)
			{
				if ( changed.isDbField( TBLAUF_RES ) )
				{
					//Ressourcenänderung, aktion anpassen.
					boolean ownResource = false;
					// The resource counts as own when its key matches any entry in resIDs.
					for ( int resID : resIDs )
					{
						if ( resData.key == resID )
							ownResource = true;
					}

					int folgeStatus = getFolgeStatus();

					// For a new ticket with status from 100 up to below 300, automail follows the
					// authorization flag; otherwise it is enabled only for status 300 or more with
					// the finish flag.
					if ( folgeStatus >= 100
						 && folgeStatus < 300
						 && baseOrderDataProvider == null )
					{
						automail.setEnabled( autoMailingAuthorization );
					}
					else
					{
						automail.setEnabled( getFolgeStatus() >= 300 && autoMailingFinishOrder );
					}

					automail.setValue(new Boolean(automail.isEnabled()));

					// Switching back to an own resource restores the full action list when the
					// combo shows a different count, keeping the previous selection.
					if ( ownResource && ownResourceActions.size() != actionField.getComboBox().getItemCount() )
					{
						Object aktDao = actionField.getValue();
						actionField.setComboBoxData( UtilFunctions.getDataObjects( ownResourceActions ) );
						actionField.setValue( aktDao );
					}
					else if ( !ownResource && (forignResourceActions == null || forignResourceActions.size() != actionField.getComboBox().getItemCount()) )
					{
						// The reduced list for other resources is built once from the own actions
						// whose resulting status is 100 or less, then cached for later changes.
						if (forignResourceActions==null)
						{
							forignResourceActions=new Vector<>();
							for (int i=0;i<ownResourceActions.size();i++)
							{
								ActionModel aktion = ownResourceActions.elementAt(i);
								int folStatus = aktion.getResultingStatus().getStatusId();

								if (folStatus<=100)
									forignResourceActions.addElement(aktion);
							}
						}

						actionField.setComboBoxData( UtilFunctions.getDataObjects( forignResourceActions ) );
						// After switching lists the first action with status 100 is selected and
						// the action logic re-run, then the method returns; with no such action
						// the selection is left as the combo sets it.
						for (int i = 0; i < forignResourceActions.size(); i++)
							if ( forignResourceActions.elementAt( i ).getResultingStatus().
									getStatusId() == 100 )
							{
								actionField.getComboBox().setSelectedIndex(i);
								fieldValueChanged(actionField);
								return;
							}
					}
				}
			}
		}
	}

	@Override
	public boolean canHideField(DbFieldValues field)
	{
		// Subject, resource, user and sender can never be hidden by the field options; every other
		// field can.
		if (field.isDbField(TBLAUF_SUBJ))
			return false;
		if (field.isDbField(TBLAUF_RES))
			return false;
		if (field.isDbField(TBLAUF_USER))
			return false;
		if (field.isDbField(QuickTicketUse.DUMMY_MAIL))
			return false;
		return true;
	}

	@Override
	public boolean handleDialogClose( boolean cancel, boolean internAction )
	{
		// Cancel closes without saving; otherwise a failed plausi returns false to keep the dialog
		// open, and save runs only after all checks have passed.
		if ( !cancel )
		{
			if ( !plausi() )
			{
				return false;
			}
			save();
		}
		return true;
	}

	@Override
    public void popupMenuWillBecomeVisible(PopupMenuEvent e)
	{
        if ( e.getSource() == textbPopup )
        {
            // Uses the last focused editor, or the inquiry editor when none has had focus, and
            // picks key "100" for the inquiry editor and "101" for the other.
            SimpleEditor edi = lastFocusedEditor != null ? lastFocusedEditor : aufTextEditor;
            String key = edi == aufTextEditor ? "100"
                                              : "101";

            if ( getStartClass().getTextBaustein().textbausteineAvailable( key ) > 0 )
            {
                configTextBausteinPopup( textbPopup, edi, key );
            }
            else
            {
                JOptionPane.showMessageDialog( this, HelpDeskClient.getTranslation( "msgNoTextAvailable" ),
                                               HelpDeskClient.getTranslation( "150" ), JOptionPane.INFORMATION_MESSAGE );
                // With no texts for the key, a message is shown and an exception is thrown from
                // the listener so the popup is not filled; its message names MenuButton as the
                // place where it is caught.
                throw new IllegalArgumentException( "Exception to catch in MenuButton" );
            }
        }
	}

	/**
	 * Führt die ersatzaktion aus.
	 */
	public class ReplaceAction extends AbstractAction
	{
        /**De-/Serialization id.*/
        private static final long serialVersionUID = 1L;
        /**Beschreibt ob der Wert aktiv ist.
		 * */
		private boolean set=false;

        /**Feld das getauscht wird, null wenn editor.
         * */
        private DbFieldValues feld;

		/**wert im original Auftrag
		 * */
		private Object orderValue;

		/**wert im quickticket
		 * */
		private Object definitionValue;

		/**
		 * Text of the checkbox and part of its component name: the field label, or the translated
		 * "Auftrag" for the inquiry-text option.
		 */
		private String displayText;

		/**
		 * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
		 */
		@Override
		public void actionPerformed(ActionEvent e)
		{
				// Each click flips the set flag and writes the matching value, so checkbox state
				// and set flag change together.
				replaceValue(this);
		}
	}

	/**Legt zu einem eingegebenen Benutzernamen einen neuen Benutzer an.
	 */
	@Override
	public UserListEntry2 createNewUser()
	{
		// Creates a user from the name typed in the user field, passing the user field and null
		// for the other arguments.
		return UserDataUtilities.createNewUser(getStartClass(), null, getField( TBLAUF_USER ), null, null);
	}
};
