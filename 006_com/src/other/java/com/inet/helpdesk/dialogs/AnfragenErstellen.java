/*
 * Creates a new ticket from an existing ticket's data and can apply an action step to it at once,
 * such as an authorization, a direct close with logged effort, or an email reply. selectValue
 * supplies the source TicketViewModel, an optional TicketViewModelProvider and an optional sibling
 * ticket number. initDialog builds the field panel, and the first dialogActionImpl(0) copies the
 * ticket's values into it. fieldValueChanged then keeps the dependent controls in step with the
 * chosen action, resource and user. OK runs plausi, and save then writes one ticket per entry in
 * ticketUsers on a pooled worker; the window closes only when that worker succeeds.
 */
package com.inet.helpdesk.dialogs;

import com.inet.guilib.AsyncWorker;
import com.inet.guilib.LockPane;
import com.inet.helpdesk.components.ContextToolbarPanel;
import com.inet.helpdesk.components.ControllerButtonPanel;
import com.inet.helpdesk.components.LayoutComponent;
import com.inet.helpdesk.components.LinkedItemsPanel;
import com.inet.helpdesk.components.MenuButton;
import com.inet.helpdesk.components.MenuButtonPopup;
import com.inet.helpdesk.components.auftrag.ReaStep;
import com.inet.helpdesk.components.editor.SimpleEditor;
import com.inet.helpdesk.components.tree.SorterTreeNode;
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

import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.event.PopupMenuEvent;

/**
 * Dient zur direkten Erstellung eines Auftrages mit Autorisierung durch den
 * Ticket-Bearbeiter
 */

public class AnfragenErstellen extends HelpDeskDialog implements ChangePermission, FocusListener,
        DbFieldValuesUserSearchPanelController.NewUserCreator {

    private static final long serialVersionUID = 1L;
    static final String QUICKI_REPLACES = "QuTiRep";
    
    /**
     * Table/column pairs that getField and isDbField use as identifiers. This one is the sender
     * field, which is enabled only while the chosen action leads to status 211.
     */
    public static final String[] DUMMY_MAIL = new String[]{"tblAuftraege", "Absender"};
    static final String[] DUMMY_AUFWAND = new String[]{"tblAuftraege", "Aufwand"};
    static final String[] DUMMY_DEFAULT_AKTION = new String[]{"tblAuftraege", "DefAktID"};
    static final String[] DUMMY_AUTOMAIL = new String[]{"tblAuftraege", "Automails"};
    
    static final String[][] REPLACE_COLUMNS = {TBLAUF_RES, TBLAUF_ITI, TBLAUF_PRIO,
            TBLAUF_KLA, TBLAUF_KATEG, TBLAUF_DEADL, TBLAUF_SPEZ, TBLBUN_BUN1, TBLBUN_BUN2,
            TBLBUN_BUN3, TBLBUN_BUN4, TBLBUN_ZEIT, TBLAUF_SUBJ, TBLAUF_AUFTRAG};

    /**
     * Panel that holds every DbFieldValues of the dialog. getField, removeNotify and the popup
     * configuration all search or walk this panel.
     */
    private FieldContainer autragsDaten;
    private SimpleEditor aufTextEditor, reaTextEditor;
    /**
     * Editor that last gained focus. The text block popup inserts into it, and it falls back to
     * aufTextEditor while still null.
     */
    private SimpleEditor lastFocusedEditor;
    /**
     * All three stay null when the session lacks action access 5. actionField being null is the
     * switch that disables every action-related branch in this class.
     */
    private DbFieldValues actionField, aufwand, automail;
    /**
     * ownResourceActions is the full action list, built once in getAdditionalFields.
     * forignResourceActions is built lazily from it when the user has no write access to the
     * chosen resource.
     */
    private Vector<ActionModel> ownResourceActions, forignResourceActions;
    private MenuButtonPopup fieldsPopup, textbPopup;
    /**
     * Both flags are read once in initDialog from instance properties. They decide whether the
     * automail checkbox is enabled, for statuses below 300 and from 300 upward.
     */
    private boolean autoMailingAuthorization = false;
    private boolean autoMailingFinishOrder = false;
    /**
     * Element 0 is the ticket owner, added in setOrderValues and replaced when the user field
     * changes. save creates one ticket for each element.
     */
    private Vector<UserModel> ticketUsers;
    /**
     * Status read from the cache with id 0. getFolgeStatus uses it to resolve actions whose
     * resulting status is -100.
     */
    private Status status;
    /**
     * Set only from selectValue. After a successful save the new ticket is linked to this one.
     */
    private Number siblingOrder;
    private TicketViewModelProvider baseOrderDataProvider;
    private TicketViewModel ticketParameter;
    private ArrayList<DbFieldValues> pluginFields = new ArrayList<DbFieldValues>();
    /**
     * User resource ids parsed from the UsrResIDs property. Being non-null also marks that
     * setOrderValues has run, which fieldValueChanged checks before it swaps action lists.
     */
    private int[] resIDs;
    /**
     * Time of initDialog in milliseconds. It is stored as the opened time when a ticket is closed
     * right away.
     */
    private long start;
    private List<AdditionalComponentHandler> additionalPluginComponents;
    /**
     * Guards dialogActionImpl so the fields are filled from the ticket only once.
     */
    private boolean componentsInitialized = false;

    /**
     * The order matters: the buttons and possible actions are set before init. The owner vector is
     * created afterwards and is filled later by setOrderValues.
     */
    public AnfragenErstellen(HelpDeskClient parent, String dlgName) {
        setDefaultButtons(2048);
        setPossibleActions(0);
        init(parent, dlgName, true);
        ticketUsers = new Vector<UserModel>();
    }

    /**
     * Creates the plugin component handlers and hands them this dialog as the DialogBase instance.
     * getAdditionalFields sizes its array from this list, so this must run before initDialog
     * builds the field panel.
     */
    @Override
    public void preLoadingOperations() {
        additionalPluginComponents =
                getStartClass()
                        .createLazyComponentFactory(
                                new InjectableInstance[]{new InjectableInstance(
                                        "com.inet.helpdesk.core.components.DialogBase", this)}).createInstances(
                                NewTicketsComponentExtension.class,
                                AdditionalComponentHandler.class);
    }

    @Override
    public void initDialog() {
        // Captured here so the opened time of a ticket that is closed immediately covers the time
        // the dialog was open.
        start = System.currentTimeMillis();

        MenuButton mb = HelpDeskClient.getRollOverMenuButton("dialog_mods_24.gif",
                "Dialogmodifikation", 2);
        fieldsPopup = mb.getPopup();

        ContextToolbarPanel toolBar = new ContextToolbarPanel(true);
        toolBar.addComponent(mb, 0);

        // The text block button appears only if at least one text block exists for key "100", the
        // request text editor's key.
        if (getStartClass().getTextBaustein().textbausteineAvailable("100") > 0) {
            mb = HelpDeskClient.getRollOverMenuButton("autotext_24.gif", "150", 2);
            textbPopup = mb.getPopup();
            textbPopup.addPopupMenuListener(this);
            mb.setEnabled(true);
            toolBar.addComponent(mb, 1);
        }

        // The panel is built from the standard quick-ticket fields, the plugin fields and the
        // editors and components returned by getAdditionalFields.
        autragsDaten =
                QuickticketResourceticketFields.initFieldPanel(getStartClass(), this,
                        pluginFields, getAdditionalFields());
        autragsDaten.setName("ticketDataFields");

        add(autragsDaten, "Center");
        autragsDaten.setBorder(UtilFunctions.DIALOG_SIDE_BORDER);

        // The default ITIL entry comes from the system property opt_ItiID, falling back to 0, and
        // is looked up in cache data type 7.
        int itilDefault = getStartClass().getSystemPropertyInt("opt_ItiID", 0);
        getField(TBLAUF_ITI).setDefault(getDataObjectFromCache(7, itilDefault), true);

        DbFieldValues abs = getField(DUMMY_MAIL);
        // The sender starts disabled. fieldValueChanged enables it only when the chosen action
        // leads to status 211.
        abs.setEnabled(false);
        // The custom renderer and its prefix are applied only when the sender field's right
        // component really is a combo box.
        if (abs.getRightComponent() instanceof JComboBox) {
            JComboBox combo = (JComboBox) abs.getRightComponent();
            combo.setRenderer(new AbsenderRenderer());
            AbsenderRenderer.setPrefixString(getStartClass().getSessionOwner());
        }

        toolBar.addComponent(HelpDeskClient.getToolBarImageButton("history_user_24.gif",
                "HistorieBenutzer", 10, this));
        toolBar.addComponent(HelpDeskClient.getToolBarImageButton("history_comment_24.gif",
                HelpDeskClient.getTranslation("etwas") + getStartClass().getInstanceProperty("xSetx13"),
                8, "etwas", this));
        toolBar.addComponent(HelpDeskClient.getToolBarImageButton("help_24.gif", "Hilfe",
                2, this));

        CachedDataDisposer cache = getStartClass().getDataCache();
        status = cache.getStatus(0);

        // The stored property value must equal "true" exactly for the flag to be set; any other
        // value leaves it false.
        autoMailingFinishOrder =
                "true".equals(getStartClass().getInstanceProperty("mail.beenden.user"));

        autoMailingAuthorization =
                "true".equals(getStartClass().getInstanceProperty("mail.autorisierung.user"))
                        || "true".equals(getStartClass().getInstanceProperty("mail.autorisierung.res"));

        add(toolBar, "North");

        int btns = 100;
        ControllerButtonPanel buttpane = new ControllerButtonPanel(btns, this);
        buttpane.setBorder(UtilFunctions.DIALOG_CENTER_BORDER);
        add("South", buttpane);
    }

    /**
     * Every field is closed once the dialog leaves the component hierarchy, after the superclass
     * has done its own cleanup.
     */
    @Override
    public void removeNotify() {
        super.removeNotify();
        DbFieldValues[] fields = autragsDaten.getFields();
        for (int i = 0; i < fields.length; i++) {
            fields[i].close();
        }
    }

    /**
     * Builds the extra components that go into the field panel. With action access 5 the array
     * starts with request editor, action row and realization editor (offset 3); without it, only
     * the request editor (offset 1). Plugin components always follow at that offset; for example,
     * two plugins give an array of length 5 or 3.
     */
    private Object[] getAdditionalFields() {
        Object[] additionalObjects;
        int offset;
        if (getStartClass().checkAktionAccess(5)) {
            offset = 3;
            additionalObjects = new Object[offset + additionalPluginComponents.size()];

            additionalObjects[0] = aufTextEditor =
                    new SimpleEditor(getStartClass(), "100", this);
            aufTextEditor.setName("AuftragstextAE");
            UtilSpellAndEditor.setEditorDefaults(getStartClass(), aufTextEditor);

            additionalObjects[1] =
                    actionField =
                            DbFieldValuesFactory.createDbFieldValues(0,
                                    DUMMY_DEFAULT_AKTION, getStartClass(), null,
                                    8, null);

            // The own list starts with fixed cache actions: 4 and 5 when a source ticket is
            // already known, or 5 alone otherwise. Action -7 is added only if SMTP is available.
            Vector<ActionModel> avActions = getStartClass().getAvailableActions();
            ownResourceActions = new Vector<ActionModel>();

            CachedDataDisposer cache = getStartClass().getDataCache();

            // Aktionen für das Ziel-Ticket nur verfügbar, wenn dieses bekannt
            // ist
            if (ticketParameter != null) {
                ownResourceActions.add(cache.getAction(4));
                ownResourceActions.add(cache.getAction(5));
            }
            else {
                ownResourceActions.add(cache.getAction(5));
            }
            if (getStartClass().isSmtpAvailable()) {
                ownResourceActions.add(cache.getAction(-7));
            }

            // Of the session's available actions, only those whose resulting status is above 99
            // and not 400, 260 or 150 are kept, plus those resulting in -100. For example, 200 is
            // kept, while 150 and 50 are dropped.
            for (int i = 0; i < avActions.size(); i++) {
                ActionModel aktion = (ActionModel) avActions.elementAt(i);
                int folgeStatus = aktion.getResultingStatus().getStatusId();
                if ((folgeStatus > 99 && folgeStatus != 400 && folgeStatus != 260 && folgeStatus != 150)
                        || folgeStatus == -100) {
                    ownResourceActions.add(aktion);
                }
            }

            actionField.setComboBoxData(UtilFunctions.getDataObjects(ownResourceActions));
            // Registering the dialog makes each selection change reach fieldValueChanged with
            // actionField as the source.
            actionField.setChangeListener(this);

            // Aufwandsfelder
            aufwand =
                    DbFieldValuesFactory.createDbFieldValues(0, DUMMY_AUFWAND,
                            getStartClass(), null,
                            baseOrderDataProvider instanceof HelpDeskDialog ? (HelpDeskDialog) baseOrderDataProvider
                                    : null);

            aufwand.setFormat(HelpDeskClient.getFormatInstance(16));
            aufwand.setFieldTyp(1, null);
            ComponentAdjustment.setFieldLength(aufwand.getTextField(), " 00:00 ");
            aufwand.setSecondLabel(new JLabel("Format \"hh:mm\""));

            aufwand.setComponent(1, new LayoutComponent(
                    aufwand.getTextField(), aufwand.getSecondLabel(), false));

            automail =
                    DbFieldValuesFactory.createDbFieldValues(0,
                            DUMMY_AUTOMAIL, getStartClass(), null, 16, null);

            // Action combo, effort label and input, and the automail checkbox share one
            // left-aligned row, which replaces the action field's own component.
            JPanel pan = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
            pan.add(actionField.getComboBox());
            pan.add(Box.createHorizontalStrut(30));
            pan.add(aufwand.getLeftComponent());
            pan.add(Box.createHorizontalStrut(10));
            pan.add(aufwand.getRightComponent());
            pan.add(Box.createHorizontalStrut(30));
            pan.add(automail.getRightComponent());
            actionField.setComponent(1, pan);

            additionalObjects[2] = reaTextEditor = new SimpleEditor(getStartClass(), "101", this);
            reaTextEditor.setName("reaTextEditor");
            UtilSpellAndEditor.setEditorDefaults(getStartClass(), reaTextEditor);

            // Both editors report focus so lastFocusedEditor can follow which one the text block
            // popup should fill.
            aufTextEditor.addFocusListener(this);
            reaTextEditor.addFocusListener(this);
        }
        else {
            // Without action access only the request editor is created. aufwand, automail,
            // reaTextEditor and ownResourceActions stay null, and code that would use them is
            // guarded by the null actionField or the null action list.
            actionField = null;
            offset = 1;
            additionalObjects = new Object[offset + additionalPluginComponents.size()];

            additionalObjects[0] = aufTextEditor = new SimpleEditor(getStartClass(), "100", this);
            UtilSpellAndEditor.setEditorDefaults(getStartClass(), aufTextEditor);
        }

        // The plugin components fill the slots after the fixed entries, in the order the factory
        // returned them.
        for (int i = 0; i < additionalPluginComponents.size(); i++) {
            additionalObjects[i + offset] = additionalPluginComponents.get(i).getComponent();

        }
        return additionalObjects;
    }

    /**
     * Checks the mandatory fields that match the given bits. plausi passes 3 for statuses of 100
     * and up, and 1 below that. Fields with invalid values are gathered and shown together in a
     * MandatoryFieldPanel; the result is false only if that panel reports that not all values were
     * set.
     */
    private boolean checkMandatoryFields(int bits) {
        if (hasMandatoryFields(bits)) {
            ArrayList<DbFieldValues> problems = new ArrayList<DbFieldValues>();
            for (int i = 0; i < DB_MANDATORY_FIELD.length; i++) {
                if (isMandatoryField(i, bits)) {
                    DbFieldValues mandatoryField = getField(DB_MANDATORY_FIELD[i]);
                    if (mandatoryField.hasInvalidValue()) {
                        problems.add(mandatoryField);
                    }
                }
            }
            if (problems.size() > 0) {
                MandatoryFieldPanel eingabeAuforderung =
                        new MandatoryFieldPanel(
                                (Frame) SwingUtilities.getWindowAncestor(this), this, problems,
                                false);
                if (!eingabeAuforderung.allValuesSet()) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Returns the key of the node itself, or else of its first direct child, found in ids, or -1.
     * Deeper levels are not searched. For example, ids {7} with node 3 and children 5 and 7 gives
     * 7.
     */
    private int getMemberId(SorterTreeNode node, int[] ids) {
        if (UtilFunctions.isOnPosition(node.getDataObject().key, ids) > -1) {
            return node.getDataObject().key;
        }
        else {
            // hat Child's?
            for (int i = 0; i < node.getChildCount(); i++) {
                SorterTreeNode child = (SorterTreeNode) node.getChildAt(i);
                if (UtilFunctions.isOnPosition(child.getDataObject().key, ids) > -1) {
                    return child.getDataObject().key;
                }
            }
        }
        return -1;

    }

    /**
     * With a configured identifier name, the matching owner attribute is written to the identifier
     * field, and an unknown name leaves the field unchanged. Without one, the source ticket's
     * identifier is used, so ticketParameter must be set on that path.
     */
    private void setIdentifier(UserModel ticketOwner) {
        if (getStartClass().getKennung() != null) {
            switch (getStartClass().getKennung()) {
                case "Computername":
                    getField(TBLAUF_SPEZ).setValue(ticketOwner.getComputername());
                    break;
                case "Kostenstelle":
                    getField(TBLAUF_SPEZ).setValue(ticketOwner.getCostcenter());
                    break;
                case "Abteilung":
                    getField(TBLAUF_SPEZ).setValue(ticketOwner.getDepartment());
                    break;
                case "Frei1":
                    getField(TBLAUF_SPEZ).setValue(ticketOwner.getCustomizationField1());
                    break;
                default:
                    break;
            }
        } else {
            getField(TBLAUF_SPEZ).setValue(ticketParameter.getData().getIdentifier());
        }
    }

    /**
     * Copies the source ticket into the fields. It requires ticketParameter, and any exception is
     * logged while the fields filled so far remain.
     */
    private void setOrderValues() {
        try {
            resIDs =
                    UtilFunctions.konvertKommaSeperatedStringToIntArray(getStartClass()
                            .getInstanceProperty("UsrResIDs"));
            DataObject resDao = null;

            UserModel ticketOwner = (UserModel) ticketParameter.getTicketOwner();
            // The owner becomes element 0 of ticketUsers. setUser, the history button and the
            // email check all read that slot.
            ticketUsers.addElement(ticketOwner);

            int resID = ticketParameter.getResource().getResourceId();
            // When the ticket has no resource, the first top-level resource (or direct child) that
            // appears in the user's resource ids is taken. If none matches, the id stays below 1.
            if (resID < 1) {
                SorterTreeNode root = getStartClass().getResourceRootNode();
                // bestimme erste resource in der der benutzer mitglied ist
                for (int i = 0; i < root.getChildCount(); i++) {
                    int key = getMemberId((SorterTreeNode) root.getChildAt(i), resIDs);
                    if (key > -1) {
                        resID = key;
                        break;
                    }
                }
            }
            resDao = getDataObjectFromCache(1, resID);

            DataObject prioDataObject =
                    getDataObjectFromCache(2, ticketParameter.getPriority().getPriorityId());

            getField(TBLAUF_SUBJ).setValue(ticketParameter.getData().getSubject());
            aufTextEditor.setText(ticketParameter.getData().getInquiryText(), ticketParameter
                    .getData().isInquiryHtmlText());

            setIdentifier(ticketOwner);
            getField(TBLAUF_KATEG).setValue(ticketParameter.getData().getCategory());
            getField(TBLAUF_KLA).setValue(
                    getDataObjectFromCache(3, ticketParameter.getClassification()
                            .getClassificationId()));
            getField(TBLAUF_ITI).setValue(
                    getDataObjectFromCache(7, ticketParameter.getItilData().getItilType()
                            .getItilId()));
            getField(TBLAUF_DEADL).setValue(ticketParameter.getData().getDeadline());

            getField(TBLBUN_BUN1).setValue(ticketParameter.getData().getCustomizationField1());
            getField(TBLBUN_BUN2).setValue(ticketParameter.getData().getCustomizationField2());
            getField(TBLBUN_BUN3).setValue(ticketParameter.getData().getCustomizationField3());
            getField(TBLBUN_BUN4).setValue(ticketParameter.getData().getCustomizationField4());

            // The resource is made mandatory here, whatever the field panel configured.
            getField(TBLAUF_RES).setValue(resDao);
            getField(TBLAUF_RES).setMandatoryFlag(true);

            setUser();

            // setInternValue with false is used for priority instead of setValue.
            getField(TBLAUF_PRIO).setInternValue(prioDataObject, false);

            // A deadline is computed from resource and priority only when the ticket has none.
            if (ticketParameter.getData().getDeadline() == null) {
                getField(TBLAUF_DEADL)
                        .setValue(
                                getStartClass().calculatDeadline(resDao, prioDataObject, null));
            }

            // With actions available, the realization editor and effort start disabled, and the
            // first own action resulting in status 200 is preselected. The automail state then
            // follows the authorization flag.
            if (actionField != null && actionField.getComboBox() != null) {
                reaTextEditor.setEnabled(false);
                aufwand.setEnabled(false);

                for (int i = 0; i < ownResourceActions.size(); i++) {
                    ActionModel action = (ActionModel) ownResourceActions.elementAt(i);

                    if (action.getResultingStatus().getStatusId() == 200) {
                        actionField.getComboBox().setSelectedIndex(i);
                        break;
                    }
                }
                automail.setEnabled(autoMailingAuthorization);
                automail.setValue(Boolean.valueOf(automail.isEnabled()));
            }
            // Runs the same handling as a user's change of the resource: the resource message
            // check, the deadline recalculation and the choice of action list by write access.
            fieldValueChanged(getField(TBLAUF_RES));
        }
        catch (Exception ex) {
            HelpDeskClient.stacktraceOut(ex, "AnfrageErstellen", getStartClass());
        }
    }

    /**
     * Looks an entry up in the data cache by type and key, the second argument to getData being
     * false.
     */
    private DataObject getDataObjectFromCache(int dataType, int dataKey) {
        CachedDataDisposer cache = getStartClass().getDataCache();
        DataHandler dh = cache.getData(dataType, false);
        return dh.getDao(dataKey);
    }

    /**
     * Linear search over the panel's fields, returning the first that matches the table/column
     * pair, or null if none does.
     */
    @Override
    public DbFieldValues getField(String[] name) {
        DbFieldValues[] fields = autragsDaten.getFields();
        for (int i = 0; i < fields.length; i++) {
            if (fields[i].isDbField(name)) {
                return fields[i];
            }
        }
        return null;
    }

    /**
     * Loads ticketUsers element 0 into the user search field and registers this dialog as the
     * creator of new users. The subject field becomes the default focus, and the identifier is
     * refreshed for that user.
     */
    private void setUser() {
        // The field's declared type differs, so the reference is cast through Object to reach the
        // adapter's methods.
        @SuppressWarnings("unchecked")
        DbFieldPanelAdapter<Number> userSelection = (DbFieldPanelAdapter<Number>) (Object) getField(TBLAUF_USER);


        UserModel user = (UserModel) ticketUsers.elementAt(0);
        userSelection.setInitialValue(user.getUsrId());
        userSelection.updateTextForObject(user.getUsername());
        DbFieldValuesUserSearchPanelController controller = (DbFieldValuesUserSearchPanelController) userSelection.getInternalController();
        controller.setNewUserCreator(this);

        setDefaultFocusableComponent(getField(TBLAUF_SUBJ).getTextField());
        setIdentifier(user);
    }

    @Override
    public boolean isUserChangeable() {
        return true;
    }

    @Override
    public void actionPerformed(ActionEvent evt) {
        String command = evt.getActionCommand();
        if ("BUTTON_HELP".equals(command) || "Hilfe".equals(command)) {
            help();
        }
        else if ("HistorieBenutzer".equals(command)) {
            UserModel user = (UserModel) ticketUsers.elementAt(0);
            String name =
                    UtilityFunctions.getDisplayNameFor(user.getUsername(), user.getSurname(),
                            user.getFirstname());
            getStartClass()
                    .getMainTabPanel()
                    .showSomeOrders(getWindowReferenz(),
                            HelpDeskClient.getCombinedTranslation("AnfragenZu",
                                    HelpDeskClient.getTranslation("Users"), name),
                            getStartClass().getResourceIdVisibilitySQL(),
                            0, Integer.valueOf(user.getUsrId()));
        }
        else if ("etwas".equals(command)) {
            DbFieldValues kennung = getField(TBLAUF_SPEZ);
            String etwasText = kennung.getStringValue().trim();
            if (etwasText.length() > 0) {
                getStartClass().getMainTabPanel().showSomeOrders(
                        getWindowReferenz(),
                        HelpDeskClient.getCombinedTranslation("AnfragenZu", kennung.getLabelText(),
                                etwasText), getStartClass().getResourceIdVisibilitySQL(),
                        1,
                        "tblAuftraege.spezFeld Like '" + etwasText.replace("'", "''") + "'");
            }
            else {
                getStartClass().getMainTabPanel().showSomeOrders(
                        getWindowReferenz(),
                        HelpDeskClient.getCombinedTranslation("AnfragenZu", kennung.getLabelText(),
                                etwasText), getStartClass().getResourceIdVisibilitySQL(),
                        1,
                        "(tblAuftraege.spezFeld Like '' OR tblAuftraege.spezFeld is null)");
            }
        }
        else if ("BUTTON_OK".equals(command)) {
            handleDialogClose(false, false);
        }
        else if ("BUTTON_CANCEL".equals(command)) {
            getWindowReferenz().closeWindow();
        }
        else {
            HelpDeskClient.debugOut(this, "actionPerformed: " + command, false);
        }
    }

    public void focusGained(FocusEvent e) {
        if (e.getComponent() instanceof SimpleEditor) {
            lastFocusedEditor = (SimpleEditor) e.getComponent();
        }
    }

    public void focusLost(FocusEvent e) {}


    /**
     * Only the first call with type 0 configures the field popup and fills the values. Later calls
     * do nothing, so the owner is never added to ticketUsers twice.
     */
    @Override
    public void dialogActionImpl(int typ) {
        if(typ == 0 && !componentsInitialized) {
            componentsInitialized = true;
            autragsDaten.configPopUp(fieldsPopup, true);
            setOrderValues();
        }
    }
    
    /**
     * Takes the dialog's input objects. If data[1] is a provider, data[0] is not checked in that
     * call. A ticket in data[0] also carries a sibling number in data[2], which is kept only if it
     * is a positive Integer and option 65536 is set.
     */
    @Override
    public void selectValue(Object obj) {
        super.selectValue(obj);
        if (obj instanceof DataObject) {
            Object[] data = ((DataObject) obj).getObjects();
            if(data != null && data.length > 1) {
                if(data[1] instanceof TicketViewModelProvider) {
                    baseOrderDataProvider = (TicketViewModelProvider)data[1];
                }
                else if(data[0] instanceof TicketViewModel) {
                    ticketParameter =
                            (TicketViewModel) data[0];
                    if (data.length > 2 && (data[2] instanceof Integer)
                            && getStartClass().isOptionSet(65536)
                            && ((Number) data[2]).intValue() > 0) {
                        siblingOrder = (Number) data[2];
                    }
                }
            }
        }
    }

    /**
     * Starts one separate asynchronous save per ticket user; each worker reads the same field
     * values.
     */
    @Override
    public void save() {
        for (int i = 0; i < ticketUsers.size(); i++) {
            saveNewOrder((UserModel) ticketUsers.elementAt(i));
        }
    }

    /**
     * Follow-up status and the mailing flag are read on the calling thread before the worker
     * starts. Without the automail field, mailing defaults to true.
     */
    private void saveNewOrder(final UserModel theUser) {
        final int folgeStatus = getFolgeStatus();
        final boolean mailing = (automail == null || automail.getIntValue() == 1);
        LockPane.callInPool(this, new AsyncWorker<Object, Object>() {

            @Override
            public Object call() throws Exception {
                int usrID = theUser.getUsrId();
                DataObject resourceDao = (DataObject) getField(TBLAUF_RES).getValue();
                String subjectString = getField(TBLAUF_SUBJ).getStringValue();


                // Plugins get stepCreation(true) on the request editor before the ticket exists.
                // After creation they get stepFinished with both returned keys and then
                // stepCreation(false).
                for (AdditionalComponentHandler handler : additionalPluginComponents) {
                    if (handler instanceof PluginStepEditing) {
                        ((PluginStepEditing) handler).stepCreation(aufTextEditor, true);
                    }
                }

                // Creates the ticket with the chosen follow-up status. keys[0] is the new ticket's
                // number, used for every later step, status change and link.
                int[] keys =
                        getStartClass().getMainTabPanel().neuerAuftrag(
                                usrID,
                                resourceDao.key,
                                folgeStatus,
                                4,
                                subjectString,
                                aufTextEditor.getText(),
                                aufTextEditor.isHtml(),
                                getField(TBLAUF_KATEG).getStringValue(),
                                getField(TBLAUF_PRIO).getValue(),
                                getField(TBLAUF_SPEZ).getStringValue(),
                                getField(TBLAUF_KLA).getIntValue(),
                                getField(TBLAUF_ITI).getIntValue(),
                                getField(TBLBUN_BUN1).getStringValue(),
                                getField(TBLBUN_BUN2).getStringValue(),
                                getField(TBLBUN_BUN3).getStringValue(),
                                getField(TBLBUN_BUN4).getStringValue(),
                                getStartClass().isUserOfTyp(8) ? "Disp_Ticket"
                                        : "Res_Ticket",
                                (Date) getField(TBLAUF_DEADL).getValue(),
                                -1,
                                null,
                                false,
                                getField(TBLBUN_ZEIT).getIntValue());

                for (AdditionalComponentHandler handler : additionalPluginComponents) {
                    if (handler instanceof PluginStepEditing) {
                        ((PluginStepEditing) handler).stepFinished(keys[0], keys[1], this);
                    }
                }

                for (AdditionalComponentHandler handler : additionalPluginComponents) {
                    if (handler instanceof PluginStepEditing) {
                        ((PluginStepEditing) handler).stepCreation(aufTextEditor, false);
                    }
                }

                // Only when the follow-up status is 100 or more, which needs a non-null
                // actionField since getFolgeStatus returns 0 without one.
                if (folgeStatus >= 100) {
                    // nur weitere Schritte vornehmen, wenn autorisiert bzw. Status
                    // neu gesetzt wird
                    CachedDataDisposer cache = getStartClass().getDataCache();

                    // An authorization step with cache action 5 is added first for each such
                    // ticket, before any second step.
                    ReaStep step =
                            new ReaStep(getStartClass(), null, -1, null, null, false, false,
                                    false, cache.getAction(5), null, null,
                                    null, null, null, null, null, null, 0);

                    // Autorisierungssschritt immer eintragen
                    getStartClass().getMainTabPanel().addRealisierung(AnfragenErstellen.this,
                            keys[0], false, false, null, step);

                    int mailFlag = 0;

                    DataObject aktionDao = (DataObject) actionField.getValue();
                    ActionModel aktion = (ActionModel) aktionDao.getObjects()[0];
                    // The status here is at least 100, so this branch holds only for exactly 100
                    // with action id 5. It adds no second step, and mailFlag is 15 or 0.
                    if (folgeStatus <= 100
                            && (folgeStatus != 100 || 5 == aktion.getActionId())) {
                        mailFlag = mailing ? 15 : 0;
                    }
                    else {
                        // Above 100 the ticket is put on the chosen resource, given the dialog's
                        // start time as opened time, and marked closed before the realization step
                        // is added.
                        if (folgeStatus > 100) {
                            // Auftrag auf Ressource setzen, offen merken und direkt beenden
                            TicketReferences tRef =
                                    new TicketReferences(keys[0], 0, getStartClass());
                            tRef.setResource(resourceDao, false);
                            tRef.setOpend(start);
                            tRef.noticeClose(AnfragenErstellen.this, false);
                        }

                        Number zeit = (Number) aufwand.getValue();
                        Timestamp bis = new Timestamp(System.currentTimeMillis());
                        Timestamp von;
                        // Effort is in minutes. 90 gives a start 5,400,000 ms before now. With no
                        // effort, start equals end and the step gets no resource, so its resource
                        // key is 0.
                        if (zeit != null && zeit.intValue() >= 1) {
                            von = new Timestamp(bis.getTime() - (zeit.intValue() * 60000));
                        }
                        else {
                            von = bis;
                            resourceDao = null;
                        }

                        String reaText = reaTextEditor.getText();
                        boolean reaHtml = reaTextEditor.isHtml();

                        for (AdditionalComponentHandler handler : additionalPluginComponents) {
                            if (handler instanceof PluginStepEditing) {
                                ((PluginStepEditing) handler).stepCreation(reaTextEditor, false);
                            }
                        }

                        // Only status 211 passes the subject as the step's description, and
                        // sendEmail later uses it as the email subject.
                        step =
                                new ReaStep(getStartClass(), null, -1,
                                        folgeStatus == 211 ? subjectString : null, reaText,
                                        reaHtml, false, false, aktion, resourceDao, von, bis,
                                        null, null, null, null, null,
                                        resourceDao != null ? resourceDao.key : 0);

                        // A missing or invalid address ends the worker here. The ticket and
                        // authorization step already exist, but no realization step, status change
                        // or email follows.
                        if (folgeStatus == 211) {
                            if (!checkEmailAddress(theUser, step,
                                    (DataObject) getField(DUMMY_MAIL).getValue())) {
                                return null;
                            }
                        }

                        // The flat-rate lookup decides the step's flat-rate flag from pausch[0]
                        // and passes pausch[1] along.
                        Object[] pausch = getStartClass().getAktionsPauschale(aktion, usrID, null);
                        getStartClass().getMainTabPanel().addRealisierung(AnfragenErstellen.this,
                                keys[0], pausch[0] != null, true, pausch[1], step);

                        for (AdditionalComponentHandler handler : additionalPluginComponents) {
                            if (handler instanceof PluginStepEditing) {
                                ((PluginStepEditing) handler).stepFinished(keys[0], step.getReaId(), this);
                            }
                        }

                        if (folgeStatus == 211) {
                            sendEmail(keys[0], step, this);
                        }
                        // Mail flag 15 below status 300 and 4 from 300 upward, or 0 when mailing
                        // is off. For 260 with mailing on, the flag is 15.
                        mailFlag = mailing ? (folgeStatus < 300 ? 15 : 4) : 0;
                    }

                    getStartClass().setBuendelStatus(keys[0], folgeStatus, -2, mailFlag);

                    // An immediate refresh is forced only when a source ticket exists and the new
                    // status stays below 300.
                    if (ticketParameter != null && folgeStatus < 300) {
                        // Immediately request the order list
                        getStartClass().forceRefreshCycle();
                    }

                }
                else {
                    // Below 100 no step is written; only the change in open tickets is reported,
                    // with value 24.
                    getStartClass().meldeChangeInOffenen(keys[0], folgeStatus, 24);
                }

                // The link of type 3 runs for every saved ticket, whatever branch was taken above.
                if (siblingOrder != null) {
                    LinkedItemsPanel.createNewLink(getStartClass(), 3, siblingOrder.intValue(), keys[0]);
                }

                return null;
            }

            // Shows the error and logs it. The window stays open so the input is not lost.
            @Override
            public void onFailure(Throwable ex) {
                JOptionPane.showMessageDialog(AnfragenErstellen.this,
                        UtilFunctions.getMessageFromError(ex),
                        HelpDeskClient.getTranslation("Fehler"), JOptionPane.ERROR_MESSAGE);

                HelpDeskClient.stacktraceOut(ex, "AnfrageErstellen", getStartClass());
            }

            // The first worker to succeed closes the window.
            @Override
            public void onSuccess(Object result) {
                getWindowReferenz().closeWindow();

            }

        });

    }

    /**
     * Writes an email record for the ticket through the prepared statement "HDS"/"EMail". Plugins
     * may first add name/value pairs, and the parameter count is the ten fixed names plus those
     * pairs. The sender and recipient come from the step, so checkEmailAddress must have set them
     * before this call.
     */
    private void sendEmail(int aufid, ReaStep step, AsyncWorker<?, ?> executingWorker) throws Exception {
        ArrayList<Object[]> optionaleParameter = new ArrayList<Object[]>();
        for (AdditionalComponentHandler handler : additionalPluginComponents) {
            if (handler instanceof PluginEmailContentHandler) {
                ((PluginEmailContentHandler) handler).emailSendExecution(reaTextEditor, optionaleParameter, executingWorker);
            }
        }

        CommandHandler.PreparedStatementWrapper pst = null;
        pst =
                getStartClass().getCommandHandler().getPreparedStatement(
                        "HDS", "EMail",
                        10 + optionaleParameter.size(), false);
        try {
        pst.setObject("BunID", Integer.valueOf(aufid));
        pst.setObject("MsgText", reaTextEditor.getText());
        pst.setObject("HtmlMsg", Integer.valueOf(step.isHtml() ? 1 : 0));
        pst.setObject("Betreff", step.getDescription());
        DataObject sender = (DataObject) getField(DUMMY_MAIL).getValue();
        pst.setObject("Absender", step.getEmailAbsender());
        pst.setObject("AbsenderAlias", AbsenderRenderer.getDisplayString(sender));
        pst.setObject("Empfaenger", step.getEmailAn());
        pst.setObject("CC", "");
        pst.setObject("BCC", "");
        pst.setObject("ReaID", Integer.valueOf(step.getReaId()));

        for (int i = 0; i < optionaleParameter.size(); i++) {
            pst.setObject(optionaleParameter.get(i)[0].toString(), optionaleParameter.get(i)[1]);
        }
        pst.execute();
        }
        finally {
        try {
            pst.close();
        }
        catch (Throwable e) {
            // SQl-Fehler können passieren
        }
        }

    }

    @Override
    public void neu() {
        // nicht genutzt
    }

    @Override
    public void delete() {
        // nicht genutzt
    }

    @Override
    public void print() {
        // nicht genutzt
    }

    @Override
    public void handleReConnect() {
        // nicht genutzt
    }

    /**
     * The help topic depends on whether a source ticket was supplied.
     */
    @Override
    public void help() {
        if (ticketParameter != null) {
            getStartClass().showHelp("ordernew", getWindowReferenz());
        }
        else {
            getStartClass().showHelp("howtoassignquicktickets",
                    getWindowReferenz());
        }
    }

    /**
     * A null address counts as empty. An invalid address shows an error and returns false; the
     * dialog is shown directly on the event thread and queued with invokeLater from the save
     * worker. A valid address with a step sets the step's sender from sender.getObjects()[1] and
     * its recipient, so sender must not be null then.
     */
    protected boolean checkEmailAddress(final UserModel theUser, ReaStep step, DataObject sender) {
        String emaliAdr = theUser.getEmail() != null ? theUser.getEmail() : "";
        if (!Email.checkAddressString(emaliAdr)) {
            if (!EventQueue.isDispatchThread()) {
                SwingUtilities.invokeLater(new Runnable() {

                    @Override
                    public void run() {
                        JOptionPane.showMessageDialog(AnfragenErstellen.this,
                                HelpDeskClient.getTranslation("msgUserOhneEmailAdr"),
                                HelpDeskClient.getTranslation("msgUnvollstaendig"),
                                JOptionPane.ERROR_MESSAGE);
                    }

                });
            }
            else {
                JOptionPane.showMessageDialog(AnfragenErstellen.this,
                        HelpDeskClient.getTranslation("msgUserOhneEmailAdr"),
                        HelpDeskClient.getTranslation("msgUnvollstaendig"),
                        JOptionPane.ERROR_MESSAGE);
            }
            return false;
        }
        else if (step != null) {
            step.setEmailAbsender(sender.getObjects()[1].toString());
            step.setEmailAn(emaliAdr);
        }
        return true;
    }

    /**
     * Validates before saving, in order: resource for status 100 and up, mandatory fields, subject
     * or request text, then for status 211 the address and realization text, and finally effort.
     * Each failure shows a message and returns false.
     */
    private boolean plausi() {
        String betreff = getField(TBLAUF_SUBJ).getStringValue();
        boolean hasAuftext = UtilSpellAndEditor.containsText(aufTextEditor);

        int folgeStatus = getFolgeStatus();
        DataObject resourceDao = (DataObject) getField(TBLAUF_RES).getValue();

        if (folgeStatus >= 100 && (resourceDao == null || resourceDao.key == 0)) {
            JOptionPane.showMessageDialog(this,
                    HelpDeskClient.getTranslation("EskaTitNoRes"),
                    HelpDeskClient.getTranslation("ResID"), JOptionPane.ERROR_MESSAGE);
            return false;
        }

        if (checkMandatoryFields((folgeStatus >= 100) ? 3 : 1)) {
            // A trimmed subject under 4 characters is rejected only when the request editor is
            // empty too. "abc" with no text fails, while "abc" with text passes.
            if (betreff.trim().length() < 4 && !hasAuftext) {
                // stellt sicher, dass wirklich was im Betreff und/oder im
                // Auftrag steht
                if (folgeStatus < 100) {
                    JOptionPane.showMessageDialog(AnfragenErstellen.this,
                            HelpDeskClient.getTranslation("msgLeereAnfSenden"),
                            HelpDeskClient.getTranslation("msgLeereAnfSendenTit"),
                            JOptionPane.ERROR_MESSAGE);
                }
                else {
                    JOptionPane.showMessageDialog(AnfragenErstellen.this,
                            HelpDeskClient.getTranslation("msgLeerenAuftragAutoris"),
                            HelpDeskClient.getTranslation("msgUnvollstaendig"),
                            JOptionPane.ERROR_MESSAGE);
                }
                getField(TBLAUF_SUBJ).requestFocus();
                return false;
            }
            else if (betreff.trim().length() < 1) {
                getField(TBLAUF_SUBJ).setCurrentValue(
                        getDefaultBetreff(aufTextEditor.getText(), aufTextEditor.isHtml(),
                                getStartClass().getSystemPropertyInt("opt_BetreffZeichen", 0)));
            }

            if (actionField != null) {
                if (folgeStatus == 211) {
                    if (!checkEmailAddress(ticketUsers.elementAt(0), null, null)) {
                        return false;
                    }

                    if (!UtilSpellAndEditor.containsText(reaTextEditor)) {
                        JOptionPane.showMessageDialog(AnfragenErstellen.this,
                                HelpDeskClient.getTranslation("msgEmailLeer"),
                                HelpDeskClient.getTranslation("msgUnvollstaendig"),
                                JOptionPane.ERROR_MESSAGE);
                        reaTextEditor.requestFocus();
                        return false;

                    }
                }

                // Aufwand wird gefordert?
                Number zeit = (Number) aufwand.getValue();
                // Effort is required only above status 100 and only when option 8388608 is set.
                if (folgeStatus > 100 && (zeit == null || zeit.intValue() < 1)
                        && getStartClass().isOptionSet(8388608)) {

                    JOptionPane
                            .showMessageDialog(AnfragenErstellen.this,
                                    HelpDeskClient.getCombinedTranslation("msgLeerePflicht",
                                            aufwand.getLabelText()),
                                    HelpDeskClient.getTranslation("msgLeereAnfSendenTit"),
                                    JOptionPane.ERROR_MESSAGE);
                    aufwand.requestFocus();
                    return false;
                }
            }

            return true;
        }

        return false;
    }

    /**
     * Returns the resulting status of the selected action, or 0 without an action field. An action
     * resulting in -100 maps to 100 when the cached status id is below 100, and to that status id
     * otherwise; for example, 50 gives 100 and 200 gives 200.
     */
    private int getFolgeStatus() {
        if (actionField != null) {
            DataObject aktDao = (DataObject) actionField.getValue();
            ActionModel hdaction = (ActionModel) aktDao.getObjects()[0];
            int folgeStatus = hdaction.getResultingStatus().getStatusId();
            if (folgeStatus == -100) {
                if (status.getStatusId() < 100) {
                    folgeStatus = 100;
                }
                else {
                    folgeStatus = status.getStatusId();
                }
            }
            return folgeStatus;
        }
        return 0;
    }

    public boolean isAllowed(int changeTyp) {
        return true;
    }

    public void notice(int changeTyp, Object source) {
        // nicht genutzt
    }

    /**
     * The user check is not part of the chain below, so a user change updates ticketUsers element
     * 0 and the identifier, and then the remaining branches are still tested.
     */
    public void fieldValueChanged(Changeable changed) {
        if (changed.isDbField(TBLAUF_USER)) {
            CachedDataDisposer cache = getStartClass().getDataCache();
            UserModel user = cache.getUser(((Number) changed.getValue()).intValue());
            ticketUsers.setElementAt(user, 0);
            setIdentifier(user);
        }
        // An action change sets up its dependent controls: sender only for 211, effort above 100,
        // automail by the flag for below or from 300, and realization text above 100 or at 100
        // with an action other than 5.
        if (changed == actionField) {
            int folgeStatus = getFolgeStatus();

            getField(DUMMY_MAIL).setEnabled(folgeStatus == 211);
            aufwand.setEnabled(folgeStatus > 100);

            if (folgeStatus < 300) {
                automail.setEnabled(autoMailingAuthorization);
            }
            else {
                automail.setEnabled(autoMailingFinishOrder);
            }
            automail.setValue(Boolean.valueOf(automail.isEnabled()));

            DataObject aktionDao = (DataObject) actionField.getValue();
            ActionModel aktion = (ActionModel) aktionDao.getObjects()[0];
            reaTextEditor.setEnabled(folgeStatus > 100
                    || (folgeStatus == 100 && 5 != aktion.getActionId()));

            // For 211 the sender is preset from the category, and the owner's address is checked
            // at once so a missing address shows up early.
            if (folgeStatus == 211) {
                Email.setSender(getField(TBLAUF_KATEG).getStringValue(), null,
                        getField(DUMMY_MAIL), getStartClass());
                checkEmailAddress(ticketUsers.elementAt(0), null, null);
            }
        }
        else if (changed.isDbField(TBLAUF_KATEG)) {
            FieldUtilFunctions.checkResourceForCategory(changed.getField(), getField(TBLAUF_RES));
        }
        else if (changed.isDbField(TBLAUF_PRIO) || changed.isDbField(TBLAUF_RES)) {
            if (changed.isDbField(TBLAUF_RES)) {
                ResMsgInputBox.checkForRessourceMessage((DataObject) changed.getValue(), this);
            }
            // A change of priority or resource recalculates the deadline from both current values.
            DataObject resData = (DataObject) getField(TBLAUF_RES).getValue();
            getField(TBLAUF_DEADL).setValue(
                    getStartClass().calculatDeadline(resData,
                            (DataObject) getField(TBLAUF_PRIO).getValue(), null));

            // Swaps the action list only after setOrderValues has run and when actions exist. With
            // write access to the resource, the full list applies; without it, the reduced list
            // does.
            if (resIDs != null && ownResourceActions != null && changed.isDbField(TBLAUF_RES)) {
                boolean writeAccess =
                        getStartClass().getSessionOwner()
                                .hasWriteAccessToTicketsInResource(resData.key);
                final int folgeStatus = getFolgeStatus();
                // Automail follows the authorization flag for 100 up to below 300 when no provider
                // is set. Otherwise it is enabled only from 300 upward with the finish flag.
                if (folgeStatus >= 100 && folgeStatus < 300 && baseOrderDataProvider == null) {
                    automail.setEnabled(autoMailingAuthorization);
                }
                else {
                    automail.setEnabled(getFolgeStatus() >= 300 && autoMailingFinishOrder);
                }

                automail.setValue(Boolean.valueOf(automail.isEnabled()));

                // The combo's item count shows which list is loaded. Restoring the full list keeps
                // the previous selection.
                if (writeAccess
                        && (ownResourceActions.size() != actionField.getComboBox().getItemCount())) {
                    Object aktDao = actionField.getValue();
                    actionField.setComboBoxData(UtilFunctions.getDataObjects(ownResourceActions));
                    actionField.setValue(aktDao);
                }
                else if ((!writeAccess && (forignResourceActions == null || (forignResourceActions
                        .size() != actionField.getComboBox().getItemCount())))) {
                    // The reduced list keeps own actions with resulting status at or below 100,
                    // except -100, and is built once and reused.
                    if (forignResourceActions == null) {
                        forignResourceActions = new Vector<ActionModel>();
                        for (int i = 0; i < ownResourceActions.size(); i++) {
                            ActionModel aktion = ownResourceActions.elementAt(i);
                            if ((aktion.getResultingStatus().getStatusId() <= 100)
                                    && (aktion.getResultingStatus().getStatusId() != -100)) {
                                forignResourceActions.addElement(aktion);
                            }
                        }
                    }
                    actionField.setComboBoxData(UtilFunctions.getDataObjects(forignResourceActions));

                    // The first action resulting in 100 is selected, and the action-change
                    // handling is run directly for it before returning.
                    for (int i = 0; i < forignResourceActions.size(); i++) {
                        if (forignResourceActions.elementAt(i).getResultingStatus().getStatusId() == 100) {
                            actionField.getComboBox().setSelectedIndex(i);
                            fieldValueChanged(actionField);
                            return;
                        }
                    }
                }
            }
        }
    }

    /**
     * Subject, resource, user and sender can never be hidden through the dialog modification
     * popup; every other field can.
     */
    public boolean canHideField(DbFieldValues field) {
        if (field.isDbField(TBLAUF_SUBJ)) {
            return false;
        }
        else if (field.isDbField(TBLAUF_RES)) {
            return false;
        }
        else if (field.isDbField(TBLAUF_USER)) {
            return false;
        }
        else if (field.isDbField(DUMMY_MAIL)) {
            return false;
        }
        return true;
    }

    /**
     * Cancel returns true without saving. Otherwise a false plausi keeps the dialog open, and true
     * only means the asynchronous save has been started.
     */
    @Override
    public boolean handleDialogClose(boolean cancel, boolean internAction) {
        if (!cancel) {
            if (!plausi()) {
                return false;
            }
            save();
        }
        return true;
    }
    
    @Override
    public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
        // Only the text block popup is handled. The key "100" or "101" matches the key of the
        // target editor.
        if (e.getSource() == textbPopup) {
            SimpleEditor edi = lastFocusedEditor != null ? lastFocusedEditor : aufTextEditor;
            String key = (edi == aufTextEditor ? "100" : "101");

            if (getStartClass().getTextBaustein().textbausteineAvailable(key) <= 0) {
                JOptionPane.showMessageDialog(this,
                        HelpDeskClient.getTranslation("msgNoTextAvailable"),
                        HelpDeskClient.getTranslation("150"), JOptionPane.INFORMATION_MESSAGE);
                // Thrown after the message so the popup is not configured; the caller has to
                // handle it.
                throw new IllegalArgumentException("Exception to catch in MenuButton");
            }
            configTextBausteinPopup(textbPopup, edi, key);
        }
    }


    /**
     * Creates a user through the shared utility and passes it the user field.
     */
    @Override
    public UserListEntry2 createNewUser() {
        return UserDataUtilities.createNewUser(getStartClass(), null, getField(TBLAUF_USER), null, null);        
    }

}
