package com.inet.helpdesk.plugins.mobilerpc.handler;

import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.core.data.ServerDataException;
import com.inet.helpdesk.core.servlets.rpc.AbstractPacketHandler;
import com.inet.helpdesk.plugins.mobilerpc.MobileRPCLocalization;
import com.inet.helpdesk.plugins.mobilerpc.MobileRPCServerPlugin;
import com.inet.helpdesk.plugins.mobilerpc.data.AbstractRequestData;
import com.inet.helpdesk.shared.model.Field;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.http.ClientMessageException;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import java.util.Map;

import jakarta.servlet.http.HttpServletRequest;

/**
 * Abstract Handler for incoming Mobile Client requests.
 */
public abstract class AbstractMobileRPCHandler<InputType extends AbstractRequestData, OutputType> extends AbstractPacketHandler<InputType, OutputType>{

    /**
     * Reference to the plugin instance to access internal plugin data.
     */
    protected MobileRPCServerPlugin mobileRPCServerPlugin;

    /**
     * Abstrakter Konstruktor, legt den Zugriff auf die Serverdaten des Plugins fest.
     * @param mobileRPCServerPlugin das Mobile-RPC Server Plugin.
     */
    protected AbstractMobileRPCHandler( MobileRPCServerPlugin mobileRPCServerPlugin ) {
        this.mobileRPCServerPlugin = mobileRPCServerPlugin;
    }

    @Override
    protected OutputType handle(HttpServletRequest request, InputType input) throws ClientMessageException {
        try {

            // Stored first, before the login and version checks, so this happens for every
            // request, including those rejected below.
            mobileRPCServerPlugin.storeGlobalRequestInformation(request, input);

            // request information
            UserAccount account = UserManager.getInstance().getCurrentUserAccount();

            // get localization
            MobileRPCLocalization localization = mobileRPCServerPlugin.getLocalization(request);

            // login required
            if (account == null) {
                // No handler code runs without a logged-in account; the message is localized for
                // the request.
                throw new ClientMessageException(localization.getTranslation("error.no_user_logged_in"), true);
            }

            // check version of mobile client
            String versionErrorPacket = mobileRPCServerPlugin.getVersionErrorMessage(input.getClientVersion(), localization);
            // A non-null result is the complete message for the client; null means the client
            // version is accepted.
            if (versionErrorPacket != null) {
                throw new ClientMessageException(versionErrorPacket, true);
            }

            return handleRequest(request, input, localization);

        } catch (ServerDataException e) {
            // Logged here so the server keeps the full exception, while the client only gets a
            // message.
            HDLogger.error(e);
            // Only one level of cause is unwrapped. For example, ServerDataException(new
            // IllegalArgumentException("An owner for the ticket is required!")) reaches the client
            // as that owner message.
            Throwable cause = e;
            if (cause.getCause() != null) {
                cause = cause.getCause();
            }
            throw new ClientMessageException(cause.getMessage(), true);
        }
    }


    /**
     * Abstract method for the actual implementations, similar to
     * AbstractPacketHandler.handle method, but with some similar, mobile
     * client-specific predefinitions done.
     */
    protected abstract OutputType handleRequest(HttpServletRequest request, InputType input, MobileRPCLocalization localization)
            throws ClientMessageException, ServerDataException;

    /**
     * Die GWT-Dienste verwenden gerne einmal den Benutzernamen der Datenbank zur
     * Identifikation bestimmter zu bearbeitender Obejkte. Dieser Benutzername
     * entspricht aber nicht unbedingt der ID in derselben.
     *
     * Stellt sicher, dass zu einem gegebenen String der dahinterstehende
     * Benutzer abgerufen werden kann.
     *
     * @param owner der zugehörige Benutzername
     * @return die ID des Eigentuemers
     */
    protected int determineUserIdFromOwnerString( String owner ) {
        // -1 is the "no user" result throughout; a null owner returns it without any lookup.
        if (owner == null) {
            return -1;
        }

        int userId = -1;
        UserManager userManager = UserManager.getInstance();
        // Lookup order is "product", then "system", then "master"; the first active account found
        // wins, so a name present in several is resolved by the earliest.
        UserAccount account = userManager.findActiveUserAccount("product", owner);
        if (account != null) {
            userId = HDUsersAndGroups.getUserID(account);
        } else {
            account = userManager.findActiveUserAccount("system", owner);
            if (account != null) {
                userId = HDUsersAndGroups.getUserID(account);
            } else {
                account = userManager.findActiveUserAccount("master", owner);
                if (account != null) {
                    userId = HDUsersAndGroups.getUserID(account);
                } else {
                    // If no active account matches, the owner is taken as a numeric user id, e.g.
                    // "42" gives 42, with no check that such a user exists. Text that does not
                    // parse is logged and yields -1.
                    try {
                        userId = Integer.parseInt(owner);
                    } catch (NumberFormatException exc) {
                        HDLogger.error("unknown owner: " + owner);
                    }
                }
            }
        }
        return userId;
    }

    /**
     * @param fields the form content for ticket creation or edition
     * @return a non-negative id if an user is specified inside fields otherwise
     *         -1.
     */
    protected int determineUserIdFromOwnerString(Map<String, String> fields) {
        // USERDATA_USERID takes precedence; TICKETDATA_OWNER is used only when the first key has
        // no value.
        String owner = fields.get(Field.USERDATA_USERID.name());
        if (owner == null) {
            owner = fields.get(Field.TICKETDATA_OWNER.name());
        }

        return determineUserIdFromOwnerString(owner);
    }

}
