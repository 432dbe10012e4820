/*
 * Builds and runs a dialog that creates new tickets from a preset ticket view model and, when the
 * session may use action 5, can also apply a first processing action with effort time, automatic
 * mails and an optional email answer. The flow runs in this order. The constructor and initDialog
 * build the toolbar and the field panel, selectValue stores the incoming ticket data, and the
 * first dialogActionImpl(0) call fills the fields through setOrderValues. After that,
 * fieldValueChanged keeps action, effort, automail, sender, deadline and the action list in step,
 * and OK runs plausi and then save, which creates one ticket per entry in ticketUsers on a worker
 * thread. The action, effort, automail and processing-text controls exist only when action 5 is
 * allowed, so much of the code branches on actionField being null. getAdditionalFields reads
 * additionalPluginComponents, so preLoadingOperations must have filled it before initDialog runs.
 */
package com.inet.helpdesk.dialogs;

import com.inet.helpdesk.core.model.CategoryModel;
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
 * Dieser Dialog ermöglicht das Erstellen von neuen Anfragen/Aufträgen.
 *
 */
public class AnfragenErstellen extends HelpDeskDialog implements ChangePermission, FocusListener,
        DbFieldValuesUserSearchPanelController.NewUserCreator {
    private static final long serialVersionUID = 1L;

    /**
     * Konstante für Quickticket-Ersatztexte
     */
    static final String QUICKI_REPLACES = "QuTiRep";

    /**
     * Dummy Spaltenkopf des Absenders
     */
    public static final String[] DUMMY_MAIL = new String[] { "tblAuftraege", "Absender" };

    /**
     * Dummy Spaltenkopf des Aufwandes
     */
    static final String[] DUMMY_AUFWAND = new String[] { "tblAuftraege", "Aufwand" };

    /**
     * Dummy Spaltenkopf der Defaultaktion
     */
    static final String[] DUMMY_DEFAULT_AKTION = new String[] { "tblAuftraege", "DefAktID" };

    /**
     * Dummy Spaltenkopf des Automailings
     */
    static final String[] DUMMY_AUTOMAIL = new String[] { "tblAuftraege", "Automails" };

    /**
     * Spalten für ReplaceColumns
     */
    static final String[][] REPLACE_COLUMNS = { TBLAUF_RES, TBLAUF_ITI, TBLAUF_PRIO, TBLAUF_KLA, TBLAUF_KATEG,
            TBLAUF_DEADL, TBLAUF_SPEZ, TBLBUN_BUN1, TBLBUN_BUN2, TBLBUN_BUN3, TBLBUN_BUN4, TBLBUN_ZEIT, TBLAUF_SUBJ,
            TBLAUF_AUFTRAG };

    /**
     * Holds every DbFieldValues of the dialog; getField searches it in order, and removeNotify
     * closes each field in it.
     */
    private FieldContainer autragsDaten;

    /**
     * Created in every case and saved as the ticket text; its text-block key is "100".
     */
    private SimpleEditor aufTextEditor;
    /**
     * Created only when action 5 is allowed; it holds the text of the processing step, and its
     * text-block key is "101".
     */
    private SimpleEditor reaTextEditor;
    /**
     * Set by focusGained and read by popupMenuWillBecomeVisible to pick which editor gets the text
     * block; it stays null when no focus listeners were added.
     */
    private SimpleEditor lastFocusedEditor;

    /**
     * Null when action 5 is not allowed; getFolgeStatus then returns 0, which keeps every
     * processing branch from running.
     */
    private DbFieldValues actionField;
    /**
     * Effort field whose Number value saveNewOrder treats as minutes; it is created only together
     * with actionField.
     */
    private DbFieldValues aufwand;
    /**
     * Checkbox-style field whose int value 1 turns mailing on in saveNewOrder; when it is null,
     * mailing counts as on.
     */
    private DbFieldValues automail;
    /**
     * Actions offered for a resource the session owner may write to, in the order built in
     * getAdditionalFields; combo indexes refer to this order.
     */
    private Vector<ActionModel> ownResourceActions;
    /**
     * Reduced action list for resources without write access, built lazily on the first such
     * resource and reused afterwards.
     */
    private Vector<ActionModel> forignResourceActions;

    /**
     * Popup of the dialog-modification button, filled once by dialogActionImpl.
     */
    private MenuButtonPopup fieldsPopup;
    /**
     * Stays null when no text blocks exist for key "100", in which case the text-block button is
     * never added.
     */
    private MenuButtonPopup textbPopup;

    // boolean, whether autmatic mail should be send on authorization
    // (action Einstellung / mail.autorisierung.res || mail.autorisierung.user)
    private boolean autoMailingAuthorization = false;

    // boolean, whether autmatic mail should be send on finishing the order
    // (action Einstellung / mail.beenden.user)
    private boolean autoMailingFinishOrder = false;

    /**
     * Users that get a ticket each when saving; setOrderValues adds the first entry, and
     * fieldValueChanged replaces index 0 when the user field changes, so code that reads index 0
     * needs setOrderValues to have run.
     */
    private Vector<UserModel> ticketUsers;
    /**
     * Status loaded from the cache with id 0 in initDialog; getFolgeStatus uses its id to resolve
     * the follow status -100.
     */
    private Status status;
    /**
     * Set only for a positive Integer in selectValue with option 65536; after the ticket is
     * created, a link of type 3 joins it to this ticket.
     */
    private Number siblingOrder;
    /**
     * When it is a HelpDeskDialog, it is passed on when the effort field is created; when it is
     * non-null, a resource change stops applying the authorization automail setting.
     */
    private TicketViewModelProvider baseOrderDataProvider;
    /**
     * Ticket data from selectValue; setOrderValues reads it without a null check, so it must
     * arrive before the first dialogActionImpl(0).
     */
    private TicketViewModel ticketParameter;
    /**
     * Handed to QuickticketResourceticketFields.initFieldPanel together with the additional
     * components.
     */
    private ArrayList<DbFieldValues> pluginFields = new ArrayList<DbFieldValues>();
    /**
     * Parsed from the UsrResIDs property in setOrderValues; fieldValueChanged rebuilds the action
     * list only once this is non-null.
     */
    private int[] resIDs;
    /**
     * Time in milliseconds at which initDialog ran, later used as the opened time of the ticket
     * reference.
     */
    private long start;
    /**
     * Plugin handlers whose components are appended to the field panel; saveNewOrder and sendEmail
     * call the ones that implement the plugin step or email interfaces.
     */
    private List<AdditionalComponentHandler> additionalPluginComponents;
    /**
     * Guards dialogActionImpl so the field values are filled only once.
     */
    private boolean componentsInitialized = false;

    /**
     * Erzeugt einen Dialog zum Erstellen von Aufträgen
     *
     * @param parent
     *            Referenz des Rahmens
     * @param dlgName
     *            Dialogname
     */
    public AnfragenErstellen(HelpDeskClient parent, String dlgName) {

        // Buttons and actions are configured before init, and ticketUsers is created only after
        // init returns.
        setDefaultButtons(2048);
        setPossibleActions(0);
        init(parent, dlgName, true);
        ticketUsers = new Vector<>();
    }


    /**
     * Creates the plugin handlers for NewTicketsComponentExtension, each injected with this dialog
     * under the DialogBase key; getAdditionalFields sizes its result array from this list.
     */
    @Override
    public void preLoadingOperations() {
        additionalPluginComponents = getStartClass().createLazyComponentFactory(new InjectableInstance[] {
                new InjectableInstance("com.inet.helpdesk.core.components.DialogBase", this)
        }).createInstances(NewTicketsComponentExtension.class, AdditionalComponentHandler.class);
    }


    @Override
    public void initDialog() {
        // Recorded here so that a ticket finished right away carries the time the dialog was
        // opened.
        this.start = System.currentTimeMillis();
        MenuButton mb = HelpDeskClient.getRollOverMenuButton("dialog_mods_24.gif", "Dialogmodifikation", 2);

        // The popup is kept so that dialogActionImpl can fill it with the field configuration
        // later.
        fieldsPopup = mb.getPopup();

        // Dialog Toolbar
        ContextToolbarPanel toolBar = new ContextToolbarPanel(true);
        toolBar.addComponent(mb, 0);

        // The text-block button is added only when at least one text block exists for the
        // order-text key "100".
        if (getStartClass().getTextBaustein().textbausteineAvailable("100") > 0) {
            // Textbausteinmenü
            mb = HelpDeskClient.getRollOverMenuButton("autotext_24.gif", "150", 2);
            textbPopup = mb.getPopup();
            // This dialog listens so that popupMenuWillBecomeVisible can fill the popup for the
            // editor that had focus last.
            textbPopup.addPopupMenuListener(this);
            mb.setEnabled(true);
            toolBar.addComponent(mb, 1);
        }

        // The field panel must exist before the getField calls below, because getField searches
        // only autragsDaten and would return null.
        autragsDaten = QuickticketResourceticketFields.initFieldPanel(getStartClass(), this, pluginFields,
                getAdditionalFields());
        autragsDaten.setName("ticketDataFields");
        add(autragsDaten, "Center");
        autragsDaten.setBorder(UtilFunctions.DIALOG_SIDE_BORDER);

        // The ITIL default comes from the system property opt_ItiID, falling back to 0, and is
        // looked up in cache data type 7.
        int itilDefault = getStartClass().getSystemPropertyInt("opt_ItiID", 0);

        getField(TBLAUF_ITI).setDefault(getDataObjectFromCache(7, itilDefault), true);

        // Absender Dummy
        DbFieldValues abs = getField(DUMMY_MAIL);
        // The sender starts disabled; fieldValueChanged enables it only while the follow status is
        // 211.
        abs.setEnabled(false);

        // The custom renderer is installed only when the sender's right component is a combo box.
        if (abs.getRightComponent() instanceof JComboBox) {
            JComboBox combo = (JComboBox) abs.getRightComponent();
            combo.setRenderer(new AbsenderRenderer());

            // Sessionowner dem Rederer bekanntmachen
            AbsenderRenderer.setPrefixString(getStartClass().getSessionOwner());
        }

        // These buttons send the commands HistorieBenutzer and etwas, which actionPerformed turns
        // into ticket searches.
        toolBar.addComponent(
                HelpDeskClient.getToolBarImageButton("history_user_24.gif", "HistorieBenutzer", 10, this));

        toolBar.addComponent(
                HelpDeskClient.getToolBarImageButton("history_comment_24.gif", HelpDeskClient.getTranslation("etwas")
                        + getStartClass().getInstanceProperty("xSetx13"), 8, "etwas", this));

        toolBar.addComponent(
                HelpDeskClient.getToolBarImageButton("help_24.gif", "Hilfe", 2, this));

        CachedDataDisposer cache = getStartClass().getDataCache();

        // Only the cached status with id 0 is kept; getFolgeStatus compares against it.
        status = cache.getStatus(0);

        // nur wenn "autom. Mailing" freigegeben wurde
        this.autoMailingFinishOrder = "true".equals(getStartClass().getInstanceProperty("mail.beenden.user")); //$NON-NLS-1$ //$NON-NLS-2$
        // Each flag is set only when its property is exactly "true"; authorization mailing is on
        // if either the user or the resource property allows it.
        this.autoMailingAuthorization = "true".equals(getStartClass().getInstanceProperty("mail.autorisierung.user")) // Autorisierung auch User //$NON-NLS-1$ //$NON-NLS-2$
                || "true".equals(getStartClass().getInstanceProperty("mail.autorisierung.res")); // Autorisierung Resourcen //$NON-NLS-1$ //$NON-NLS-2$

        add(toolBar, "North"); //$NON-NLS-1$

        int btns = 100;
        ControllerButtonPanel buttpane = new ControllerButtonPanel(btns, this);
        buttpane.setBorder(UtilFunctions.DIALOG_CENTER_BORDER);
        add("South", buttpane); //$NON-NLS-1$
    }


    @Override
    public void removeNotify() {
        // After the superclass detaches the dialog, every field of the panel is closed.
        super.removeNotify();
        DbFieldValues[] fields = autragsDaten.getFields();
        for (DbFieldValues field : fields) {
            field.close();
        }
    }

    /**
     * Liefert die Felder für den Auftragsdatensatz.
     *
     * @return Array aus Komponenten und ihren Bezeichnern
     */
    private Object[] getAdditionalFields() {
        // The returned array puts the order editor at index 0. With action 5 it is followed by
        // actionField at 1 and reaTextEditor at 2, and the effort and automail controls sit inside
        // actionField's row rather than in the array. Plugin components follow at the offset; for
        // example, with two plugins and action 5 the array has length 5, with the plugins at 3 and
        // 4.
        Object[] additionalObjects;
        int offset;
        // Without access to action 5, only the order editor and the plugin components are built,
        // and actionField is set to null.
        if (getStartClass().checkAktionAccess(5)) {
            offset = 3;
            additionalObjects = new Object[offset + additionalPluginComponents.size()];
            additionalObjects[0] = aufTextEditor = new SimpleEditor(getStartClass(), "100", this); // Editor
                                                                                                    // für
                                                                                                    // Auftragstext
            aufTextEditor.setName("AuftragstextAE");

            // Daten für den Editor initialisieren und Spellchecker aktivieren
            UtilSpellAndEditor.setEditorDefaults(getStartClass(), aufTextEditor);

            // AKTION-Kontrollfeld
            additionalObjects[1] = actionField = DbFieldValuesFactory.createDbFieldValues(0, DUMMY_DEFAULT_AKTION,
                    getStartClass(), null, 8, null);

            // The list is filled in a fixed order: action 4, action 5 and action -7 first, then
            // the filtered available actions; setOrderValues selects by index into this order.
            Vector<ActionModel> avActions = getStartClass().getAvailableActions(); // Liste der verfügbaren Aktionen
            ownResourceActions = new Vector<>(); // alle erlaubte Aktionen für eigene Resource abbildbar
            CachedDataDisposer cache = getStartClass().getDataCache();
            // Anfrage nur wenn eine Parameter übergeben wurde
            if (ticketParameter != null) {
                // Action 4 is offered only when ticketParameter is already set when this method
                // runs.
                ownResourceActions.add(cache.getAction(4));
            }
            // Auftrage addieren
            if (getStartClass().checkAktionAccess(5)) {
                ownResourceActions.add(cache.getAction(5));
            }

            // Action -7 needs both SMTP and access to it.
            if (getStartClass().isSmtpAvailable() && getStartClass().checkAktionAccess(-7)) {
                ownResourceActions.add(cache.getAction(-7));
            }

            for (int i = 0; i < avActions.size(); i++) {
                ActionModel aktion = avActions.elementAt(i);

                int folgeStatus = aktion.getResultingStatus().getStatusId();
                // An available action is kept only if it is accessible and either resolves
                // dynamically (-100) or leads to a follow status of at least 100 that is not
                // deleted, 260 or 150, and it is not action 5. For example, an action with follow
                // status 50 is dropped, and one with -100 is kept.
                if (getStartClass().checkAktionAccess(aktion.getActionId()) // Zugriff auf Action
                    && (((folgeStatus >= 100 && aktion.getActionId() != 5
                        && !Status.isDeletedStatus(folgeStatus) && folgeStatus != 260
                        && folgeStatus != 150) || folgeStatus == -100))) {
                    ownResourceActions.add(aktion); // Folgestatus < Status-Autorisiert haben nichts in einem Dialog zu suchen
                }
            }

            // The combo shows the filtered actions, and the change listener routes every selection
            // to fieldValueChanged.
            actionField.setComboBoxData(UtilFunctions.getDataObjects(ownResourceActions));

            actionField.setChangeListener(this);

            // AUFWAND-Kontrollfeld
            aufwand = DbFieldValuesFactory.createDbFieldValues(0, DUMMY_AUFWAND, getStartClass(), null,
                    baseOrderDataProvider instanceof HelpDeskDialog ? (HelpDeskDialog) baseOrderDataProvider : null);
            aufwand.setFormat(HelpDeskClient.getFormatInstance(16));
            aufwand.setFieldTyp(1, null);

            // Sizes the text field to fit an hh:mm value such as " 00:00 ".
            ComponentAdjustment.setFieldLength(aufwand.getTextField(), " 00:00 ");

            aufwand.setSecondLabel(new JLabel("Format \"hh:mm\""));
            aufwand.setComponent(1, new LayoutComponent(aufwand.getTextField(),
                    aufwand.getSecondLabel(), false));
            // Automails Kontrollfeld
            automail = DbFieldValuesFactory.createDbFieldValues(0, DUMMY_AUTOMAIL, getStartClass(), null,
                    16, null);

            // die Felder Aktion:, Aufwand:, Autom. Mails: auf einer Zeile zusammenbauen
            JPanel pan = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
            // Action combo, effort label and field, and the automail control share one
            // left-aligned row, which becomes actionField's component.
            pan.add(actionField.getComboBox());
            pan.add(Box.createHorizontalStrut(30));
            pan.add(aufwand.getLeftComponent());
            pan.add(Box.createHorizontalStrut(10));
            pan.add(aufwand.getRightComponent());
            pan.add(Box.createHorizontalStrut(30));
            pan.add(automail.getRightComponent());
            actionField.setComponent(1, pan);

            additionalObjects[2] = reaTextEditor = new SimpleEditor(getStartClass(), "101", this); // Editor
                                                                                                    // für
                                                                                                    // Anfrage/Auftrag
                                                                                                    // als
                                                                                                    // Bearbeitung
            reaTextEditor.setName("reaTextEditor");
            // Daten für den Editor initialisieren und Spellchecker aktivieren
            UtilSpellAndEditor.setEditorDefaults(getStartClass(), reaTextEditor);
            // Focus listeners on both editors let lastFocusedEditor tell which editor a text block
            // is for; the branch without action 5 adds none, so aufTextEditor is used there.
            aufTextEditor.addFocusListener(this);
            reaTextEditor.addFocusListener(this);
        } else {
            actionField = null;
            offset = 1;
            additionalObjects = new Object[offset + additionalPluginComponents.size()];
            additionalObjects[0] = aufTextEditor = new SimpleEditor(getStartClass(), "100", this);
            UtilSpellAndEditor.setEditorDefaults(getStartClass(), aufTextEditor);
        }
        // Plugin components fill the slots after the fixed editors, in the order of
        // additionalPluginComponents.
        for (int i = 0; i < additionalPluginComponents.size(); i++) {
            additionalObjects[i + offset] = additionalPluginComponents.get(i).getComponent();
        }
        return additionalObjects;
    }
    

    /**
     * Collects every mandatory field for the given bit mask whose value is invalid and, if any
     * exist, shows a MandatoryFieldPanel for them; the result is false only when that panel
     * reports values still missing. plausi passes 3 when the follow status is at least 100 and 1
     * otherwise.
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
                MandatoryFieldPanel eingabeAuforderung = new MandatoryFieldPanel((Frame) SwingUtilities
                        .getWindowAncestor(this), this, problems, false);
                if (!eingabeAuforderung.allValuesSet()) {
                    return false;
                }
            }
        }
        return true;
    }


    /**
     * Looks only at the node itself and its direct children, returning the first key found in ids
     * or -1. For example, with ids {4, 7}, a node with key 3 and children 5 and 7 yields 7.
     */
    private int getMemberId(SorterTreeNode node, int[] ids) {
        if (UtilFunctions.isOnPosition(node.getDataObject().key, ids) > -1) {
            return node.getDataObject().key;
        }

        for (int i = 0; i < node.getChildCount(); i++) {
            SorterTreeNode child = (SorterTreeNode) node.getChildAt(i);
            if (UtilFunctions.isOnPosition(child.getDataObject().key, ids) > -1) {
                return child.getDataObject().key;
            }
        }

        return -1;
    }


    /**
     * The identifier field takes the owner's property named by the Kennung setting; a setting
     * matching none of the four cases leaves the field unchanged, and a null setting copies the
     * identifier from ticketParameter.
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
            }
        } else {
            getField(TBLAUF_SPEZ).setValue(ticketParameter.getData().getIdentifier());
        }
    }


    /**
     * Copies ticketParameter into the fields, adds the ticket owner as the first entry of
     * ticketUsers, and picks a resource. Any exception is only logged, so the dialog stays open
     * with whatever fields were already filled.
     */
    private void setOrderValues() {
        try {
            // The comma-separated resource ids in UsrResIDs are kept for the fallback search below
            // and for fieldValueChanged.
            resIDs = UtilFunctions.konvertKommaSeperatedStringToIntArray(getStartClass()
                    .getInstanceProperty("UsrResIDs"));

            DataObject resDao = null;
            // first member
            UserModel ticketOwner = (UserModel) ticketParameter.getTicketOwner();
            // save first ticketowner
            ticketUsers.addElement(ticketOwner);

            int resID = ticketParameter.getResource().getResourceId();
            // A resource id below 1 falls back to the first top-level node, or one of its direct
            // children, found in UsrResIDs; if none matches, resID keeps its original value.
            if (resID < 1) {
                SorterTreeNode root = getStartClass().getResourceRootNode();

                for (int i = 0; i < root.getChildCount(); i++) {
                    int key = getMemberId((SorterTreeNode) root.getChildAt(i), resIDs);

                    if (key > -1) {
                        resID = key;
                        break;
                    }
                }
            }

            resDao = getDataObjectFromCache(1, resID);

            DataObject prioDataObject = getDataObjectFromCache(2, ticketParameter
                    .getPriority().getPriorityId());

            getField(TBLAUF_SUBJ).setValue(ticketParameter.getData().getSubject());
            aufTextEditor.setText(ticketParameter.getData().getInquiryText(), ticketParameter.getData()
                    .isInquiryHtmlText());

            // A missing category is looked up with key -1.
            getField(TBLAUF_KATEG).setValue(
                    getDataObjectFromCache(4, ticketParameter.getCategory() != null ? ticketParameter
                                    .getCategory().getCategoryId() : -1));
            getField(TBLAUF_KLA).setValue(
                    getDataObjectFromCache(3, ticketParameter.getClassification()
                            .getClassificationId()));

            getField(TBLAUF_ITI).setValue(
                    getDataObjectFromCache(7, ticketParameter.getItilData().getItilType()
                            .getItilId()));

            getField(TBLAUF_DEADL).setValue(ticketParameter.getData().getDeadline());// DEADLINE
            getField(TBLBUN_BUN1).setValue(ticketParameter.getData().getCustomizationField1());
            getField(TBLBUN_BUN2).setValue(ticketParameter.getData().getCustomizationField2());
            getField(TBLBUN_BUN3).setValue(ticketParameter.getData().getCustomizationField3());
            getField(TBLBUN_BUN4).setValue(ticketParameter.getData().getCustomizationField4());
            // RESOURCE must set, for User and Deadline
            getField(TBLAUF_RES).setValue(resDao);
            // The resource is set and marked mandatory before setUser; the comment above notes
            // that user and deadline depend on it.
            getField(TBLAUF_RES).setMandatoryFlag(true);
            // setting user and ID for user
            setUser();

            // The priority is written through setInternValue with false, unlike the other fields,
            // which use setValue.
            getField(TBLAUF_PRIO).setInternValue(prioDataObject, false);

            // A deadline from the ticket data is kept; only a missing one is calculated from
            // resource and priority.
            if (ticketParameter.getData().getDeadline() == null) {
                getField(TBLAUF_DEADL).setValue(getStartClass().calculatDeadline(resDao, prioDataObject, null));
            }

            // While the processing controls exist, text and effort start disabled, and the first
            // action in ownResourceActions with follow status 200 is selected; if there is none,
            // the selection stays unchanged.
            if (actionField != null && actionField.getComboBox() != null) {
                reaTextEditor.setEnabled(false);
                aufwand.setEnabled(false);

                for (int i = 0; i < ownResourceActions.size(); i++) {
                    ActionModel action = ownResourceActions.elementAt(i);
                    if (action.getResultingStatus().getStatusId() == 200) {
                        actionField.getComboBox().setSelectedIndex(i);
                        break;
                    }
                }

                // The automail value mirrors whether the control is enabled, so it starts checked
                // exactly when authorization mailing is allowed.
                automail.setEnabled(autoMailingAuthorization);
                automail.setValue(new Boolean(automail.isEnabled()));
            }

            // update dependent fields for the resource
            fieldValueChanged(getField(TBLAUF_RES));
            // The resource change event runs first to update the deadline, resource message and
            // action list; clearing the initial value afterwards is the last step.
            getField(TBLAUF_RES).setInitialValue(null);

        } catch (Exception ex) {
            HelpDeskClient.stacktraceOut(ex, "AnfrageErstellen", getStartClass());
        }
    }


    /**
     * Returns the cached object of the given data type and key; callers pass the type that fits
     * the field being filled, such as 7 for the ITIL field.
     */
    private DataObject getDataObjectFromCache(int dataType, int dataKey) {
        CachedDataDisposer cache = getStartClass().getDataCache();
        DataHandler dh = cache.getData(dataType, false);

        return dh.getDao(dataKey);
    }


    /**
     * Returns the first field in the panel that matches the column pair, or null; most callers
     * dereference the result directly, so the name must exist in the panel.
     */
    @Override
    public DbFieldValues getField(String[] name) {
        DbFieldValues[] fields = autragsDaten.getFields();
        for (DbFieldValues field : fields) {
            if (field.isDbField(name)) {
                return field;
            }
        }
        return null;
    }


    /**
     * Shows the first ticket user in the user field, registers this dialog as the creator of new
     * users, moves the default focus to the subject and fills the identifier.
     */
    private void setUser() {
        // setting name of user
        DbFieldPanelAdapter userSelection = (DbFieldPanelAdapter) (Object) getField(TBLAUF_USER);
        UserModel user = ticketUsers.elementAt(0);

        // The user field is reached through a cast to DbFieldPanelAdapter by way of Object, since
        // getField returns DbFieldValues.
        userSelection.setInitialValue(user.getUsrId());
        // name
        String name = UtilityFunctions.getDisplayNameFor(user.getUsername(), user.getSurname(), user.getFirstname());
        userSelection.updateTextForObject(name);
        // create a new User
        DbFieldValuesUserSearchPanelController controller = (DbFieldValuesUserSearchPanelController) userSelection
                .getInternalController();
        // With this registration, creating a user from the search panel ends up in createNewUser
        // below.
        controller.setNewUserCreator(this);
        // set the focus on subject field
        setDefaultFocusableComponent(getField(TBLAUF_SUBJ).getTextField());
        setIdentifier(user);
    }


    @Override
    public boolean isUserChangeable() {
        return true;
    }


    /**
     * Handles the toolbar and button commands; unknown commands are only written to the debug
     * output.
     */
    @Override
    public void actionPerformed(ActionEvent evt) {
        String command = evt.getActionCommand();
        if ("BUTTON_HELP".equals(command) || "Hilfe".equals(command)) {
            help();
        } else if("HistorieBenutzer".equals(command)) {

            // The user history lists tickets for the user at index 0 of ticketUsers, passing mode
            // 0 with the user id as an Integer.
            UserModel user = ticketUsers.elementAt(0);
            String name = UtilityFunctions.getDisplayNameFor(user.getUsername(), user.getSurname(), user.getFirstname());

            getStartClass().getMainTabPanel().showSomeOrders(
                    getWindowReferenz(),
                    HelpDeskClient.getCombinedTranslation("AnfragenZu", HelpDeskClient.getTranslation("Users"), name),
                    getStartClass().getResourceIdVisibilitySQL(), 0, Integer.valueOf(user.getUsrId()));
        } else if ("etwas".equals(command)) { //$NON-NLS-1$
            DbFieldValues kennung = getField(TBLAUF_SPEZ);
            String etwasText = kennung.getStringValue().trim();
            // For a non-empty identifier the search uses mode 1 with a LIKE clause in which single
            // quotes are doubled; for example, O'Neil becomes 'O''Neil'. An empty identifier
            // instead matches empty or null values.
            if (etwasText.length() > 0) {
                getStartClass().getMainTabPanel().showSomeOrders(
                        getWindowReferenz(),
                        HelpDeskClient.getCombinedTranslation("AnfragenZu", kennung.getLabelText(), etwasText), //$NON-NLS-1$
                        getStartClass().getResourceIdVisibilitySQL(),
                        1,
                        new StringBuilder().append("tblAuftraege.spezFeld Like '")
                                .append(etwasText.replace("'", "''")).append("'").toString()); //$NON-NLS-1$ //$NON-NLS-2$
            } else {
                getStartClass().getMainTabPanel().showSomeOrders(
                        getWindowReferenz(),
                        HelpDeskClient.getCombinedTranslation("AnfragenZu", kennung.getLabelText(), etwasText), //$NON-NLS-1$
                        getStartClass().getResourceIdVisibilitySQL(),
                        1,
                        "(tblAuftraege.spezFeld Like '' OR tblAuftraege.spezFeld is null)"); //$NON-NLS-1$
            }
        } else if ("BUTTON_OK".equals(command)) { //$NON-NLS-1$
            // OK goes through handleDialogClose, which validates and then saves; cancel closes the
            // window without any check.
            handleDialogClose(false, false);
        } else if ("BUTTON_CANCEL".equals(command)) { //$NON-NLS-1$
            getWindowReferenz().closeWindow();
        } else {
            HelpDeskClient.debugOut(this, "actionPerformed: " + command, false);
        }
    }


    /**
     * Only SimpleEditor components update lastFocusedEditor; focus on other components leaves it
     * as it was.
     */
    @Override
    public void focusGained(FocusEvent e) {
        if (e.getComponent() instanceof SimpleEditor) {
            lastFocusedEditor = (SimpleEditor) e.getComponent();
        }
    }


    @Override
    public void focusLost(FocusEvent e) {
    }


    /**
     * Runs the field configuration and setOrderValues only on the first call with typ 0; a second
     * run would add the owner to ticketUsers again, and save would then create one more ticket.
     */
    @Override
    public void dialogActionImpl(int typ) {
        if (typ == 0 && !componentsInitialized) {
            componentsInitialized = true;
            autragsDaten.configPopUp(fieldsPopup, true);
            setOrderValues();
        }
    }


    /**
     * Reads the data objects of the selected value: element 1 as a provider, or else element 0 as
     * the ticket data with an optional sibling ticket in element 2. Arrays shorter than two
     * elements are ignored.
     */
    @Override
    public void selectValue(Object obj) {
        super.selectValue(obj);

        if (obj instanceof DataObject) {
            Object[] data = ((DataObject) obj).getObjects();

            if (data != null && data.length > 1) {
                if (data[1] instanceof TicketViewModelProvider) {
                    baseOrderDataProvider = (TicketViewModelProvider) data[1];
                } else if (data[0] instanceof TicketViewModel) {
                    ticketParameter = (TicketViewModel) data[0];
                    // The sibling needs an Integer, option 65536 and a value above 0; for example,
                    // 0 or a Long is ignored.
                    if (data.length > 2 && data[2] instanceof Integer
                            && getStartClass().isOptionSet(65536)) {
                        if (((Number) data[2]).intValue() > 0) {
                            siblingOrder = (Number) data[2];
                        }
                    }
                }
            }
        }
    }


    /**
     * Starts one asynchronous save per ticket user; each save closes the window when it succeeds.
     */
    @Override
    public void save() {
        for (int i = 0; i < ticketUsers.size(); i++) {
            saveNewOrder(ticketUsers.elementAt(i));
        }
    }


    private void saveNewOrder(final UserModel theUser) {

        // Follow status and mailing are read on the calling thread, before the worker starts.
        final int folgeStatus = getFolgeStatus();
        // Without an automail field, mailing counts as on; otherwise only the int value 1 turns it
        // on.
        final boolean mailing = automail == null || automail.getIntValue() == 1;

        LockPane.callInPool(this, new AsyncWorker<Object, Object>() {

            @Override
            public Object call() throws Exception {

                int usrID = theUser.getUsrId();

                // The worker reads the dialog fields directly; validation in plausi has already
                // run before save.
                DataObject resourceDao = (DataObject) getField(TBLAUF_RES).getValue();

                String subjectString = getField(TBLAUF_SUBJ).getStringValue();
                // The new ticket takes the category as its path text (column Betreff), not its id.
                CategoryModel category = getStartClass().getDataCache().getCategory(getField(TBLAUF_KATEG).getIntValue());
                // Plugin step handlers see the order editor with true before the ticket is
                // created, then get the new keys through stepFinished, then see the editor again
                // with false.
                for (AdditionalComponentHandler handler : additionalPluginComponents) {
                    if (handler instanceof PluginStepEditing) {
                        ((PluginStepEditing) handler).stepCreation(aufTextEditor, true);
                    }
                }
                // keys[0] is used below as the ticket id for steps, status, mail and links; the
                // ticket type is Disp_Ticket for user type 8 and Res_Ticket otherwise.
                int[] keys = getStartClass().getMainTabPanel().neuerAuftrag(
                        usrID,
                        resourceDao.key,
                        folgeStatus,
                        4,
                        subjectString,
                        aufTextEditor.getText(),
                        aufTextEditor.isHtml(),
                        category != null ? category.getFullPath() : null,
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
                        (Date) getField(TBLAUF_DEADL).getValue(), -1, null, false, getField(TBLBUN_ZEIT).getIntValue());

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
                // getFolgeStatus returns 0 without actionField, so this branch runs only when the
                // action, effort and processing-text controls exist.
                if (folgeStatus >= 100) {
                    // The first step always uses action 5 and carries no text.
                    CachedDataDisposer cache = getStartClass().getDataCache();
                    // Bearbeitungsschritt Auftrag
                    ReaStep step = new ReaStep(
                            getStartClass(),
                            null,
                            -1,
                            null,
                            null,
                            false,
                            false,
                            false,
                            cache.getAction(5),
                            null,
                            null,
                            null,
                            null,
                            null,
                            null,
                            null,
                            null,
                            0,
                            null);

                    getStartClass().getMainTabPanel().addRealisierung(AnfragenErstellen.this, keys[0], false, false, step);

                    // A status-100 ticket created with action 5 gets only the mail flag; every
                    // other selection also adds a processing step.
                    int mailFlag = 0;
                    DataObject aktionDao = (DataObject) actionField.getValue();
                    ActionModel aktion = (ActionModel) aktionDao.getObjects()[0];

                    if (folgeStatus < 100
                        || (folgeStatus == 100
                            && 5 == aktion.getActionId())) {
                        mailFlag = mailing ? 15 : 0;
                    } else {
                        // Above status 100, a ticket reference records the resource and the opened
                        // time from initDialog before noticeClose is called.
                        if (folgeStatus > 100) {
                            TicketReferences tRef = new TicketReferences(keys[0], 0, AnfragenErstellen.this.getStartClass());
                            tRef.setResource(resourceDao, false);
                            tRef.setOpened(start);
                            tRef.noticeClose(AnfragenErstellen.this, false);
                        }
                        // Effort is taken as minutes before now: for example, 90 gives a start
                        // 5,400,000 ms before the end time.
                        Number zeit = (Number) aufwand.getValue();
                        Timestamp bis = new Timestamp(System.currentTimeMillis());
                        Timestamp von;

                        if (zeit != null && zeit.intValue() >= 1) {
                            von = new Timestamp(bis.getTime() - zeit.intValue() * 60000);
                        } else {
                            von = bis;
                            // Without effort, start equals end and the resource is cleared, so the
                            // step has no resource and resource key 0.
                            resourceDao = null;
                        }

                        String reaText = reaTextEditor.getText();
                        boolean reaHtml = reaTextEditor.isHtml();
                        // Plugin handlers see the processing editor and are then handed to the
                        // step as finished handlers.
                        List<PluginStepEditing> finishedHandler = new ArrayList<>();
                        for (AdditionalComponentHandler handler : additionalPluginComponents) {
                            if (handler instanceof PluginStepEditing) {
                                ((PluginStepEditing) handler).stepCreation(reaTextEditor, false);
                                finishedHandler.add((PluginStepEditing) handler);
                            }
                        }
                        // Element 1 of the flat-rate result goes into the step, and a non-null
                        // element 0 is passed as a flag to addRealisierung.
                        Object[] pausch = getStartClass().getAktionsPauschale(aktion, usrID, null);

                        // Bearbeitungsschritt Abarbeitung
                        step = new ReaStep(
                                getStartClass(),
                                null,
                                -1,
                                folgeStatus == 211 ? subjectString : null,
                                reaText,
                                reaHtml,
                                false,
                                false,
                                aktion,
                                resourceDao,
                                von,
                                bis,
                                null,
                                null,
                                null,
                                null,
                                null,
                                resourceDao != null ? resourceDao.key : 0,
                                pausch[1]);
                        // For status 211 a user without a valid email address ends the worker
                        // early, before the step is added or any mail is sent; the ticket created
                        // above remains.
                        if (folgeStatus == 211
                            && !checkEmailAddress(theUser, step, (DataObject) getField(DUMMY_MAIL).getValue())) {
                            return null;
                        }

                        step.setFinishedHandler(finishedHandler, null);
                        getStartClass().getMainTabPanel().addRealisierung(AnfragenErstellen.this, keys[0],
                                pausch[0] != null, true, step);

                        // The mail is sent only after the answer step has been added, using that
                        // step for sender, recipient and subject.
                        if (folgeStatus == 211) {
                            // test if in worker, a serverside error produce an error messages
                            sendEmail(keys[0], step, this);
                        }

                        // For example, with mailing on, status 211 gives flag 15 and status 300
                        // gives flag 4; with mailing off, the flag is 0.
                        mailFlag = mailing ? (folgeStatus < 300 ? 15
                                : 4) : 0;
                    }

                    getStartClass().setBuendelStatus(keys[0], folgeStatus, -2, mailFlag);

                    // A refresh cycle is forced only for tickets created from ticket data that
                    // stay below status 300.
                    if (AnfragenErstellen.this.ticketParameter != null && folgeStatus < 300) {
                        getStartClass().forceRefreshCycle();
                    }
                } else {
                    // Tickets below status 100, including every ticket created without the action
                    // controls, are only reported as changed with code 24.
                    getStartClass().meldeChangeInOffenen(keys[0], folgeStatus, 24);
                }

                // The new ticket is linked to the sibling with link type 3.
                if (siblingOrder != null) {
                    LinkedItemsPanel.createNewLink(
                            getStartClass(),
                            AnfragenErstellen.this,
                            3,
                            siblingOrder.intValue(),
                            keys[0]);
                }

                // Returning normally leads to onSuccess, which closes the window; an exception
                // leads to onFailure, which leaves it open.
                return null;
            }


            /**
             * {@inheritDoc}
             */
            @Override
            public void onFailure(Throwable ex) {
                // Errors are shown to the user and also logged with a stack trace.
                JOptionPane.showMessageDialog(AnfragenErstellen.this, UtilFunctions.getMessageFromError(ex),
                        HelpDeskClient.getTranslation("Fehler"), JOptionPane.ERROR_MESSAGE); //$NON-NLS-1$
                HelpDeskClient.stacktraceOut(ex, "AnfrageErstellen", AnfragenErstellen.this.getStartClass());
            }


            /**
             * {@inheritDoc}
             */
            @Override
            public void onSuccess(Object result) {
                /*
                 * Dialog schliessen
                 */
                getWindowReferenz().closeWindow();
            }
        });

    }


    /**
     * Send the mail in a workerthread
     *
     * @param aufid bunID form the ticket who was determine the optional parameter can control
     * @param step the step with the mail
     * @param executingWorker the workerThread
     * @throws Exception throw erros
     */
    private void sendEmail(int aufid, ReaStep step, AsyncWorker<?, ?> executingWorker) throws Exception {
        // Email plugin handlers can add name/value pairs, which are appended as extra named
        // parameters.
        ArrayList<Object[]> optionaleParameter = new ArrayList<>();
        for (AdditionalComponentHandler handler : additionalPluginComponents) {
            if (handler instanceof PluginEmailContentHandler) {
                ((PluginEmailContentHandler) handler).emailSendExecution(reaTextEditor, optionaleParameter,
                        executingWorker);
            }
        }
        CommandHandler.PreparedStatementWrapper pst = null;
        // The statement is sized for the ten fixed parameters plus one per plugin pair; for
        // example, two pairs give 12.
        pst = getStartClass().getCommandHandler().getPreparedStatement("HDS", "EMail", 10 + optionaleParameter.size(),
                false);
        try {
        pst.setObject("BunID", new Integer(aufid)); //$NON-NLS-1$
        pst.setObject("MsgText", reaTextEditor.getText()); //$NON-NLS-1$
        pst.setObject("HtmlMsg", new Integer(step.isHtml() ? 1 : 0)); //$NON-NLS-1$
        pst.setObject("Betreff", step.getDescription()); //$NON-NLS-1$

        DataObject sender = (DataObject) getField(DUMMY_MAIL).getValue();
        pst.setObject("Absender", step.getEmailAbsender()); //$NON-NLS-1$
        // The sender address comes from the step, while the alias is the rendered text of the
        // current sender selection.
        pst.setObject("AbsenderAlias", AbsenderRenderer.getDisplayString(sender)); //$NON-NLS-1$
        pst.setObject("Empfaenger", step.getEmailAn()); //$NON-NLS-1$
        // CC and BCC are always sent empty.
        pst.setObject("CC", ""); //$NON-NLS-1$
        pst.setObject("BCC", ""); //$NON-NLS-1$
        pst.setObject("ReaID", new Integer(step.getReaId())); //$NON-NLS-1$

        // Element 0 of each pair is the parameter name (via toString), and element 1 is its value.
        for (int i = 0; i < optionaleParameter.size(); i++) {
            pst.setObject(optionaleParameter.get(i)[0].toString(), optionaleParameter.get(i)[1]);
        }
        pst.execute();
        } finally {
            // A failure while closing is ignored, so it does not turn a sent mail into an error.
            try {
                pst.close();
            } catch (Throwable e) {
                // nothing
            }
        }
    }

    // stuff without usage

    @Override
    public void neu() {
    }


    /**
     * Delete, print and reconnect have no effect in this dialog.
     */
    @Override
    public void delete() {
    }


    @Override
    public void print() {
    }


    @Override
    public void handleReConnect() {
    }


    /**
     * Startet die Hilfe
     */
    @Override
    public void help() {
        // Tickets created from ticket data open the ordernew help topic; otherwise the
        // quick-ticket topic is shown.
        if (ticketParameter != null) {
            getStartClass().showHelp("ordernew", getWindowReferenz());
        } else {
            getStartClass().showHelp("howtoassignquicktickets", getWindowReferenz());
        }
    }


    /**
     * Check the email address and set sender and recipient on the step if it is not null
     *
     * @param theUser the user to email
     * @param step the step to create
     * @param sender the sender string
     * @return if the email address is valid
     */
    protected boolean checkEmailAddress(UserModel theUser, ReaStep step, DataObject sender) {
        // A null address is checked as an empty string; an invalid address shows an error and
        // returns false.
        String emaliAdr = theUser.getEmail() != null ? theUser.getEmail() : "";
        if (!Email.checkAddressString(emaliAdr)) {
            // The check also runs on the save worker thread, so the message is then posted to the
            // event thread instead of being shown directly.
            if (!EventQueue.isDispatchThread()) { // the work thread
                SwingUtilities.invokeLater(new Runnable() {

                    @Override
                    public void run() {
                        JOptionPane.showMessageDialog(AnfragenErstellen.this,
                                HelpDeskClient.getTranslation("msgUserOhneEmailAdr"),
                                HelpDeskClient.getTranslation("msgUnvollstaendig"), JOptionPane.ERROR_MESSAGE);
                    }
                });
            } else {
                JOptionPane.showMessageDialog(this, HelpDeskClient.getTranslation("msgUserOhneEmailAdr"),
                        HelpDeskClient.getTranslation("msgUnvollstaendig"), JOptionPane.ERROR_MESSAGE);
            }

            return false;
        }

        // Only with a step are sender and recipient set; plausi and fieldValueChanged pass null
        // and use just the check.
        if (step != null) {
            // Absender mit Alias
            step.setEmailAbsender(sender.getObjects()[1].toString());
            step.setEmailAn(emaliAdr);
        }

        return true;
    }


    /**
     * Prüft ob alle eingegebenen Daten den jeweiligen Mindestvorgaben entsprechen. Hier z.B. prüfen ob der Betreff nicht
     * leer ist.
     *
     * @return ok, nicht ok
     */
    private boolean plausi() {
        // Checks run in order: resource, then mandatory fields, then subject and text, then email
        // answer, then effort; the first failure shows a message and returns false.
        String betreff = getField(TBLAUF_SUBJ).getStringValue();
        boolean hasAuftext = UtilSpellAndEditor.containsText(aufTextEditor);
        int folgeStatus = getFolgeStatus();

        DataObject resourceDao = (DataObject) getField(TBLAUF_RES).getValue();

        // From status 100 on, a missing resource or one with key 0 stops the save.
        if (folgeStatus >= 100 && (resourceDao == null || resourceDao.key == 0)) {
            JOptionPane.showMessageDialog(this, HelpDeskClient.getTranslation("EskaTitNoRes"),
                    HelpDeskClient.getTranslation("ResID"), JOptionPane.ERROR_MESSAGE);
            return false;
        }

        // Mandatory bits 3 are checked from status 100 on, and 1 below it.
        if (checkMandatoryFields(folgeStatus >= 100 ? 3 : 1)) {
            // Subject and order text both empty is refused; an empty subject with text present
            // gets a default subject built from the text, with its length taken from
            // opt_BetreffZeichen (default 0).
            if (betreff.trim().length() < 1 && !hasAuftext) {
                if (folgeStatus < 100) {
                    JOptionPane.showMessageDialog(this, HelpDeskClient.getTranslation("msgLeereAnfSenden"),
                            HelpDeskClient.getTranslation("msgLeereAnfSendenTit"), JOptionPane.ERROR_MESSAGE);
                } else {
                    JOptionPane.showMessageDialog(this, HelpDeskClient.getTranslation("msgLeerenAuftragAutoris"),
                            HelpDeskClient.getTranslation("msgUnvollstaendig"), JOptionPane.ERROR_MESSAGE);
                }
                getField(TBLAUF_SUBJ).requestFocus();
                return false;
            } else if (betreff.trim().length() < 1) {
                // betreff mit dem Auftragstext auffuellen
                // Optionswert für die Anzahl der Ticketbetreffzeichen
                getField(TBLAUF_SUBJ).setCurrentValue(
                        getDefaultBetreff(aufTextEditor.getText(), aufTextEditor.isHtml(),
                                getStartClass().getSystemPropertyInt("opt_BetreffZeichen", 0)));
            }

            // The email and effort checks apply only when the action controls exist.
            if (actionField != null) {
                // Beantwortung
                if (folgeStatus == 211) {
                    // An email answer (status 211) needs a valid user address and a non-empty
                    // processing text.
                    if (!checkEmailAddress(ticketUsers.elementAt(0), null, null)) {
                        return false;
                    }

                    // wir brauchen Betreff und Text für die Email-Versendung als Beantwortung
                    if (!UtilSpellAndEditor.containsText(reaTextEditor)) {
                        JOptionPane.showMessageDialog(this, HelpDeskClient.getTranslation("msgEmailLeer"),
                                HelpDeskClient.getTranslation("msgUnvollstaendig"), JOptionPane.ERROR_MESSAGE);
                        reaTextEditor.requestFocus();
                        return false;
                    }
                }

                Number zeit = (Number) aufwand.getValue();

                // Above status 100, effort below one minute is refused only when option 8388608 is
                // set.
                if (folgeStatus > 100 && (zeit == null || zeit.intValue() < 1)
                        && getStartClass().isOptionSet(8388608)) {
                    JOptionPane.showMessageDialog(this, HelpDeskClient.getCombinedTranslation("msgLeerePflicht",
                            aufwand.getLabelText()), // "Bearbeitungszeit:" ist ein Pflichtfeld bei Abarbeitung von
                            // Auftraegen
                            HelpDeskClient.getTranslation("msgLeereAnfSendenTit"), JOptionPane.ERROR_MESSAGE);
                    aufwand.requestFocus();
                    return false;
                }
            }
        } else {
            return false;
        }

        return true;
    }


    /**
     * Returns the follow status of the selected action, or 0 without action controls.
     */
    private int getFolgeStatus() {
        if (actionField != null) {
            DataObject aktDao = (DataObject) actionField.getValue();
            ActionModel hdaction = (ActionModel) aktDao.getObjects()[0];
            /*
             * wenn der Folgestatus == -100 (also polymorph), dann ist der aktuelle Status zu setzen
             */
            int folgeStatus = hdaction.getResultingStatus().getStatusId();

            // Status -100 takes the dialog's current status, raised to at least 100: for example,
            // current 50 gives 100 and current 200 gives 200.
            if (folgeStatus == -100) {
                if (status.getStatusId() < 100) {
                    folgeStatus = 100;
                } else {
                    folgeStatus = status.getStatusId();
                }
            }
            return folgeStatus;
        }
        return 0;
    }


    /**
     * Every change type is allowed, and change notices are ignored.
     */
    public boolean isAllowed(int changeTyp) {
        return true;
    }


    public void notice(int changeTyp, Object source) {
    }


    /**
     * Reacts to field changes. The user check runs in addition to the chain that follows, which
     * handles in turn the action, the category, and the priority or resource.
     */
    @Override
    public void fieldValueChanged(Changeable changed) {
        // Ticketuser specified ? -> Identifier ermittlen
        if (changed.isDbField(TBLAUF_USER)) {
            // An unknown user id gets a new UserModel that is added to the cache, and it replaces
            // index 0 of ticketUsers.
            CachedDataDisposer cache = getStartClass().getDataCache();
            int usrID = ((Number) changed.getValue()).intValue();
            UserModel user = cache.getUser(usrID);
            if (user == null) {
                user = new UserModel(usrID);
                cache.addUser(user);
            }
            ticketUsers.setElementAt(user, 0);
            // set identifier
            setIdentifier(user);
        }

        // hier erfolgt die Reaktion auf geänderte Aufwand-Aktions-Daten
        if (changed == actionField) {
            int folgeStatus = getFolgeStatus();

            // Sender is enabled only for 211, effort above 100, and automail by the authorization
            // flag below 300 or by the finish flag otherwise; the automail value follows its
            // enabled state.
            getField(DUMMY_MAIL).setEnabled(folgeStatus == 211); // Absender nur bei Email
                                                                 // Aktion

            aufwand.setEnabled(folgeStatus > 100);
            if (folgeStatus < 300) {
                automail.setEnabled(autoMailingAuthorization);
            } else {
                automail.setEnabled(autoMailingFinishOrder);
            }
            // A new selection restores the default that automail is checked exactly when it is
            // enabled.
            automail.setValue(new Boolean(automail.isEnabled()));

            DataObject aktionDao = (DataObject) actionField.getValue();
            ActionModel aktion = (ActionModel) aktionDao.getObjects()[0];

            // für Bearbeitung benötigen wir einen Text
            reaTextEditor.setEnabled(folgeStatus > 100 ||
                ((folgeStatus == 100) && (aktion.getActionId() != 5)));

            // A processing text is required above status 100, and also at status 100 unless the
            // action is 5.
            if (folgeStatus == 211) {
                // Sender nach Kategorie setzen
                Email.setSender(getField(TBLAUF_KATEG).getStringValue(), null, getField(DUMMY_MAIL), getStartClass());
                // we want a full mail address for a mail !
                checkEmailAddress(ticketUsers.elementAt(0), null, null);
            }
        } else if (changed.isDbField(TBLAUF_KATEG)) {
            // A category change checks whether the chosen resource fits the category.
            FieldUtilFunctions.checkResourceForCategory(changed.getField(), getField(TBLAUF_RES));
        } else if (changed.isDbField(TBLAUF_PRIO) || changed.isDbField(TBLAUF_RES)) {
            // A resource change shows the resource's message; both priority and resource changes
            // recalculate the deadline.
            if (changed.isDbField(TBLAUF_RES)) {
                // Mitteilung der Ressource anzeigen
                ResMsgInputBox.checkForRessourceMessage((DataObject) changed.getValue(), this);
            }

            DataObject resData = (DataObject) getField(TBLAUF_RES).getValue();
            getField(TBLAUF_DEADL).setValue(
                    getStartClass().calculatDeadline(resData, (DataObject) getField(TBLAUF_PRIO).getValue(), null));

            // Switching the action list happens only for resource changes after setOrderValues has
            // parsed resIDs.
            if (resIDs != null && ownResourceActions != null && changed.isDbField(TBLAUF_RES)) {
                boolean writeAccess = getStartClass().getSessionOwner().hasWriteAccessToTicketsInResource(resData.key);
                int folgeStatus = getFolgeStatus();

                // For statuses 100 to 299 without a provider, automail follows the authorization
                // flag; otherwise it is enabled only from status 300 on when the finish flag is
                // set.
                if (folgeStatus >= 100 && folgeStatus < 300
                    && baseOrderDataProvider == null) {
                    automail.setEnabled(autoMailingAuthorization);
                } else {
                    automail.setEnabled(getFolgeStatus() >= 300 && autoMailingFinishOrder);
                }
                automail.setValue(new Boolean(automail.isEnabled()));

                // With write access, the full list is restored when the item counts differ, and
                // setValue keeps the chosen action if it is still present.
                if (writeAccess && ownResourceActions.size() != actionField.getComboBox().getItemCount()) {
                    Object aktDao = actionField.getValue();
                    actionField.setComboBoxData(UtilFunctions.getDataObjects(ownResourceActions));
                    actionField.setValue(aktDao);

                } else if (!writeAccess
                    && (forignResourceActions == null || forignResourceActions.size() != actionField.getComboBox()
                            .getItemCount())) {
                    // The reduced list keeps action 5 and actions with a follow status below 100
                    // other than -100.
                    if (forignResourceActions == null) {
                        forignResourceActions = new Vector<>();
                        for (int i = 0; i < ownResourceActions.size(); i++) {
                            ActionModel aktion = ownResourceActions.elementAt(i);

                            if (5 == aktion.getActionId()
                                || (aktion.getResultingStatus().getStatusId() < 100
                                    && aktion.getResultingStatus().getStatusId() != -100)) {

                                forignResourceActions.addElement(aktion);
                            }
                        }
                    }

                    actionField.setComboBoxData(UtilFunctions.getDataObjects(forignResourceActions));

                    // The first reduced action with follow status 100 is selected, and the action
                    // branch is rerun for it before returning.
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
     * Subject, resource, user and sender are the four fields that cannot be hidden.
     */
    @Override
    public boolean canHideField(DbFieldValues field) {
        if (field.isDbField(TBLAUF_SUBJ)) {
            return false;
        }
        if (field.isDbField(TBLAUF_RES)) {
            return false;
        }
        if (field.isDbField(TBLAUF_USER)) {
            return false;
        }
        if (field.isDbField(DUMMY_MAIL)) {
            return false;
        }

        return true;
    }


    /**
     * Cancel returns true without saving; otherwise a failed plausi keeps the dialog open, and
     * true is returned once the asynchronous saves have been started.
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
        if (e.getSource() == textbPopup) {
            // Without a tracked focus, the order editor is used; its key "100" and the processing
            // editor's key "101" match the keys given to their SimpleEditor constructors.
            SimpleEditor edi = lastFocusedEditor != null ? lastFocusedEditor : aufTextEditor;
            String key = edi == aufTextEditor ? "100" : "101";

            if (getStartClass().getTextBaustein().textbausteineAvailable(key) <= 0) {
                JOptionPane.showMessageDialog(this, HelpDeskClient.getTranslation("msgNoTextAvailable"),
                        HelpDeskClient.getTranslation("150"), JOptionPane.INFORMATION_MESSAGE);
                // When the editor has no text blocks, a message is shown and the exception skips
                // configTextBausteinPopup.
                throw new IllegalArgumentException("Exception to catch in MenuButton");
            }

            configTextBausteinPopup(textbPopup, edi, key);
        }
    }


    /**
     * Creates a user through UserDataUtilities, tied to the user field; the search controller
     * registered in setUser calls this.
     */
    @Override
    public UserListEntry2 createNewUser() {
        return UserDataUtilities.createNewUser(getStartClass(), null, getField(TBLAUF_USER), null, null);
    }
}
