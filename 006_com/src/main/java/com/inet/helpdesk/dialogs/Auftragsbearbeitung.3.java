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
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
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

/**
 * Dialog for processing one ticket. It holds a tab for the ticket data, history and preview, an
 * editing tab, a user data tab, any plugin tabs and, when opened from a parent, a disabled label
 * tab. It also serves ticket field values to view models and plugins.
 */
public class Auftragsbearbeitung extends HelpDeskDialog implements
    ChangeListener, ListSelectionListener, TicketDialog, TicketViewModelProvider, TicketProcessingDialog, UserDataChangeListener, DbFieldValuesUserSearchPanelController.NewUserCreator
{
    private Bearbeitung parent;
    private AuftragsListe listDlg;
    private ControllerButtonPanel navigationAndMainButtonPanel;

    private DataEditHandler userData;
    private AbstractButton itilShowBtn;
    private MenuButton itilMain;
    private DbFieldValues itilField;
    private FieldContainer auftragsDaten;
    private LinkedItemsPanel linkedTickets, bundleSlaves;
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

    private ArrayList<DbFieldValues> pluginFields;
    private List<DataPanelController> additionalPluginTabs;
    private List<AdditionalComponentHandler> additionalEditingPlugin;
    private List<TableColumnValueProvider> customValueProviders;
    private ProcessingDataNotification notifier;

    /**
     * Builds the whole dialog layout. The three fixed tabs are added before the plugin tabs, so
     * each plugin's getPanelPosition index counts against them. The change listener is registered
     * last, so adding tabs (which changes the selection) does not trigger stateChanged during
     * construction.
     */
    private void finishDialogCreation()
    {
        GridBagLayout gbl;
        JPanel pan = new JPanel(gbl = new GridBagLayout());
        pan.setOpaque(false);
        tab = new JTabbedPane();
        tab.setName("auftragsBearbeitungTabbedPane");

        UtilFunctions.insertComponent(tab, pan, gbl, 0, 0, 1, 1, UtilFunctions.WITHOUT_TOP, 1, 1.0, 1.0,
            GridBagConstraints.CENTER);
        getLabelOwnership();
        UtilFunctions.insertComponent(navigationAndMainButtonPanel, pan, gbl, 0, 1, 1, 1,
            UtilFunctions.WITHOUT_TOP, 2, 1.0, 0.0,
            GridBagConstraints.CENTER);

        // Only the history/preview split grows vertically. The field panel and the link panel keep
        // their preferred height.
        double[] yWeights =
            {
                0.0, 0.0, 1.0
            };
        JComponent[] compos = new JComponent[3];
        compos[0] = auftragsDaten = TicketDialogFields.initFieldPanel( getStartClass(), this, pluginFields );
        auftragsDaten.setName("auftragsDaten");

        JPanel linkPanel = new JPanel();
        linkPanel.setLayout(new BorderLayout(10, 10));
        linkPanel.add(BorderLayout.NORTH, linkedTickets = new LinkedItemsPanel( getStartClass(), this, listDlg, true ));
        linkPanel.add(BorderLayout.CENTER, bundleSlaves = new LinkedItemsPanel( getStartClass(), this, listDlg, false ));
        bundleSlaves.setVisible(false);
        compos[1] = linkPanel;

        verticalSplit = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
        // The history gets 75% of any extra height and the preview editor gets 25%.
        verticalSplit.setResizeWeight(0.75);
        verticalSplit.add(historie = new Historie( getStartClass() ), JSplitPane.TOP);
        previewEditor = new SimpleEditor( getStartClass(), getName(), this);
        UtilSpellAndEditor.setEditorDefaults( getStartClass(), previewEditor );
        previewEditor.setTextShowMode();
        // The preview starts hidden. configPreviewPanel(true) shows it and sets the divider.
        previewEditor.setVisible(false);
        verticalSplit.add(previewEditor, JSplitPane.BOTTOM);

        compos[2] = verticalSplit;
        tab.addTab(HelpDeskClient.getTranslation("Auftrag"), null,
            auftragsPanel = UtilFunctions.getWrappingPanel(compos, yWeights), " dynamic set ");

        tab.addTab(HelpDeskClient.getTranslation("Bearbeiten"), null,
            bearbeitenTab = new NeueBearbeitungTab( this, this.controller, getStartClass(), additionalEditingPlugin ), null);

        userTab = new UserDataTab( getStartClass(), this);
        ticketUserDataTab = new TicketUserDataTab(userTab, stammdatenAction );
        boolean stammdatenEnabled = true;
        // If option 32768 is set, the master data button needs privilege 8. Otherwise it is always
        // enabled.
        if (getStartClass().isOptionSet(32768))
            stammdatenEnabled = getStartClass().hasPrivilege(8);
        ticketUserDataTab.setStammdatenEnabled(stammdatenEnabled);
        tab.addTab(HelpDeskClient.getTranslation("Benutzerdaten"), null, ticketUserDataTab, null);

        notifier = new ProcessingDataNotification();
        // Plugin tabs are inserted at the position they report. Tabs that also implement
        // DataChangeListener are registered with the notifier.
        for (int i = 0; i < additionalPluginTabs.size(); i++)
        {
            tab.insertTab(additionalPluginTabs.get(i).getPanelDescription(), null,
                additionalPluginTabs.get(i).getPanel(), null, additionalPluginTabs.get(i).getPanelPosition());
            if (additionalPluginTabs.get(i) instanceof DataChangeListener)
            {
                notifier.addDataChangeListener((DataChangeListener)additionalPluginTabs.get(i));
            }
        }

        userTab.initDataFields( getStartClass(), UserDataTab.USER_DATA_COLUMN_NAMES, 0);
        configAddonsForDialog(null, getToolbarPanel(), tab);
        numberFormatter = HelpDeskClient.getFormatInstance(12);
        // The label tab is always the last tab and is disabled. labelTabIndex is -2 when there is
        // no parent and no label tab, and -1 until this method has run.
        if (parent != null)
        {
            tab.addTab("#" + " 1234567", null, new JPanel(), null);
            tab.setEnabledAt(labelTabIndex = tab.getTabCount() - 1, false);
        }
        else labelTabIndex = -2;
        tab.addChangeListener(this);

        JTable table = historie.getTable();
        table.addMouseListener(getPopupListener());
        table.addMouseMotionListener(new MouseMotionHandler());
        table.getSelectionModel().addListSelectionListener(this);
        // WHEN_IN_FOCUSED_WINDOW makes Ctrl+F (Cmd+F on macOS) search the history table from
        // anywhere in the window.
        InputMap input = getInputMap(WHEN_IN_FOCUSED_WINDOW);
        ActionMap actionMap = getActionMap();
        actionMap.put("search", new AbstractAction(){
            private static final long serialVersionUID = 0;
            @Override
            public void actionPerformed(ActionEvent e)
            {
                EditorSearchAction.ACTION.actionPerformed(new ActionEvent(historie.getTable(), 0, ""));
            }
        });
        input.put(KeyStroke.getKeyStroke(KeyEvent.VK_F, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()),
            "search");

        DataEditHandler aufDH = new DataEditHandler( getStartClass(), "BearbeitungData", null, false, this );
        aufDH.setCascadingExecution(false);
        setInternDataHandler(aufDH);
        // The field panel gets the handler only after setInternDataHandler, so it binds to this
        // handler.
        auftragsDaten.setFieldHandler( getInternDataHandler() );

        if (additionalFields != null)
        {
            // The four bundle fields move from the ticket panel into the additional fields layout.
            // Label components go in column 0 and value components in column 2, on rows 0, 2, 4
            // and 6.
            DbFieldValues[] moveFields = auftragsDaten.removeFields(new String[][]
            {
                TBLBUN_BUN1, TBLBUN_BUN2, TBLBUN_BUN3, TBLBUN_BUN4
            });
            for (int i = 0; i < moveFields.length; i++)
                moveFields[i].setVisible(true);
            additionalFields.add(moveFields[0].getLeftComponent(), "0,0");
            additionalFields.add(moveFields[0].getRightComponent(), "2,0");
            additionalFields.add(moveFields[1].getLeftComponent(), "0,2");
            additionalFields.add(moveFields[1].getRightComponent(), "2,2");
            additionalFields.add(moveFields[2].getLeftComponent(), "0,4");
            additionalFields.add(moveFields[2].getRightComponent(), "2,4");
            additionalFields.add(moveFields[3].getLeftComponent(), "0,6");
            additionalFields.add(moveFields[3].getRightComponent(), "2,6");
            for (int i = 0; i < 3; i++)
                getInternDataHandler().addValueField(additionalFields.getField(i));
        }
        itilField = getInternDataHandler().getField(TBLAUF_ITI);
        // Assumes the ITIL field's left component is a LayoutComponent. Any other type throws
        // ClassCastException here.
        itilShowBtn = ((LayoutComponent)itilField.getLeftComponent()).getButton();

        // The user data handler follows the ticket's user field. As a slave of the internal
        // handler, and as the user panel's dependent handler, it reloads the user tab when another
        // user is chosen.
        userData = new DataEditHandler( getStartClass(), "User_ID", TBLAUF_USER, false, this );
        userData.setUserDataFlag();
        userTab.setFieldHandler(userData);
        getInternDataHandler().addSlave(userData);
        // The cast through Object compiles whatever getField declares. It fails at runtime if the
        // user field is not a DbFieldPanelAdapter.
        DbFieldPanelAdapter panelAdapter = (DbFieldPanelAdapter)(Object)getField(TBLAUF_USER);
        panelAdapter.setDependentHandler(userData);
        DbFieldValuesUserSearchPanelController controller = (DbFieldValuesUserSearchPanelController)panelAdapter.getInternalController();
        // Creating a new user from the search panel is offered only with access to action -10.
        if (getStartClass().checkAktionAccess(-10))
            controller.setNewUserCreator(this);

        getStartClass().getMainTabPanel().addToTimeProcess(this);

        // Writes the default toolbar option only when the user has none, so a stored value is
        // kept.
        if (getStartClass().getUserOption("btool") == null)
            getStartClass().setUserOption("btool", "atctdtgthtifntktltmtntofptqt");
        checked = ResourceCache.getResourceImage("ticket_close_16.gif");

        add(pan, BorderLayout.CENTER);
    }

    @Override
    public String getCurrentUserDisplayName()
    {
        // Needs activeData and the user handler to be set; otherwise this throws
        // NullPointerException.
        return UtilityFunctions.getDisplayNameFor(activeData.getOwnerDisplayName(),
            userData.getField(TBLUSER_NACH).getStringValue(),
            userData.getField(TBLUSER_VOR).getStringValue());
    }

    /**
     * Callback for the TicketViewModelProvider interface. Returns the value of
     * the given TicketDbColumn for the active ticket.
     * @return the value of the given field or null if the field is not set
     * @throws NullPointerException
     *             if the dbColumName String[] is null
     */
    @Override
    public Object getFieldValue(String [] dbColumname)
    {
        // Workflow, inquiry text and user name are answered from the ticket data before the
        // generic field lookup. Columns without a field fall back to the addon values.
        if(TBLAUF_WORKFLOW[0].equalsIgnoreCase(dbColumname[0]) &&
            TBLAUF_WORKFLOW[1].equalsIgnoreCase(dbColumname[1]))
        {
            return new Integer(activeData.getWorkflowId());
        }
        if(TBLAUF_AUFTRAG[0].equals(dbColumname[0]) &&
            TBLAUF_AUFTRAG[1].equalsIgnoreCase(dbColumname[1]))
        {
            return new EditorText(activeData.getInquiryText(), activeData.isInquiryHtmlText());
        }
        if(TBLUSER_NAME[0].equals(dbColumname[0]) && TBLUSER_NAME[1].equals(dbColumname[1]))
        {
            if(activeData!= null)
            {
                Number num = (Number)getField(TBLAUF_USER).getValue();
                if(num == null) return null;
                // The user name comes from the cache by the user id in the ticket. It is null when
                // the ticket has no user.
                return cache.getUser(num.intValue()).getName();
            }
            return null;
        }
        DbFieldValues dbf = getField(dbColumname);
        if(dbf == null)
            return getAddonFieldValue(dbColumname);
        return dbf.getValue();
    }

    /**
     * Callback for the TicketViewModelProvider interface. Returns the field for the given table
     * and field name.
     * @return the field for the given db column or null if the field does not exists.
     * @throws NullPointerException if the dbColumName String[] is null
     */
    @Override
    public DbFieldValues getField(String[] name)
    {
        return getInternDataHandler().getField(name);
    }

    /**
     * Returns the collected field values (all changed and unchanged) values
     * @return a Properties object containing the key value pairs in the format
     * "tablename.columname" = value for all fields which can be fetched
     */
    @Override
    public Properties getAllFieldValues()
    {
        return getAllFieldValues(true);
    }

    /**
     * With displayValues true, each non-empty value of a known column passes through every custom
     * provider in list order. Each provider receives the previous provider's output. For example,
     * with providers A and B the stored value is B(A(raw)).
     */
    private Properties getAllFieldValues(boolean displayValues)
    {
        Properties props = new Properties();
        getInternDataHandler().fetchFieldValues(props);
        for(Object key:props.keySet())
        {
            int column = getColumnForName(key.toString());
            String value = props.getProperty(key.toString());
            if(displayValues && column > -1 && value != null && value.length() > 0)
            {
                for(TableColumnValueProvider provider:customValueProviders)
                {
                    value = provider.getValueAt(value, column).toString();
                    props.setProperty(key.toString(), value);
                }
            }
        }
        // A non-master ticket reports its master's id as the bundle id; a master reads BunID from
        // the result set. Any exception is logged, and the properties collected so far are still
        // returned.
        try
        {
            if ( !activeData.getTicketStateData().isMasterTicket() )
                props.setProperty ( "tblBuendel.BunID", String.valueOf ( this.activeData.getMasterId () ) );
            else props.setProperty("tblBuendel.BunID",
                getInternDataHandler().getResultSet().getString("BunID"));
            props.setProperty("aufidxxx",
                TicketIdFormatter.getTicketID(props.getProperty("tblBuendel.BunID")));
            Object userName = getFieldValue(TBLUSER_NAME);
            if(userName != null)
                props.setProperty("tblUser.Username", (String)userName);
        }
        catch(Exception ex)
        {
            HelpDeskClient.stacktraceOut(ex, "Auftragsbearbeitung", getStartClass());
        }
        return props;
    }

    @Override
    public boolean canHideField(DbFieldValues field)
    {
        // The subject field can never be hidden. Every other field can.
        if(field.isDbField(TBLAUF_SUBJ)) return false;
        return true;
    }

    /**
     * Flags the fields that are mandatory in mode 2. The resolution field is always flagged,
     * whatever the configuration says.
     */
    private void markMandatoryFields() {
        for (int i = 0; i < DB_MANDATORY_FIELD.length; i++) {
            DbFieldValues mandatoryField = getField(DB_MANDATORY_FIELD[i]);
            mandatoryField.setMandatoryFlag(isMandatoryField(i, 2));
        }
        getInternDataHandler().getField(TBLAUF_RES).setMandatoryFlag(true);
    }

    /**
     * Runs at most once per ticket while it is fully editable. It returns false only if the user
     * leaves required values missing. The checked flag is also set when no mandatory fields exist,
     * so later calls skip the check.
     */
    private boolean checkMandatoryFields(boolean saveChanges) {
        if(activeData.getTicketStateData().isFullEditable() &&
                                    !activeData.getTicketStateData().mandatoryFieldsChecked()) {
            if(hasMandatoryFields(2)) {
                ArrayList<DbFieldValues> problems = new ArrayList<DbFieldValues>();
                for (int i = 0; i < DB_MANDATORY_FIELD.length; i++) {
                    if (isMandatoryField(i, 2)) {
                        DbFieldValues mandatoryField = getField(DB_MANDATORY_FIELD[i]);
                        if (mandatoryField.hasInvalidValue()) {
                            problems.add(mandatoryField);
                        }
                    }
                }
                if(problems.size() > 0) {
                    MandatoryFieldPanel eingabeAuforderung = new MandatoryFieldPanel(getWindowReferenz() != null
                        ? getWindowReferenz() : getStartClass().getFrame(), this, problems, false);
                    if (!eingabeAuforderung.allValuesSet()) {
                        JOptionPane.showMessageDialog(this,
                                HelpDeskClient.getCombinedTranslation("msgUnvollstaendigAuf",
                                        activeData.getTicketId().toString()),
                                HelpDeskClient.getTranslation("msgUnvollstaendig"), JOptionPane.WARNING_MESSAGE);
                        return false;
                    }
                    // Saves only after the mandatory field panel has filled every value.
                    if (saveChanges) {
                        saveIntern(false, false, true);
                    }
                }
            }
            activeData.getTicketStateData().setMandatoryFieldsChecked(true);
        }
        return true;
    }

    /**
     * Returns true for non-mandatory fields and when no check has happened yet. For an edited
     * mandatory field it clears the checked flag if the value is invalid, forcing a recheck, and
     * returns whether the data really changed.
     */
    private boolean checkForMandatoryFieldChanges(DbFieldValues field) {
        if(activeData.getTicketStateData().isFullEditable() &&
                activeData.getTicketStateData().mandatoryFieldsChecked() &&
                hasMandatoryFields(2)) {
            for (int i = 0; i < DB_MANDATORY_FIELD.length; i++) {
                if (isMandatoryField(i, 2) &&
                        DB_MANDATORY_FIELD[i][1].equals(field.getColumnName()) &&
                        DB_MANDATORY_FIELD[i][0].equals(field.getTableName())) {
                    activeData.getTicketStateData().setMandatoryFieldsChecked(!field.hasInvalidValue());
                    return field.isDataChanged();
                }
            }
        }
        return true;
    }

    /**
     * Called when a field value has changed. Depending on the
     * changed DbFieldValues some actions in the dialog must be done.
     *  @param field field that has changed
     */
    @Override
    public void fieldValueChanged(Changeable field)
    {
        // Assumes the user field holds a non-null Number.
        if(field.isDbField(TBLAUF_USER))
        {
            UserModel user = cache.getUser(((Number)field.getValue()).intValue());
            ticketUserDataTab.setUserDisplayName(user);
        }
        // Test for mandatory field. If a mandatory field was changed recheck the
        // changed field
        if(!checkForMandatoryFieldChanges(field.getField())) return;

        // check for subject change
        if(field.isDbField(TBLAUF_SUBJ) && activeData.getTicketStateData().isFullEditable()) {
            activeData.getTicketStateData().setBasicDataChanged(true);
        }
        String dbTable = field.getTableName();
        // Edits to ticket or bundle columns are ignored when the ticket is not fully editable. The
        // controller can also veto a change. In both cases the save button state stays as it is.
        if ((!activeData.getTicketStateData().isFullEditable() && ("tblAuftraege"
            .equals(dbTable) || "tblBuendel".equals(dbTable)) || !controller.changeAccepted(activeData, field.getField())))
            return;
        setSaveButtonConfig();

        if (field.isDbField(TBLAUF_PRIO) || field.isDbField(TBLAUF_RES)
                || field.isDbField(TBLAUF_ITI) || field.isDbField(TBLAUF_KLA)
                || field.isDbField(TBLAUF_KATEG) || field.isDbField(TBLAUF_USER)
                || field.isDbField(TBLUSER_GEB) || field.isDbField(TBLUSER_BGR)
                || (getStartClass().getMainTabPanel().getFreeField() != null
                    && field.isDbField(getStartClass().getMainTabPanel().getFreeField()))
            )
        {
            if(field.isDbField(TBLAUF_KATEG))
                FieldUtilFunctions.checkResourceForCategory(field.getField(), getField(TBLAUF_RES));

            if(field.isDbField(TBLAUF_RES))
                ResMsgInputBox.checkForRessourceMessage((DataObject)field.getValue(), this);

            activeData.getTicketStateData().setBasicDataChanged(true);

            // The ITIL basic type counts as changed when element 1 of the selected ITIL entry
            // differs from element 1 of the loaded one. While it is changed, the ITIL main and
            // show buttons stay disabled.
            if(field.isDbField(TBLAUF_ITI))
            {
                DataObject aktItil = (DataObject)itilField.getValue();
                DataObject loadItil = cache.getData(7, false).getDao(activeData.getItilType().getItilId());
                activeData.getTicketStateData().setItilBasicTypeChanged(UtilFunctions.getSimpleInt(aktItil.getObjects()[1])
                        != UtilFunctions.getSimpleInt(loadItil.getObjects()[1]));
                if(itilMain != null)
                    itilMain.setEnabled(activeData.getTicketStateData().hasWriteAccess() && !activeData.getTicketStateData().isItilBasicTypeChanged());
                itilShowBtn.setEnabled(activeData.getTicketStateData().hasWriteAccess() && activeData.getNumberOfAccessibleItilRelations() > 0 &&
                    !activeData.getTicketStateData().isItilBasicTypeChanged());
            }

            // recalculate deadline if the prio or resource is changed
            if(getStartClass().isOptionSet(256) && (field.isDbField(TBLAUF_PRIO)
                    || field.isDbField(TBLAUF_RES)) ) {
                if(field.isDbField(TBLAUF_PRIO)) {
                    getInternDataHandler().getField(TBLAUF_DEADL).setInternValue(
                            getStartClass().getMainTabPanel().calculatDeadline(getInternDataHandler(),
                            getField(TBLAUF_RES),field.getField(),activeData.getDeadlineReferenzDate()), false);
                }
                else {
                    DbFieldValues prioField = getInternDataHandler().getField(TBLAUF_PRIO);
                    if(prioField.isValueChanged())  {
                        getInternDataHandler().getField(TBLAUF_DEADL).setInternValue(
                                getStartClass().getMainTabPanel().calculatDeadline(getInternDataHandler(),
                                field.getField(), prioField, activeData.getDeadlineReferenzDate()), false);
                    }
                }
            }
        }
    }

    /**
     * The divider position is stored in percent under BeSplit, default 60. Values outside 5..95
     * reset to 60%. For example, a stored 3 gives 0.03 and is replaced by 0.6.
     */
    private void configPreviewPanel(boolean visible)
    {
        if(visible)
        {
            if(!previewEditor.isVisible())
            {
                verticalSplit.setDividerSize(5);
                int currentVertical = getStartClass().getUserProfilInt("BeSplit", 60);
                double doubl = (double)currentVertical/100;
                if(doubl > .95 || doubl < .05)
                    doubl = .6;
                verticalSplit.setDividerLocation(doubl);
                getStartClass().setUserOption("BeSplitVis", "true");
            }
        }
        else
        {
            // Saves the divider only while it has a real position. A divider size of 0 then hides
            // the handle together with the preview.
            if(verticalSplit.getDividerLocation() > 0)
                saveDividerLocation();
            getStartClass().setUserOption("BeSplitVis", "false");
            verticalSplit.setDividerSize(0);
        }
        previewEditor.setVisible(visible);
    }

}
