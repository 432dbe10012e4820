package com.inet.helpdesk.plugin.process;

import com.inet.classloader.I18nMessages;
import com.inet.helpdesk.core.permissions.HdPermissions;
import com.inet.helpdesk.plugin.HelpdeskServerPlugin;
import com.inet.plugin.PluginEntryPoint;
import com.inet.helpdesk.plugin.extensionpoint.CachedDataFilterByIDExtension;
import com.inet.helpdesk.plugin.extensionpoint.GlobalDataCacheExtension;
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
import java.util.List;
import java.util.Locale;

/**
 * Entry point that provides the client extensions of the process plugin.
 */
public class OldProcessEntryPoint implements PluginEntryPoint{
    /**
     * Identifiers and flag values shared with the client side of the process plugin.
     */
    public interface Constants
    {
        /* Task customId. */
        String TASK_FIELD_CUSTOM_ID = "process.taskfield";
        /* Process field custom id. */
        String PROCESS_FIELD_CUSTOM_ID = "process.processfield";
        /**
         * Core resource extension point id.
         */
        String CORE_RESOURCE = "tblAuftraege.ResID";
        /**
         * Core database field itl id extension point id.
         */
        String CORE_ITIL = "tblAuftraege.ItiID";
        /* Apply process custom id. */
        String APPLY_PROCESS_CUSTOM_ID = "process.applyToolbar";

        /**
         * Processing Action id for an action to change the task of a ticket.
         */
        int TASK_CHANGE_ACTION = -18;

        /**
         * Processing Action id for an action to change the process field of a ticket.
         */
        int PROCESS_CHANGE_ACTION = -19;

        /**
         * Flags for text field component
         */
        int COMPONENT_TYPE_TEXTFIELD = 0x0001;
        /**
         * Flags for text area component with label
         */
        int COMPONENT_TYPE_TEXTAREA = 0x0002;
        /**
         * Flags for text area component without label
         */
        int COMPONENT_TYPE_TEXTAREA_WITHOUT_LABEL = 0x0004;
        /**
         * Flags for combo box component
         */
        int COMPONENT_TYPE_COMBOBOX = 0x0008;
        /**
         * Flags for check box component
         */
        int COMPONENT_TYPE_CHECKBOX = 0x0010;
        /**
         * Flags for text field component with button
         */
        int COMPONENT_TYPE_TEXT_BUTTON_FIELD = 0x0020;
        /**
         * Flags for the dropdown  component
         */
        int COMPONENT_TYPE_DROPDOWN_FIELD = 0x0040;
        /**
         * Flags for the checkbox without text
         */
        int COMPONENT_TYPE_CHECKBOX_WITHOUT_TEXT = 0x0080;
        /**
         * Flags for the label or description
         */
        int COMPONENT_TYPE_LABEL_BUTTON = 0x100;
        /**
         * Flags for the label or description
         */
        int COMPONENT_TYPE_LABEL_IMAGE = 0x0200;
        /**
         * Flags for the radio button componentn
         */
        int COMPONENT_TYPE_RADIO_BUTTON = 0x0400;
        /**
         * State flags for no restrictions
         */
        int COMPONENT_STATE_NO_RESTRICTIONS = 0x0000;
        /**
         * State flags for disable the component temporary
         */
        int COMPONENT_STATE_TEMP_DISABLED = 0x0001;
        /**
         * State flags for disable the component permanent
         */
        int COMPONENT_STATE_DISABLED = 0x0002;
        /**
         * State flags for the component that could not be edited by user but get value from the script
         */
        int COMPONENT_STATE_NOT_EDITABLE = 0x0010;
        /**
         * State flags with no user editable field
         */
        int COMPONENT_STATE_NOTHING_EDITABLE = 0x0020;

        /**
         * an list of always allowed action in the processing and dispatching
         */
        List<Integer> ALWAYS_ALLOWED_ACTIONS = new ArrayList<Integer>()
        {
            {
                // Built with double-brace initialization, which creates an anonymous mutable
                // ArrayList shared by every user of this constant. It includes TASK_CHANGE_ACTION
                // (-18) and PROCESS_CHANGE_ACTION (-19).
                add( -12 );
                add( 7 );
                add( -2 );
                add( -31 );
                add( -10 );
                add( -30 );
                add( -29 );
                add( -28 );
                add( -27 );
                add( -26 );
                add( -18 );
                add( -19 );
                add( -21 );
                add( -6 );
                add( -14 );
                add( -5 );
                add( -22 );
                add( -9 );
                add( -23 );
                add( -11 );
                add( 6 );
                add( -16 );
                add( -25 );
                add( -24 );
                add( -13 );
            }
        };


        /** value concerning the difference of the group and next task action e.g. GROUP_ACTION +ACTION_NEXT_TASK_MODIFIER */
        int ACTION_NEXT_TASK_MODIFIER = 1000;
    }

    /**
     * All labels in this entry point come from the server plugin's message bundle.
     */
    private I18nMessages msg = HelpdeskServerPlugin.MSG_SERVER;

    /**
     * Create the main plugin including the root extension.
     *
     * @return the plugin information
     */
    @Override
    public ArrayList<ClientPlugin> getClientPlugins()
    {
        // Labels are resolved in the calling thread's client locale.
        Locale locale = ClientLocale.getThreadLocale();
        UserAccount currentUserAccount = UserManager.getInstance().getCurrentUserAccount();

        // Every extension built here is per user, so a request without a current user fails
        // instead of returning an empty plugin.
        if( currentUserAccount == null )
        {
            throw new IllegalStateException( "Current user unknown!" );
        }

        // Extensions are collected in the order they are added, and the whole list is handed to
        // the single ClientPlugin below.
        ArrayList<AbstractExtension> extensions = new ArrayList<>();

        SystemPermissionChecker.hasAnyPermission( currentUserAccount, HdPermissions.TEMPLATE_DEFINITION );

        addProcessField( extensions, locale );

        addDispatchField( extensions, locale );

        addApplyProcessButton( extensions, locale );

        addTaskField( extensions, locale );

        addDispatchTaskField( extensions, locale );

        // add ticketSelectionChangeListener
        addTicketChangeListener( extensions );

        //add ticketValueChangeListener
        addTicketVetoableChangeListener( extensions );

        // add ticketActionListener
        addTicketActionListener( extensions );

        addDefaultAction( extensions );

        // Client classes are referenced as strings in this and the following extensions. Renaming
        // a client class is not caught by the compiler, and the name must match exactly.
        extensions.add( new ReaStepGeneratorExtension( "process.dbmapping",
                                                       "com.inet.helpdesk.plugins.process.client.ProcessReaStepGenerator" ) );

        extensions.add( new TicketOverviewColumnExtension( "process.table.column",
                                                           "com.inet.helpdesk.plugins.process.client.ProcessTableColumn",
                                                           msg.getMsg( locale, "Process" ), null ) );
        // add GlobalDataCache
        extensions.add( new GlobalDataCacheExtension( "process.datacache",
                                                      "com.inet.helpdesk.plugins.process.client.ProcessDataHandler" ) );

        // add process UpdateCycle
        extensions.add( new UpdateCycleExtension( "process.cache",
                                                  "com.inet.helpdesk.plugins.process.client" +
                                                          ".ProcessDataHandlerUpdater" ) );

        //ticketProcessingGUIDataUpdate
        extensions.add( new TicketProcessingGUIDataUpdateExtension( "process.processing.guiupdate",
                                                                    "com.inet.helpdesk.plugins.process.client" +
                                                                            ".ProcessGUIUpdater" ) );
        //ticketDispatchGUIDataUpdate
        extensions.add( new TicketDispatchingGUIDataUpdateExtension( "process.dispatching.guiupdate",
                                                                     "com.inet.helpdesk.plugins.process.client" +
                                                                             ".ProcessGUIUpdater" ) );


        // One plugin named "process" carries all the extensions collected above.
        ClientPlugin clientPlugin = new ClientPlugin( "process", "com.inet.helpdesk.plugins.process", null, extensions );

        ArrayList<ClientPlugin> result = new ArrayList<>();
        result.add( clientPlugin );

        return result;
    }

    /**
     * Add the extension to the underlying model.
     *
     * @param extensions the model to add the extension.
     * @param locale     the locale of the client if language specific texts should be added.
     */
    private void addApplyProcessButton(ArrayList<AbstractExtension> extensions, Locale locale )
    {
        // The processing button gets its action list provider through a setter, while the
        // dispatching button takes it in its constructor. Both share the extension id, the custom
        // id, the label, the icon and the key value.
        TicketProcessingToolbarExtension toolbarButton = new TicketProcessingToolbarExtension( "process.processingtoolbar.setprocess",
                                                                                               null,
                                                                                               Constants.APPLY_PROCESS_CUSTOM_ID,
                                                                                               msg.getMsg( locale,
                                                                                                           "ApplyProcess" ),
                                                                                               "processicon.png" );
        toolbarButton.setActionListProviderClass( "com.inet.helpdesk.plugins.process.client.ProcessingAvailableProcessActionListProvider" );
        toolbarButton.setKey( (char)2 );
        extensions.add( toolbarButton );

        TicketDispatchingToolbarExtension toolbarDispButton = new TicketDispatchingToolbarExtension( "process.processingtoolbar.setprocess",
                                                                                                     "com.inet.helpdesk.plugins.process.client.DispatchingAvailableProcessActionListProvider",
                                                                                                     Constants.APPLY_PROCESS_CUSTOM_ID,
                                                                                                     msg.getMsg( locale,
                                                                                                                 "ApplyProcess" ),
                                                                                                     "processicon.png" );
        // Only the dispatching button sets an explicit action command.
        toolbarDispButton.setActionCommand( "dispatchingSetProcess" );
        toolbarDispButton.setKey( (char)2 );
        extensions.add( toolbarDispButton );
    }

    /**
     * Registers a filter keyed to the task-change and process-change action ids declared in
     * Constants.
     */
    private void addDefaultAction(ArrayList<AbstractExtension> extensions )
    {
        // add process defaultaction
        extensions.add( new CachedDataFilterByIDExtension( "process.defaultaction", 8,
                                                           new int[]{ Constants.TASK_CHANGE_ACTION,
                                                                      Constants.PROCESS_CHANGE_ACTION } ) );
    }

    /**
     * add ticketSelectionChangeListener
     *
     * @param extensions the model to add the extension.
     */
    protected void addTicketChangeListener(ArrayList<AbstractExtension> extensions )
    {
        // All three views share one extension id. Processing and dispatching use the same detail
        // presenter; the overview uses its own presenter class.
        extensions.add( new TicketProcessingPresenterExtension( "process.ticketSelectionChangeListener",
                                                                "com.inet.helpdesk.plugins.process.client" +
                                                                        ".ProcessDetailTicketPresenter" ) );

        extensions.add( new TicketDispatchingPresenterExtension( "process.ticketSelectionChangeListener",
                                                                 "com.inet.helpdesk.plugins.process.client" +
                                                                         ".ProcessDetailTicketPresenter" ) );

        extensions.add( new TicketOverviewPresenterExtension( "process.ticketSelectionChangeListener",
                                                              "com.inet.helpdesk.plugins.process.client" +
                                                                      ".ProcessTicketPresenter" ) );
    }

    /**
     * add ticketValueChangeListener
     *
     * @param extensions the model to add the extension.
     */
    protected void addTicketVetoableChangeListener(ArrayList<AbstractExtension> extensions )
    {
        // The same vetoable change listener class serves both the processing and dispatching
        // views.
        extensions.add( new TicketProcessingVetoableChangeListenerExtension( "process.ticketValueChangeListener",
                                                                             "com.inet.helpdesk.plugins.process.client" +
                                                                                     ".ProcessTicketVetoableChangeListener" ) );

        extensions.add( new TicketDispatchingVetoableChangeListenerExtension( "process.ticketValueChangeListener",
                                                                              "com.inet.helpdesk.plugins.process.client" +
                                                                                      ".ProcessTicketVetoableChangeListener" ) );
    }

    /**
     * add Listener
     *
     * @param extensions the model to add the extension.
     */
    private void addTicketActionListener(ArrayList<AbstractExtension> extensions )
    {
        // Unlike the change listeners, processing and dispatching each have their own action
        // listener class.
        extensions.add( new TicketProcessingVetoableActionListenerExtension( "process.ticketActionListener",
                                                                             "com.inet.helpdesk.plugins.process.client" +
                                                                                     ".ProcessingProcessTicketActionListener" ) );

        extensions.add( new TicketDispatchingVetoableActionListenerExtension( "process.ticketActionListener",
                                                                              "com.inet.helpdesk.plugins.process.client" +
                                                                                      ".DispatchingProcessTicketActionListener" ) );
    }

    /**
     * Create a TaskField for the processing view.
     *
     * @param locale     the locale of the client if language specific texts should be added.
     * @param extensions the model to add the extension.
     */
    protected void addTaskField(ArrayList<AbstractExtension> extensions, Locale locale )
    {
        // The task field is a text field with a button, marked not editable by the user; the
        // button opens a tooltip action.
        TicketProcessingFieldExtension ticketProcessingFieldExtension =
                new TicketProcessingFieldExtension( Constants.TASK_FIELD_CUSTOM_ID, msg.getMsg( locale, "Task" ),
                                                    "Task",
                                                    Constants.COMPONENT_TYPE_TEXT_BUTTON_FIELD,
                                                    Constants.COMPONENT_STATE_NOT_EDITABLE );

        // Repeats the id passed to the constructor; keep the two equal when changing either.
        ticketProcessingFieldExtension.setCustomId( Constants.TASK_FIELD_CUSTOM_ID );

        ticketProcessingFieldExtension.setTextButtonAction(
                "com.inet.helpdesk.plugins.process.client.TaskTooltipDisplayAction" );

        extensions.add( ticketProcessingFieldExtension );
    }

    /**
     * Creates a ProcessField for the processing view.
     *
     * @param locale     the locale of the client if language specific texts should be added.
     * @param extensions the model to add the extension.
     */
    protected void addProcessField(ArrayList<AbstractExtension> extensions, Locale locale )
    {
        // Process selection is a dropdown with no state restrictions.
        TicketProcessingFieldExtension ticketProcessingFieldExtension =
                new TicketProcessingFieldExtension( Constants.PROCESS_FIELD_CUSTOM_ID, msg.getMsg( locale, "Process" ),
                                                    "ProID",
                                                    Constants.COMPONENT_TYPE_DROPDOWN_FIELD,
                                                    Constants.COMPONENT_STATE_NO_RESTRICTIONS );
        ticketProcessingFieldExtension.setCustomId( Constants.PROCESS_FIELD_CUSTOM_ID );
        // An empty selection is allowed, and the default entry has id 0 and an empty name.
        ticketProcessingFieldExtension.setEmptyValueAllowed( true );
        ticketProcessingFieldExtension.setDefaultDataObject(
                new DataObjectDescription( 0, "" ) );
        // The dropdown options are fetched through this RPC command, written as "<server
        // class>/<method>".
        ticketProcessingFieldExtension.setRpcCommand( "com.inet.helpdesk.plugins.ticketprocess.server.plugin.process" +
                                                              ".DBAccessor/getIdNamePairs" );

        extensions.add( ticketProcessingFieldExtension );
    }

    /**
     * Creates a ProcessField for the dispatch view.
     *
     * @param locale     the locale of the client if language specific texts should be added.
     * @param extensions the model to add the extension.
     */
    protected void addDispatchField(ArrayList<AbstractExtension> extensions, Locale locale )
    {
        // Mirrors the processing-view process field with the same id, column, options source and
        // empty default.
        TicketDispatchingFieldExtension ticketDispatchFieldExtension =
                new TicketDispatchingFieldExtension( Constants.PROCESS_FIELD_CUSTOM_ID,
                                                     msg.getMsg( locale, "Process" ), "ProID",
                                                     Constants.COMPONENT_TYPE_DROPDOWN_FIELD,
                                                     Constants.COMPONENT_STATE_NO_RESTRICTIONS );
        ticketDispatchFieldExtension.setCustomId( Constants.PROCESS_FIELD_CUSTOM_ID );
        ticketDispatchFieldExtension.setEmptyValueAllowed( true );
        ticketDispatchFieldExtension.setDefaultDataObject(
                new DataObjectDescription( 0, "" ) );
        ticketDispatchFieldExtension.setRpcCommand( "com.inet.helpdesk.plugins.ticketprocess.server.plugin.process" +
                                                            ".DBAccessor/getIdNamePairs" );

        extensions.add( ticketDispatchFieldExtension );
    }

    /**
     * Create a TaskField for the dispatch view.
     *
     * @param locale     the locale of the client.
     * @param extensions the model to add the extension.
     */
    protected void addDispatchTaskField(ArrayList<AbstractExtension> extensions, Locale locale )
    {
        // Mirrors the processing-view task field: not user-editable, with the same tooltip button
        // action.
        TicketDispatchingFieldExtension ticketDispatchFieldExtension =
                new TicketDispatchingFieldExtension( Constants.TASK_FIELD_CUSTOM_ID, msg.getMsg( locale, "Task" ),
                                                     "Task",
                                                     Constants.COMPONENT_TYPE_TEXT_BUTTON_FIELD,
                                                     Constants.COMPONENT_STATE_NOT_EDITABLE );
        ticketDispatchFieldExtension.setCustomId( Constants.TASK_FIELD_CUSTOM_ID );

        ticketDispatchFieldExtension.setTextButtonAction(
                "com.inet.helpdesk.plugins.process.client.TaskTooltipDisplayAction" );
        extensions.add( ticketDispatchFieldExtension );
    }

}
