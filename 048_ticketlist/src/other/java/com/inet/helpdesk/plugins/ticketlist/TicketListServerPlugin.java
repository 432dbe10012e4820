/*
 * Plugs the ticket list into the web client when the plugin manager calls registerExtension. It
 * registers two per-user fields, the module and its servlet, a second servlet, a combined
 * JavaScript bundle and a default stylesheet, and it attaches the server-side handlers to the
 * module servlet. Theme stylesheets, migrators for old profile values and reporting additions are
 * registered only when the theme, setupwizard and reporting plugins are loaded, which matches
 * their listing as optional dependencies. The module and the servlet read MSG directly for their
 * name and description. init, reset and restart do nothing.
 */
package com.inet.helpdesk.plugins.ticketlist;

import com.inet.classloader.I18nMessages;
import com.inet.file.CombinedFileDescription;
import com.inet.file.FileCombiner;
import com.inet.helpdesk.plugins.ticketlist.server.compatibility.HtmlClientRedirectServlet;
import com.inet.helpdesk.plugins.ticketlist.server.handler.ApplyTicketActionHandler;
import com.inet.helpdesk.plugins.ticketlist.server.handler.AutoTextHandler;
import com.inet.helpdesk.plugins.ticketlist.server.handler.BundleTicketsHandler;
import com.inet.helpdesk.plugins.ticketlist.server.handler.DataHandler;
import com.inet.helpdesk.plugins.ticketlist.server.handler.InitHandler;
import com.inet.helpdesk.plugins.ticketlist.server.handler.InquiryHandler;
import com.inet.helpdesk.plugins.ticketlist.server.handler.PreviewHandler;
import com.inet.helpdesk.plugins.ticketlist.server.handler.ReaStepContentHandler;
import com.inet.helpdesk.plugins.ticketlist.server.handler.SaveInquiryHandler;
import com.inet.helpdesk.plugins.ticketlist.server.handler.SaveViewConfigHandler;
import com.inet.helpdesk.plugins.ticketlist.server.handler.TicketAttachmentHandler;
import com.inet.helpdesk.plugins.ticketlist.server.handler.TicketDetailsHandler;
import com.inet.helpdesk.plugins.ticketlist.server.handler.TicketListSyncHandler;
import com.inet.helpdesk.plugins.ticketlist.server.handler.TicketPermissionsHandler;
import com.inet.helpdesk.plugins.ticketlist.server.reporting.ReportingAdditions;
import com.inet.http.PluginServlet;
import com.inet.logging.LogManager;
import com.inet.logging.Logger;
import com.inet.plugin.HelpProviderContainer;
import com.inet.plugin.PluginInfo;
import com.inet.plugin.ServerPlugin;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.help.HelpProviderImpl;
import com.inet.remote.gui.IModule;
import com.inet.setupwizard.basicsteps.persistence.user.PersistenceUserFolderMigrator;
import com.inet.setupwizard.basicsteps.persistence.user.migrators.LongPersistenceValueToUserFieldMigrator;
import com.inet.setupwizard.basicsteps.persistence.user.migrators.StringPersistenceValueToUserFieldMigrator;
import com.inet.shared.plugins.theme.server.ThemeResource;
import com.inet.usersandgroups.api.UserField;

import java.nio.file.Paths;

/**
 * The Ticket List Server plugin
 * 
 */
@PluginInfo(id = "ticketlist", dependencies = "helpdesk;remotegui", optionalDependencies = "attachments;theme;help;setupwizard;reporting", internal = "", description = "Adds the list of tickets to the i-net HelpDesk web client.", description_de = "Fügt dem i-net HelpDesk Webclient die Liste der Tickets hinzu.", group = "helpdesk", flags = "", version = "8.3", icon = "com/inet/helpdesk/plugins/ticketlist/server/images/ticket_list_48.png")
public class TicketListServerPlugin implements ServerPlugin
{

    /**
     * Messages to the structure.
     */
    public static final I18nMessages MSG = new I18nMessages( "com.inet.helpdesk.plugins.ticketlist.structure.i18n.ConfigStructure", TicketListServerPlugin.class );

    /**
     * Messages for client side
     */
    public static final I18nMessages CLIENT_MSG = new I18nMessages( "com.inet.helpdesk.plugins.ticketlist.client.i18n.LanguageResources", TicketListServerPlugin.class );

    /**
     * The logger of this plugin.
     */
    public static final Logger LOGGER = LogManager.getLogger( "TicketList" );

    /**
     * The user field to store the list config for tab they used.
     */
    public static final UserField<String> USERFIELD_TICKETLISTVIEWCONFIG = new UserField<String>( "ticketlistviewconfig" ) {};

    /**
     * UserField to store the date of the last TicketList Sync.
     */
    public static final UserField<Long> USERFIELD_TICKETLISTLASTSYNC = new UserField<Long>( "ticketlistlastsync" ) {
        // Returns false so that changes to the last-sync value are reported as not loggable; the
        // view-config field keeps the default of its UserField base.
        @Override
        public boolean isValueChangeLoggable()
        {
            return false;
        }
    };

    /**
     * {@inheritDoc}
     */
    @Override
    public void registerHelp( HelpProviderContainer helpProviderContainer )
    {
        // Adds one help provider with the id ticketlist; the trailing String array is empty, so no
        // further entries are passed.
        helpProviderContainer.add( new HelpProviderImpl( "ticketlist", 1300, null ) {}, new String[0] );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void registerExtension( ServerPluginManager serverPluginManager )
    {
        // Both fields must be registered so that user data can hold the view config and the last
        // sync value; the migrators further down write into these same instances.
        serverPluginManager.register( UserField.class, USERFIELD_TICKETLISTVIEWCONFIG );
        serverPluginManager.register( UserField.class, USERFIELD_TICKETLISTLASTSYNC );

        TicketListModule module = new TicketListModule();
        // The servlet takes the module's path so that both serve /ticketlist. It is kept in a
        // local because the handlers are added to this same instance further down, after it has
        // been registered.
        TicketListAngularApplicationServlet servlet = new TicketListAngularApplicationServlet( module.getPath() );
        serverPluginManager.register( IModule.class, module );

        // -- mapping to webclient
        serverPluginManager.register( PluginServlet.class, servlet );
        serverPluginManager.register( PluginServlet.class, new HtmlClientRedirectServlet() );

        // include needed js files and css
        FileCombiner.CombinedFile cf = new FileCombiner.CombinedFile( "application/x-javascript; charset=utf-8" );
        // The lookup goes through the class loader, so these paths have no leading slash, unlike
        // the Class.getResource calls in the module and the servlet.
        cf.add( getClass().getClassLoader().getResource( "com/inet/helpdesk/plugins/ticketlist/client/js/scrolllist.js" ) );
        cf.add( getClass().getClassLoader().getResource( "com/inet/helpdesk/plugins/ticketlist/client/js/viewconfigfactory.js" ) );
        cf.add( getClass().getClassLoader().getResource( "com/inet/helpdesk/plugins/ticketlist/client/ticketpage/ticketfactory.js" ) );
        cf.add( getClass().getClassLoader().getResource( "com/inet/helpdesk/plugins/ticketlist/client/ticketpage/ticketmodel.js" ) );
        cf.add( getClass().getClassLoader().getResource( "com/inet/helpdesk/plugins/ticketlist/client/ticketpage/ticketpage.js" ) );
        cf.add( getClass().getClassLoader().getResource( "com/inet/helpdesk/plugins/ticketlist/client/ticketlist/ticketlist.js" ) );
        cf.add( getClass().getClassLoader().getResource( "com/inet/helpdesk/plugins/ticketlist/client/ticketpreview/ticketpreview.js" ) );
        cf.add( getClass().getClassLoader().getResource( "com/inet/helpdesk/plugins/ticketlist/client/newticket/newticket.js" ) );
        cf.add( getClass().getClassLoader().getResource( "com/inet/helpdesk/plugins/ticketlist/client/ticketdetails/ticketdetails.js" ) );
        cf.add( getClass().getClassLoader().getResource( "com/inet/helpdesk/plugins/ticketlist/client/ticketdetails/ticketeditor.js" ) );
        cf.add( getClass().getClassLoader().getResource( "com/inet/helpdesk/plugins/ticketlist/client/ticketdetails/ticketsteps.js" ) );
        cf.add( getClass().getClassLoader().getResource( "com/inet/helpdesk/plugins/ticketlist/client/ticketdetails/tickettabs.js" ) );
        cf.add( getClass().getClassLoader().getResource( "com/inet/helpdesk/plugins/ticketlist/client/ticketdetails/reastep.js" ) );
        cf.add( getClass().getClassLoader().getResource( "com/inet/helpdesk/plugins/ticketlist/client/ticketaction/ticketaction.js" ) );
        cf.add( getClass().getClassLoader().getResource( "com/inet/helpdesk/plugins/ticketlist/client/print/print.js" ) );
        cf.add( getClass().getClassLoader().getResource( "com/inet/helpdesk/plugins/ticketlist/client/js/eyeoverlay.js" ) );
        // The client-side translations go into the same combined file as the scripts.
        cf.addMessages( CLIENT_MSG );

        // The bundle is registered for remotegui under the name helpdesk.ticket.js. The servlet's
        // template asks for exactly this name through addJsPath, so renaming only one side leaves
        // the page without its scripts.
        serverPluginManager.register( CombinedFileDescription.class, new CombinedFileDescription( "remotegui", 201, "helpdesk.ticket.js", cf ) );

        // -- register methods
        servlet.addServiceMethod( new InitHandler() );
        // Each handler is added to the module servlet, so client calls made through this module's
        // path can reach it. This happens after the servlet was registered with the manager, so it
        // relies on the registered object being this same instance.
        servlet.addServiceMethod( new InquiryHandler() );
        servlet.addServiceMethod( new SaveInquiryHandler() );
        servlet.addServiceMethod( new TicketListSyncHandler() );
        servlet.addServiceMethod( new TicketPermissionsHandler() );
        servlet.addServiceMethod( new PreviewHandler() );
        servlet.addServiceMethod( new ApplyTicketActionHandler() );
        servlet.addServiceMethod( new BundleTicketsHandler() );
        servlet.addServiceMethod( new TicketDetailsHandler() );
        servlet.addServiceMethod( new TicketAttachmentHandler() );
        servlet.addServiceMethod( new ReaStepContentHandler() );
        servlet.addServiceMethod( new SaveViewConfigHandler() );
        servlet.addServiceMethod( new DataHandler() );
        servlet.addServiceMethod( new AutoTextHandler() );

        // The default stylesheet is built from a single CSS file and registered for remotegui as
        // defaulttheme.css, whether or not the theme plugin is loaded.
        FileCombiner.CombinedFile css = new FileCombiner.CombinedFile( "text/css", getClass().getClassLoader().getResource( "com/inet/helpdesk/plugins/ticketlist/client/css/ticketlistdefault.css" ) );
        CombinedFileDescription defaultThemeResource = new CombinedFileDescription( "remotegui", 107, "defaulttheme.css", css );
        serverPluginManager.register( CombinedFileDescription.class, defaultThemeResource );

        // The theme plugin is optional, so ThemeResource is used only when that plugin is loaded;
        // the two LESS files are then added to the remotegui theme.
        if( serverPluginManager.isPluginLoaded( "theme" ) )
        {
            serverPluginManager.register( ThemeResource.class, new ThemeResource( "remotegui", getClass().getClassLoader().getResource( "com/inet/helpdesk/plugins/ticketlist/client/css/ticketlist.less" ) ) );
            serverPluginManager.register( ThemeResource.class, new ThemeResource( "remotegui", getClass().getClassLoader().getResource( "com/inet/helpdesk/plugins/ticketlist/client/css/ticketlist-sprites.less" ) ) );
        }

        // When the setup wizard is present, migrators move old per-user profile values into the
        // new user fields. The string file Profile/webrpc_viewconfig.string goes into the view
        // config field, and Profile/LastSync.long goes into the last-sync field.
        if( serverPluginManager.isPluginLoaded( "setupwizard" ) )
        {
            serverPluginManager.register( PersistenceUserFolderMigrator.class, new StringPersistenceValueToUserFieldMigrator( Paths.get( "Profile", "webrpc_viewconfig.string" ), USERFIELD_TICKETLISTVIEWCONFIG ) );
            serverPluginManager.register( PersistenceUserFolderMigrator.class, new LongPersistenceValueToUserFieldMigrator( Paths.get( "Profile", "LastSync.long" ), USERFIELD_TICKETLISTLASTSYNC ) );
        }

        // The reporting additions register their own extensions through the same manager, again
        // only when the optional reporting plugin is loaded.
        if( serverPluginManager.isPluginLoaded( "reporting" ) )
        {
            ReportingAdditions.registerExtensions( serverPluginManager );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void init( ServerPluginManager serverPluginManager )
    {
        // nothing to initialize now
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void reset()
    {
        // nothing to reset now
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void restart()
    {
        // nothing to restart now
    }
}
