/*
 * Turns resource notifications into mobile push messages. For each notification it checks the push
 * switch, resolves the resource's members, drops the user who caused the change, and groups the
 * remaining members' device tokens by their stored language. It then sends one localized push per
 * language through PushService. The plugin's init sets the push service and token connector after
 * construction, and both must be set before a notification arrives while push is active. A token
 * that the push service reports as invalid is deleted through the connector.
 */
package com.inet.helpdesk.plugins.push.server;

import com.inet.config.ConfigValue;
import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.core.data.ResourceNotificationListener;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.logging.LogManager;
import com.inet.push.server.api.PushService;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

/**
 * {@link ResourceNotificationListener} that generates and sends push notifications
 * for the i-net HelpDesk app.
 */
public class HelpDeskPushTicketActionHandler implements ResourceNotificationListener
{

    /** The id of the app that should be pushed (it will only be pushed to this specific app). */
    static final String HD_APP_ID = "de.inetsoftware.HelpDesk";

    /**
     * Null until setPushService is called from the plugin's init.
     */
    private PushService pushService;

    /**
     * Null until setDeviceTokenConnector is called; used both to read tokens and to delete invalid
     * ones.
     */
    private UserDeviceTokenConnector deviceTokenConnector;

    /**
     * Read on every notification, so switching push on or off in the configuration applies to the
     * next event.
     */
    private static final ConfigValue<Boolean> PUSH_ACTIVE = new ConfigValue<>( PushService.KEY_ACTIVATE_PUSH );

    /**
     * Maps a resource id to its group info; a null result is handled in notifyResource as a
     * resource without members.
     */
    private Function<Integer, UserGroupInfo> resourceProvider;

    /**
     * @param resourceProvider A function used to fetch info about resources.
     */
    public HelpDeskPushTicketActionHandler( @Nonnull Function<Integer, UserGroupInfo> resourceProvider )
    {
        this.resourceProvider = resourceProvider;
    }

    void setPushService( PushService pushService )
    {
        this.pushService = pushService;
    }

    void setDeviceTokenConnector( UserDeviceTokenConnector deviceTokenConnector )
    {
        this.deviceTokenConnector = deviceTokenConnector;
    }

    @Override
    public void notifyResource( int resID, boolean created, int causedByUserID, int orderID )
    {
        Boolean pushActive = PUSH_ACTIVE.get();
        // An unset value counts as off, so nothing is sent until push is explicitly activated.
        if( pushActive == null || !pushActive )
        {
            return;
        }
        UserManager userManager = UserManager.getInstance();
        UserGroupInfo resource = resourceProvider.apply( resID );
        String resourceName = (resource != null) ? resource.getDisplayName() : "";
        // Stays empty when the resource is unknown or has no members, which leaves langToTokens
        // empty and sends nothing.
        List<UserAccount> users = Collections.emptyList();
        if( resource != null && resource.hasMembers() )
        {
            // Member ids that resolve to no account are dropped, and so is the causing user. For
            // example, members 3, 7 and 9 with causer 7 give the accounts of 3 and 9.
            users = resource.getMemberIDs().stream()
                            .map( memberID -> userManager.getUserAccount( memberID ) )
                            .filter( acc -> acc != null && HDUsersAndGroups.getUserID( acc ) != causedByUserID )
                            .collect( Collectors.toList() );
        }
        HDLogger.debug( "notifying resource " +  resID + " and its " + users.size() + " non-causing users..." );
        Map<String, Set<String>> langToTokens = new HashMap<>();
        for( UserAccount user : users )
        {
            try
            {
                UserDeviceTokenConnector.DeviceTokenInfo info = deviceTokenConnector.getDeviceTokenInfoFor( HDUsersAndGroups.getUserID( user ) );
                // Merges tokens per language into a set, so a token shared by two users is sent
                // once. Users in "de" with {a,b} and {b,c} give de -> {a,b,c}.
                Set<String> tokens = langToTokens.getOrDefault( info.getUserLang(), new HashSet<>() );
                tokens.addAll( info.getPushTokens() );
                langToTokens.put( info.getUserLang(), tokens );
            }
            catch( Exception e )
            {
                // A failed lookup for one user is logged and skipped, so the other members are
                // still notified.
                LogManager.getApplicationLogger().error( e );
            }
        }
        HDLogger.debug( "have " + langToTokens.size() + " languages..." );
        if( langToTokens.size() > 0 )
        {
            for( String lang : langToTokens.keySet() )
            {
                final Set<String> tokens = langToTokens.getOrDefault( lang, new HashSet<>() );
                // A language can map to an empty set when its users have no stored tokens, for
                // example a user without a row who gets the default "en" with an empty list.
                if( tokens.size() == 0 )
                {
                    continue;
                }
                Locale locale = new Locale( lang );
                String title;
                String message;
                // created selects the new-ticket texts, otherwise the modified-ticket texts; both
                // details messages take the order id and the resource name as arguments.
                if( created )
                {
                    title = HelpDeskPushServerPlugin.MSG.getMsg( locale, "pushmsg.newticket" );
                    message = HelpDeskPushServerPlugin.MSG.getMsg( locale, "pushmsg.newticketdetails", orderID,
                            resourceName );

                }
                else
                {
                    title = HelpDeskPushServerPlugin.MSG.getMsg( locale, "pushmsg.ticketmodified" );
                    message = HelpDeskPushServerPlugin.MSG.getMsg( locale, "pushmsg.ticketmodifieddetails", orderID,
                            resourceName );
                }
                try
                {
                    HDLogger.debug( "sending push request" );
                    HashMap<String, String> additionalParams = new HashMap<>();
                    // The ticket and resource ids travel as string parameters next to title and
                    // message.
                    additionalParams.put( "ticketID", "" + orderID );
                    additionalParams.put( "resID", "" + resID );

                    ArrayList<String> tokenList = new ArrayList<>( tokens );
                    // One call per language carries all tokens of that language, limited to the
                    // app id HD_APP_ID.
                    pushService.sendPushNotification( title, message, HD_APP_ID, tokenList, additionalParams );
                    HDLogger.debug( "push request generated no errors!" );
                }
                catch( IOException e )
                {
                    LogManager.getApplicationLogger().error( e );
                }
                catch( PushService.DeviceTokenInvalidException e )
                {
                    // Only the single token named by the exception is removed; the loop then goes
                    // on with the next language.
                    try
                    {
                        LogManager.getApplicationLogger()
                                .debug( "device token was invalid... removing " + e.getDeviceToken() );
                        deviceTokenConnector.removeDeviceToken( e.getDeviceToken() );
                    }
                    catch( Exception e1 )
                    {
                        // Logs both the original invalid-token exception and the failure to remove
                        // that token.
                        LogManager.getApplicationLogger().error( e );
                        LogManager.getApplicationLogger().error( e1 );
                    }
                }
            }
        }
    }
}
