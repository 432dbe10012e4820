/*
 * Wires the process plugin into the helpdesk server. registerExtension builds one
 * ProcessPacketHandler and one UpdateController, then registers them with the ServerPluginManager
 * under their extension-point classes, along with the process ticket fields, filters, action
 * extension factories, field definitions and two subview groupings. The one handler is shared by
 * the action and permission filters, the process action factory, the process id field definition
 * and both groupings. It serves both as the RPC packet handler and as the DBAccessor they query.
 * init must run after registerExtension, because it gives the ConnectionFactory to the handler
 * created there; reset and restart do nothing.
 */
package com.inet.helpdesk.plugins.process.server;

import com.inet.classloader.I18nMessages;
import com.inet.helpdesk.core.data.ConnectionFactory;
import com.inet.helpdesk.core.data.ReactivationListener;
import com.inet.helpdesk.core.model.ticket.TicketActionFilter;
import com.inet.helpdesk.core.model.ticket.TicketPermissionFilter;
import com.inet.helpdesk.core.servlets.rpc.PacketHandler;
import com.inet.helpdesk.core.ticketmanager.extension.CreateTicketExtensionFactory;
import com.inet.helpdesk.core.ticketmanager.extension.TicketActionExtensionFactory;
import com.inet.helpdesk.core.ticketmanager.extension.UpdateTicketDataExtension;
import com.inet.helpdesk.core.ticketmanager.model.tickets.TicketAttribute;
import com.inet.helpdesk.core.ticketmanager.model.tickets.TicketField;
import com.inet.helpdesk.core.ticketmanager.ui.model.TicketFieldDefinition;
import com.inet.helpdesk.core.ticketview.SubViewGroupingDefinition;
import com.inet.plugin.PluginEntryPoint;
import com.inet.helpdesk.plugins.process.DBAccessor;
import com.inet.helpdesk.plugins.process.server.extensions.ProcessAuthorizeExtensionFactory;
import com.inet.helpdesk.plugins.process.server.extensions.ProcessReactivateTicketActionExtensionFactory;
import com.inet.helpdesk.plugins.process.server.extensions.ProcessTicketActionExtensionFactory;
import com.inet.helpdesk.plugins.process.server.extensions.ProcessUpdateTicketDataExtension;
import com.inet.helpdesk.plugins.process.server.fields.TicketAttributeProcessStartDate;
import com.inet.helpdesk.plugins.process.server.fields.TicketFieldDefinitionProcessId;
import com.inet.helpdesk.plugins.process.server.fields.TicketFieldDefinitionProcessTask;
import com.inet.helpdesk.plugins.process.server.fields.TicketFieldProcessId;
import com.inet.helpdesk.plugins.process.server.fields.TicketFieldProcessTask;
import com.inet.plugin.PluginInfo;
import com.inet.plugin.PluginUpdateCallback;
import com.inet.plugin.ServerPlugin;
import com.inet.plugin.ServerPluginManager;

/**
 * Process Manager Entry Point.
 */
@PluginInfo(id = "process", //
        dependencies = "helpdesk", //
        packages = "com.inet.helpdesk.plugins.process", //
        group = "tickets", //
        version = "22.4.265", //
        icon = "com/inet/helpdesk/plugins/process/server/images/process_manager_48.png")
public class ProcessServerPlugin implements ServerPlugin {

    /**
     * The messages.
     */
    public static final I18nMessages MSG =
            new I18nMessages("com.inet.helpdesk.plugins.process.server.i18n.LanguageResources", ProcessEntryPoint.class);

    /**
     * The process ID field
     */
    public static final TicketFieldProcessId FIELD_PROCESS_ID = new TicketFieldProcessId();

    /**
     * The task name field
     */
    public static final TicketFieldProcessTask FIELD_PROCESS_TASK = new TicketFieldProcessTask();

    /**
     * Process start date ticket attribute.
     */
    public static final TicketAttributeProcessStartDate ATTRIBUTE_PROCESS_START_DATE =
            new TicketAttributeProcessStartDate();

    /**
     * Assigned in registerExtension and used again in init; it is null until registerExtension has
     * run, so calling init first would fail on the handler call.
     */
    private ProcessPacketHandler handler;

    private ProcessTicketActionFilter actionFilter;

    /**
     * Creates and registers the plugin extensions.
     */
    @Override
    public void registerExtension(ServerPluginManager serverPluginManager) {
        // These static field and attribute instances are the same objects other classes read, for
        // example ProcessSubViewGrouping takes its display name from the label of
        // FIELD_PROCESS_ID.
        serverPluginManager.register(TicketField.class, FIELD_PROCESS_ID);
        serverPluginManager.register(TicketField.class, FIELD_PROCESS_TASK);
        serverPluginManager.register(TicketAttribute.class, ATTRIBUTE_PROCESS_START_DATE);
        // One UpdateController has two roles: the handler receives it, and it is registered below
        // as the PluginUpdateCallback, so the version it counts is the one clients compare against
        // under the "process" request key.
        UpdateController versionController = new UpdateController();

        handler = new ProcessPacketHandler(versionController);
        serverPluginManager.register(PacketHandler.class, handler);

        // The same handler instance is registered a second time as the DBAccessor, so process
        // lookups by other extensions go through the object that also answers RPC packets.
        serverPluginManager.register(DBAccessor.class, handler);
        serverPluginManager.register(PluginEntryPoint.class, new ProcessEntryPoint());

        // Filters built on the handler look up the ticket's current process and task through it on
        // every filter call.
        actionFilter = new ProcessTicketActionFilter(handler);
        serverPluginManager.register(TicketActionFilter.class, actionFilter);

        serverPluginManager.register(TicketPermissionFilter.class, new ProcessTicketPermissionFilter(handler));
        serverPluginManager.register(ReactivationListener.class, new ProcessReactivationListener());
        serverPluginManager.register(PluginUpdateCallback.class, versionController);

        // Three factories share one extension point; only the first needs the handler, the
        // reactivate and authorize factories are built without it.
        serverPluginManager.register(TicketActionExtensionFactory.class,
                new ProcessTicketActionExtensionFactory(handler));
        serverPluginManager.register(TicketActionExtensionFactory.class,
                new ProcessReactivateTicketActionExtensionFactory());
        serverPluginManager.register(TicketActionExtensionFactory.class,
                new ProcessAuthorizeExtensionFactory());

        // The numbers 265 and 266 are passed through unchanged to the field definitions; only the
        // process id definition also gets the handler.
        serverPluginManager.register(TicketFieldDefinition.class, new TicketFieldDefinitionProcessId(handler, 265));
        serverPluginManager.register(TicketFieldDefinition.class, new TicketFieldDefinitionProcessTask(266));
        // Two separate ProcessUpdateTicketDataExtension objects are created, one for ticket
        // updates and one for ticket creation, so they share no instance fields.
        serverPluginManager.register(UpdateTicketDataExtension.class, new ProcessUpdateTicketDataExtension());
        serverPluginManager.register(CreateTicketExtensionFactory.class, new ProcessUpdateTicketDataExtension());
        // Both groupings get the handler; ProcessSubViewGrouping reads the list of processes from
        // it when building the view tree.
        serverPluginManager.register(SubViewGroupingDefinition.class, new TaskSubViewGrouping(handler));
        serverPluginManager.register(SubViewGroupingDefinition.class, new ProcessSubViewGrouping(handler));
    }


    @Override
    public void init(ServerPluginManager serverPluginManager) {
        // Gives the server's single ConnectionFactory to the handler created during registration;
        // the handler must exist by now, which the order registerExtension then init ensures.
        ConnectionFactory connFactory = serverPluginManager.getSingleInstance(ConnectionFactory.class);
        handler.init(connFactory);
    }

    /**
     * reset and restart are both empty, so the registered handler, filters and controller keep
     * whatever state they hold across these calls.
     */
    @Override
    public void reset() {
    }

    @Override
    public void restart() {
    }
}
