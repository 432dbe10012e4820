/*
 * Wires the per-ticket CC recipients feature into the helpdesk server. registerExtension registers
 * this object as a connection listener and registers the client entry point, the email receiver
 * adder, the field removers and the database field provider. init then builds the database
 * accessor and gives the user data connector to the provider created during registration. On each
 * new connection, connectionCreated asks the accessor to rename the field if it still has its
 * initial name. The calls must come in that order: registerExtension before init, and init before
 * the first connection event.
 */
package com.inet.helpdesk.plugins.addtocc.server;

import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.core.data.ConnectionCreationListener;
import com.inet.helpdesk.core.data.ConnectionFactory;
import com.inet.helpdesk.core.data.UserDataConnector;
import com.inet.helpdesk.core.model.ticket.EmailReceiverAdder;
import com.inet.helpdesk.core.model.ticket.FormFieldsProvider;
import com.inet.helpdesk.core.model.ticket.HtmlClientFormFieldsProvider;
import com.inet.helpdesk.core.model.ticket.TableColumnDatabaseFieldModificationProvider;
import com.inet.helpdesk.core.model.ticket.TicketFieldRemover;
import com.inet.plugin.PluginEntryPoint;
import com.inet.plugin.PluginInfo;
import com.inet.plugin.ServerPlugin;
import com.inet.plugin.ServerPluginManager;

import java.io.IOException;

/**
 * The ServerPlugin for this Plugin. It registers the plugin extensions.
 */
@PluginInfo(id = "addrecipientstocc", requiredServerVersion = 1, dependencies = "helpdesk", description = "Enables the ability to set email addresses "
        + "to automatically be set as CC on emails, per ticket. " + "Extra Field 4 is used for this.", description_de = "Ermöglicht das Setzen von "
                + "Email-Adressen pro Ticket, die bei Emails zum Ticket CC't werden sollen. Hierfür wird Freifeld 4 benutzt.", //
        packages = "com.inet.helpdesk.plugins.addtocc.server.api;com.inet.helpdesk.plugins.addtocc.shared", //
        group = "helpdesk", //
        flags = "optional", //
        version = "8.3", //
        icon = "com/inet/helpdesk/plugins/addtocc/server/images/add_to_cc_48.png")
public class AddRecipientsToCCServerPlugin implements ServerPlugin, ConnectionCreationListener {

    /*
     * Keep a reference, so the user data connector can be set in init.
     */
    private AddToCCDatabaseFieldProvider databaseFieldProvider;

    /**
     * Assigned in init and used by connectionCreated, so a connection event before init would find
     * it unset.
     */
    private AddToCCDBAccessor db;

    @Override
    public void init(ServerPluginManager spm) {
        ConnectionFactory connFactory = spm.getSingleInstance(ConnectionFactory.class);
        db = new AddToCCDBAccessor(connFactory);

        // Depends on registerExtension having already created databaseFieldProvider, because the
        // connector is injected only through this setter and not at construction.
        databaseFieldProvider.setUserDataConnector(spm.getSingleInstance(UserDataConnector.class));
    }

    @Override
    public void registerExtension(ServerPluginManager spm) {

        // Listen for new connections.
        spm.register(ConnectionCreationListener.class, this);

        // Hands the server the client-side extensions of this plugin.
        spm.register(PluginEntryPoint.class, new AddToCCEntryPoint());

        // Add additional email receivers.
        spm.register(EmailReceiverAdder.class, new EmailReceiverAdderImpl());

        // Remove fields that the user is not allowed to see/edit.
        spm.register(FormFieldsProvider.class, new AddToCCFormFieldsRemover());
        spm.register(TicketFieldRemover.class, new AddToCCTicketFieldRemover());

        // Remove the custom field in the webclient:
        spm.register(HtmlClientFormFieldsProvider.class, new AddToCCHtmlFormFieldsRemover());

        // Kept in a field rather than registered inline, so that init can later set its user data
        // connector through this reference.
        databaseFieldProvider = new AddToCCDatabaseFieldProvider();

        // Convert the Display String in Tickethits and Values in a ticket.
        spm.register(TableColumnDatabaseFieldModificationProvider.class, databaseFieldProvider);
    }

    /**
     * Nothing is rebuilt on restart or reset; the accessor and provider keep what init set.
     */
    @Override
    public void restart() {

    }

    @Override
    public void reset() {

    }

    @Override
    public void connectionCreated() {
        try {
            db.changeFieldNameIfNeeded();
        } catch (IOException e) {
            // The failure is only logged, so the listener returns normally even when the rename
            // fails.
            HDLogger.error(e);
        }
    }
}
