package com.inet.helpdesk.dialogs;

import addons.WeitereFelder;
import com.inet.helpdesk.components.ControllerButtonPanel;
import com.inet.helpdesk.components.LayoutComponent;
import com.inet.helpdesk.components.LinkedItemsPanel;
import com.inet.helpdesk.components.MenuButton;
import com.inet.helpdesk.components.TicketIdFormatter;
import com.inet.helpdesk.components.auftrag.Historie;
import com.inet.helpdesk.components.editor.EditorSearchAction;
import com.inet.helpdesk.components.editor.SimpleEditor;
import com.inet.helpdesk.core.DataChangeListener;
import com.inet.helpdesk.core.control.AdditionalComponentHandler;
import com.inet.helpdesk.core.control.DataPanelController;
import com.inet.helpdesk.core.model.TableColumnValueProvider;
import com.inet.helpdesk.core.provider.ResourceCache;
import com.inet.helpdesk.core.provider.TicketProcessingDialog;
import com.inet.helpdesk.core.provider.TicketViewModelProvider;
import com.inet.helpdesk.db.CachedDataDisposer;
import com.inet.helpdesk.db.Changeable;
import com.inet.helpdesk.db.DataEditHandler;
import com.inet.helpdesk.db.DataObject;
import com.inet.helpdesk.db.DbFieldPanelAdapter;
import com.inet.helpdesk.db.DbFieldValues;
import com.inet.helpdesk.db.FieldUtilFunctions;
import com.inet.helpdesk.dialogs.orderdata.AbstractTicketController;
import com.inet.helpdesk.dialogs.orderdata.TicketDialog;
import com.inet.helpdesk.dialogs.orderdata.TicketValues;
import com.inet.helpdesk.dialogs.orderdata.model.UserModel;
import com.inet.helpdesk.dialogs.orderdata.processing.ProcessingDataNotification;
import com.inet.helpdesk.dialogs.orderdata.processing.TicketDialogFields;
import com.inet.helpdesk.dialogs.subdlgs.FieldContainer;
import com.inet.helpdesk.dialogs.subdlgs.MandatoryFieldPanel;
import com.inet.helpdesk.dialogs.subdlgs.NeueBearbeitungTab;
import com.inet.helpdesk.dialogs.subdlgs.ResMsgInputBox;
import com.inet.helpdesk.dialogs.subdlgs.TicketUserDataTab;
import com.inet.helpdesk.dialogs.subdlgs.UserDataTab;
import com.inet.helpdesk.shared.util.UtilityFunctions;
import com.inet.helpdesk.usersearch.DbFieldValuesUserSearchPanelController;
import com.inet.helpdesk.util.UserDataChangeListener;
import com.inet.helpdesk.util.UtilFunctions;
import com.inet.helpdesk.util.UtilSpellAndEditor;
import inet.HelpDeskClient;

import java.awt.BorderLayout;
import java.awt.GridBagLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.text.Format;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.ActionMap;
import javax.swing.ImageIcon;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionListener;

public class Auftragsbearbeitung extends HelpDeskDialog implements ChangeListener, ListSelectionListener, TicketDialog, TicketViewModelProvider, TicketProcessingDialog, UserDataChangeListener, DbFieldValuesUserSearchPanelController.NewUserCreator {

    private Bearbeitung parent;

    private AuftragsListe listDlg;

    private ControllerButtonPanel navigationAndMainButtonPanel;

    private DataEditHandler userData;

    private AbstractButton itilShowBtn;

    private MenuButton itilMain;

    private DbFieldValues itilField;

    private FieldContainer auftragsDaten;

    private LinkedItemsPanel linkedTickets;

    private LinkedItemsPanel bundleSlaves;

    private JSplitPane verticalSplit;

    private Historie historie;

    private SimpleEditor previewEditor;

    private ImageIcon checked;

    private JPanel auftragsPanel;

    private JTabbedPane tab;

    private UserDataTab userTab;

    private TicketUserDataTab ticketUserDataTab;

    private NeueBearbeitungTab bearbeitenTab;

    private Format numberFormatter;

    private int labelTabIndex = -1;

    private WeitereFelder additionalFields;

    private CachedDataDisposer cache;

    private TicketValues activeData;

    private AbstractTicketController controller;

    private java.util.ArrayList<DbFieldValues> pluginFields;

    private List<DataPanelController> additionalPluginTabs;
    private List<AdditionalComponentHandler> additionalEditingPlugin;
    private List<TableColumnValueProvider> customValueProviders;

    private com.inet.helpdesk.dialogs.orderdata.processing.ProcessingDataNotification notifier;

    private void finishDialogCreation() {
        GridBagLayout gbl = new GridBagLayout();
        JPanel pan = new JPanel(gbl);
        pan.setOpaque(false);
        tab = new JTabbedPane();
        tab.setName("auftragsBearbeitungTabbedPane");
        UtilFunctions.insertComponent(tab, pan, gbl, 0, 0, 1, 1, UtilFunctions.WITHOUT_TOP, 1, 1.0, 1.0, 10);
        getLabelOwnership();
        UtilFunctions.insertComponent(navigationAndMainButtonPanel, pan, gbl, 0, 1, 1, 1, UtilFunctions.WITHOUT_TOP, 2, 1.0, 0.0, 10);

        // Auftragsdaten, verknuepfte Tickets und Historie untereinander anordnen
        double[] yWeights = {0.0, 0.0, 1.0};
        JComponent[] compos = new JComponent[3];
        // Top to bottom: ticket fields, linked tickets, then the history split. Only the split
        // gets extra height (weight 1.0).
        compos[0] = auftragsDaten = TicketDialogFields.initFieldPanel(getStartClass(), this, pluginFields);
        auftragsDaten.setName("auftragsDaten");
        JPanel linkPanel = new JPanel();
        linkPanel.setLayout(new BorderLayout(10, 10));
        linkPanel.add("North", linkedTickets = new LinkedItemsPanel(getStartClass(), this, listDlg, true));
        linkPanel.add("Center", bundleSlaves = new LinkedItemsPanel(getStartClass(), this, listDlg, false));
        bundleSlaves.setVisible(false);
        compos[1] = linkPanel;
        verticalSplit = new JSplitPane(0);
        // The history on top gets 75 percent of any extra height.
        verticalSplit.setResizeWeight(0.75);
        verticalSplit.add(historie = new Historie(getStartClass()), "top");
        previewEditor = new SimpleEditor(getStartClass(), getName(), this);
        UtilSpellAndEditor.setEditorDefaults(getStartClass(), previewEditor);
        previewEditor.setTextShowMode();
        // The preview stays hidden until configPreviewPanel(true) shows it.
        previewEditor.setVisible(false);
        verticalSplit.add(previewEditor, "bottom");
        compos[2] = verticalSplit;

        tab.addTab(HelpDeskClient.getTranslation("Auftrag"), null, auftragsPanel = UtilFunctions.getWrappingPanel(compos, yWeights), " dynamic set ");
        tab.addTab(HelpDeskClient.getTranslation("Bearbeiten"), null, bearbeitenTab = new NeueBearbeitungTab(this, this.controller, getStartClass(), additionalEditingPlugin), null);
        userTab = new UserDataTab(getStartClass(), this);
        ticketUserDataTab = new TicketUserDataTab(userTab, stammdatenAction);
        // Master data stays enabled unless that option is set. Only then does it depend on the
        // privilege.
        boolean stammdatenEnabled = true;
        if (getStartClass().isOptionSet(32768)) {
            stammdatenEnabled = getStartClass().hasPrivilege(8);
        }
        ticketUserDataTab.setStammdatenEnabled(stammdatenEnabled);
        tab.addTab(HelpDeskClient.getTranslation("Benutzerdaten"), null, ticketUserDataTab, null);

        // Plugin-Tabs einfuegen und bei Bedarf ueber Datenaenderungen informieren
        notifier = new ProcessingDataNotification();
        // Plugin tabs are inserted at their own positions after the three fixed tabs. Each insert
        // shifts the tabs behind it, so the list order affects the final layout. Only plugins that
        // implement DataChangeListener are notified.
        for (int i = 0; i < additionalPluginTabs.size(); i++) {
            tab.insertTab(additionalPluginTabs.get(i).getPanelDescription(), null, additionalPluginTabs.get(i).getPanel(), null, additionalPluginTabs.get(i).getPanelPosition());
            if (additionalPluginTabs.get(i) instanceof DataChangeListener) {
                notifier.addDataChangeListener((DataChangeListener) additionalPluginTabs.get(i));
            }
        }
        userTab.initDataFields(getStartClass(), UserDataTab.USER_DATA_COLUMN_NAMES, 0);
        configAddonsForDialog(null, getToolbarPanel(), tab);
        numberFormatter = HelpDeskClient.getFormatInstance(12);

        // Deaktivierter Tab als Anzeige der Ticketnummer
        if (parent != null) {
            // Added last, so its index is the last one. It is disabled so it shows the ticket
            // number but cannot be selected.
            tab.addTab("# 1234567", null, new JPanel(), null);
            labelTabIndex = tab.getTabCount() - 1;
            tab.setEnabledAt(labelTabIndex, false);
        } else {
            // -2 marks that no label tab exists, which differs from the initial -1.
            labelTabIndex = -2;
        }
        // Registered only after all tabs exist, so building the tab pane does not send selection
        // changes to this dialog.
        tab.addChangeListener(this);

        JTable table = historie.getTable();
        table.addMouseListener(getPopupListener());
        table.addMouseMotionListener(new MouseMotionHandler());
        table.getSelectionModel().addListSelectionListener(this);

        // Suche in der Historie per Strg+F
        InputMap input = getInputMap(2);
        ActionMap actionMap = getActionMap();
        actionMap.put("search", new AbstractAction() {
            private static final long serialVersionUID = 0L;

            @Override
            public void actionPerformed(ActionEvent e) {
                EditorSearchAction.ACTION.actionPerformed(new ActionEvent(Auftragsbearbeitung.this.historie.getTable(), 0, ""));
            }
        });
        // Key code 70 is F, combined with the platform menu shortcut modifier.
        input.put(KeyStroke.getKeyStroke(70, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()), "search");

        // The internal handler must be installed before setFieldHandler and before any getField
        // call below, because getField delegates to it.
        DataEditHandler aufDH = new DataEditHandler(getStartClass(), "BearbeitungData", null, false, this);
        aufDH.setCascadingExecution(false);
        setInternDataHandler(aufDH);
        auftragsDaten.setFieldHandler(getInternDataHandler());

        // Buendelfelder in die weiteren Felder verschieben
        if (additionalFields != null) {
            // The code assumes exactly four fields come back, in the order of the requested
            // columns. Labels go in column 0 and values in column 2, on rows 0, 2, 4 and 6.
            DbFieldValues[] moveFields = auftragsDaten.removeFields(new String[][]{TBLBUN_BUN1, TBLBUN_BUN2, TBLBUN_BUN3, TBLBUN_BUN4});
            for (DbFieldValues moveField : moveFields) {
                moveField.setVisible(true);
            }
            additionalFields.add(moveFields[0].getLeftComponent(), "0,0");
            additionalFields.add(moveFields[0].getRightComponent(), "2,0");
            additionalFields.add(moveFields[1].getLeftComponent(), "0,2");
            additionalFields.add(moveFields[1].getRightComponent(), "2,2");
            additionalFields.add(moveFields[2].getLeftComponent(), "0,4");
            additionalFields.add(moveFields[2].getRightComponent(), "2,4");
            additionalFields.add(moveFields[3].getLeftComponent(), "0,6");
            additionalFields.add(moveFields[3].getRightComponent(), "2,6");
            for (int i = 0; i < 3; i++) {
                getInternDataHandler().addValueField(additionalFields.getField(i));
            }
        }

        itilField = getInternDataHandler().getField(TBLAUF_ITI);
        itilShowBtn = ((LayoutComponent) itilField.getLeftComponent()).getButton();

        // The user data handler is a slave of the internal handler and the dependent handler of
        // the user field.
        userData = new DataEditHandler(getStartClass(), "User_ID", TBLAUF_USER, false, this);
        userData.setUserDataFlag();
        userTab.setFieldHandler(userData);
        getInternDataHandler().addSlave(userData);
        // The cast goes through Object so the compiler accepts a cast between these types. It
        // still fails at run time if the user field is not a panel adapter.
        DbFieldPanelAdapter panelAdapter = (DbFieldPanelAdapter) (Object) getField(TBLAUF_USER);
        panelAdapter.setDependentHandler(userData);
        DbFieldValuesUserSearchPanelController controller = (DbFieldValuesUserSearchPanelController) panelAdapter.getInternalController();
        // New users can be created from the user search only when this access check passes.
        if (getStartClass().checkAktionAccess(-10)) {
            controller.setNewUserCreator(this);
        }
        getStartClass().getMainTabPanel().addToTimeProcess(this);
        // Written only when no value is stored yet, so an existing user preference is kept.
        if (getStartClass().getUserOption("btool") == null) {
            getStartClass().setUserOption("btool", "atctdtgthtifntktltmtntofptqt");
        }
        checked = ResourceCache.getResourceImage("ticket_close_16.gif");
        add(pan, "Center");
    }

    @Override
    public String getCurrentUserDisplayName() {
        return UtilityFunctions.getDisplayNameFor( activeData.getOwnerDisplayName(), userData.getField(TBLUSER_NACH).getStringValue(), userData.getField(TBLUSER_VOR).getStringValue());
    }


    /**
     * Workflow, inquiry text and user name are built from the loaded ticket and the cache. Other
     * columns come from the data handler, or from addons when the handler has no such field.
     */
    @Override
    public Object getFieldValue( String dbColumname[] )
    {
        Object retVal = null;
        if( TBLAUF_WORKFLOW[ 0 ].equalsIgnoreCase( dbColumname[ 0 ] ) && TBLAUF_WORKFLOW[ 1 ].equalsIgnoreCase( dbColumname[ 1 ] ) )
        {
            retVal = new Integer( activeData.getWorkflowId() );
        }
        else if( TBLAUF_AUFTRAG[ 0 ].equals( dbColumname[ 0 ] ) && TBLAUF_AUFTRAG[ 1 ].equalsIgnoreCase( dbColumname[ 1 ] ) )
        {
            retVal = new EditorText( activeData.getInquiryText(), activeData.isInquiryHtmlText() );
        }
        else if( TBLUSER_NAME[ 0 ].equals( dbColumname[ 0 ] ) && TBLUSER_NAME[ 1 ].equals( dbColumname[ 1 ] ) )
        {
            if( activeData != null )
            {
                // A null user id returns null instead of a name.
                Number num = ( Number ) getField( TBLAUF_USER ).getValue(); // Das Userfeld kann null sein, dann zeige diesen Wert eben auch an
                if( num == null )
                {
                    return null;
                }
                com.inet.helpdesk.dialogs.orderdata.model.UserModel userModel = cache.getUser( num.intValue() );
                retVal = userModel.getName();
            }
        }
        else
        {
            DbFieldValues dbf = getField( dbColumname );
            if( dbf == null )
            {
                retVal = getAddonFieldValue( dbColumname );
            }
            else
            {
                retVal = dbf.getValue();
            }
        }
        return retVal;
    }

    /**
     * Diese Methode liefert das jeweilige DbFieldValues zu Tabellen- und Spaltenname zurück.
     * @param tableNames Das Array, in dem Tabellenname und Column Name enthalten sind.
     * @return Das gesuchte Feld oder null
     */
    @Override
    public DbFieldValues getField( String tableNames[] )
    {
        return getInternDataHandler().getField( tableNames );
    }

    @Override
    public Properties getAllFieldValues(){
       // The public variant always applies the custom value providers.
       return getAllFieldValues(true);
    }

    @Override
    protected Integer getCurrentTicketId(){
        return activeData.getTicketId();
    }

    private Properties getAllFieldValues(boolean config){
        // Mapping ist getableName.Columname = Value
        Properties ticketFields = new Properties();
        // ResultSet ziehen
        getInternDataHandler().fetchFieldValues(ticketFields);
        // ===============================
        // SPECIAL SONDERBEHANDLUNG
        // ===============================
        for (Object key : ticketFields.keySet()) {
            int selCol = getColumnForName(key.toString());
            String val = ticketFields.getProperty(key.toString());
            // Providers only see known columns with a non-empty value. When config is false,
            // values stay as fetched.
            if(config && selCol > -1 && val != null && val.length()>0){

                // Providers are chained: each one gets the previous one's output, so the list
                // order decides the final value. Only existing keys are overwritten, so iterating
                // the key set stays valid.
                for (com.inet.helpdesk.core.model.TableColumnValueProvider listener : customValueProviders) {
                    val = listener.getValueAt(val, selCol).toString();
                    ticketFields.setProperty( key.toString(), val);
                }
            }
        }
        // Einzelnd hier Bunnum und TicketId hinzufügen
        try{
            // A ticket that is not the master takes the master's id as bundle id. A master reads
            // its own BunID from the current result set.
            if( !activeData.getTicketStateData().isMasterTicket()){
                ticketFields.setProperty("tblBuendel.BunID", String.valueOf(activeData.getMasterId()));
            }else{
                ticketFields.setProperty("tblBuendel.BunID", getInternDataHandler().getResultSet().getString("BunID"));
            }

            // The formatted ticket id is derived from the bundle id set just above.
            ticketFields.setProperty("aufidxxx", TicketIdFormatter.getTicketID(ticketFields.getProperty("tblBuendel.BunID")));

            Object val = getFieldValue(TBLUSER_NAME);
            if(val != null){
                ticketFields.setProperty( "tblUser.Username", (String) val);
            }
        }catch (Exception ex){
            HelpDeskClient.stacktraceOut(ex,"Auftragsbearbeitung", getStartClass());
        }
        return ticketFields;
    }

    /**
     * The subject field can never be hidden. Every other field can.
     */
    @Override
    public boolean canHideField(DbFieldValues field) {
        // Der Betreff darf nicht ausgeblendet werden
        if (field.isDbField( TBLAUF_SUBJ )) {
            return false;
        }
        return true;
    }

    private void markMandatoryFields() {
        for (int i = 0; i < DB_MANDATORY_FIELD.length; i++) {
            DbFieldValues mandatoryField = getField(DB_MANDATORY_FIELD[i]);
            mandatoryField.setMandatoryFlag( isMandatoryField( i, 2 ) );
        }
        // Der Vorgang muss eine Ressource gesetzt haben!
        getInternDataHandler().getField(TBLAUF_RES).setMandatoryFlag( true );

    }

    /**
     * Pruefe ob der Vorgang alle Pflichtfelder besitzt, wenn nicht, fordere den User auf die Felder auszufuellen.
     */
    private boolean checkMandatoryFields( boolean saveChanges ) {
        boolean allFieldsFilled = true;
        // Die Metadaten müssen natürlich vollständig angeben sein, TicketStateData noch nicht geprueft
        if (activeData.getTicketStateData().isFullEditable()
                && !activeData.getTicketStateData().mandatoryFieldsChecked()) {
            if (hasMandatoryFields(2)) {
                // Es gibt Pflichtfelder.
                ArrayList<DbFieldValues> problems = new ArrayList<DbFieldValues>();
                for (int i = 0; i < DB_MANDATORY_FIELD.length; i++) {
                    if (isMandatoryField(i, 2)) {
                        DbFieldValues mandatoryField = getField(DB_MANDATORY_FIELD[i]);
                        if (mandatoryField.hasInvalidValue()) {
                            problems.add(mandatoryField);
                        }
                    }
                }
                if (problems.size() > 0) {
                    // Falls back to the main frame when the dialog has no window reference.
                    MandatoryFieldPanel eingabeAuforderung = new MandatoryFieldPanel(getWindowReferenz() != null ? getWindowReferenz() : getStartClass().getFrame(),
                            this, problems, false);
                    allFieldsFilled = eingabeAuforderung.allValuesSet();
                    if (!allFieldsFilled) {
                        JOptionPane.showMessageDialog(this, HelpDeskClient.getCombinedTranslation("msgUnvollstaendigAuf", activeData.getTicketId().toString()),
                                                      HelpDeskClient.getTranslation("msgUnvollstaendig"), JOptionPane.WARNING_MESSAGE);
                        return false;
                    } else if (saveChanges) {
                        // Saves only after the prompt filled every field and the caller asked for
                        // changes to be kept.
                        saveIntern(false, false, true);
                    }
                }
            }
            activeData.getTicketStateData().setMandatoryFieldsChecked(true);
        }
        return true;
    }

    /**
     * Returns false only when the changed field is a monitored mandatory field whose data did not
     * change. An invalid value clears the checked flag, so the next checkMandatoryFields call
     * prompts again.
     */
    private boolean checkForMandatoryFieldChanges(DbFieldValues field) {
        // Meta Info Daten sind vollstaendigt
        // Pflichtfelderanfoderung wurde bereits bei der Auftragsanzeige geprueft
        boolean canSave = true;
        if (activeData.getTicketStateData().isFullEditable() &&
                activeData.getTicketStateData().mandatoryFieldsChecked() && hasMandatoryFields(2)) {
            // Pflichtfeld Aenderungen in der Maske ueberwachen
            for (int i = 0; i < DB_MANDATORY_FIELD.length; i++) {
                if (isMandatoryField(i, 2) && DB_MANDATORY_FIELD[i][1].equals(field.getColumnName()) && DB_MANDATORY_FIELD[i][0].equals(field.getTableName())) {
                    activeData.getTicketStateData().setMandatoryFieldsChecked(!field.hasInvalidValue());
                    canSave = field.isDataChanged();
                    break;
                }
            }
        }
        return canSave;
    }

    @Override
    public void fieldValueChanged(Changeable source) {

        // The user display name is refreshed before the mandatory check, so it updates even when
        // that check stops further handling.
        if(source.isDbField( TBLAUF_USER ) ) {
            Number val = ( Number ) source.getValue();
            com.inet.helpdesk.dialogs.orderdata.model.UserModel user = cache.getUser(val.intValue());
            ticketUserDataTab.setUserDisplayName(user);
        }

        if (!checkForMandatoryFieldChanges(source.getField())) {
            return;
        }

        if (source.isDbField( TBLAUF_SUBJ ) && activeData.getTicketStateData().isFullEditable()) {
            activeData.getTicketStateData().setBasicDataChanged(true);
        }
        String dbTable = source.getTableName();
        // For tickets that are not fully editable, changes to ticket or bundle columns stop here.
        // Changes to other tables still go on.
        if (!activeData.getTicketStateData().isFullEditable()) {
            if ("tblAuftraege".equals(dbTable) || "tblBuendel".equals(dbTable)) {
                return;
            }
        }

        // The controller can veto the change. In that case no save button, deadline or ITIL state
        // is updated.
        if (controller.changeAccepted(activeData, source.getField())) {

            setSaveButtonConfig();

            // Only these fields, plus the optional free field, mark the basic data as changed.
            if (source.isDbField( TBLAUF_PRIO )
                    || source.isDbField( TBLAUF_RES )
                    || source.isDbField( TBLAUF_ITI )
                    || source.isDbField( TBLAUF_KLA )
                    || source.isDbField( TBLAUF_KATEG )
                    || source.isDbField( TBLAUF_USER )
                    || source.isDbField( TBLUSER_GEB )
                    || source.isDbField( TBLUSER_BGR )
                    || ((getStartClass().getMainTabPanel().getFreeField() != null) && source.isDbField(getStartClass().getMainTabPanel().getFreeField()))) {

                // A new category can affect which resource is valid, so the resource field is
                // checked against it.
                if (source.isDbField( TBLAUF_KATEG )) {
                    FieldUtilFunctions.checkResourceForCategory(source.getField(), getField( TBLAUF_RES ));
                }

                if (source.isDbField( TBLAUF_RES ) )
                {
                    ResMsgInputBox.checkForRessourceMessage((DataObject) source.getValue(), this);
                }
                activeData.getTicketStateData().setBasicDataChanged(true);

                if (source.isDbField( TBLAUF_ITI )) {
                    DataObject aktItil = (DataObject) itilField.getValue();
                    DataObject loadItil = cache.getData(7, false).getDao(activeData.getItilType().getItilId());
                    // The ITIL basic type counts as changed when the second object of the current
                    // entry differs from the one of the loaded ITIL type.
                    activeData.getTicketStateData().setItilBasicTypeChanged(UtilFunctions.getSimpleInt(aktItil.getObjects()[ 1 ]) != UtilFunctions.getSimpleInt(loadItil.getObjects()[ 1 ]));

                    // ITIL Aktionen nur aktivieren, wenn der ITIL Grundtyp unveraendert ist
                    if (itilMain != null) {
                        // ITIL actions need write access and an unchanged basic type. The show
                        // button also needs at least one accessible ITIL relation.
                        itilMain.setEnabled(activeData.getTicketStateData().hasWriteAccess() && !activeData.getTicketStateData().isItilBasicTypeChanged());
                    }
                    itilShowBtn.setEnabled(activeData.getTicketStateData().hasWriteAccess() && (activeData.getNumberOfAccessibleItilRelations() > 0) && !activeData.getTicketStateData().isItilBasicTypeChanged());
                }

                // A priority change always recomputes the deadline. A resource change recomputes
                // it only if the priority was changed as well.
                if (getStartClass().isOptionSet(256) && (source.isDbField( TBLAUF_PRIO ) || source.isDbField( TBLAUF_RES ))) {
                    if (source.isDbField( TBLAUF_PRIO )) {
                        getInternDataHandler().getField( TBLAUF_DEADL )
                                              .setInternValue(getStartClass().getMainTabPanel().calculatDeadline(
                                                getInternDataHandler(), getField( TBLAUF_RES ), source.getField(), activeData.getDeadlineReferenzDate()), false);
                    }
                    else {
                        DbFieldValues prioField = getInternDataHandler().getField( TBLAUF_PRIO );
                        if (prioField.isValueChanged()) {
                            getInternDataHandler().getField( TBLAUF_DEADL )
                                                  .setInternValue(getStartClass().getMainTabPanel().calculatDeadline(getInternDataHandler(), source.getField(),
                                                        prioField, activeData.getDeadlineReferenzDate()), false);
                        }
                    }
                }
            }
        }
    }

    private void configPreviewPanel(boolean visible) {
        if (visible) {
            if (!previewEditor.isVisible()) {
                verticalSplit.setDividerSize(5);
                // The stored value is a percentage. Anything outside 5 to 95 percent falls back to
                // 60, for example 3 gives 0.03, which becomes 0.60.
                int currentVertical = getStartClass().getUserProfilInt("BeSplit", 60);
                double doubl = currentVertical / 100d;
                if (doubl > 0.95 || doubl < 0.05) {
                    doubl = 0.60;
                }
                verticalSplit.setDividerLocation(doubl);
                // The preview visibility is stored so it can be restored later.
                getStartClass().setUserOption("BeSplitVis", "true");
            }
        } else {
            // A divider location of 0 or less is not saved, so a collapsed split does not
            // overwrite the stored position.
            if (verticalSplit.getDividerLocation() > 0) {
                saveDividerLocation();
            }
            getStartClass().setUserOption("BeSplitVis", "false");
            // A divider size of 0 hides the divider while the preview is hidden.
            verticalSplit.setDividerSize(0);
        }
        previewEditor.setVisible(visible);
    }

}
