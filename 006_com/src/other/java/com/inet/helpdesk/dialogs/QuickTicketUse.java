package com.inet.helpdesk.dialogs;

import com.inet.guilib.AsyncWorker;
import com.inet.guilib.LockPane;
import com.inet.helpdesk.components.LayoutComponent;
import com.inet.helpdesk.components.LinkedItemsPanel;
import com.inet.helpdesk.components.MenuButton;
import com.inet.helpdesk.components.MenuButtonPopup;
import com.inet.helpdesk.components.auftrag.ReaStep;
import com.inet.helpdesk.components.editor.SimpleEditor;
import com.inet.helpdesk.components.tree.SorterTreeNode;
import com.inet.helpdesk.core.components.ToolBarPanel;
import com.inet.helpdesk.core.control.AdditionalComponentHandler;
import com.inet.helpdesk.core.control.PluginEmailContentHandler;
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

import inet.HelpDeskClient;

import java.awt.BorderLayout;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.sql.ResultSet;
import java.sql.Timestamp;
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
 * Incident dialog for quick ticket creation.
 *
 */
@SuppressWarnings("boxing")
public class QuickTicketUse extends HelpDeskDialog implements ChangePermission, FocusListener, DbFieldValuesUserSearchPanelController.NewUserCreator {

    /**
     * serialVersionUID
     */
    private static final long serialVersionUID = 1L;

    /**
     * User option key under which the replace checkbox states are stored as a string of 't' and
     * 'f', one character per REPLACE_COLUMNS entry; setQuickTicketValues reads it with the default
     * "ffffffffffffft" and the update worker writes it back after saving.
     */
    static final String QUICKI_REPLACES = "QuTiRep";

    /**
     * WORKAROUND dummy field for Email
     */
    public static final String[] DUMMY_MAIL = {"tblAuftraege", "Absender"};

    /**
     * WORKAROUND dummy field for Aufwand
     */
    static final String[] DUMMY_AUFWAND = {"tblAuftraege", "Aufwand"};

    /**
     * WORKAROUND dummy field for Aktion
     */
    static final String[] DUMMY_DEFAULT_AKTION = {"tblAuftraege", "DefAktID"};

    /**
     * WORKAROUND dummy field for Automails
     */
    static final String[] DUMMY_AUTOMAIL = {"tblAuftraege", "Automails"};

    /**
     * The index of each column here is shared with replaceStates, replaceActions and the stored
     * option string, so reordering or inserting entries shifts the meaning of saved user options.
     * The last entry is not shown in a field but in aufTextEditor, which is why loops over the
     * field columns stop one short and the last index is handled separately.
     */
    static final String[][] REPLACE_COLUMNS = new String[][] {TBLAUF_RES, TBLAUF_ITI, TBLAUF_PRIO, TBLAUF_KLA, TBLAUF_KATEG, TBLAUF_DEADL, TBLAUF_SPEZ, TBLBUN_BUN1, TBLBUN_BUN2, TBLBUN_BUN3, TBLBUN_BUN4, TBLBUN_ZEIT, TBLAUF_SUBJ, TBLAUF_AUFTRAG};

    /**
     * Fallback states before the stored option is read; only the last entry, the inquiry text,
     * starts selected. setQuickTicketValues overwrites every entry from the option string when a
     * base ticket is present.
     */
    private boolean[] replaceStates = new boolean[] {false, false, false, false, false, false, false, false, false, false, false, false, false, true};

    /**
    * Übernahmeaktionen
    */
    private ReplaceAction replaceActions[];

    /**
    * Dialoghälfte
    */
    private FieldContainer autragsDaten;

    /**
     * Editor für den Auftragstext
     */
    private SimpleEditor aufTextEditor;
    /**
     * Editor für den Realisierungstext
     */
    private SimpleEditor reaTextEditor;
    /**
     * Letzter Editor, der den Fokus hatte
     */
    private SimpleEditor lastFocusedEditor;

    /**
     * Aktion
     */
    private DbFieldValues actionField;
    /**
     * Effort input; its numeric value is treated as minutes when the realisation period is
     * computed. Created together with actionField, so it is non-null exactly when actionField is.
     */
    private DbFieldValues aufwand;
    /**
     * Checkbox-like field for automatic mailing; fieldValueChanged sets its value to its own
     * enabled state, and a null automail counts as "mail" in both save paths.
     */
    private DbFieldValues automail;
    /**
     * Full action list offered when the selected resource belongs to resIDs; built once in
     * getAdditionalFields and used to rebuild the combo on resource changes.
     */
    private Vector<ActionModel> ownResourceActions;
    /**
     * Lazily built subset of ownResourceActions whose resulting status is at most 100, offered
     * when the selected resource is not one of resIDs.
     */
    private Vector<ActionModel> forignResourceActions;

    /**
     * Filled by autragsDaten.configPopUp in dialogActionImpl with the entries for showing or
     * hiding fields.
     */
    private MenuButtonPopup fieldsPopup;
    /**
     * Created only when a base ticket exists; holds one checkbox item per enabled ReplaceAction.
     */
    private MenuButtonPopup replacePopup;
    /**
     * Stays null when no text blocks for key "100" exist, so popupMenuWillBecomeVisible never
     * matches it in that case.
     */
    private MenuButtonPopup textbPopup;

    /**
     * Read from the mail.autorisierung.user or mail.autorisierung.res instance property; decides
     * whether automail is enabled for resulting states below 300.
     */
    private boolean autoMailingAuthorization =  false;
    /**
     * Read from mail.beenden.user; decides whether automail is enabled for resulting states of 300
     * and above.
     */
    private boolean autoMailingFinishOrder = false;

    // Daten
    private Vector<UserModel> ticketUsers;
    /**
     * Starts as cache status 0 from initDialog and is replaced by the base ticket's status in
     * setQuickTicketValues. getFolgeStatus maps the -100 action result against it, and the update
     * worker compares it with the live bundle status to detect that the ticket changed meanwhile.
     */
    private Status status;
    /**
     * Id of the base ticket, set in setQuickTicketValues in the same branch that creates
     * replaceActions; the update worker uses it for every statement and as the key of the
     * persisted checks.
     */
    private Number aufnr;
    /**
     * Set by selectValue only for a positive Integer and with option 65536; after a new ticket is
     * created, a link of type 3 from this ticket to the new one is added.
     */
    private Number siblingOrder;

    /**
     * Caller that supplied the ticket to rewrite; when null, save creates new tickets instead of
     * updating one.
     */
    private TicketViewModelProvider baseOrderDataProvider;
    /**
     * Set by selectValue; its presence puts action 4 ahead of action 5 in the action list and
     * allows the refresh after creating a ticket.
     */
    private TicketViewModel ticketParameter;

    /**
     * Passed to initFieldPanel, which may add plug-in defined fields to it.
     */
    private ArrayList<DbFieldValues> pluginFields = new ArrayList<>();

    /**
     * Compared with the selected resource key in fieldValueChanged; while it is null, the combo is
     * never switched between the own and foreign action lists.
     */
    private int[] resIDs;
    /**
     * Dialog build time in milliseconds; passed to TicketReferences.setOpend when a new ticket is
     * closed right away.
     */
    private long start;

    /** Listener for the additional components defined by plug-ins. */
    private List<AdditionalComponentHandler> additionalPluginComponents;

    /**
     * Konstruktor
     */
    public QuickTicketUse(HelpDeskClient parent, String dlgName) {
        // Button mask 2048 and an action mask of 0 are handed to the base dialog before init so
        // they are in place when it builds itself.
        setDefaultButtons(2048);
        setPossibleActions(0);
        init(parent, dlgName, true);
        // setQuickTicketValues adds the definition's user at index 0, and fieldValueChanged and
        // the save paths read and replace that index.
        ticketUsers = new Vector<UserModel>();
    }

    /* (non-Javadoc)
     * @see com.inet.helpdesk.core.components.DialogBase#preLoadingOperations()
     */
    @Override
    public void preLoadingOperations() {
        // Creates one AdditionalComponentHandler per NewTicketsComponentExtension, with this
        // dialog injected under the DialogBase name. getAdditionalFields sizes its array from this
        // list, so it must be filled before initDialog builds the field panel.
        additionalPluginComponents = this.getStartClass().createLazyComponentFactory(new InjectableInstance[] {new InjectableInstance("com.inet.helpdesk.core.components.DialogBase", this)}).createInstances(NewTicketsComponentExtension.class, AdditionalComponentHandler.class);
    }

    /**
     * initDlg
     */
    public void initDialog() {

        // Kept for TicketReferences.setOpend when saveNewOrder closes a ticket immediately.
        start = System.currentTimeMillis();

        /**
         *  Toolbar Buttons
         */
        MenuButton mb = HelpDeskClient.getRollOverMenuButton(
            "dialog_mods_24.gif",
            "Dialogmodifikation", 2);
        // The popup is still empty here; dialogActionImpl(0) fills it once the field panel exists.
        fieldsPopup = mb.getPopup();
        // Toolbar slots 0 to 2 are reserved: field modifications at 0, text blocks at 1 and the
        // replace button at 2, added later in setQuickTicketValues.
        ToolBarPanel toolBar = getController().getToolBar();
        toolBar.addComponent(mb, 0);

        // Textbausteine
        if (this.getStartClass().getTextBaustein().textbausteineAvailable("100") > 0) {
            mb = HelpDeskClient.getRollOverMenuButton(
                "autotext_24.gif",
                "150", 2);
            textbPopup = mb.getPopup();
            textbPopup.addPopupMenuListener(this);
            mb.setEnabled(true);
            toolBar.addComponent(mb, 1);
        }

        /** Dialoghälfte */
        autragsDaten = QuickticketResourceticketFields.initFieldPanel(getStartClass(), this, pluginFields, getAdditionalFields());
        // Assigns a component name to the field panel.
        autragsDaten.setName("ticketDataFields");
        add(autragsDaten, BorderLayout.CENTER);
        setBorder(UtilFunctions.DIALOG_SIDE_BORDER);

        // Vorbelegung der Itilstufe
        int itilDefault = getStartClass().getSystemPropertyInt("opt_ItiID", 0);
        // Default ITIL level from system property opt_ItiID, falling back to key 0, looked up in
        // cache data type 7.
        getField(TBLAUF_ITI).setDefault(getDataObjectFromCache(7, itilDefault), true);

        // Vorbelegung der Absender
        DbFieldValues abs = getField(DUMMY_MAIL);
        // The sender is disabled until the selected action has resulting status 211, when
        // fieldValueChanged enables it.
        abs.setEnabled(false);
        // Installs AbsenderRenderer only if the sender field's right component is a combo box;
        // otherwise the default renderer is kept.
        if (abs.getRightComponent() instanceof JComboBox<?>) {
            JComboBox<?> combo = (JComboBox<?>)abs.getRightComponent();
            combo.setRenderer(new AbsenderRenderer());
            // Sets the AbsenderRenderer prefix string from the session owner.
            AbsenderRenderer.setPrefixString(getStartClass().getSessionOwner());
        }

        /**tool bar button immer ganz am Ende*/
        // History User
        toolBar.addComponent(HelpDeskClient.getToolBarImageButton(
            "history_user_24.gif", "HistorieBenutzer",
            10, this));
        // History Etwas
        toolBar.addComponent(HelpDeskClient.getToolBarImageButton(
            "history_comment_24.gif",
            HelpDeskClient.getTranslation("etwas")+getStartClass().getInstanceProperty("xSetx13"),
            8, "etwas", this));
        // Hilfe
        toolBar.addComponent(HelpDeskClient.getToolBarImageButton(
            "help_24.gif", "Hilfe",
            2, this));


        CachedDataDisposer cache = getStartClass().getDataCache();
        // Initial status for the new-ticket path; replaced when a base ticket is loaded.
        status = cache.getStatus(0);

        // Only the exact string "true" enables either flag; a missing property counts as false.
        autoMailingFinishOrder = "true".equals(getStartClass().getInstanceProperty("mail.beenden.user"));
        autoMailingAuthorization = "true".equals(getStartClass().getInstanceProperty("mail.autorisierung.user")) || "true".equals(getStartClass().getInstanceProperty("mail.autorisierung.res"));
    }


    /* (non-Javadoc)
    * @see java.awt.Component#removeNotify()
    */
    @Override
    public void removeNotify() {
        // After the component leaves the hierarchy, each field of the panel is closed so it can
        // release whatever it holds.
        super.removeNotify();
        DbFieldValues[] fields = autragsDaten.getFields();
        for(int i = 0; i < fields.length; i++) {
            fields[i].close();
        }
    }

    /**
     * Builds the array of extra components placed below the fields: slot 0 is aufTextEditor; with
     * checkAktionAccess(5), slot 1 is actionField, whose row also holds effort and automail, and
     * slot 2 is reaTextEditor. Plug-in components follow at that offset, so with two handlers the
     * array has 5 slots (plug-ins at 3 and 4) with access, or 3 slots (plug-ins at 1 and 2)
     * without.
     */
    private Object[] getAdditionalFields() {
        int offset;
        Object[] additionalObjects;
        if (getStartClass().checkAktionAccess(5)) {
            offset = 3;
            additionalObjects = new Object[offset + additionalPluginComponents.size()];
            // AufTextEditor
            additionalObjects[0] = aufTextEditor = new SimpleEditor(getStartClass(), "100", this);
            aufTextEditor.setName("AuftragstextAE");
            UtilSpellAndEditor.setEditorDefaults(getStartClass(), aufTextEditor);
            //WORKAROUND Aktion, Aufwand und autom. Mailing für das erste View der Realisierung laden
            additionalObjects[1] = actionField = DbFieldValuesFactory.createDbFieldValues(0, DUMMY_DEFAULT_AKTION, getStartClass(), null, 8, null);
            Vector<ActionModel> avActions = getStartClass().getAvailableActions();
            this.ownResourceActions = new Vector<ActionModel>();

            CachedDataDisposer cache = getStartClass().getDataCache();
            // The list is built before ticketParameter-dependent code elsewhere runs, so whether
            // selectValue already stored ticketParameter decides if action 4 precedes action 5.
            if(ticketParameter != null) {
                this.ownResourceActions.add(cache.getAction(4));
                this.ownResourceActions.add(cache.getAction(5));
            } else {
                this.ownResourceActions.add(cache.getAction(5));
            }
            // Action -7 is offered only when SMTP is available.
            if(getStartClass().isSmtpAvailable()) {
                this.ownResourceActions.add(cache.getAction(-7));
            }

            for(int i = 0; i < avActions.size(); i++) {
                ActionModel aktion = avActions.elementAt(i);
                int folgeStatus = aktion.getResultingStatus().getStatusId();
                // && binds tighter than ||, so an action qualifies if its resulting status is
                // above 99 and not 400, 260 or 150, or if it is -100. Example: 100 and 211
                // qualify, 150 and 50 do not, -100 does.
                if(folgeStatus > 99 && folgeStatus != 400 && folgeStatus != 260 && folgeStatus != 150 || folgeStatus == -100) {
                    this.ownResourceActions.add(aktion);
                }
            }
            // Every action change reaches fieldValueChanged through this listener.
            actionField.setComboBoxData(UtilFunctions.getDataObjects(this.ownResourceActions));
            actionField.setChangeListener(this);
            // The effort field gets the provider as its dialog only when the provider is a
            // HelpDeskDialog.
            aufwand = DbFieldValuesFactory.createDbFieldValues(0, DUMMY_AUFWAND, getStartClass(), null,
                baseOrderDataProvider instanceof HelpDeskDialog ? (HelpDeskDialog)baseOrderDataProvider : null);
            // Format instance 16 and field type 1 apply to the effort value.
            aufwand.setFormat(HelpDeskClient.getFormatInstance(16));
            aufwand.setFieldTyp(1, null);
            // Feldlänge einstellen
            ComponentAdjustment.setFieldLength(aufwand.getTextField()," 00:00 "); //$NON-NLS-1$
            aufwand.setSecondLabel(new JLabel("Format \"hh:mm\""));
            aufwand.setComponent(1, new LayoutComponent(aufwand.getTextField(),aufwand.getSecondLabel(),false));
            automail = DbFieldValuesFactory.createDbFieldValues(0, DUMMY_AUTOMAIL, getStartClass(), null, 16, null);
            // Combo, effort label, effort input and automail checkbox share one left-aligned row,
            // which replaces the action field's own right component.
            JPanel pan = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
            pan.add(actionField.getComboBox());
            pan.add(Box.createHorizontalStrut(30));
            pan.add(aufwand.getLeftComponent());
            pan.add(Box.createHorizontalStrut(10));
            pan.add(aufwand.getRightComponent());
            pan.add(Box.createHorizontalStrut(30));
            pan.add(automail.getRightComponent());
            actionField.setComponent(1, pan);
            //ReaTextEditor
            additionalObjects[2] = reaTextEditor = new SimpleEditor(getStartClass(), "101", this);
            reaTextEditor.setName("reaTextEditor");
            UtilSpellAndEditor.setEditorDefaults(getStartClass(), reaTextEditor);
            // Listener zuweisen, um zu wissen wann welcher Editor den Focus hatte
            aufTextEditor.addFocusListener(this);
            reaTextEditor.addFocusListener(this);
        }
        else {
            //Nur Auftragstext, kein sofortiges Realisieren oder Autorisieren
            actionField = null;
            offset = 1;
            additionalObjects = new Object[offset + additionalPluginComponents.size()];
            additionalObjects[0] = aufTextEditor = new SimpleEditor(getStartClass(), "100", this);
            UtilSpellAndEditor.setEditorDefaults(getStartClass(), aufTextEditor);
        }
        // Plug-in components are appended in handler order after the built-in slots.
        for (int i=0; i<additionalPluginComponents.size(); i++) {
            additionalObjects[i + offset] = additionalPluginComponents.get(i).getComponent();
        }
        return additionalObjects;
    }

    /**
     * Prüft ob alle Pflichfelder gefüllt sind
     * @param bits Tabellenbits für die Plichfelder, 1 für Auftrag, 2 für Realisieren
     * @return true, wenn alle Pflichtfelder gefuellt sind
     */
    private boolean checkMandatoryFields(int bits) {
        // Runs only when some field is mandatory for the given table bits (1 for the ticket, 3
        // when realising as well). Every mandatory field with an invalid value is collected and
        // shown in a MandatoryFieldPanel; the check fails if the user leaves any of them unset,
        // and passes when no field is invalid.
        if( hasMandatoryFields(bits) ) {
            ArrayList<DbFieldValues> problems = new ArrayList<DbFieldValues>();
            for( int i=0; i<DB_MANDATORY_FIELD.length; ++i ) {
                if( isMandatoryField(i, bits) ) {
                    DbFieldValues mandatoryField = getField(DB_MANDATORY_FIELD[i]);
                    if( mandatoryField.hasInvalidValue() ) {
                        problems.add( mandatoryField );
                    }
                }
            }
            if( problems.size() > 0 ) {
                MandatoryFieldPanel eingabeAuforderung = new MandatoryFieldPanel(getController().getDialog(), this, problems);
                if( !eingabeAuforderung.allValuesSet() )
                    return false;
            }
        }
        return true;
    }


    /**
     * Returns the key of the node itself if it is in ids, else the key of the first direct child
     * in ids, else -1; a non-negative position from isOnPosition counts as a match, and
     * grandchildren are not searched.
     */
    private int getMemberId(SorterTreeNode node, int[] ids) {
        if(UtilFunctions.isOnPosition(node.getDataObject().key, ids) > -1) {
            return node.getDataObject().key;
        }
        for(int i = 0; i < node.getChildCount(); i++) {
            SorterTreeNode child = (SorterTreeNode)node.getChildAt(i);
            if(UtilFunctions.isOnPosition(child.getDataObject().key, ids) > -1) {
                return child.getDataObject().key;
            }
        }
        return -1;
    }

    /**
     * Liefert DataObject
     */
    private DataObject getDataObjectFromCache(int dataType, int dataKey) {
        // Fetches the cached handler for the data type, passing false, then the object for the
        // key.
        CachedDataDisposer cache = getStartClass().getDataCache();
        DataHandler dh = cache.getData(dataType, false);
        return dh.getDao(dataKey);
    }

    /* (non-Javadoc)
     * @see com.inet.helpdesk.dialogs.BaseDialog#getField(java.lang.String[])
     */
    @Override
    public DbFieldValues getField(String[] name) {
        // Linear search over the panel fields; returns null when none matches, and callers cast
        // and use the result directly, so every name looked up must be a field of the panel.
        DbFieldValues[] fields = autragsDaten.getFields();
        for(int i = 0; i < fields.length; i++) {
            if(fields[i].isDbField(name)) {
                return fields[i];
            }
        }
        return null;
    }

    /**
     * Shows user 0 in the user selection; a null user leaves it empty. Registering this dialog as
     * NewUserCreator routes new-user creation to createNewUser, and focus starts in the subject
     * field.
     */
    private void setUser() {
        final DbFieldPanelAdapter userSelection = (DbFieldPanelAdapter) getField(TBLAUF_USER);
        UserModel user = ticketUsers.elementAt(0);
        if(user != null) {
            userSelection.setInitialValue( user.getUsrId() );
            userSelection.updateTextForObject( user.getUsername() );
        }
        DbFieldValuesUserSearchPanelController controller = (DbFieldValuesUserSearchPanelController)userSelection.getInternalController();
        controller.setNewUserCreator(this);
        setDefaultFocusableComponent(getField(TBLAUF_SUBJ).getTextField());
    }

    /* (non-Javadoc)
     * @see com.inet.helpdesk.util.ChangePermission#isUserChangeable()
     */
    @Override
    public boolean isUserChangeable() {
        // Quick tickets let the user be changed.
        return true;
    }

    /**
     * Loads the definition into the fields. The dialog data object carries the user at objects[0]
     * and the provider at objects[1]; both slots are cleared after reading. If the provider is a
     * HelpDeskDialog with a current ticket, ticket values that differ from the definition become
     * ReplaceActions, and stored checks decide which ticket values replace definition values.
     */
    private void setQuickTicketValues() {
        baseOrderDataProvider = (TicketViewModelProvider)getDataObject().getObjects()[1];

        // erweiterte Kunden Daten
        ticketUsers.addElement((UserModel)getDataObject().getObjects()[0]);
        getDataObject().getObjects()[0] = null;
        getDataObject().getObjects()[1] = null;
        setUser();

        ResultSet rs = null;
        CommandHandler.PreparedStatementWrapper pst = null;
        try {
            // Reads the quick-ticket definition with the dialog data object's key as the single
            // parameter and uses the first row.
            pst = getStartClass().getCommandHandler().getPreparedStatement("HDS", "QuickSelect", 1, false);
            pst.setInt(1,getDataObject().key);
            rs = pst.executeQuery();
            rs.next();
            getField(TBLAUF_RES).setValue(rs.getObject(TBLAUF_RES[1]));
            getField(TBLAUF_ITI).setValue(rs.getObject(TBLAUF_ITI[1]));
            getField(TBLAUF_PRIO).setValue(rs.getObject(TBLAUF_PRIO[1]));
            getField(TBLAUF_KLA).setValue(rs.getObject(TBLAUF_KLA[1]));
            getField(TBLAUF_KATEG).setValue(rs.getString("Kategorie"));
            // The deadline is computed from the resource and priority just set, not read from the
            // definition.
            getField(TBLAUF_DEADL).setValue(getStartClass().calculatDeadline((DataObject)getField(TBLAUF_RES).getValue(), (DataObject)getField(TBLAUF_PRIO).getValue(), null));
            getField(TBLAUF_SPEZ).setValue(rs.getString(TBLAUF_SPEZ[1]));
            getField(TBLBUN_BUN1).setValue(rs.getString(TBLBUN_BUN1[1]));
            getField(TBLBUN_BUN2).setValue(rs.getString(TBLBUN_BUN2[1]));
            getField(TBLBUN_BUN3).setValue(rs.getString(TBLBUN_BUN3[1]));
            getField(TBLBUN_BUN4).setValue(rs.getString(TBLBUN_BUN4[1]));
            getField(TBLAUF_SUBJ).setValue(rs.getString("Betreff"));
            // Realisation text, effort and default action exist only with the action UI.
            if(actionField != null) {
                reaTextEditor.setText(rs.getString("BearbeitungsText"), rs.getInt("ishtmlBT") != 0);
                aufwand.setValue(rs.getObject("Aufwand"));

                // A stored default action of 0 is replaced with action 2.
                int akt = rs.getInt("DefAktID");
                if(akt == 0) {
                    akt = 2;
                }
                actionField.setValue(akt);
            }

            TicketViewModel baseTicket;
            // The replace feature exists only when the provider is a HelpDeskDialog and it has a
            // current ticket; the assignment inside the condition keeps that ticket.
            if (baseOrderDataProvider instanceof HelpDeskDialog && (baseTicket = baseOrderDataProvider.getCurrentTicketViewModel()) != null) {
                // Quickticket was Auftrag bearbeiten liegt ein auswählbarer Auftrag vor und es liegen Daten aus den Definitionen vor

                // Replace details
                String replaceSettings = getStartClass().getUserOption(QUICKI_REPLACES, "ffffffffffffft");
                // Stored strings of length 15 drop the character at index 6 to match the 14
                // columns. Example: "fffffftffffffft" becomes "ffffff" + "ffffffft" =
                // "ffffffffffffft".
                if(replaceSettings.length() == 15) {
                    // 15 -> 14
                    replaceSettings = replaceSettings.substring(0, 6) + replaceSettings.substring(7);
                }
                replaceActions = new ReplaceAction[REPLACE_COLUMNS.length];

                // The last state is read here because the field loop below stops before the
                // inquiry text entry.
                replaceStates[REPLACE_COLUMNS.length -1] = 't' == replaceSettings.charAt(REPLACE_COLUMNS.length -1);

                // A ReplaceAction is created only when the ticket value differs from the
                // definition, is non-null, is not a DataObject with key 0 and has a non-empty
                // string form. Example: equal priorities give no action, so no menu entry, but the
                // stored state is kept when saving.
                for(int i = 0; i < REPLACE_COLUMNS.length - 1; i++) {
                    replaceStates[i] = 't' == replaceSettings.charAt(i);
                    DbFieldValues feld = getField(REPLACE_COLUMNS[i]);
                    Object order = ((HelpDeskDialog)baseOrderDataProvider).getFieldValue(REPLACE_COLUMNS[i]);
                    Object definition = feld.getValue();
                    if(!UtilFunctions.objectsEqual(order, definition) && order != null && (!(order instanceof DataObject) || ((DataObject)order).key != 0) && order.toString().length() != 0) {
                        replaceActions[i] = new ReplaceAction();
                        replaceActions[i].displayText = feld.getLabelText();
                        replaceActions[i].feld = feld;
                        replaceActions[i].orderValue = order;
                        replaceActions[i].definitionValue = definition;
                    }
                }

                // Auftragstext wird nicht in einem Feld sondern im Editor angezeigt, daher extra Verarbeitung
                if(UtilSpellAndEditor.contentAvailable(baseTicket.getData().getInquiryText(), baseTicket.getData().isInquiryHtmlText(), true, 4)) {
                    replaceActions[REPLACE_COLUMNS.length - 1] = new ReplaceAction();
                    replaceActions[REPLACE_COLUMNS.length - 1].displayText = HelpDeskClient.getTranslation("Auftrag");
                    replaceActions[REPLACE_COLUMNS.length - 1].orderValue = new EditorText(baseTicket.getData().getInquiryText(), baseTicket.getData().isInquiryHtmlText());
                    replaceActions[REPLACE_COLUMNS.length - 1].definitionValue = new EditorText(rs.getString("Auftrag"), rs.getInt("ishtml") != 0);
                }

                // Falls Auftrag vorhanden und gesetzt ist, nehme diesen vorerst nicht in den Dialog auf
                if(replaceActions[REPLACE_COLUMNS.length -1] != null && replaceStates[REPLACE_COLUMNS.length -1]) {
                    // Nur im Anzeigemodus Editor anzeigen
                    if (this.getStartClass().isOptionSet( 2 )) {
                        aufTextEditor.setTextShowMode();
                        replaceActions[REPLACE_COLUMNS.length -1].setEnabled(false);
                    }
                } else {
                    // Otherwise the definition inquiry text is shown.
                    aufTextEditor.setText(rs.getString("Auftrag"), rs.getInt("ishtml") != 0);
                }

                MenuButton mb =  HelpDeskClient.getRollOverMenuButton("paste_content_24.gif", "Uebernehmen", 2);
                replacePopup = mb.getPopup();

                getController().getToolBar().addComponent(mb, 2);

                // Items keep the action order; a stored check selects the item and applies the
                // ticket value once, since replaceValue toggles set from false to true.
                for(int i = 0; i < REPLACE_COLUMNS.length; i++) {
                    if(replaceActions[i] != null) {
                        JCheckBoxMenuItem cbm = new JCheckBoxMenuItem(replaceActions[i]);
                        cbm.setText(replaceActions[i].displayText);
                        cbm.setName("check"+replaceActions[i].displayText);
                        if(replaceStates[i]) {
                            cbm.setSelected(replaceStates[i]);
                            replaceValue(replaceActions[i]);
                        }
                        // Disabled actions are still applied above but not offered for toggling.
                        if(replaceActions[i].isEnabled()) {
                            replacePopup.add(cbm);
                        }
                    }
                }
                // Status and ticket id of the base ticket are kept for the concurrency check in
                // executeQuickticketSourceOrder.
                this.status = baseTicket.getStatus();
                this.aufnr = baseTicket.getTicketId();
            } else {
                // Without a base ticket, the definition inquiry text is used unchanged.
                aufTextEditor.setText(rs.getString("Auftrag"), rs.getInt("ishtml") != 0);
            }

            if(actionField != null) {
                // Syncs the enabled states for the loaded action first; automail is set afterwards
                // because fieldValueChanged overwrites its value with its enabled state.
                fieldValueChanged(actionField);

                automail.setValue(rs.getObject("Automails"));
            }


            // Queued on the event thread so the resource message check runs after the current
            // setup has finished.
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    ResMsgInputBox.checkForRessourceMessage((DataObject)getField(TBLAUF_RES).getValue(), QuickTicketUse.this);
                }
            });
        } catch(Exception ex) {
            // Any failure while loading is reported and swallowed; the dialog stays open with
            // whatever fields were already set.
            HelpDeskClient.stacktraceOut(ex, "AnfrageErstellen",getStartClass());
        } finally {
            try {rs.close();} catch(Throwable ex) {}
            try {pst.close();} catch(Throwable ex) {}
        }
    }

    /**
     * Toggles between ticket and definition value. A null feld marks the inquiry text action,
     * whose values are EditorText holders written to aufTextEditor; other actions write to their
     * field. Example: first call sets set to true and shows the ticket value, a second call
     * restores the definition value.
     */
    private void replaceValue(ReplaceAction replace) {
        replace.set = !replace.set;
        if(replace.feld == null) {
            EditorText editText = (EditorText)(replace.set ? replace.orderValue : replace.definitionValue);
            aufTextEditor.setText(editText.getText(), editText.getHtml());
        } else {
            replace.feld.setValue(replace.set? replace.orderValue: replace.definitionValue);
        }
    }

    /* (non-Javadoc)
    * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
    */
    public void actionPerformed(ActionEvent evt) {
        // Dispatches the toolbar commands created in initDialog.
        String command = evt.getActionCommand();

        if("Hilfe".equals(command)) {
            help();
        } else if("HistorieBenutzer".equals(command)) {
            // Auftraege zu einem User ermitteln
            final UserModel user = ticketUsers.elementAt(0);
            String name = UtilityFunctions.getDisplayNameFor( user.getUsername(), user.getSurname(), user.getFirstname() );
            getStartClass().getMainTabPanel().showSomeOrders(null,
                HelpDeskClient.getCombinedTranslation("AnfragenZu",HelpDeskClient.getTranslation("Users"), name),
                getStartClass().getResourceIdVisibilitySQL(),
                0, new Integer(user.getUsrId()));
        } else if("etwas".equals(command)) {
            // Auftraege zu einem Etwas ermitteln
            DbFieldValues kennung = getField(TBLAUF_SPEZ);
            // The special field text is trimmed first, so a value of only blanks counts as empty.
            String etwasText = kennung.getStringValue().trim();
            if(etwasText.length() > 0) {
                // Hochkommas für die SQL-Bedingung maskieren
                String etwasSql = etwasText.replace("'", "''");
                getStartClass().getMainTabPanel().showSomeOrders(null,
                    HelpDeskClient.getCombinedTranslation("AnfragenZu", kennung.getLabelText(), etwasText),
                    getStartClass().getResourceIdVisibilitySQL(),
                    1, "tblAuftraege.spezFeld Like '"+etwasSql+"'");
            } else {
                // An empty special field matches tickets whose field is empty or null.
                getStartClass().getMainTabPanel().showSomeOrders(null,
                    HelpDeskClient.getCombinedTranslation("AnfragenZu", kennung.getLabelText(), etwasText),
                    getStartClass().getResourceIdVisibilitySQL(),
                    1, "(tblAuftraege.spezFeld Like '' OR tblAuftraege.spezFeld is null)");
            }
        } else {
            // Unknown commands are only logged.
            HelpDeskClient.debugOut(this,
                    "actionPerformed: "+command, false);
        }
    }

    /* (non-Javadoc)
     * @see java.awt.event.FocusListener#focusGained(java.awt.event.FocusEvent)
     */
    public void focusGained(FocusEvent e) {
        // Only editors are recorded; focus on other components keeps the last editor.
        if(e.getComponent() instanceof SimpleEditor) {
            lastFocusedEditor = (SimpleEditor)e.getComponent();
        }
    }

    /* (non-Javadoc)
     * @see java.awt.event.FocusListener#focusLost(java.awt.event.FocusEvent)
     */
    public void focusLost(FocusEvent e) {
        // Continue
    }

    /**
     * dialogActionImpl
     * @param typ
     */
    public void dialogActionImpl(int typ) {
        // Only type 0 configures the fields popup and loads the definition; other types are
        // ignored.
        if (typ == 0) {
            autragsDaten.configPopUp(fieldsPopup, true);
            setQuickTicketValues();
        }
    }

    /* (non-Javadoc)
     * @see com.inet.helpdesk.dialogs.BaseDialog#selectValue(java.lang.Object)
     */
    public void selectValue(Object obj) {
        // After the base handling, a provider in data[1] takes precedence; otherwise a
        // TicketViewModel in data[0] becomes ticketParameter, and data[2] is taken as sibling
        // ticket only if it is a positive Integer and option 65536 is set.
        super.selectValue(obj);

        if(obj instanceof DataObject) {
            Object[] data = ((DataObject)obj).getObjects();
            if(data != null && data.length > 1) {
                if(data[1] instanceof TicketViewModelProvider) {
                    baseOrderDataProvider = (TicketViewModelProvider)data[1];
                } else if(data[0] instanceof TicketViewModel) {
                    ticketParameter = (TicketViewModel)data[0];
                    if(data.length > 2 && data[2] instanceof Integer && getStartClass().isOptionSet(65536) && ((Number)data[2]).intValue() > 0) {
                        siblingOrder = (Number)data[2];
                    }
                }
            }
        }
    }

    /* (non-Javadoc)
     * @see com.inet.helpdesk.dialogs.BaseDialog#save()
     */
    public void save() {
        // Without a provider, one creation worker starts per user in ticketUsers; with a provider,
        // the shown ticket is rewritten instead.
        if(baseOrderDataProvider == null) {
            for(int i = 0; i < ticketUsers.size(); i++) {
                saveNewOrder(ticketUsers.elementAt(i));
            }
        } else {
            executeQuickticketSourceOrder();
        }
    }

    /**
     * Rewrites the base ticket in a pool worker. It returns silently if the provider no longer
     * shows the ticket loaded into this dialog.
     */
    private void executeQuickticketSourceOrder() {
        if(baseOrderDataProvider.getCurrentTicketViewModel() == null || !aufnr.equals(baseOrderDataProvider.getCurrentTicketViewModel().getTicketId())) {
            return;
        }
        LockPane.callInPool(this, new AsyncWorker<Object, Object>() {

            // Runs off the event thread; failures go to onFailure.
            public Object call() throws Exception {
                // Ist noch der gleiche Status vorhanden, wie beim ersten Betreten des Dialogs?
                int[] status_res = getStartClass().getBundleStatus(aufnr.intValue());

                // If the bundle status changed since the dialog was opened, nothing is written.
                if(status_res[0] != status.getStatusId()) {
                    return null;
                }
                int folgeStatus = getFolgeStatus();

                // Falls ein Auftrag beendet wird oder automatisches Autorisieren eingestellt ist, verschicke Mails für den Resource Ticket
                boolean mailing = (automail == null || automail.getIntValue() == 1) && (status_res[0] < 100 || folgeStatus >= 300);
                DataObject resorceDao = (DataObject)getField(TBLAUF_RES).getValue();

                // Plug-ins update their data for this ticket before the ticket row is written.
                for(AdditionalComponentHandler handler : additionalPluginComponents) {
                    if(handler instanceof PluginStepEditing) {
                        ((PluginStepEditing)handler).stepUpdate(aufTextEditor, aufnr.intValue(), -1, true, this);
                    }
                }

                String subjectString = getField(TBLAUF_SUBJ).getStringValue();
                // Update Auftrag anfragerabhängige Felder
                CommandHandler.PreparedStatementWrapper pst = getStartClass().getCommandHandler().getPreparedStatement("HDS", "AdminRequest_Auftraege",12,false); //$NON-NLS-1$
                try {
                pst.setObject("Auftrag", aufTextEditor.getText()); // Auftragstext //$NON-NLS-1$
                pst.setObject("ishtml", aufTextEditor.isHtml() ? UtilFunctions.WAHR : UtilFunctions.FALSCH); // Ist HTML //$NON-NLS-1$
                pst.setObject("UsrID", new Integer(ticketUsers.elementAt(0).getUsrId())); // Benutzer //$NON-NLS-1$
                pst.setObject("ResID", new Integer(resorceDao.key)); // Ressource //$NON-NLS-1$
                pst.setObject("KlaID", new Integer(((DataObject)getField(TBLAUF_KLA).getValue()).key)); // Klasse //$NON-NLS-1$
                pst.setObject("PriID", new Integer(((DataObject)getField(TBLAUF_PRIO).getValue()).key)); // Priorität //$NON-NLS-1$
                pst.setObject("ItiID", new Integer(((DataObject)getField(TBLAUF_ITI).getValue()).key)); // Itilstufe //$NON-NLS-1$
                pst.setObject("Betreff", getField(TBLAUF_KATEG).getStringValue()); // Kategorie //$NON-NLS-1$
                pst.setObject("DerBetreff", subjectString); // Betreff
                pst.setObject("DeadlineZeit", getField(TBLAUF_DEADL).getValue()); // Deadline //$NON-NLS-1$
                pst.setObject("etwas", getField(TBLAUF_SPEZ).getStringValue()); // Spezfeld //$NON-NLS-1$
                pst.setObject("AufID", aufnr); // ID Schlüssel //$NON-NLS-1$
                pst.executeUpdate();
                } finally {
                // Closing errors are ignored so they cannot hide an exception from the update.
                try{pst.close();}catch(Throwable ex){}
                }

                // Update Bündel
                pst = getStartClass().getCommandHandler().getPreparedStatement("HDS", "AdminRequest_Buendel",7,false); //$NON-NLS-1$
                try {
                pst.setObject("BunFeld1", getField(TBLBUN_BUN1).getStringValue()); //$NON-NLS-1$
                pst.setObject("BunFeld2", getField(TBLBUN_BUN2).getStringValue()); //$NON-NLS-1$
                pst.setObject("BunFeld3", getField(TBLBUN_BUN3).getStringValue()); //$NON-NLS-1$
                pst.setObject("BunFeld4", getField(TBLBUN_BUN4).getStringValue()); //$NON-NLS-1$
                pst.setObject("SollZeit", getField(TBLBUN_ZEIT).getValue()); //$NON-NLS-1$
                pst.setObject("Bearbeiter", getStartClass().getUserDisplayName() ); //$NON-NLS-1$
                pst.setObject("BunID", aufnr ); // ID Schlüssel

                pst.executeUpdate();
                } finally {
                try{pst.close();}catch(Throwable ex){}
                }

                CachedDataDisposer cache = getStartClass().getDataCache();
                // Realisierungseintrag bei Auftrag
                if(status.getStatusId() < 100) {
                    ReaStep step = new ReaStep(getStartClass(),
                        null,
                        -1,
                        null,//Umbetreff
                        null,//Text
                        false,//Html
                        false,//Zu Beleg
                        false,//Zu aktuellem
                        cache.getAction(5),
                        null,//res
                        null,//von/wann
                        null,//bis
                        null,//Status
                        null,//Zeit
                        null,//am
                        null,//durch
                        null,
                        0);//dispatchID
                    getStartClass().getMainTabPanel().addRealisierung(QuickTicketUse.this, aufnr.intValue(), false, false, null, step);
                }


                // Zeit berechnen
                DataObject aktionDao = actionField == null ? null : (DataObject)actionField.getValue();
                ActionModel aktion = aktionDao == null ? null : (ActionModel)aktionDao.getObjects()[0];
                Number zeit = aufwand == null ? null : (Number)aufwand.getValue();
                Timestamp Bis = new Timestamp(System.currentTimeMillis());
                Timestamp Von = null;
                // The effort counts as minutes: 30 gives Von 1,800,000 ms before Bis. Without
                // positive effort Von equals Bis and the resource is dropped, so the step gets
                // dispatch id 0.
                if(zeit != null && zeit.intValue() >= 1) {
                    Von = new Timestamp(Bis.getTime()-((zeit.intValue())*60*1000));
                } else {
                    Von = Bis;
                    resorceDao = null;
                }

                //Abhängig vom neuen Status, weiter Behandeln und ggf. direkt autorisieren oder beauftragen
                if(folgeStatus > 100 || (folgeStatus == 100 && 5 != aktion.getActionId())) {
                    // Sofort an User zurückmelden, nachdem als Mitarbeiter realisiert bzw autorisiert wurde
                    for(AdditionalComponentHandler handler : additionalPluginComponents) {
                        if(handler instanceof PluginStepEditing) {
                            ((PluginStepEditing)handler).stepCreation(reaTextEditor, false);
                        }
                    }
                    String reaText = reaTextEditor.getText();
                    boolean reaHtml = reaTextEditor.isHtml();

                    ReaStep step = new ReaStep(getStartClass(),
                        null,
                        -1,
                        subjectString,//Umbetreff
                        reaText,//Text
                        reaHtml,//Html
                        false,//Zu Beleg
                        false,//Zu aktuellem
                        aktion,//AId
                        resorceDao,//res
                        Von,//von/wann
                        Bis,//bis
                        null,//Status
                        null,//Zeit
                        null,//am
                        null,//durch
                        null,
                        resorceDao != null ? resorceDao.key : 0);//dispatchID

                    // A missing user address ends the worker here, after the ticket and bundle
                    // rows are written but before the step and status are written.
                    if (folgeStatus == 211) {
                        // Prüfen ob Emailadresse des Resource-Users vorhanden ist
                        if(!QuickTicketUse.this.checkEmailAddress(ticketUsers.elementAt(0), step, (DataObject)getField(DUMMY_MAIL).getValue())) {
                            return null;
                        }
                    }

                    // pausch[0] being non-null and pausch[1] are passed on to addRealisierung.
                    Object[] pausch = getStartClass().getAktionsPauschale(aktion, ticketUsers.elementAt(0).getUsrId(), null);
                    getStartClass().getMainTabPanel().addRealisierung(QuickTicketUse.this, aufnr.intValue(), pausch[0] != null, true, pausch[1], step);

                    for(AdditionalComponentHandler handler : additionalPluginComponents) {
                        if(handler instanceof PluginStepEditing) {
                            ((PluginStepEditing)handler).stepFinished(aufnr.intValue(), step.getReaId(), this);
                        }
                    }
                    // The step description is refreshed from the editor after plug-ins have
                    // finished with the step.
                    step.setWas(reaTextEditor.getText());

                    // The mail is created after the step so it can carry the step's ReaId.
                    if (folgeStatus == 211) {
                        sendEmail(aufnr.intValue(), step, this);
                    }
                }

                // Status setzen - immer nach dem Realisieren schreiben
                int automailFlag = mailing ? (folgeStatus < 300 ? 15 : 4) : 0;
                getStartClass().setBuendelStatus(aufnr.intValue(), folgeStatus, 2, automailFlag);
                // Falls Autorisieren oder Realisieren setzte sofortiges Realisieren -> dafür Liste wieder freigeben
                if(status.getStatusId() < 100) {
                    if(baseOrderDataProvider instanceof Dispatch && folgeStatus > 99)
                        ((Dispatch)baseOrderDataProvider).removeCurrentCall(aufnr.intValue());

                    getStartClass().meldeChangeInOffenen(aufnr.intValue(), folgeStatus, 0);
                    getStartClass().forceRefreshCycle();
                } else {
                    // Liste informieren, dass die Aktion abgearbeitet wurde
                    ((AuftragsListe)baseOrderDataProvider).quickTicketExecuted(aufnr.intValue());
                }

                // A column is stored as 't' if its action exists and is applied, or if it had no
                // action and was 't' before. Example: an unchanged priority keeps its previous
                // state, so a setting survives tickets where that value matches.
                char[] newReplaceStates = new char[replaceStates.length];
                for(int i = 0; i < replaceStates.length; i++) {
                    if(replaceActions[i] != null && replaceActions[i].set || replaceActions[i] == null && replaceStates[i]) {
                        newReplaceStates[i] = 't';
                    } else {
                        newReplaceStates[i] = 'f';
                    }
                }
                getStartClass().setUserOption(QUICKI_REPLACES, new String(newReplaceStates));
                return null;
            }

            public void onSuccess(Object arg0) {
                // nothing to do
            }

            // Shows the error to the user and logs the stack trace.
            public void onFailure(Throwable ex) {
                JOptionPane.showMessageDialog(QuickTicketUse.this, UtilFunctions.getMessageFromError(ex), HelpDeskClient
                    .getTranslation("Fehler"), JOptionPane.ERROR_MESSAGE);
                HelpDeskClient.stacktraceOut(ex, "AnfrageErstellen", getStartClass());
            }
        });
    }

    /**
     * Creates a new ticket for one user in a pool worker. Resulting status and the mailing
     * decision are computed on the calling thread; unlike the update path, mailing here ignores
     * the ticket status.
     */
    private void saveNewOrder(final UserModel theUser) {
        final int folgeStatus = getFolgeStatus();


        // Soll der User benachrichtigt werden?
        boolean mailing = automail == null || automail.getIntValue() == 1;
        // Anlegen des Auftrages
        LockPane.callInPool(this, new AsyncWorker<Object, Object>() {

            // Resource and subject are read inside the worker, at the time it runs.
            public Object call() throws Exception {
                int usrID = theUser.getUsrId();
                DataObject resourceDao = (DataObject)getField(TBLAUF_RES).getValue();
                String subjectString = getField(TBLAUF_SUBJ).getStringValue();

                // Plug-ins prepare the inquiry editor before the ticket is created from its text.
                for(AdditionalComponentHandler handler : additionalPluginComponents) {
                    if(handler instanceof PluginStepEditing) {
                        ((PluginStepEditing)handler).stepCreation(aufTextEditor, true);
                    }
                }
                // Erst die Auftragsanlage un den Kunden zurückmelden
                int[] keys = getStartClass().getMainTabPanel().neuerAuftrag(
                    usrID, resourceDao.key, // Ressource
                    folgeStatus, // Behandlungsgrad
                    4, // Typ
                    subjectString, // Betreff
                    aufTextEditor.getText(), // Auftrag
                    aufTextEditor.isHtml(),
                    getField(TBLAUF_KATEG).getStringValue(), // Kategory
                    getField(TBLAUF_PRIO).getValue(), // Prio
                    getField(TBLAUF_SPEZ).getStringValue(), // Etwas
                    getField(TBLAUF_KLA).getIntValue(), // Auftragsklasse
                    getField(TBLAUF_ITI).getIntValue(), // Itilstufe
                    // Bündelfelder:
                    getField(TBLBUN_BUN1).getStringValue(),
                    getField(TBLBUN_BUN2).getStringValue(),
                    getField(TBLBUN_BUN3).getStringValue(),
                    getField(TBLBUN_BUN4).getStringValue(),
                    getStartClass().isUserOfTyp(8) ? "Disp_Ticket": "Res_Ticket",
                    (Date)getField(TBLAUF_DEADL).getValue(), // Deadline
                    -1,
                    null, // marker
                    false,
                    getField(TBLBUN_ZEIT).getIntValue());
                for(AdditionalComponentHandler handler : additionalPluginComponents) {
                    if(handler instanceof PluginStepEditing) {
                        ((PluginStepEditing)handler).stepFinished(keys[0], keys[1], this);
                    }
                }

                // Plug-ins are then told the next step comes from aufTextEditor with false as
                // second argument.
                for(AdditionalComponentHandler handler : additionalPluginComponents) {
                    if(handler instanceof PluginStepEditing) {
                        ((PluginStepEditing)handler).stepCreation(aufTextEditor, false);
                    }
                }

                // Sofort an User zurückmelden wenn bereits Realisiert bzw autorisiert wurde
                if(folgeStatus >= 100) {
                    CachedDataDisposer cache = getStartClass().getDataCache();
                    ReaStep step = new ReaStep(getStartClass(),
                        null,
                        -1,
                        null,//Umbetreff
                        null,//Text
                        false,//Html
                        false,//Zu Beleg
                        false,//Zu aktuellem
                        cache.getAction(5),
                        null,//res
                        null,//von/wann
                        null,//bis
                        null,//Status
                        null,//Zeit
                        null,//am
                        null,//durch
                        null,
                        0);//dispatchID
                    getStartClass().getMainTabPanel().addRealisierung(QuickTicketUse.this, keys[0], false, false, null, step);

                    // Status setzen
                    int mailFlag = 0;
                    // Aktion, die verwendet wurde
                    DataObject aktionDao = (DataObject)actionField.getValue();
                    ActionModel aktion = (ActionModel)aktionDao.getObjects()[0];
                    // Inside this branch it holds only for status 100 with action 5, which sets
                    // the mail flag to 15 or 0 without a second step. Everything else, status
                    // above 100 or 100 with another action, records the chosen action as a step.
                    if (folgeStatus <= 100 && (folgeStatus != 100 || 5 == aktion.getActionId())) {
                        mailFlag = mailing ? 15 : 0;
                    } else {
                        // Tickets above 100 are given their resource and opening time and closed
                        // as a reference.
                        if(folgeStatus > 100) {
                            TicketReferences tRef = new TicketReferences(keys[0], 0, getStartClass());
                            tRef.setResource(resourceDao, false);
                            tRef.setOpend(QuickTicketUse.this.start);
                            tRef.noticeClose(QuickTicketUse.this, false);
                        }

                        // Zeit berechnen
                        Number zeit = (Number)aufwand.getValue();
                        Timestamp Bis = new Timestamp(System.currentTimeMillis());
                        Timestamp Von = null;
                        // The effort counts as minutes: 30 gives Von 1,800,000 ms before Bis;
                        // without effort the step has no resource and dispatch id 0.
                        if(zeit != null && zeit.intValue() >= 1) {
                            Von = new Timestamp(Bis.getTime()-((zeit.intValue())*60*1000));
                        } else {
                            Von = Bis;
                            resourceDao = null;
                        }

                        // Realisierungstext
                        String reaText = reaTextEditor.getText();
                        boolean reaHtml = reaTextEditor.isHtml();

                        for(AdditionalComponentHandler handler : additionalPluginComponents) {
                            if(handler instanceof PluginStepEditing) {
                                ((PluginStepEditing)handler).stepCreation(reaTextEditor, false);
                            }
                        }

                        step = new ReaStep(getStartClass(),
                            null,
                            -1,
                            folgeStatus == 211 ? subjectString : null,//Umbetreff
                                    reaText,//Text
                                    reaHtml,//Html
                                    false,//Zu Beleg
                                    false,//Zu aktuellem
                                    aktion,
                                    resourceDao,//res
                                    Von,//von/wann
                                    Bis,//bis
                                    null,//Status
                                    null,//Zeit
                                    null,//am
                                    null,//durch
                                    null,
                                    resourceDao != null ? resourceDao.key : 0);//dispatchID
                        // Prüfen ob Interne Emails ausgewählt wurden
                        if (folgeStatus == 211) {
                            // Without a valid user address the worker ends here, after creating
                            // the ticket but before its status is written.
                            if(!QuickTicketUse.this.checkEmailAddress(theUser, step, (DataObject)getField(DUMMY_MAIL).getValue())) {
                                return null;
                            }
                        }
                        Object[] pausch = getStartClass().getAktionsPauschale(aktion, usrID, null);
                        getStartClass().getMainTabPanel().addRealisierung(QuickTicketUse.this, keys[0], pausch[0] != null, true, pausch[1], step);
                        for(AdditionalComponentHandler handler : additionalPluginComponents) {
                            if(handler instanceof PluginStepEditing) {
                                ((PluginStepEditing)handler).stepFinished(keys[0], step.getReaId(), this);
                            }
                        }
                        // Mail senden
                        if (folgeStatus == 211) {
                            // The mail is created after the step so it can carry the step's ReaId.
                            sendEmail(keys[0], step, this);
                        }
                        // Example: with mailing, status 200 gives 15 and status 300 gives 4.
                        mailFlag = mailing ? (folgeStatus < 300 ? 15 : 4) : 0;
                    }

                    // Status setzen
                    getStartClass().setBuendelStatus(keys[0], folgeStatus, -2, mailFlag);

                    // AppServer melden, so daß Liste aktualisiert wird
                    if(ticketParameter != null && folgeStatus < 300) {
                        getStartClass().forceRefreshCycle();
                    }

                } else {
                    //Nur falls beauftragt wurde
                    getStartClass().meldeChangeInOffenen(keys[0], folgeStatus, 24);
                }
                // Links the sibling given to selectValue with the new ticket, link type 3.
                if(siblingOrder != null) {
                    LinkedItemsPanel.createNewLink(getStartClass(), 3, siblingOrder.intValue(), keys[0]);
                }
                return null;
            }

            public void onFailure(Throwable ex) {
                JOptionPane.showMessageDialog(QuickTicketUse.this, UtilFunctions.getMessageFromError(ex), HelpDeskClient
                    .getTranslation("Fehler"), JOptionPane.ERROR_MESSAGE);
                HelpDeskClient.stacktraceOut(ex, "AnfrageErstellen", getStartClass());
            }

            public void onSuccess(Object arg0) {
                // nothing to do
            }
        });
    }

    /**
     * Creates the mail row for a step. Plug-ins implementing PluginEmailContentHandler may add
     * name and value pairs to optionaleParameter, and the statement is sized 10 plus their count,
     * the 10 being the fixed parameters set below.
     */
    private void sendEmail(int aufid, ReaStep step, AsyncWorker<?, ?> executingWorker) throws Exception {
        // parameter list for optional support
        ArrayList<Object[]> optionaleParameter = new ArrayList<Object[]>();
        for(AdditionalComponentHandler handler : additionalPluginComponents) {
            if(handler instanceof PluginEmailContentHandler) {
                ((PluginEmailContentHandler)handler).emailSendExecution(reaTextEditor, optionaleParameter, executingWorker);
            }
        }

        // Anlegen der EMail
        CommandHandler.PreparedStatementWrapper pst = null;
        pst = getStartClass().getCommandHandler().getPreparedStatement("HDS", "EMail",10+optionaleParameter.size(),false); //$NON-NLS-1$
        try {
        pst.setObject("BunID",new Integer (aufid) ); // Bündel ID //$NON-NLS-1$
        pst.setObject("MsgText",reaTextEditor.getText() ); // Text //$NON-NLS-1$
        pst.setObject("HtmlMsg",new Integer (step.isHtml() ? 1 : 0)); // Html //$NON-NLS-1$
        pst.setObject("Betreff",step.getDescription() ); // Betreff //$NON-NLS-1$
        // Absender
        DataObject sender = (DataObject)getField(DUMMY_MAIL).getValue();
        // Address and recipient come from the step, set earlier by checkEmailAddress; the alias is
        // rendered from the sender field.
        pst.setObject("Absender",step.getEmailAbsender());// Absender //$NON-NLS-1$
        pst.setObject("AbsenderAlias",AbsenderRenderer.getDisplayString(sender));// Absender //$NON-NLS-1$
        // Empfänger
        pst.setObject("Empfaenger",step.getEmailAn()); // An //$NON-NLS-1$
        // Weiter Empfänger
        pst.setObject("CC",""); // CC //$NON-NLS-1$
        pst.setObject("BCC", ""); //$NON-NLS-1$ //$NON-NLS-2$
        // Realisierung wurde erzeugt
        pst.setObject("ReaID",new Integer(step.getReaId())); // //$NON-NLS-1$

        // optional parameter for optional support
        for(int i=0; i<optionaleParameter.size(); i++) {
            // Each plug-in entry is a pair: element 0 names the parameter, element 1 is its value.
            pst.setObject(optionaleParameter.get(i)[0].toString(), optionaleParameter.get(i)[1]);
        }

        pst.execute();
        } finally {
        // Closing errors are ignored so they cannot hide a failure from execute.
        try{pst.close();}catch(Throwable ex){}
        }
    }

    /* (non-Javadoc)
     * @see com.inet.helpdesk.dialogs.BaseDialog#neu()
     */
    public void neu() {
        //nothing to do
    }

    /* (non-Javadoc)
     * @see com.inet.helpdesk.dialogs.BaseDialog#delete()
     */
    public void delete() {
        //nothing to do
    }

    /* (non-Javadoc)
    * @see com.inet.helpdesk.dialogs.BaseDialog#print()
    */
    public void print() {
        //nothing to do
    }

    /* (non-Javadoc)
    * @see com.inet.helpdesk.dialogs.BaseDialog#handleReConnect()
    */
    public void handleReConnect() {
        //nothing to do
    }

    /* (non-Javadoc)
    * @see com.inet.helpdesk.dialogs.BaseDialog#help()
    */
    public void help() {
        // Opens the help topic for assigning quick tickets.
        getStartClass().showHelp("howtoassignquicktickets", this);
    }

    /**
     * Prüft ob für einen Benutzer eine Mail Adresse eingetragen ist
     */
    protected boolean checkEmailAddress(final UserModel theUser, ReaStep step, DataObject sender) {
        // A null address counts as empty. On failure an error dialog is shown on the event thread,
        // through invokeLater when called from a worker, and false is returned. On success with a
        // step, the step gets the sender from objects[1] of the sender object and the user's
        // address; with a null step only the address is checked.
        String emaliAdr = theUser.getEmail() != null ? theUser.getEmail() : ""; //$NON-NLS-1$
        if(!Email.checkAddressString(emaliAdr)) {
            if(!EventQueue.isDispatchThread()) {
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        JOptionPane.showMessageDialog(QuickTicketUse.this,HelpDeskClient.getTranslation("msgUserOhneEmailAdr"),HelpDeskClient.getTranslation("msgUnvollstaendig"), JOptionPane.ERROR_MESSAGE); //$NON-NLS-1$
                    }
                });
            } else {
                JOptionPane.showMessageDialog(this,HelpDeskClient.getTranslation("msgUserOhneEmailAdr"),HelpDeskClient.getTranslation("msgUnvollstaendig"), JOptionPane.ERROR_MESSAGE); //$NON-NLS-1$
            }
            return false;
        } else if(step != null) {
                step.setEmailAbsender(sender.getObjects()[1].toString()); // Internen Absender setzten
                step.setEmailAn(emaliAdr);
        }
        return true;
    }

    /**
     * Prüft die Eingaben vor dem Speichern
     * @return true, wenn gespeichert werden kann
     */
    private boolean plausi() {
        //userSelection
        final DbFieldPanelAdapter userSelection = (DbFieldPanelAdapter) getField(TBLAUF_USER);
        // A ticket needs a user; without one, nothing else is checked.
        if (userSelection.getValue()==null) {
            // Fehler ausgeben
            String user18n = HelpDeskClient.getTranslation("Users");
            String incompletei18n = HelpDeskClient.getTranslation("msgLeereAnfSendenTit");
            String missingUseri18n = HelpDeskClient.getTranslation("msgLeerePflicht", new Object[]{user18n}, null);
            JOptionPane.showMessageDialog(this, missingUseri18n, incompletei18n, JOptionPane.ERROR_MESSAGE);
            return false;
        }

        String betreff = getField(TBLAUF_SUBJ).getStringValue();
        boolean hasAuftext = UtilSpellAndEditor.containsText(aufTextEditor);

        int folgeStatus = getFolgeStatus();
        DataObject resourceDao = (DataObject)getField(TBLAUF_RES).getValue();

        // Falls Aktion Beauftragen oder Sofort-Realisieren gewählt wurde, muss eine Ressource gesetzt sein!
        if(folgeStatus >= 100 && (resourceDao == null || resourceDao.key == 0)) {
            JOptionPane.showMessageDialog(this, HelpDeskClient
                .getTranslation("EskaTitNoRes"), HelpDeskClient.getTranslation("ResID"), JOptionPane.ERROR_MESSAGE);
            return false;
        }

        // Zuerst Pflichtfelder prüfen
        if(this.checkMandatoryFields(folgeStatus >= 100 ? 3 : 1)) {
            // Auf keinen Fall erzeugen, wenn Betreff leer
            // Ausnahme, wenn ein Auftragstext geschrieben wurde
            if(betreff.trim().length() < 4 && !hasAuftext) {
                // Fehler ausgeben
                if(folgeStatus < 100) {
                    JOptionPane.showMessageDialog(this, HelpDeskClient.getTranslation("msgLeereAnfSenden"), HelpDeskClient
                        .getTranslation("msgLeereAnfSendenTit"), JOptionPane.ERROR_MESSAGE);
                } else {
                    JOptionPane.showMessageDialog(this, HelpDeskClient
                        .getTranslation("msgLeerenAuftragAutoris"), HelpDeskClient.getTranslation("msgUnvollstaendig"), JOptionPane.ERROR_MESSAGE);
                }
                getField(TBLAUF_SUBJ).requestFocus();
                return false;
            } else if(betreff.trim().length() < 1) {
                // Standardbetreff setzen
                getField(TBLAUF_SUBJ).setCurrentValue(getDefaultBetreff(aufTextEditor.getText(), aufTextEditor.isHtml(), getStartClass().getSystemPropertyInt("opt_BetreffZeichen", 0)));
            }
            // Prüfen ob Emailadresse des Resource-Users vorhanden ist
            if(actionField != null) {
                // Status 211 needs a valid user address and text in the realisation editor.
                if(folgeStatus == 211) {
                    if(!checkEmailAddress(ticketUsers.elementAt(0), null, null)) {
                        return false;
                    }
                    // Pruefen ob neuer Emaileditor einen Nachrichtentext enthällt
                    if(!UtilSpellAndEditor.containsText(reaTextEditor)) {
                        JOptionPane.showMessageDialog(QuickTicketUse.this,HelpDeskClient.getTranslation("msgEmailLeer"),HelpDeskClient.getTranslation("msgUnvollstaendig"), JOptionPane.ERROR_MESSAGE); //$NON-NLS-1$
                        reaTextEditor.requestFocus();
                        return false;
                    }
                }

                Number zeit = (Number)aufwand.getValue();
                // With option 8388608, effort must be at least 1 for statuses above 100.
                if(folgeStatus > 100 && (zeit == null || zeit.intValue() < 1)) {
                    if(getStartClass().isOptionSet(8388608)) {
                        //Zeit sollte eingetragen werden
                        JOptionPane.showMessageDialog(this, HelpDeskClient
                            .getCombinedTranslation("msgLeerePflicht", aufwand.getLabelText()), HelpDeskClient
                            .getTranslation("msgLeereAnfSendenTit"), JOptionPane.ERROR_MESSAGE);
                        aufwand.requestFocus();
                        return false;
                    }
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Returns the resulting status of the selected action, or 0 without action UI. -100 maps to
     * 100 when the current status is below 100, else keeps the current status. Example: status 50
     * gives 100, status 200 gives 200.
     */
    private int getFolgeStatus() {
        if(actionField != null) {
            DataObject aktDao = (DataObject)actionField.getValue();
            ActionModel hdaction = (ActionModel)aktDao.getObjects()[0];
            int folgeStatus = hdaction.getResultingStatus().getStatusId();
            if(folgeStatus == -100) {
                if(status.getStatusId() < 100) {
                    folgeStatus = 100;
                } else {
                    folgeStatus = status.getStatusId(); // Letzter Status
                }
            }
            return folgeStatus;
        }
        return 0;
    }

    /* (non-Javadoc)
     * @see com.inet.helpdesk.util.ChangePermission#isAllowed(int)
     */
    public boolean isAllowed(int changeTyp) {
        // Kein Schütz bei Quicktickets
        return true;
    }

    /* (non-Javadoc)
     * @see com.inet.helpdesk.util.ChangePermission#notice(int, java.lang.Object)
     */
    public void notice(int changeTyp, Object id) {
        // Kein Schütz bei Quicktickets
    }

    /**
     * Field value changed
     */
    public void fieldValueChanged(Changeable changed) {
        // A new user from the selection replaces user 0 from the cache.
        if(changed.isDbField(TBLAUF_USER) && changed.getValue() != null) {
            CachedDataDisposer cache = getStartClass().getDataCache();
            UserModel user = cache.getUser(((Number)changed.getValue()).intValue());
            ticketUsers.setElementAt(user, 0);
        }
        // An action change re-derives the dependent controls: sender only for 211, effort above
        // 100, automail from the flag that matches the status range.
        if(changed == actionField) {
            int folgeStatus = getFolgeStatus();
            getField(DUMMY_MAIL).setEnabled(folgeStatus == 211);
            aufwand.setEnabled(folgeStatus > 100);
            if(folgeStatus < 300) {
                automail.setEnabled(autoMailingAuthorization);
            } else {
                automail.setEnabled(autoMailingFinishOrder);
            }
            // automail's value follows its enabled state, so enabling checks it and disabling
            // clears it.
            automail.setValue(new Boolean(automail.isEnabled()));
            DataObject aktionDao = (DataObject)actionField.getValue();
            ActionModel aktion = (ActionModel)aktionDao.getObjects()[0];
            reaTextEditor.setEnabled(folgeStatus > 100 || (folgeStatus == 100 && 5 != aktion.getActionId()));
            // SimpleEmailDlg Script
            if(folgeStatus == 211) {
                Email.setSender(getField(TBLAUF_KATEG).getStringValue(), null, getField(DUMMY_MAIL), getStartClass());
                checkEmailAddress(ticketUsers.elementAt(0), null, null);
            }
        } else if(changed.isDbField(TBLAUF_KATEG)) {
            // A category change checks the resource against that category.
            FieldUtilFunctions.checkResourceForCategory(changed.getField(), getField(TBLAUF_RES));
        } else if(changed.isDbField(TBLAUF_PRIO) || changed.isDbField(TBLAUF_RES)) {
            if(changed.isDbField(TBLAUF_RES)) {
                ResMsgInputBox.checkForRessourceMessage((DataObject)changed.getValue(), this);
            }
            DataObject resData = (DataObject)getField(TBLAUF_RES).getValue();
            // Priority and resource changes recompute the deadline.
            getField(TBLAUF_DEADL).setValue(getStartClass().calculatDeadline(resData, (DataObject)getField(TBLAUF_PRIO).getValue(), null));
            // Switching action lists needs resIDs and the action UI; otherwise only the deadline
            // and resource message are updated.
            if(resIDs != null && ownResourceActions != null && changed.isDbField(TBLAUF_RES)) {
                // Bearbeiten und Realiseren Faelle
                boolean ownResource = false;
                for(int i = 0; i < resIDs.length; i++) {
                    if(resData.key == resIDs[i]) {
                        ownResource = true;
                    }
                }
                // Autom. Mail ?
                int folgeStatus = getFolgeStatus();
                // Here authorisation mail applies only to statuses 100 to 299 without a provider;
                // otherwise finish mail applies to 300 and above.
                if(folgeStatus >= 100 && folgeStatus < 300 && baseOrderDataProvider == null) {
                    automail.setEnabled(autoMailingAuthorization);
                } else {
                    automail.setEnabled(getFolgeStatus() >= 300 && autoMailingFinishOrder);
                }
                automail.setValue(new Boolean(automail.isEnabled()));
                // Item counts detect that the combo shows the other list; the selection is
                // restored after refilling.
                if(ownResource && ownResourceActions.size() != actionField.getComboBox().getItemCount()) {
                    Object aktDao = actionField.getValue();
                    actionField.setComboBoxData(UtilFunctions.getDataObjects(ownResourceActions));
                    actionField.setValue(aktDao);
                } else if(!ownResource && (forignResourceActions == null || forignResourceActions.size() != actionField.getComboBox().getItemCount())) {
                    // The foreign list keeps only actions resulting in status 100 or less, built
                    // once and reused.
                    if(forignResourceActions == null) {
                        forignResourceActions = new Vector<ActionModel>();
                        for(int i = 0; i < ownResourceActions.size(); i++) {
                            ActionModel aktion = ownResourceActions.elementAt(i);
                            if(aktion.getResultingStatus().getStatusId() <= 100) {
                                forignResourceActions.addElement(aktion);
                            }
                        }
                    }
                    actionField.setComboBoxData(UtilFunctions.getDataObjects(forignResourceActions));
                    // Selects the first status-100 action and re-runs this method for the action,
                    // then returns; without such an action the combo is refilled with no further
                    // change.
                    for(int i = 0; i < forignResourceActions.size(); i++) {
                        if(forignResourceActions.elementAt(i).getResultingStatus().getStatusId() == 100) {
                            actionField.getComboBox().setSelectedIndex(i);
                            fieldValueChanged(actionField);
                            return;
                        }
                    }
                }
            }
        }
    }

    /* (non-Javadoc)
     * @see com.inet.helpdesk.util.DbDialogInterface#canHideField(com.inet.helpdesk.db.DbFieldValues)
     */
    public boolean canHideField(DbFieldValues field) {
        // Subject, resource, user and sender can never be hidden.
        if(field.isDbField(TBLAUF_SUBJ))
            // Betreff darf nicht versteckt werden
            return false;
        if(field.isDbField(TBLAUF_RES))
            // Ressource darf nicht versteckt werden
            return false;
        if(field.isDbField(TBLAUF_USER))
            // Benutzer darf nicht versteckt werden
            return false;
        if(field.isDbField(DUMMY_MAIL))
            // Absender darf nicht versteckt werden
            return false;
        return true;
    }
    /* (non-Javadoc)
    * @see com.inet.helpdesk.util.AbstractDbDialog#handleDialogClose(boolean, boolean)
    */
    public boolean handleDialogClose(boolean cancel, boolean internAction) {
        // Eventuell Daten speichern
        if(!cancel) {
            // Validation failure keeps the dialog open; a cancel skips both validation and saving.
            if(!plausi()) {
                return false;
            }

            // Daten speichern
            save();

        }
        return true;
    }

    /* (non-Javadoc)
    * @see javax.swing.event.PopupMenuListener#popupMenuWillBecomeVisible(javax.swing.event.PopupMenuEvent)
    */
    public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
        // Text blocks go to the editor that last had focus, or aufTextEditor; key "100" belongs to
        // aufTextEditor and "101" to reaTextEditor.
        if(e.getSource() == textbPopup ) {
            SimpleEditor edi = lastFocusedEditor != null ? lastFocusedEditor : aufTextEditor;
            String key =  edi == aufTextEditor ? "100" : "101";
            if(getStartClass().getTextBaustein().textbausteineAvailable(key) <= 0){
                JOptionPane.showMessageDialog(this, HelpDeskClient
                            .getTranslation("msgNoTextAvailable"),HelpDeskClient
                            .getTranslation("150"),JOptionPane.INFORMATION_MESSAGE);
                // With no blocks for that editor, a message is shown and an
                // IllegalArgumentException is thrown instead of filling the popup.
                throw new IllegalArgumentException("Exception to catch in MenuButton");
            }
            configTextBausteinPopup(textbPopup,edi,key);
        }
    }
//**************************************************************************

    public class ReplaceAction extends AbstractAction {
        /**
         * serialVersionUID
         */
        private static final long serialVersionUID = 1L;
        /**
         * Toggle entry for one replaceable column: set tells whether the ticket value is currently
         * applied, feld is null for the inquiry text, and the two values are what replaceValue
         * switches between.
         */
        private boolean set = false;
        private DbFieldValues feld;
        private Object orderValue;
        private Object definitionValue;
        private String displayText;
        /* (non-Javadoc)
         * @see javax.swing.Action#actionPerformed(java.awt.event.ActionEvent)
         */
        @Override
        public void actionPerformed(ActionEvent e) {
            // Each menu click toggles the value through replaceValue.
            replaceValue(this);
        }
    }

//**************************************************************************

    /* (non-Javadoc)
     * @see com.inet.helpdesk.usersearch.DbFieldValuesUserSearchPanelController.NewUserCreator#createNewUser()
     */
    @Override
    public UserListEntry2 createNewUser() {
        // Creates the new user through UserDataUtilities with the user field of this dialog.
        return UserDataUtilities.createNewUser(getStartClass(), null, getField(TBLAUF_USER), null, null);
    }

}
