/*
 * Registers the live support feature with the server plugin manager: configuration structures, web
 * API access, ticket creation and action extensions, views, channel, tags, ticket fields, a
 * session listener, the servlet and two combined script bundles. Features that depend on the
 * optional theme, ticketlist, taskplanner and ai plugins are registered through runIfPluginLoaded,
 * so they are added only when that plugin is present. The plugin registers itself as a manager
 * listener, which is how vetoFinished gets called. When the user search index veto ends, it makes
 * sure every live support action, plus the AI actions if the ai plugin is loaded, exists and is
 * not deleted in the ActionManager.
 */
package com.inet.helpdesk.plugins.livesupport;

import com.inet.classloader.I18nMessages;
import com.inet.config.structure.provider.ConfigStructureProvider;
import com.inet.file.CombinedFileDescription;
import com.inet.file.FileCombiner;
import com.inet.helpdesk.core.ticketmanager.ExtensionArguments;
import com.inet.helpdesk.core.ticketmanager.channel.TicketChannel;
import com.inet.helpdesk.core.ticketmanager.extension.CreateTicketExtensionFactory;
import com.inet.helpdesk.core.ticketmanager.extension.TicketActionExtensionFactory;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionManager;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionVO;
import com.inet.helpdesk.core.ticketmanager.model.tickets.SearchTagTicketTags;
import com.inet.helpdesk.core.ticketmanager.model.tickets.TicketField;
import com.inet.helpdesk.core.ticketmanager.ui.model.TicketFieldDefinition;
import com.inet.helpdesk.core.ticketview.TicketViewFactory;
import com.inet.helpdesk.plugins.livesupport.server.LiveSupportServlet;
import com.inet.helpdesk.plugins.livesupport.server.session.LiveSupportSessionClearer;
import com.inet.helpdesk.plugins.livesupport.server.taskplanner.LiveSupportCanBeProvidedTaskPlannerActionFactory;
import com.inet.helpdesk.plugins.livesupport.server.taskplanner.LiveSupportCanBeProvidedTaskTemplateDefinition;
import com.inet.helpdesk.plugins.livesupport.server.ticket.LiveSupportAITicketTag;
import com.inet.helpdesk.plugins.livesupport.server.ticket.LiveSupportAIView;
import com.inet.helpdesk.plugins.livesupport.server.ticket.LiveSupportAIWithContextCallback;
import com.inet.helpdesk.plugins.livesupport.server.ticket.LiveSupportApplyRendererExtension;
import com.inet.helpdesk.plugins.livesupport.server.ticket.LiveSupportTicketActionExtension;
import com.inet.helpdesk.plugins.livesupport.server.ticket.LiveSupportTicketTag;
import com.inet.helpdesk.plugins.livesupport.server.ticket.LiveSupportView;
import com.inet.helpdesk.plugins.livesupport.server.ticket.TicketChannelLiveSupport;
import com.inet.helpdesk.plugins.livesupport.server.ticket.field.definition.LiveSupportUserDisplayNameTicketFieldDefinition;
import com.inet.helpdesk.plugins.livesupport.server.ticket.field.definition.LiveSupportUserEmailTicketFieldDefinition;
import com.inet.helpdesk.plugins.livesupport.server.webapi.LiveSupportCreateTicketExtension;
import com.inet.helpdesk.plugins.livesupport.server.webapi.LiveSupportWebAPIAccessProvider;
import com.inet.helpdesk.plugins.livesupport.structure.LiveSupportAIStructureProvider;
import com.inet.helpdesk.plugins.livesupport.structure.LiveSupportStructureProvider;
import com.inet.helpdesk.plugins.livesupport.structure.LiveSupportThemeStructureProvider;
import com.inet.helpdesk.plugins.livesupport.utils.LiveSupportCombinedFile;
import com.inet.helpdesk.plugins.livesupport.utils.LiveSupportThemeService;
import com.inet.http.PluginServlet;
import com.inet.logging.LogManager;
import com.inet.logging.Logger;
import com.inet.permissions.Permission;
import com.inet.plugin.Executable;
import com.inet.plugin.HelpProviderContainer;
import com.inet.plugin.PluginInfo;
import com.inet.plugin.ServerPlugin;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.ServerPluginManagerListener;
import com.inet.plugin.help.HelpProviderImpl;
import com.inet.plugin.veto.VetoType;
import com.inet.plugin.webapi.api.WebAPIAccessProvider;
import com.inet.search.veto.UserSearchIndexVetoPower;

import jakarta.servlet.http.HttpSessionListener;

import java.net.URL;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

/**
 * Manages HelpProvider and Server Extension of LiveSupport
 */
@PluginInfo( dependencies = "helpdesk;webapi.core;remotegui",
             optionalDependencies = "help;theme;taskplanner;attachments;ticketlist;fieldsettings;ai;knowledgebase",
             group="tickets",
             id = "livesupport",
             flags = "optional",
             icon = "com/inet/helpdesk/plugins/livesupport/structure/livesupport_48.png",
             version = "26.4.216")
public class LiveSupportServerPlugin implements ServerPlugin, ServerPluginManagerListener {

    /**
     * Name of the main combined script under the servlet's app key. The servlet's /lib/ branch
     * strips the five-character "/lib/" prefix, so a request for "/lib/livesupport.js" resolves to
     * this name.
     */
    public static final String LIVESUPPORT_JS = "livesupport.js";

    /**
     * Shared message bundle for the configuration structure texts, loaded relative to this class.
     */
    public static final I18nMessages MSG = new I18nMessages("com.inet.helpdesk.plugins.livesupport.structure.i18n.ConfigStructure",
                                                     LiveSupportServerPlugin.class);

    /**
     * Shared logger. The servlet logs preflight failures on it, and vetoFinished logs SQL errors
     * on it.
     */
    public static final Logger LOGGER = LogManager.getLogger("LiveSupport");

    @Override
    public void init( ServerPluginManager spm )
    {
        // nothing to do here
    }

    @Override
    public void registerHelp( HelpProviderContainer container )
    {
        // The live support help topic has a null permission. The other three topics require the
        // configuration permission or the "taskplanner" permission, which is obtained by name
        // through valueOfExistingOrCreate.
        container.add( new HelpProviderImpl( "livesupport", 1432, (Permission)null ){}, new String[0] );
        container.add( new HelpProviderImpl( "configuration", 9432, Permission.CONFIGURATION ){}, new String[0] );
        container.add( new HelpProviderImpl( "programming", 9433, Permission.CONFIGURATION ){}, new String[0] );
        container.add( new HelpProviderImpl( "taskplanner", 9434, Permission.valueOfExistingOrCreate( "taskplanner" ) ){}, new String[0] );
    }

    @Override
    public void registerExtension( final ServerPluginManager spm )
    {
        // Without this registration vetoFinished is never invoked and the live support actions are
        // not created.
        spm.register( ServerPluginManagerListener.class, this);
        spm.register( ConfigStructureProvider.class, new LiveSupportStructureProvider());
        spm.register( WebAPIAccessProvider.class, new LiveSupportWebAPIAccessProvider());
        spm.register( CreateTicketExtensionFactory.class, new LiveSupportCreateTicketExtension() );
        spm.register( TicketViewFactory.class, new LiveSupportView() );
        spm.register( TicketChannel.class, new TicketChannelLiveSupport() );

        spm.register( SearchTagTicketTags.TicketTag.class, new LiveSupportTicketTag());

        final LiveSupportSessionClearer liveSupportSessionClearer = new LiveSupportSessionClearer();
        // The session clearer is registered as a servlet HttpSessionListener, so it receives
        // session lifecycle events from the container.
        spm.register( HttpSessionListener.class, liveSupportSessionClearer);
        spm.register( TicketActionExtensionFactory.class, new LiveSupportTicketActionExtension());
        // The display name and email fields are registered as TicketFields here. Matching field
        // definitions for them are registered below, constructed with 5 and 6.
        spm.register( TicketField.class, LiveSupportTicketActionExtension.USER_DISPLAY_NAME );
        spm.register( TicketField.class, LiveSupportTicketActionExtension.USER_EMAIL );
        spm.register( ExtensionArguments.ExtArg.class, LiveSupportCreateTicketExtension.LIVE_SUPPORT_PREVIOUS_TICKET);
        spm.register( TicketFieldDefinition.class, new LiveSupportUserDisplayNameTicketFieldDefinition(5));
        spm.register( TicketFieldDefinition.class, new LiveSupportUserEmailTicketFieldDefinition(6));

        spm.register( PluginServlet.class, new LiveSupportServlet() );
        FileCombiner.CombinedFile combinedFile = new LiveSupportCombinedFile();
        // Served by LiveSupportServlet under "/lib/" with the same APP_KEY the servlet's
        // FileCombiner is created with.
        spm.register( CombinedFileDescription.class, new CombinedFileDescription(LiveSupportServlet.APP_KEY, 1, LIVESUPPORT_JS, combinedFile));

        // A second bundle with the given JavaScript MIME type. It starts from an empty URL list
        // and gets one library script added from this class's resources. It is published as
        // "livesupport-fetch-promise.js".
        combinedFile = new FileCombiner.CombinedFile("application/x-javascript; charset=utf-8", new URL[0] );
        combinedFile.add(LiveSupportServerPlugin.class, "client/js/lib/fetch-promise.min.js" );
        spm.register(CombinedFileDescription.class, new CombinedFileDescription(LiveSupportServlet.APP_KEY, 1, "livesupport-fetch-promise.js", combinedFile ));

        // The executable runs only if the "theme" plugin is loaded, so theme-specific classes are
        // touched only in that case.
        spm.runIfPluginLoaded( "theme", () -> new Executable()
        {

            @Override
            public void execute()
            {
                LiveSupportThemeService.registerExtension( spm );

                spm.register( ConfigStructureProvider.class, new LiveSupportThemeStructureProvider() );
            }
        } );

        spm.runIfPluginLoaded( "ticketlist", () -> new Executable()
        {

            @Override
            public void execute()
            {
                LiveSupportApplyRendererExtension.registerExtension( spm );
            }
        } );

        spm.runIfPluginLoaded( "taskplanner", () -> new Executable()
        {

            @Override
            public void execute()
            {
                LiveSupportCanBeProvidedTaskPlannerActionFactory.registerExtension( spm );
                // The task template definition is registered twice, once with TRUE and once with
                // FALSE, giving one template per flag value.
                LiveSupportCanBeProvidedTaskTemplateDefinition.registerExtension( spm, Boolean.TRUE );
                LiveSupportCanBeProvidedTaskTemplateDefinition.registerExtension( spm, Boolean.FALSE );
            }
        } );

        // use ai if available
        spm.runIfPluginLoaded( "ai", () -> new Executable()
        {

            @Override
            public void execute()
            {
                // AI additions: a config structure, a ticket tag, a view, and a static callback
                // set on LiveSupportWebAPIAccessProvider.
                spm.register( ConfigStructureProvider.class, new LiveSupportAIStructureProvider() );
                spm.register( SearchTagTicketTags.TicketTag.class, new LiveSupportAITicketTag() );
                spm.register( TicketViewFactory.class, new LiveSupportAIView() );
                LiveSupportWebAPIAccessProvider.setAIApplyCallback( new LiveSupportAIWithContextCallback());
            }
        } );
    }

    @Override
    public void reset()
    {
        // nothing to do here
    }

    @Override
    public void restart()
    {
        // nothing to do here
    }

    @Override
    public void vetoFinished( @Nullable final VetoType type )
    {
        // VetoType is compared by reference. Any other veto type, or null, leaves the method
        // without doing anything.
        if( type == UserSearchIndexVetoPower.TYPE ) {
            ActionManager actionManager = ActionManager.getInstance();
            // The static list is copied so that appending the AI actions does not modify the
            // shared list.
            List<ActionVO> supportActions = new ArrayList<>(LiveSupportTicketActionExtension.LIST_OF_LIVE_SUPPORT_ACTIONS);
            if( ServerPluginManager.getInstance().isPluginLoaded( "ai" ) ) {
                supportActions.addAll(LiveSupportTicketActionExtension.LIST_OF_AI_ACTIONS);
            }
            for( ActionVO actionVO : supportActions ) {
                // Each action is looked up by id. It is added if missing, updated if it exists but
                // is flagged deleted, and left untouched otherwise.
                ActionVO existingAction = actionManager.get( actionVO.getId() );
                try {
                    if( existingAction == null ) {
                        actionManager.add(actionVO);
                    } else if(existingAction.isDeleted()) {
                        actionManager.update(actionVO);
                    }
                } catch( SQLException e ) {
                    // A failing database call is logged and the loop continues, so one bad action
                    // does not stop the others from being checked.
                    LOGGER.error( e );
                }
            }
        }
    }
}
