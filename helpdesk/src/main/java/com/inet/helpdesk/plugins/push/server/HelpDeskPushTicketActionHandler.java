/*
 * Turns a ticket change on a resource into push notifications for that resource's members.
 * notifyResource checks the global push switch, resolves the resource to its user group, drops the
 * user who caused the change, and collects each remaining member's stored device tokens grouped by
 * language. It then starts one background thread per language to send a localized title and
 * message to that language's tokens. The push service and token connector are injected by the
 * plugin's init and must be set before the first notification. Tokens that the push service
 * reports as invalid are removed from storage.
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
 * PushTicket action handler
 */
public class HelpDeskPushTicketActionHandler implements ResourceNotificationListener {
    
    /**
     * iOS app identifier
     */
    static final String HD_APP_ID = "de.inetsoftware.HelpDesk";
    
    private PushService pushService;
    
    private UserDeviceTokenConnector deviceTokenConnector;

    /**
     * Read on every notification, so switching push off in the configuration takes effect for the
     * next ticket change.
     */
    private static final ConfigValue<Boolean> PUSH_ACTIVE = new ConfigValue<>(PushService.KEY_ACTIVATE_PUSH);

    /**
     * Maps a resource ID to its user group; a null result leaves the recipient list empty.
     */
    private Function<Integer, UserGroupInfo> resourceProvider;

    public HelpDeskPushTicketActionHandler(@Nonnull Function<Integer, UserGroupInfo> resourceProvider) {
        this.resourceProvider = resourceProvider;
    }
    
    void setPushService(PushService pushService) {
        
         this.pushService = pushService;
    }
    
    void setDeviceTokenConnector(UserDeviceTokenConnector deviceTokenConnector) {
        
        this.deviceTokenConnector = deviceTokenConnector;
    }

    @Override
    public void notifyResource( int resID, boolean created, int causedByUserID, int orderID )
    {
        Boolean pushActive = PUSH_ACTIVE.get();
        // A missing setting counts as switched off, the same as false.
        if ( pushActive == null || !pushActive )
        {
            // push is switched off in the configuration
            return;
        }

        UserManager userManager = UserManager.getInstance();
        List<UserAccount> users = Collections.emptyList();
        UserGroupInfo resource = resourceProvider.apply( resID );
        // The name only appears in the message text, so an unknown resource yields an empty name
        // there.
        String resourceName = resource != null ? resource.getDisplayName() : "";
        if ( resource != null && resource.hasMembers() )
        {
            // Drops members without an account and the user who caused the change. Example:
            // members 3, 7 and 9 with causedByUserID 7 leave the accounts of 3 and 9.
            users = resource.getMemberIDs().stream()
                    .map( memberID -> userManager.getUserAccount( memberID ) )
                    .filter( acc -> acc != null && HDUsersAndGroups.getUserID( acc ) != causedByUserID )
                    .collect( Collectors.toList() );
        }

        HDLogger.debug( "notifying resource " + resID + " and its " + users.size() + " non-causing users..." );

        // need to generate a Set of all device tokens for each language to use...
        Map<String, Set<String>> langToTokens = new HashMap<>();
        
        // Tokens are merged per language. Two users with language de and tokens a,b and c give one
        // entry de -> {a, b, c}; the set keeps a token stored twice only once.
        for ( UserAccount user : users )
        {
            // A failing lookup for one user is logged and skipped, so the other members are still
            // notified.
            try
            {
                UserDeviceTokenConnector.DeviceTokenInfo info = deviceTokenConnector.getDeviceTokenInfoFor( HDUsersAndGroups.getUserID( user ) );
                // getUserLang falls back to the current thread's locale when no language is
                // stored, so such users join that language's group.
                Set<String> tokens = langToTokens.getOrDefault(info.getUserLang(), new HashSet<String>());
                tokens.addAll(info.getPushTokens());
                langToTokens.put(info.getUserLang(), tokens);
            }
            catch( Exception e )
            {
                LogManager.getApplicationLogger().error( e );
            }
        }
        
        HDLogger.debug("have " + langToTokens.size() + " languages...");

        //! prevent further actions, if there are no tokens!
        if ( langToTokens.size() > 0 )
        {   
            for (String lang : langToTokens.keySet()) {
                Set<String> tokens = langToTokens.getOrDefault(lang, new HashSet<String>());
                // A user row can hold an empty token list, which can leave an empty set for its
                // language.
                if (tokens.size() == 0) {
                
                    // nothing to do...
                    continue;
                }
            
                // The stored language code is used directly as the Locale for the message bundle
                // lookups below.
                Locale locale = new Locale(lang);
                
                String title;
                String message;
                if ( created )
                {
                    title = HelpDeskPushServerPlugin.MSG.getMsg(locale, "pushmsg.newticket");
                    // The ticket (order) ID and the resource name are filled into the detail text.
                    message = HelpDeskPushServerPlugin.MSG.getMsg(locale, "pushmsg.newticketdetails", orderID, resourceName);
                }
                else
                {
                    title = HelpDeskPushServerPlugin.MSG.getMsg(locale, "pushmsg.ticketmodified");
                    message = HelpDeskPushServerPlugin.MSG.getMsg(locale, "pushmsg.ticketmodifieddetails", orderID, resourceName);
                }
    
                // send the push message asynchronously in a new thread
                new Thread( () -> {
                    // Runs on its own thread per language, so notifyResource returns without
                    // waiting for the push service. Title, message and tokens are captured for
                    // that language.
                    try
                    {
                        HDLogger.debug("sending push request");
                        HashMap<String, String> additionalParams = new HashMap<>();
                        additionalParams.put("ticketID", ""+orderID);
                        additionalParams.put("resID", ""+resID);
                        // The token set is copied into a list for the push service call.
                        ArrayList<String> tokenList = new ArrayList<>(tokens);
                        pushService.sendPushNotification( title, message, HD_APP_ID, tokenList, additionalParams );
                        HDLogger.debug("push request generated no errors!");
                    }
                    catch( IOException e )
                    {
                        LogManager.getApplicationLogger().error( e );
                    }
                    catch( PushService.DeviceTokenInvalidException e )
                    {
                        // Only the token named in the exception is removed from storage; the rest
                        // of this batch is not resent here.
                        try
                        {
                            LogManager.getApplicationLogger()
                            .debug( "device token was invalid... removing " + e.getDeviceToken() );
                            deviceTokenConnector.removeDeviceToken( e.getDeviceToken() );
                        }
                        catch( Exception e2 )
                        {
                            // Both the original push failure and the cleanup failure are logged.
                            LogManager.getApplicationLogger().error( e );
                            LogManager.getApplicationLogger().error( e2 );
                        }
                    }
    
                }, "SendPushNotification" ).start();
            }
        }
    }
}
