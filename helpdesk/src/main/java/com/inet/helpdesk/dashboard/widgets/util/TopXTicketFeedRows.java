/*
 * Builds the row maps for Top-X ticket feed widgets, one new HashMap per call. Each public factory
 * starts from baseFields and then adds one kind of time payload. baseFields copies the ticket's
 * ID, number, link, subject and status, and looks up display labels for status, category and
 * priority. The time payload is either a created-at timestamp with a long-format label, an open
 * duration turned into compact and long text, or text the caller supplies.
 */
package com.inet.helpdesk.dashboard.widgets.util;

import com.inet.classloader.I18nMessages;
import com.inet.helpdesk.core.ticketmanager.fielddefinitions.DateTimeUtils;
import com.inet.helpdesk.core.ticketmanager.fields.category.CategoryManager;
import com.inet.helpdesk.core.ticketmanager.fields.category.CategoryVO;
import com.inet.helpdesk.core.ticketmanager.fields.priority.PriorityManager;
import com.inet.helpdesk.core.ticketmanager.fields.priority.PriorityVO;
import com.inet.helpdesk.core.ticketmanager.fields.status.StatusManager;
import com.inet.helpdesk.core.ticketmanager.fields.status.StatusVO;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nonnull;

/**
 * Row model for Top-X ticket feeds (oldest And newest Top-X widgets).
 */
public final class TopXTicketFeedRows
{
    public static final String RENDERER_TAG = "dashboard-widget-top-x-tickets";

    private TopXTicketFeedRows()
    {
    }

    /**
     * @param anchorTimeMs anchor time shown as created-at of the row
     * @return row with created-at fields for the anchor time
     */
    public static Map<String, Object> rowForCreatedAnchor( @Nonnull TicketVO ticket, long anchorTimeMs )
    {
        Map<String, Object> data = baseFields( ticket );
        // The raw millisecond value is kept next to the formatted label, so both the number and
        // the text reach the client.
        data.put( "createdAt", anchorTimeMs );
        data.put( "createdAtLabel", DateTimeUtils.dateTimeToLongFormat( anchorTimeMs ) );
        return data;
    }

    /**
     * @param openDurationMs elapsed open time for the ticket
     * @return row with short/long open-duration display for the client
     */
    public static Map<String, Object> rowForOpenDuration( @Nonnull TicketVO ticket, long openDurationMs,
                                                          @Nonnull I18nMessages msg )
    {
        Map<String, Object> data = baseFields( ticket );
        // The same duration gives both strings: the compact one for the cell and the localized
        // long one as the title.
        data.put( "timeDisplayText", formatOpenDurationShort( openDurationMs ) );
        data.put( "timeDisplayTitle", formatOpenDuration( openDurationMs, msg ) );
        return data;
    }

    /**
     * @param text   short time label (e.g. {@code 6d 12h})
     * @param title  localized human-readable duration label
     * @return row with explicit time display payload for the client
     */
    public static Map<String, Object> rowForDisplayText( @Nonnull TicketVO ticket,
                                                         @Nonnull String text,
                                                         @Nonnull String title )
    {
        Map<String, Object> data = baseFields( ticket );
        data.put( "timeDisplayText", text );
        data.put( "timeDisplayTitle", title );
        return data;
    }

    private static Map<String, Object> baseFields( TicketVO ticket )
    {
        // A fresh mutable map per call, so each factory can add its time fields without affecting
        // other rows.
        Map<String, Object> data = new HashMap<>();
        int ticketId = ticket.getID();
        int statusId = ticket.getStatusID();
        data.put( "ticketId", ticketId );
        // Number and link both derive from the ID, e.g. ID 42 gives "#42" and
        // "ticketlist/ticket/42".
        data.put( "ticketNumber", "#" + ticketId );
        data.put( "uri", "ticketlist/ticket/" + ticketId );
        data.put( "subject", ticket.getSubject() );
        data.put( "statusId", statusId );
        data.put( "statusIcon", "../images/data/0/" + statusId + "?size=16" );

        StatusVO status = StatusManager.getInstance().get( statusId );
        // An unknown status falls back to its numeric ID as text, so statusLabel is always
        // present. categoryLabel and priorityLabel are simply left out when they cannot be
        // resolved.
        data.put( "statusLabel", status != null ? status.getDisplayValue() : String.valueOf( statusId ) );

        // The category ID is a boxed Integer and may be null. A ticket without a category gets no
        // categoryLabel.
        Integer categoryId = ticket.getCategoryID();
        if( categoryId != null )
        {
            CategoryVO category = CategoryManager.getInstance().get( categoryId );
            if( category != null )
            {
                data.put( "categoryLabel", category.getDisplayValue() );
            }
        }

        PriorityVO priority = PriorityManager.getInstance().get( ticket.getPriorityID() );
        if( priority != null )
        {
            data.put( "priorityLabel", priority.getDisplayValue() );
        }

        return data;
    }

    /**
     * Human-readable elapsed open time (day/hours).
     */
    private static String formatOpenDuration( long openDurationMs, I18nMessages msg )
    {
        Duration duration = Duration.ofMillis( openDurationMs );
        StringBuilder durStr = new StringBuilder();
        long days = duration.toDays();
        // The days part appears only for at least one full day, and hours are what remains after
        // removing those days. Example: 36 hours gives the "duration.days.since" message with 1,
        // then ", ", then "duration.hours" with 12. Under a day, only the hours message is
        // produced, even with 0.
        if( days > 0 )
        {
            durStr.append( msg.getMsg( "duration.days.since", days ) + ", " );
            duration = duration.minusDays( days );
        }
        long hours = duration.toHours();
        durStr.append( msg.getMsg( "duration.hours", hours ) );
        return durStr.toString();
    }

    /**
     * Compact elapsed open time for table cells (e.g. 12d 6h).
     */
    private static String formatOpenDurationShort( long openDurationMs )
    {
        Duration duration = Duration.ofMillis( openDurationMs );
        long days = duration.toDays();
        // Hours are counted after removing whole days, and minutes are dropped. Examples: 6 days
        // 12.5 hours gives "6d 12h", exactly 3 days gives "3d", and 45 minutes gives "0h".
        long hours = duration.minusDays( days ).toHours();
        if( days == 0 )
        {
            return hours + "h";
        }
        if( hours == 0 )
        {
            return days + "d";
        }
        return days + "d " + hours + "h";
    }
}
