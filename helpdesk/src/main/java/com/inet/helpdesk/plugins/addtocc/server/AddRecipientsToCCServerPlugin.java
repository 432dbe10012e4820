/*
 * Registers this plugin's extensions with the server plugin manager, then in init creates the
 * database accessor and passes the user data connector to the field provider. The calls must come
 * in that order: init uses the field provider that only registerExtension creates, and
 * connectionCreated uses the accessor that only init creates. Once a database connection is
 * created, the plugin asks the accessor to rename the ticket field if it still has its old default
 * name.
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
 * Plugin main class
 */
@PluginInfo( id = "addrecipientstocc",
              dependencies = "helpdesk",
              packages = "com.inet.helpdesk.plugins.addtocc.server.api;com.inet.helpdesk.plugins.addtocc.shared",
              group = "tickets",
              flags = "optional",
              version = "23.10.422",
              icon = "com/inet/helpdesk/plugins/addtocc/server/images/add_to_cc_48.png")
public class AddRecipientsToCCServerPlugin implements ServerPlugin, ConnectionCreationListener {

    /**
     * The same instance that registerExtension registers as the column provider, kept so init can
     * later give it the user data connector.
     */
    private AddToCCDatabaseFieldProvider databaseFieldProvider;

    /**
     * Null until init runs, so connectionCreated depends on init having run first.
     */
    private AddToCCDBAccessor db;


    @Override
    public void registerExtension( ServerPluginManager spm )
    {
        // Registering itself as a listener is what makes connectionCreated run once a connection
        // exists.
        spm.register(ConnectionCreationListener.class, this);
        spm.register(PluginEntryPoint.class, new AddToCCEntryPoint());
        spm.register(EmailReceiverAdder.class, new EmailReceiverAdderImpl());
        spm.register(FormFieldsProvider.class, new AddToCCFormFieldsRemover());
        spm.register(TicketFieldRemover.class, new AddToCCTicketFieldRemover());
        spm.register(HtmlClientFormFieldsProvider.class, new AddToCCHtmlFormFieldsRemover());

        databaseFieldProvider = new AddToCCDatabaseFieldProvider();
        spm.register(TableColumnDatabaseFieldModificationProvider.class, databaseFieldProvider);
    }


    @Override
    public void reset()
    {
        //no reset needed
    }


    @Override
    public void restart()
    {
        //no restart needed
    }


    @Override
    public void init( ServerPluginManager spm )
    {
        ConnectionFactory connFactory = spm.getSingleInstance(ConnectionFactory.class);

        db = new AddToCCDBAccessor(connFactory);

        databaseFieldProvider.setUserDataConnector(spm.getSingleInstance(UserDataConnector.class));
    }


    @Override
    public void connectionCreated()
    {
        try
        {
            // A failed rename is logged here and not passed on to the caller.
            db.changeFieldNameIfNeeded();
        }
        catch( IOException exc )
        {
            HDLogger.error(exc);
        }
    }
}
