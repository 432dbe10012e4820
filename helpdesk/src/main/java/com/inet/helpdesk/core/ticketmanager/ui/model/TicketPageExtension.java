package com.inet.helpdesk.core.ticketmanager.ui.model;

import com.inet.annotations.InternalApi;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.plugin.NamedExtension;
import com.inet.usersandgroups.api.user.UserAccount;

import java.net.URL;

import javax.annotation.Nullable;

/**
 * Additional shown pages in the ticket
 */
@InternalApi
public interface TicketPageExtension extends NamedExtension
{

    /**
     * @return the display name of the page
     */
    String getDisplayName();

    /**
     * @return the description of the page
     */
    String getDescription();

    /**
     * @return the template of the page
     */
    URL getTemplateURL();

    /**
     * @return true if the page is visible by default
     */
    boolean isDefaultVisible();

    /**
     * @param user the user
     * @return true if this page can be selected by the user
     */
    boolean isAvailable( UserAccount user );

    /**
     * @param ticketID the ticket id
     * @return true if this page is available for this ticket
     */
    boolean isVisibleForTicket( int ticketID );

    /**
     * If supported return a {@link TicketPageHint}, else return null. 
     * 
     * @param user the user
     * @param ticket the ticket
     * @return {@link TicketPageHint} or null
     */
    default TicketPageHint getHint( UserAccount user, TicketVO ticket )
    {
        // By default a page offers no hint for any user or ticket, so callers must handle null.
        return null;
    }

    /**
     * Returns a count or status preview for the corresponding ticket page.
     * Returns {@code null} if no preview count is available.
     *
     * @param user the current user
     * @param ticketVO the ticket
     * @return a preview count string or {@code null}
     */
    default @Nullable String getCountPreview( UserAccount user, TicketVO ticketVO )
    {
        // By default no preview is shown. The result is a string, so an implementation may return
        // a status text instead of a number; null means nothing is displayed.
        return null;
    }
}
