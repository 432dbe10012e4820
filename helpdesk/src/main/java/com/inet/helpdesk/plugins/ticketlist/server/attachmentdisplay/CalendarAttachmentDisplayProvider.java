/*
 * Turns a calendar attachment into JSON for the client's calendar view. isResponsible accepts it
 * by MIME type or file extension, and getSourceOrContent looks up the stored file through the
 * AttachmentService, parses it and serializes the parsed content. Because the result is already a
 * JSON string, isJsonSerializedSource reports true so the caller can treat it as serialized.
 */
package com.inet.helpdesk.plugins.ticketlist.server.attachmentdisplay;

import com.inet.helpdesk.config.AppDataLocation;
import com.inet.helpdesk.plugins.attachments.server.AttachmentService;
import com.inet.helpdesk.plugins.attachments.server.calendar.CalendarParser;
import com.inet.helpdesk.plugins.attachments.server.model.AttachmentFileRow;
import com.inet.helpdesk.plugins.attachments.server.model.AttachmentRow;
import com.inet.helpdesk.plugins.attachments.shared.CalendarDateContent;
import com.inet.helpdesk.plugins.ticketlist.TicketListServerPlugin;
import com.inet.helpdesk.plugins.ticketlist.api.AttachmentDisplayProvider;
import com.inet.lib.json.Json;
import com.inet.persistence.PersistenceEntry;
import com.inet.plugin.ServerPluginManager;

/**
 * Handle the display of calendar files.
 *
 * The returned content is the parsed calendar content serialized as json.
 */
public class CalendarAttachmentDisplayProvider implements AttachmentDisplayProvider
{

    /**
     * {@inheritDoc}
     */
    @Override
    public String getType()
    {
        return DISPLAYTYPE_CALENDAR;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getSourceOrContent( String mimeType, AttachmentRow attachment )
    {
        try
        {
            AttachmentService attService = ServerPluginManager.getInstance().getSingleInstance( AttachmentService.class );
            // The stored file is located by checksum and file length rather than by the row
            // itself; when no matching file row exists, the method returns null instead of
            // content.
            AttachmentFileRow attachmentFile = attService.getAttachmentFile( attachment.getChecksum(), attachment.getFileLength() );
            if( attachmentFile == null )
            {
                return null;
            }
            PersistenceEntry file = AppDataLocation.getAttachmentFile( attachmentFile.getFilePath() );
            CalendarDateContent calendarDateContent = CalendarParser.parse( file );
            return new Json().toJson( calendarDateContent );
        }
        catch( Throwable t )
        {
            // Any failure in the lookup, the parser or serialization is logged and turned into
            // null, so no exception reaches the caller.
            TicketListServerPlugin.LOGGER.error( t );
            return null;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isResponsible( String mimeType, AttachmentRow attachment )
    {
        if( mimeType != null )
        {
            // Accepts the bare type and the type with parameters, such as "text/calendar;
            // method=REQUEST".
            if( mimeType.equals( "text/calendar" ) || mimeType.startsWith( "text/calendar;" ) )
            {
                return true;
            }
        }
        String fileName = attachment.getFileName();
        if( fileName != null )
        {
            // The extension check is case-insensitive, so "MEETING.ICS" matches even when the MIME
            // type is missing or generic.
            String fileNameLowerCase = fileName.toLowerCase();
            if( fileNameLowerCase.endsWith( ".calendar" ) || fileNameLowerCase.endsWith( ".ics" ) )
            {
                return true;
            }
        }
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isJsonSerializedSource()
    {
        // Must stay true as long as getSourceOrContent returns Json output.
        return true;
    }
}
