package com.inet.helpdesk.plugins.process.server;

import com.inet.classloader.I18nMessages;
import com.inet.helpdesk.core.permissions.HdPermissions;
import com.inet.plugin.PluginEntryPoint;
import com.inet.helpdesk.plugin.extensionpoint.CachedDataFilterByIDExtension;
import com.inet.helpdesk.plugin.extensionpoint.DatabaseCustomIdMappingExtension;
import com.inet.helpdesk.plugin.extensionpoint.GlobalDataCacheExtension;
import com.inet.helpdesk.plugin.extensionpoint.MainMenuExtension;
import com.inet.helpdesk.plugin.extensionpoint.ReaStepGeneratorExtension;
import com.inet.helpdesk.plugin.extensionpoint.TicketDispatchingFieldExtension;
import com.inet.helpdesk.plugin.extensionpoint.TicketDispatchingGUIDataUpdateExtension;
import com.inet.helpdesk.plugin.extensionpoint.TicketDispatchingPresenterExtension;
import com.inet.helpdesk.plugin.extensionpoint.TicketDispatchingToolbarExtension;
import com.inet.helpdesk.plugin.extensionpoint.TicketDispatchingVetoableActionListenerExtension;
import com.inet.helpdesk.plugin.extensionpoint.TicketDispatchingVetoableChangeListenerExtension;
import com.inet.helpdesk.plugin.extensionpoint.TicketOverviewColumnExtension;
import com.inet.helpdesk.plugin.extensionpoint.TicketOverviewPresenterExtension;
import com.inet.helpdesk.plugin.extensionpoint.TicketProcessingFieldExtension;
import com.inet.helpdesk.plugin.extensionpoint.TicketProcessingGUIDataUpdateExtension;
import com.inet.helpdesk.plugin.extensionpoint.TicketProcessingPresenterExtension;
import com.inet.helpdesk.plugin.extensionpoint.TicketProcessingToolbarExtension;
import com.inet.helpdesk.plugin.extensionpoint.TicketProcessingVetoableActionListenerExtension;
import com.inet.helpdesk.plugin.extensionpoint.TicketProcessingVetoableChangeListenerExtension;
import com.inet.helpdesk.plugin.extensionpoint.UpdateCycleExtension;
import com.inet.helpdesk.shared.model.DataObjectDescription;
import com.inet.http.servlet.ClientLocale;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.plugin.client.ClientPlugin;
import com.inet.plugin.extensionpoint.abstracts.AbstractExtension;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import java.util.ArrayList;
import java.util.Locale;

public class ProcessEntryPoint implements PluginEntryPoint {

    private I18nMessages msg;

    public ProcessEntryPoint() {
        this.msg = new I18nMessages("com.inet.helpdesk.plugins.process.server.i18n.LanguageResources",
                ProcessEntryPoint.class);
    }

    @Override
    public ArrayList<ClientPlugin> getClientPlugins() {
        Locale locale = ClientLocale.getThreadLocale();

        // we need permissions
        UserAccount currentUserAccount = UserManager.getInstance().getCurrentUserAccount();
        if (currentUserAccount == null) {
            throw new IllegalStateException("Current user unknown!");
        }

        ArrayList<AbstractExtension> extensions = new ArrayList<>();

        boolean hasTemplatePermission = SystemPermissionChecker.hasAnyPermission(currentUserAccount,
                                         HdPermissions.TEMPLATE_DEFINITION);

        if (hasTemplatePermission) {
            addMainMenuItem(extensions, msg.getMsg(locale, "OpenProcessEditor"));
        }

        addApplyProcessButton(extensions, locale);
        addProcessField(extensions, locale, hasTemplatePermission);
        addDispatchField(extensions, locale, hasTemplatePermission);
        addTaskField(extensions, locale);
        addDispatchTaskField(extensions, locale);
        addTicketChangeListener(extensions);
        addTicketVetoableChangeListener(extensions);
        addTicketActionListener(extensions);
        addDefaultAction(extensions);

        // mapping of table column to the field
        extensions.add(new DatabaseCustomIdMappingExtension("process.dbmapping", "proid", "process.processfield")); // tblBuendel.ProID
        // to
        // process.processfield
        extensions.add(new DatabaseCustomIdMappingExtension("process.dbmapping", "task", "process.taskfield")); // tblBuendel.Task
        // to
        // process.taskfield

        extensions.add(new ReaStepGeneratorExtension("process.dbmapping", "com.inet.helpdesk.plugins.process.client.ProcessReaStepGenerator"));

        // new column
        extensions.add(new TicketOverviewColumnExtension("process.table.column",
                                                         "com.inet.helpdesk.plugins.process.client.ProcessTableColumn",
                                                         msg.getMsg(locale, "Process"),
                                                         null));

        // data cache
        extensions.add(new GlobalDataCacheExtension("process.datacache",
                                                    "com.inet.helpdesk.plugins.process.client.ProcessDataHandler"));
        extensions.add(new UpdateCycleExtension("process.cache", "com.inet.helpdesk.plugins.process.client.ProcessDataHandlerUpdater"));
        // update of GUI when data is available in cache
        extensions.add(new TicketProcessingGUIDataUpdateExtension("process.processing.guiupdate",
                                                                  "com.inet.helpdesk.plugins.process.client.ProcessGUIUpdater"));
        extensions.add(new TicketDispatchingGUIDataUpdateExtension("process.dispatching.guiupdate",
                                                                  "com.inet.helpdesk.plugins.process.client.ProcessGUIUpdater"));

        // create the client plugin
        ClientPlugin clientPlugin = new ClientPlugin("process", "com.inet.helpdesk.plugins.process", "client.jar", extensions);

        // create the client plugin's array
        ArrayList<ClientPlugin> result = new ArrayList<>();
        result.add(clientPlugin);

        return result;
    }

    /**
     * @param extensions list of the extensions
     * @param locale locale
     */
    private void addApplyProcessButton(ArrayList<AbstractExtension> extensions, Locale locale) {
        TicketProcessingToolbarExtension toolbarButton = new TicketProcessingToolbarExtension("process.processingtoolbar.setprocess", null, "process.applyToolbar",
                msg.getMsg(locale, "ApplyProcess"),
                "com/inet/helpdesk/plugins/process/server/images/processicon.png");
        toolbarButton.setActionListProviderClass(
                "com.inet.helpdesk.plugins.process.client.ProcessingAvailableProcessActionListProvider");
        toolbarButton.setKey('\u0002');
        extensions.add(toolbarButton);
        
        TicketDispatchingToolbarExtension toolbarDispButton = new TicketDispatchingToolbarExtension("process.processingtoolbar.setprocess", null, "process.applyToolbar",
                msg.getMsg(locale, "ApplyProcess"),
                "com/inet/helpdesk/plugins/process/server/images/processicon.png");
        toolbarDispButton.setActionListProviderClass(
                "com.inet.helpdesk.plugins.process.client.DispatchingAvailableProcessActionListProvider");
        toolbarDispButton.setKey('\u0002');
        extensions.add(toolbarDispButton);
    }


    /**
     * @param extensions list of the extensions
     */
    private void addDefaultAction(ArrayList<AbstractExtension> extensions) {
        // add a filter by ID to the cached data
        extensions.add(new  CachedDataFilterByIDExtension( "process.defaultaction",
                8,
                new int[] {-18, -19}));
    }



    /**
     * Adds the presenters that react to ticket selection changes
     *
     * @param extensions list of the extensions
     */
    protected void addTicketChangeListener(ArrayList<AbstractExtension> extensions) {

        extensions.add(new TicketProcessingPresenterExtension("process.ticketSelectionChangeListener",
                                                              "com.inet.helpdesk.plugins.process.client.ProcessDetailTicketPresenter"));
        extensions.add(new TicketDispatchingPresenterExtension("process.ticketSelectionChangeListener",
                                                               "com.inet.helpdesk.plugins.process.client.ProcessDetailTicketPresenter"));
        extensions.add(new TicketOverviewPresenterExtension("process.ticketSelectionChangeListener",
                                                            "com.inet.helpdesk.plugins.process.client.ProcessTicketPresenter"));
    }

    /**
     * Adds the listeners that check if field changes are allowed
     *
     * @param extensions list of the extensions
     */
    protected void addTicketVetoableChangeListener(ArrayList<AbstractExtension> extensions) {

        extensions.add(new TicketProcessingVetoableChangeListenerExtension("process.ticketValueChangeListener",
                                                                           "com.inet.helpdesk.plugins.process.client.ProcessTicketVetoableChangeListener"));
        extensions.add(new TicketDispatchingVetoableChangeListenerExtension("process.ticketValueChangeListener",
                                                                            "com.inet.helpdesk.plugins.process.client.ProcessTicketVetoableChangeListener"));
    }

    /**
     * Adds the vetoable listeners for ticket actions
     *
     * @param extensions list of the extensions
     */
    private void addTicketActionListener(ArrayList<AbstractExtension> extensions) {

        extensions.add(new TicketProcessingVetoableActionListenerExtension("process.ticketActionListener",
                "com.inet.helpdesk.plugins.process.client.ProcessingProcessTicketActionListener"));
        extensions.add(new TicketDispatchingVetoableActionListenerExtension("process.ticketActionListener",
                "com.inet.helpdesk.plugins.process.client.DispatchingProcessTicketActionListener"));
    }

    /**
     * Adds the definition of a Task Detail Field
     *
     * @param extensions list of the extensions
     * @param locale locale
     */
    protected void addTaskField(ArrayList<AbstractExtension> extensions, Locale locale) {

        TicketProcessingFieldExtension ticketProcessingFieldExtension = new TicketProcessingFieldExtension("process.taskfield",
                                                                                                            msg.getMsg(locale,
                                                                                                                       "Task"),
                                                                                                            "tblBuendel.Task",
                                                                                                            32,
                                                                                                            16);
        ticketProcessingFieldExtension.setCustomId("process.taskfield");

        // a button to click
        ticketProcessingFieldExtension.setTextButtonAction("com.inet.helpdesk.plugins.process.client.TaskTooltipDisplayAction");

        extensions.add(ticketProcessingFieldExtension);
    }

    /**
     * Adds the definition of a Process Detail Field
     *
     * @param extensions list of the extensions
     * @param locale locale
     * @param hasTemplatePermission true if the user has the template permission
     */
    protected void addProcessField(ArrayList<AbstractExtension> extensions, Locale locale,
            boolean hasTemplatePermission) {

        TicketProcessingFieldExtension ticketProcessingFieldExtension = new TicketProcessingFieldExtension("process.processfield",
                msg.getMsg(locale, "Process"),
                "tblBuendel.ProID", hasTemplatePermission ? 64
                        : 1, hasTemplatePermission ? 0 : 16);
        ticketProcessingFieldExtension.setCustomId("process.processfield");
        ticketProcessingFieldExtension.setEmptyValueAllowed(true);
        ticketProcessingFieldExtension.setDefaultDataObject(new DataObjectDescription(0, ""));

        ticketProcessingFieldExtension.setDataBuilderClass(
                "com.inet.helpdesk.plugins.process.client.ProcessFieldDataBuilder");
        extensions.add(ticketProcessingFieldExtension);
    }

    
    /**
     * Adds the definition of a Process Detail Field for the Dispatcher
     *
     * @param extensions list of the extensions
     * @param locale locale
     * @param hasTemplatePermission true if the user has the template permission
     */
    protected void addDispatchField(ArrayList<AbstractExtension> extensions, Locale locale,
            boolean hasTemplatePermission) {
        TicketDispatchingFieldExtension ticketDispatchFieldExtension = new TicketDispatchingFieldExtension(
                "process.processfield", msg.getMsg(locale, "Process"), "tblBuendel.ProID", hasTemplatePermission ? 64
                : 1, hasTemplatePermission ? 0 : 16);
        ticketDispatchFieldExtension.setCustomId("process.processfield");
        ticketDispatchFieldExtension.setEmptyValueAllowed(true);
        ticketDispatchFieldExtension.setDefaultDataObject(new DataObjectDescription(0, ""));

        ticketDispatchFieldExtension.setDataBuilderClass(
                "com.inet.helpdesk.plugins.process.client.ProcessFieldDataBuilder");
        extensions.add(ticketDispatchFieldExtension);
    }

    /**
     * Adds the definition of a Task Detail Field for the Dispatcher
     *
     * @param extensions list of the extensions
     * @param locale locale
     */
    protected void addDispatchTaskField(ArrayList<AbstractExtension> extensions, Locale locale) {

        TicketDispatchingFieldExtension ticketDispatchFieldExtension = new TicketDispatchingFieldExtension("process.taskfield",
                msg.getMsg(locale, "Task"), "tblBuendel.Task",
                32, 16);
        ticketDispatchFieldExtension.setCustomId("process.taskfield");
        ticketDispatchFieldExtension.setCustomId("process.taskfield");

        // a button to click
        ticketDispatchFieldExtension.setTextButtonAction("com.inet.helpdesk.plugins.process.client.TaskTooltipDisplayAction");

        extensions.add(ticketDispatchFieldExtension);
    }
    
    /**
     * Adds the main menu item that brings up the Prozess Editor
     *
     * @param extensions list of the extensions
     * @param actionName text and tooltip of the menu item
     */
    protected void addMainMenuItem(ArrayList<AbstractExtension> extensions, String actionName) {
        // new action
        MainMenuExtension mainMenuExtension = new MainMenuExtension("process.mainMenuItem",
                                                                    "com.inet.helpdesk.plugins.process.client.ProcessAction",
                                                                    actionName,
                                                                    "prozesseditor_16.png");
        mainMenuExtension.setGroup("GROUP_TEMPLATE");
        mainMenuExtension.setToolTip(actionName);
        extensions.add(mainMenuExtension);

    }

}
