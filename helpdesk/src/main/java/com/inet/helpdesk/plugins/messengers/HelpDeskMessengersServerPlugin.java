/*
 * Connects messenger-based ticket channels to the help desk server. At registration it adds
 * webhook servlets, ticket, user and step fields, channel providers and ticket extensions, plus
 * client scripts, styles and AI hooks when those optional plugins are loaded. When plugin vetoes
 * finish with no veto, it makes sure each messenger action exists and points to its own status and
 * icons, taking status ids from 202 to 299. During init it stores the trimmed public server URL,
 * installs a configuration listener and asks every registered channel provider to configure its
 * enabled accounts. The listener repeats that step only when the stored server URL really changes,
 * and reset removes it.
 */
package com.inet.helpdesk.plugins.messengers;

import com.inet.classloader.I18nMessages;
import com.inet.config.ConfigKey;
import com.inet.config.Configuration;
import com.inet.config.ConfigurationChangeEvent;
import com.inet.config.ConfigurationChangeListener;
import com.inet.config.ConfigurationManager;
import com.inet.config.ConfigurationModificationEvent;
import com.inet.config.structure.provider.ConfigStructureProvider;
import com.inet.file.CombinedFileDescription;
import com.inet.file.FileCombiner;
import com.inet.helpdesk.core.ticketmanager.channel.TicketChannel;
import com.inet.helpdesk.core.ticketmanager.extension.CreateTicketExtensionFactory;
import com.inet.helpdesk.core.ticketmanager.extension.TicketActionExtensionFactory;
import com.inet.helpdesk.core.ticketmanager.fielddefinitions.AdditionalReaStepFieldDefinition;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionManager;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionVO;
import com.inet.helpdesk.core.ticketmanager.fields.status.StatusManager;
import com.inet.helpdesk.core.ticketmanager.fields.status.StatusVO;
import com.inet.helpdesk.core.ticketmanager.model.events.domain.TicketEventListener;
import com.inet.helpdesk.core.ticketmanager.model.reasteps.ReaStepField;
import com.inet.helpdesk.core.ticketmanager.model.tickets.TicketField;
import com.inet.helpdesk.core.utils.TicketValuesImageResolver;
import com.inet.helpdesk.plugins.messengers.conversation.ConversationTicketService;
import com.inet.helpdesk.plugins.messengers.conversation.MessengerAIWithContextCallback;
import com.inet.helpdesk.plugins.messengers.conversation.MessengerAdditionalReaStepChannelMarker;
import com.inet.helpdesk.plugins.messengers.conversation.MessengerCreateTicketExtension;
import com.inet.helpdesk.plugins.messengers.conversation.MessengerOutboundTicketEventListener;
import com.inet.helpdesk.plugins.messengers.conversation.MessengerTicketActionExtension;
import com.inet.helpdesk.plugins.messengers.conversation.field.MessengerChannelReaStepField;
import com.inet.helpdesk.plugins.messengers.conversation.field.MessengerReaStepFields;
import com.inet.helpdesk.plugins.messengers.conversation.field.MessengerTicketFields;
import com.inet.helpdesk.plugins.messengers.provider.MessengerChannelProvider;
import com.inet.helpdesk.plugins.messengers.provider.MessengerChannelProviderIcon;
import com.inet.helpdesk.plugins.messengers.provider.facebook.FacebookAccountStore;
import com.inet.helpdesk.plugins.messengers.provider.facebook.FacebookChannelProvider;
import com.inet.helpdesk.plugins.messengers.provider.facebook.FacebookWebhookServlet;
import com.inet.helpdesk.plugins.messengers.provider.facebook.TicketChannelFacebook;
import com.inet.helpdesk.plugins.messengers.provider.instagram.InstagramAccountStore;
import com.inet.helpdesk.plugins.messengers.provider.instagram.InstagramChannelProvider;
import com.inet.helpdesk.plugins.messengers.provider.instagram.InstagramWebhookServlet;
import com.inet.helpdesk.plugins.messengers.provider.instagram.TicketChannelInstagram;
import com.inet.helpdesk.plugins.messengers.provider.telegram.TelegramAccountStore;
import com.inet.helpdesk.plugins.messengers.provider.telegram.TelegramChannelProvider;
import com.inet.helpdesk.plugins.messengers.provider.telegram.TelegramWebhookServlet;
import com.inet.helpdesk.plugins.messengers.provider.telegram.TicketChannelTelegram;
import com.inet.helpdesk.plugins.messengers.provider.whatsapp.TicketChannelWhatsApp;
import com.inet.helpdesk.plugins.messengers.provider.whatsapp.WhatsAppAccountStore;
import com.inet.helpdesk.plugins.messengers.provider.whatsapp.WhatsAppChannelProvider;
import com.inet.helpdesk.plugins.messengers.provider.whatsapp.WhatsAppWebhookServlet;
import com.inet.helpdesk.plugins.messengers.structure.MessengerAIStructureProvider;
import com.inet.helpdesk.plugins.messengers.structure.MessengersConfigStructureProvider;
import com.inet.helpdesk.plugins.messengers.user.MessengerUserFields;
import com.inet.http.PluginServlet;
import com.inet.lib.util.IOFunctions;
import com.inet.logging.LogManager;
import com.inet.logging.Logger;
import com.inet.permissions.Permission;
import com.inet.plugin.Executable;
import com.inet.plugin.HelpProviderContainer;
import com.inet.plugin.PluginInfo;
import com.inet.plugin.ServerPlugin;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.ServerPluginManagerListener;
import com.inet.plugin.help.ConfigHelpProvider;
import com.inet.plugin.veto.VetoType;
import com.inet.remote.gui.angular.ServiceMethod;
import com.inet.theme.server.ThemeResource;
import com.inet.usersandgroups.api.UserField;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.sql.SQLException;
import java.util.Base64;
import java.util.Objects;

import javax.annotation.Nullable;

/**
 * The remotegui, theme and ai entries in the optional dependencies match the runIfPluginLoaded and
 * isPluginLoaded checks below, so the registrations tied to them happen only when those plugins
 * are present.
 */
@PluginInfo(id = HelpDeskMessengersServerPlugin.PLUGIN_ID, //
        version = "26.10.59", //
        group = "tickets;communication", //
        dependencies = "helpdesk;htmlengine", //
        optionalDependencies = "attachments;theme;remotegui;ai", //
        internal = "", //
        packages = "", //
        icon = "com/inet/helpdesk/plugins/messengers/images/messengers_48.png"//
)
public class HelpDeskMessengersServerPlugin implements ServerPlugin, ServerPluginManagerListener
{

    /**
     * The annotation above reads this constant as its id, so it must stay a compile-time constant.
     */
    public static final String PLUGIN_ID = "messengers";

    public static final I18nMessages MSG = new I18nMessages( "com.inet.helpdesk.plugins.messengers.structure.i18n.ConfigStructure",
                                                             HelpDeskMessengersServerPlugin.class );

    /**
     * These texts are appended to the combined client script registered for remotegui, so the
     * configuration script can resolve them in the browser.
     */
    public static final I18nMessages CLIENT_CONFIG_MSG = new I18nMessages(
                                                                            "com.inet.helpdesk.plugins.messengers.structure.i18n.ConfigClient",
                                                                            HelpDeskMessengersServerPlugin.class );

    /**
     * Shared by the static helpers: action registration and account activation report their
     * failures here and do not throw.
     */
    public static final Logger LOGGER = LogManager.getLogger( "Messengers" );

    /**
     * Kept so the listener can be removed before it is replaced and again in reset; null while no
     * listener is installed.
     */
    private ConfigurationChangeListener webhookConfigurationChangeListener;

    /**
     * Last seen trimmed server URL; init sets it before the listener exists, and
     * isRelevantServerUrlChange reads and replaces it under the instance lock.
     */
    private String recentServerUrl = "";


    /**
     * Adds one configuration help entry under the key "configuration", gated by the configuration
     * permission; the anonymous subclass adds no behaviour.
     */
    @Override
    public void registerHelp(HelpProviderContainer helpProviderContainer)
    {
        helpProviderContainer.add(
                                   new ConfigHelpProvider( "configuration", 9569, Permission.CONFIGURATION )
                                   {
                                   },
                                   "configuration" );
    }

    /**
     * Registers every static contribution at once, then defers registrations that depend on the
     * remotegui, theme and ai plugins to runIfPluginLoaded callbacks.
     */
    @Override
    public void registerExtension(ServerPluginManager spm)
    {
        // Registering itself as a manager listener is what lets vetoFinished be delivered later,
        // and that is where the messenger actions get created.
        spm.register( ServerPluginManagerListener.class, this );
        // register the configuration structure
        spm.register( ConfigStructureProvider.class, new MessengersConfigStructureProvider() );
        // register the HTTP servlets for webhook callback
        spm.register( PluginServlet.class, new TelegramWebhookServlet() );
        spm.register( PluginServlet.class, new WhatsAppWebhookServlet() );
        spm.register( PluginServlet.class, new InstagramWebhookServlet() );
        spm.register( PluginServlet.class, new FacebookWebhookServlet() );
        // register ticket creation extension for new messages
        spm.register( CreateTicketExtensionFactory.class, new MessengerCreateTicketExtension() );
        // register ticket action extension for handling ticket actions (e.g. reply)
        spm.register( TicketActionExtensionFactory.class, new MessengerTicketActionExtension() );
        // register event listener for outbound ticket events
        spm.register(
                      TicketEventListener.class,
                      new MessengerOutboundTicketEventListener( new TelegramAccountStore(), new WhatsAppAccountStore(),
                                                                new InstagramAccountStore(), new FacebookAccountStore() ) );

        // ticket, user and reastep fields holding the messenger conversation data
        spm.register( TicketField.class, MessengerTicketFields.CHANNEL );
        // These ticket fields carry the conversation data that the create and action extensions
        // above work with.
        spm.register( TicketField.class, MessengerTicketFields.ACCOUNT_ID );
        spm.register( TicketField.class, MessengerTicketFields.CONVERSATION_ID );
        spm.register( TicketField.class, MessengerTicketFields.USER_DISPLAY_NAME );
        spm.register( TicketField.class, MessengerTicketFields.USER_NAME );
        // One user field per messenger stores the external identity of a user on that platform.
        spm.register( UserField.class, MessengerUserFields.WHATSAPP_PHONE );
        spm.register( UserField.class, MessengerUserFields.TELEGRAM_USER_ID );
        spm.register( UserField.class, MessengerUserFields.INSTAGRAM_USER_ID );
        spm.register( UserField.class, MessengerUserFields.FACEBOOK_USER_ID );
        // The step fields and the additional step marker let individual steps record which
        // messenger channel and provider message ids they belong to.
        spm.register( ReaStepField.class, MessengerChannelReaStepField.INSTANCE );
        spm.register( ReaStepField.class, MessengerReaStepFields.PROVIDER_MESSAGE_IDS );
        spm.register( ReaStepField.class, MessengerReaStepFields.REACTION_EVENT_ID );
        spm.register( AdditionalReaStepFieldDefinition.class, new MessengerAdditionalReaStepChannelMarker() );

        // One ticket channel per messenger; a new messenger needs an entry here as well as a
        // servlet, account store and provider.
        spm.register( TicketChannel.class, new TicketChannelTelegram() );
        spm.register( TicketChannel.class, new TicketChannelWhatsApp() );
        spm.register( TicketChannel.class, new TicketChannelInstagram() );
        spm.register( TicketChannel.class, new TicketChannelFacebook() );

        // configureEnabledMessengerAccounts iterates exactly the providers registered here, so a
        // provider missing from this list is never activated at startup or after a URL change.
        spm.register( MessengerChannelProvider.class, new TelegramChannelProvider() );
        spm.register( MessengerChannelProvider.class, new WhatsAppChannelProvider() );
        spm.register( MessengerChannelProvider.class, new InstagramChannelProvider() );
        spm.register( MessengerChannelProvider.class, new FacebookChannelProvider() );

        // The Executable only runs when remotegui is loaded; it adds the provider icon service and
        // the client-side configuration bundle.
        spm.runIfPluginLoaded( "remotegui", () -> new Executable()
        {
            @Override
            public void execute()
            {
                spm.register( ServiceMethod.class, new MessengerChannelProviderIcon() );
                // The configuration script and the client messages are combined into one
                // JavaScript response registered under the name configAppExtras.js.
                FileCombiner.CombinedFile combinedFile = new FileCombiner.CombinedFile( "application/x-javascript; charset=utf-8" );
                combinedFile.add( getClass(),
                                  "/com/inet/helpdesk/plugins/messengers/structure/js/messengers_config.js" );
                combinedFile.addMessages( CLIENT_CONFIG_MSG );
                spm.register( CombinedFileDescription.class,
                              new CombinedFileDescription( "remotegui", "configAppExtras.js", combinedFile ) );

                // The messenger stylesheet is registered as a separate CSS contribution to
                // defaulttheme.css of remotegui.
                FileCombiner.CombinedFile combinedFileCSS = new FileCombiner.CombinedFile( "text/css" );
                combinedFileCSS.add( getClass(),
                                     "/com/inet/helpdesk/plugins/messengers/structure/styles/messengers.css" );
                spm.register( CombinedFileDescription.class,
                              new CombinedFileDescription( "remotegui",
                                                          108,
                                                          "defaulttheme.css",
                                                          combinedFileCSS ) );

            }
        } );

        // Only with the theme plugin present is the LESS source offered as a theme resource for
        // remotegui.
        spm.runIfPluginLoaded( "theme", () -> new Executable()
        {
            @Override
            public void execute()
            {
                spm.register( ThemeResource.class, new ThemeResource( "remotegui",
                                                                      getClass().getResource( "/com/inet/helpdesk/plugins/messengers/structure/styles/messengers.less" ) ) );
            }

        } );

        // With the ai plugin loaded, an AI configuration section is added and a static callback is
        // set on ConversationTicketService, so that state is global rather than per plugin
        // instance.
        spm.runIfPluginLoaded( "ai", () -> new Executable()
        {
            @Override
            public void execute()
            {
                spm.register( ConfigStructureProvider.class, new MessengerAIStructureProvider() );
                ConversationTicketService.setAIApplyCallback( new MessengerAIWithContextCallback() );
            }
        } );
    }

    /**
     * Only a null veto type goes on to action registration; any other value returns at once.
     */
    @Override
    public void vetoFinished(@Nullable VetoType vetoType)
    {
        if( vetoType != null )
        {
            return;
        }
        // Any exception from action setup is caught and logged, so a broken action or status
        // configuration does not reach the plugin manager.
        try
        {
            registerMessengerActions();
        }
        catch( Exception e )
        {
            LOGGER.error( "Messenger action configuration invalid.", e );
        }
    }

    /**
     * Registers the messenger-specific ticket actions together with their statuses.
     */
    private static void registerMessengerActions()
    {
        // Each call pairs an action template with a status label and a unique name, and that
        // unique name also selects the icon resources images/<name>_<size>.png. The calls run in
        // order, so actions that need new statuses get ascending ids from the first free slot.
        registerMessengerAction( MessengerTicketActionExtension.MESSENGER_REPLY_ACTION, "Messenger beantwortet",
                                 "messenger_reply" );
        registerMessengerAction( MessengerTicketActionExtension.MESSENGER_SEND_ERROR_ACTION, "Messenger Fehler",
                                 "messenger_reply_error" );
        registerMessengerAction( MessengerTicketActionExtension.MESSENGER_USER_MESSAGE_ACTION, "Messenger Nachricht",
                                 "messenger_user_message" );
        // The AI response and support request actions are only registered when the AI plugin is loaded.
        if( ServerPluginManager.getInstance().isPluginLoaded( "ai" ) )
        {
            registerMessengerAction(
                                     MessengerTicketActionExtension.MESSENGER_AI_RESPONSE_ACTION,
                                     "Messenger KI-Antwort",
                                     "messenger_ai_reply" );
            registerMessengerAction(
                                     MessengerTicketActionExtension.MESSENGER_REQUEST_SUPPORT_ACTION,
                                     "Supporter soll antworten",
                                     "messenger_request_support" );
        }
    }

    /**
     * Makes sure the template's action exists and points to a status created here. It returns
     * early when a live action already uses a status other than 200; otherwise it creates a status
     * with icons, then adds or updates the action.
     */
    private static void registerMessengerAction(ActionVO template,
                                                String successStatusLabel,
                                                String successStatusUniqueName)
    {
        ActionManager actionManager = ActionManager.getInstance();
        StatusManager statusManager = StatusManager.getInstance();
        // Example: an existing, non-deleted action with status 205 is left alone; one that is
        // deleted or has status 200 falls through and gets a new status; a missing action is
        // created.
        ActionVO existing = actionManager.get( template.getId() );
        if( existing != null && !existing.isDeleted() && existing.getStatusID() != 200 )
        {
            return;
        }

        // find the first free status id for the new action status
        int statusId = 202;
        while( statusId < 300 && statusManager.get( statusId ) != null )
        {
            statusId++;
        }
        // With no free id, the method logs and returns before any icon, status or action is
        // touched.
        if( statusId >= 300 )
        {
            LOGGER.error( "Could not find free status id between 202 and 299 for messenger action " + template.getId() + "." );
            return;
        }

        try
        {
            // Every size is tried on its own; Class.getResource returns null for a missing file,
            // so absent sizes are simply skipped.
            final int[] iconSizes = { 16, 24, 32, 48, 64 };
            // One image name shared by all sizes and later set on the status, e.g. status 204
            // gives "data/0/204".
            String newImageName = "data/0/" + statusId;
            for( int iconSize : iconSizes )
            {
                // The path has no leading slash, so Class.getResource resolves it relative to this
                // class's package.
                URL imageResource = HelpDeskMessengersServerPlugin.class.getResource( "images/" + successStatusUniqueName + "_" + iconSize + ".png" );
                if( imageResource != null )
                {
                    // Try-with-resources closes each stream; an IOException for one size is logged
                    // and the remaining sizes are still processed.
                    try( InputStream inputStream = imageResource.openStream();){
                        byte[] bytes = IOFunctions.readBytes(inputStream);
                        // Each icon is stored as a base64 PNG data URL under the shared name and
                        // its pixel size.
                        TicketValuesImageResolver.getInstance()
                                .storeIcon(newImageName, "data:image/png;base64," + Base64.getEncoder().encodeToString(bytes),
                                        iconSize);
                    }catch(IOException e){
                        LOGGER.error(e);
                    }
                }
            }
            StatusVO status = new StatusVO( statusId, successStatusLabel, successStatusUniqueName, false, true );
            status.setImageName( newImageName );
            // If adding the status fails with an SQLException, the catch below logs it and
            // returns, so the action is not registered in that case.
            statusManager.add( status );
        }
        catch( SQLException exception )
        {
            LOGGER.error( "Could not create messenger status for action " + template.getId() + ".", exception );
            return;
        }

        // The action copies every template value except the status id, which is replaced by the
        // newly created status.
        ActionVO action = new ActionVO( template.getId(), template.getDisplayValue(), statusId, template.isInternal(),
                                        template.getBillingType(), template.getLumpSumType(), template.getFixedCharge(),
                                        template.isDeleted(), template.getSpecial(), template.isHidden() );
        try
        {
            // A missing action is added; an existing one (deleted, or on status 200) is updated in
            // place under the same id.
            if( existing == null )
            {
                actionManager.add( action, false );
            }
            else
            {
                actionManager.update( action );
            }
        }
        catch( SQLException exception )
        {
            // A failure here is only logged; the status created above stays in place.
            LOGGER.error( "Could not register messenger action " + template.getId() + ".", exception );
        }
    }

    /**
     * The URL is captured before the listener exists, so only changes made after startup count as
     * relevant; then every provider configures its enabled accounts once.
     */
    @Override
    public void init(ServerPluginManager spm)
    {
        recentServerUrl = getCurrentServerUrl();
        registerWebhookConfigurationChangeListener( spm );
        configureEnabledMessengerAccounts( spm, "startup" );
    }

    /**
     * Removing any earlier listener first keeps at most one listener per plugin instance, so a
     * repeated init does not trigger the reconfiguration twice.
     */
    private void registerWebhookConfigurationChangeListener(ServerPluginManager spm)
    {
        if( webhookConfigurationChangeListener != null )
        {
            ConfigurationManager.getInstance().removeConfigurationChangeListener( webhookConfigurationChangeListener );
        }
        webhookConfigurationChangeListener = new ConfigurationChangeListener()
        {
            @Override
            public void configurationChanged(ConfigurationChangeEvent configurationChangeEvent)
            {
                // Most configuration events are filtered out here; only a real change of the
                // trimmed server URL goes on to reconfigure the accounts.
                if( !HelpDeskMessengersServerPlugin.this.isRelevantServerUrlChange( configurationChangeEvent ) )
                {
                    return;
                }
                HelpDeskMessengersServerPlugin.configureEnabledMessengerAccounts( spm, "public server URL change" );
            }
        };
        ConfigurationManager.getInstance().addConfigurationChangeListener( webhookConfigurationChangeListener );
    }

    /**
     * Synchronized because it reads and writes recentServerUrl; the compare-and-store is atomic,
     * so two concurrent events cannot both report the same change.
     */
    private synchronized boolean isRelevantServerUrlChange(ConfigurationChangeEvent event)
    {
        // Events that do not concern the current configuration are never relevant.
        if( !event.isCurrentConfiguration() )
        {
            return false;
        }
        // A type 2 event that is a modification event must list the server URL key among its
        // changed keys. Types 0, 4 and 6 go straight to the URL comparison, and every other type,
        // including a type 2 event of another class, returns false.
        if ( event.getType() == 2
            && event instanceof ConfigurationModificationEvent modificationEvent )
        {
            if( !modificationEvent.getChangedKeys().contains( ConfigKey.SERVER_URL.getKey() ) )
            {
                return false;
            }
        }
        else if( event.getType() != 0
            && event.getType() != 4
            && event.getType() != 6 )
        {
            return false;
        }

        // Example: stored "old" and configured " new " trim to different values, so "new" is
        // stored and true is returned; a second identical event then returns false.
        String currentServerUrl = getCurrentServerUrl();
        if( Objects.equals( recentServerUrl, currentServerUrl ) )
        {
            return false;
        }
        recentServerUrl = currentServerUrl;
        return true;
    }

    /**
     * Null becomes empty and whitespace is trimmed, so an unset URL and a blank one both give ""
     * and compare equal.
     */
    private static String getCurrentServerUrl()
    {
        Configuration configuration = ConfigurationManager.getInstance().getCurrent();
        String serverUrl = configuration.get( ConfigKey.SERVER_URL.getKey() );
        return serverUrl == null ? "" : serverUrl.trim();
    }

    /**
     * Shared by startup and URL-change handling; the reason only labels the log message.
     */
    private static void configureEnabledMessengerAccounts(ServerPluginManager spm, String reason)
    {
        for (MessengerChannelProvider provider : spm.get(MessengerChannelProvider.class))
        {
            // Each provider gets its own try block, so one failing provider does not stop
            // activation of the rest.
            try
            {
                provider.configureEnabledAccountsOnStartup();
            }
            catch (Exception e)
            {
                LOGGER.error("Could not run " + reason + " activation for messenger provider '" + provider.getKey() + "'.", e);
            }
        }
    }

    /**
     * Clearing the field after removal lets a later init install a fresh listener without trying
     * to remove a stale one.
     */
    @Override
    public void reset()
    {
        if( webhookConfigurationChangeListener != null )
        {
            ConfigurationManager.getInstance().removeConfigurationChangeListener( webhookConfigurationChangeListener );
            webhookConfigurationChangeListener = null;
        }
    }

    /**
     * Does nothing on restart, so the configuration listener stays installed and the stored URL is
     * kept.
     */
    @Override
    public void restart()
    {
    }

}
