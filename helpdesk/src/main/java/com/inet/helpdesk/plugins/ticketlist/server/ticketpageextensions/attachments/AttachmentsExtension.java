/*
 * Adds the attachments panel to the ticket page. The panel is available to every user account,
 * visible by default and shown for every ticket ID. Its only ticket-dependent logic is the count
 * preview, which hands formatting to the attachments field definition.
 */
package com.inet.helpdesk.plugins.ticketlist.server.ticketpageextensions.attachments;

import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.core.ticketmanager.ui.model.TicketPageExtension;
import com.inet.helpdesk.plugins.ticketlist.TicketListServerPlugin;
import com.inet.usersandgroups.api.user.UserAccount;

import java.net.URL;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A {@link TicketPageExtension} that shows the ticket attachments.
 */
public class AttachmentsExtension implements TicketPageExtension {

    public static final String EXTENSION_KEY = "attachments";

    @Nonnull
    @Override
    public String getExtensionName() {
        return EXTENSION_KEY;
    }

    @Override
    public String getDisplayName() {
        return TicketListServerPlugin.SERVER_MSG.getMsg("ticketlist.ticketpage.extension.attachments.displayname");
    }

    @Override
    public String getDescription() {
        return TicketListServerPlugin.SERVER_MSG.getMsg("ticketlist.ticketpage.extension.attachments.description");
    }

    @Override
    public URL getTemplateURL() {
        // The leading slash makes getResource resolve the template from the classpath root rather
        // than relative to this class's package.
        return this.getClass()
                   .getResource("/com/inet/helpdesk/plugins/ticketlist/client/ticketpage/extensions/attachmentsextension.html");
    }

    @Override
    public boolean isDefaultVisible() {
        return true;
    }

    @Override
    public boolean isVisibleForTicket(int ticketID) {
        return true;
    }

    @Override
    public boolean isAvailable(UserAccount userAccount) {
        return true;
    }

    @Nullable
    @Override
    public String getCountPreview(UserAccount userAccount, TicketVO ticket) {
        // A ticket without attachments gets a null preview. Otherwise the text is whatever display
        // value the field definition returns for this ticket, looked up by the key of
        // Tickets.ATTRIBUTE_ATTACHMENTS.
        if (!ticket.hasAttachments()) {
            return null;
        }
        return Tickets.getFieldDefinitionByKey(Tickets.ATTRIBUTE_ATTACHMENTS.getKey()).getDisplayValue(ticket);
    }
}
