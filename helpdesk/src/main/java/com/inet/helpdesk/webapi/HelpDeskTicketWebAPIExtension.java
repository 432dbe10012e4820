package com.inet.helpdesk.webapi;

import com.inet.annotations.InternalApi;
import com.inet.classloader.I18nMessages;
import com.inet.helpdesk.webapi.ticket.HelpDeskTicketCreateHandler;
import com.inet.helpdesk.webapi.ticket.HelpDeskTicketIdHandler;
import com.inet.logging.LogManager;
import com.inet.logging.Logger;
import com.inet.permissions.Permission;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.webapi.api.WebAPIExtension;
import com.inet.plugin.webapi.api.handler.RequestHandler;

import jakarta.servlet.http.HttpServletRequest;

import java.net.URL;
import java.util.Arrays;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Main entry point for the HelpDesk WebAPI extension
 */
@InternalApi
public class HelpDeskTicketWebAPIExtension extends WebAPIExtension
{
    /**
     * The translation messages for the WebAPI
     */
    public static final I18nMessages LANG = new I18nMessages( "com.inet.helpdesk.webapi.i18n.Language", HelpDeskTicketWebAPIExtension.class );

    /**
     * The name of the extension
     */
    public static final String EXTENSION_NAME = "ticket";

    /**
     * The logger for the WebAPI
     */
    public static final Logger LOGGER = LogManager.getLogger( "Web API" );

    /**
     * Create a new instance of the HelpDeskTicketWebAPIExtension and register all {@link RequestHandler}.
     */
    public HelpDeskTicketWebAPIExtension()
    {
        // The ticket-ID handler is set as the generic handler, while the create handler is
        // registered like any other handler.
        setGenericRequestHandler( new HelpDeskTicketIdHandler() );
        registerRequestHandler( new HelpDeskTicketCreateHandler() );
    }

    @Override
    public @Nonnull String getExtensionName()
    {
        return EXTENSION_NAME;
    }

    @Override
    public Permission getRequiredPermission( @Nullable HttpServletRequest request, @Nullable List<String> pathTokens )
    {
        return null;
    }

    @Override
    public String extensionDisplayName()
    {
        return LANG.getMsg( "webapi.extension.name" );
    }

    @Override
    public String extensionDescription()
    {
        return LANG.getMsg( "webapi.extension.description" );
    }

    @Override
    public String getHelpPageKey()
    {
        return "webapi.ticket";
    }

    @Override
    public URL getIconURL()
    {
        // Resolved from the classpath; Class.getResource yields null if the image is not found.
        return HelpDeskTicketWebAPIExtension.class.getResource( "/com/inet/helpdesk/images/user/helpdesk_64.png" );
    }

    /**
     * Register the extension with the given request handlers
     *
     * @param spm the ServerPluginManager
     * @param additionalExtensions additional extensions to be registered
     */
    public static void registerExtension( ServerPluginManager spm, RequestHandler<?, ?>... additionalExtensions )
    {
        // Create a new instance of the extension
        HelpDeskTicketWebAPIExtension webAPIExtension = new HelpDeskTicketWebAPIExtension();

        // Register additional extensions if provided
        if( additionalExtensions != null && additionalExtensions.length > 0 )
        {
            // Handlers are added before the extension is registered with the plugin manager, so it
            // is registered complete; a null or empty array registers only the built-in handlers.
            Arrays.asList( additionalExtensions ).forEach( e -> webAPIExtension.registerRequestHandler( e ) );
        }

        // Register the extension with the server plugin manager
        spm.register( WebAPIExtension.class, webAPIExtension );
    }

}
