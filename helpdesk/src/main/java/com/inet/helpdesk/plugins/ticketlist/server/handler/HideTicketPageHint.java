/*
 * Records that the current user dismissed a ticket page hint. It reads the user field holding a
 * JSON array of hidden hint keys, adds the requested key to that set, and writes the whole set
 * back as JSON. It is a read-modify-write, so two requests running at once can each write a set
 * that lacks the other's key.
 */
package com.inet.helpdesk.plugins.ticketlist.server.handler;

import com.inet.helpdesk.core.data.ServerDataException;
import com.inet.helpdesk.plugins.ticketlist.TicketListServerPlugin;
import com.inet.helpdesk.plugins.ticketlist.server.data.HideTicketPageHintsRequest;
import com.inet.http.ClientMessageException;
import com.inet.lib.json.Json;
import com.inet.lib.json.JsonParameterizedType;
import com.inet.lib.util.StringFunctions;
import com.inet.usersandgroups.api.user.MutableUserData;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.HashSet;

/**
 * Handles the hiding of ticketpagehints
 */
public class HideTicketPageHint extends AbstractTicketListHandler<HideTicketPageHintsRequest, Void> {

    @Override
    public String getMethodName() {
        return "ticketlist.ticketpagehints.hide";
    }

    @Override
    protected Void handleRequest( HttpServletRequest request, HttpServletResponse response, HideTicketPageHintsRequest input, UserAccount currentUser ) throws ClientMessageException, ServerDataException {
        String hiddenHints = currentUser.getValue( TicketListServerPlugin.USERFIELD_TICKETLIST_HIDDEN_TICKETPAGEHINTS );
        // A missing or empty field is treated as an empty JSON array, so the first hidden hint
        // starts a new set.
        if( StringFunctions.isEmpty( hiddenHints ) ) {
            hiddenHints = "[]";
        }
        // A set is used, so hiding the same hint twice stores its key only once.
        HashSet<String> hiddenHintsSet = new Json().fromJson( hiddenHints, new JsonParameterizedType( HashSet.class, String.class ) );
        hiddenHintsSet.add( input.getHintKey() );
        UserManager userManager = UserManager.getInstance();
        // Only this one field is placed in the update data, so the user's other fields are left as
        // they are.
        MutableUserData userData = new MutableUserData();
        userData.put( TicketListServerPlugin.USERFIELD_TICKETLIST_HIDDEN_TICKETPAGEHINTS, new Json().toJson( hiddenHintsSet ) );
        userManager.updateUserData( currentUser.getID(), userData );
        return null;
    }
}
