/*
 * Adds a ticket page panel for a ticket's annotation text. It is offered only to supporters,
 * hidden by default, and suppressed on tickets that end users can access. The key, localized name,
 * description and HTML template identify the panel. getHint and getCountPreview both read the
 * annotation string: a non-empty annotation yields a hint and a check mark preview, and anything
 * else yields null.
 */
package com.inet.helpdesk.plugins.ticketlist.server.ticketpageextensions.annotation;

import com.inet.helpdesk.core.ticketmanager.TicketManager;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.core.ticketmanager.ui.model.TicketPageExtension;
import com.inet.helpdesk.core.ticketmanager.ui.model.TicketPageHint;
import com.inet.helpdesk.plugins.ticketlist.TicketListServerPlugin;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.lib.util.StringFunctions;
import com.inet.usersandgroups.api.user.UserAccount;

import java.net.URL;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A {@link TicketPageExtension} that shows the ticket annotation.
 */
public class AnnotationExtension implements TicketPageExtension {

    /**
     * Returned as the extension name, and reused in getHint as both the hint's extension key and
     * its hint key.
     */
    public static final String EXTENSION_KEY = "ticketannotation";

    @Nonnull
    @Override
    public String getExtensionName() {
        return EXTENSION_KEY;
    }

    @Override
    public String getDisplayName() {
        return TicketListServerPlugin.SERVER_MSG.getMsg("ticketlist.ticketpage.extension.annotation.displayname");
    }

    @Override
    public String getDescription() {
        return TicketListServerPlugin.SERVER_MSG.getMsg("ticketlist.ticketpage.extension.annotation.description");
    }

    @Override
    public URL getTemplateURL() {
        return this.getClass()
                   .getResource("/com/inet/helpdesk/plugins/ticketlist/client/ticketpage/extensions/annotationextension.html");
    }

    @Override
    public boolean isDefaultVisible() {
        return false;
    }

    @Override
    public boolean isAvailable(UserAccount userAccount) {
        return HDUsersAndGroups.isSupporter(userAccount);
    }

    /**
     * Looks up the ticket's permission info by ID on each call and negates its end-user access
     * flag, so this returns false for any ticket an end user can access.
     */
    @Override
    public boolean isVisibleForTicket(int ticketID) {
        // annotations are not shown on tickets with enduser access
        return !TicketManager.getTicketPermissionChecker().getTicketPermissionInfo(ticketID).hasEnduserAccessToTicket();
    }

    @Override
    public TicketPageHint getHint(UserAccount userAccount, TicketVO ticket) {
        if (ticket != null) {
            // the ticket has an annotation set
            if (!StringFunctions.isEmpty(ticket.getAnnotation())) {
                return new TicketPageHint(EXTENSION_KEY, getDisplayName(), EXTENSION_KEY,
                        TicketListServerPlugin.SERVER_MSG.getMsg("ticketlist.ticketpage.extension.annotation.hint.title"),
                        TicketListServerPlugin.SERVER_MSG.getMsg("ticketlist.ticketpage.extension.annotation.hint.message"));
            }
        }
        return null;
    }

    @Nullable
    @Override
    public String getCountPreview(UserAccount userAccount, TicketVO ticket) {
        // Returns the check mark character U+2713 instead of a number, because only the presence
        // of an annotation is reported; an annotation "call back" gives the check mark, and empty
        // text gives null.
        if (!StringFunctions.isEmpty(ticket.getAnnotation())) {
            return "\u2713";
        }
        return null;
    }
}
