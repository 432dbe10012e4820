/*
 * Display provider for calendar attachments. It claims files by a text/calendar MIME type or by a
 * .calendar or .ics name. It finds the stored file, parses it with CalendarParser and returns the
 * parsed data as JSON, which is why isJsonSerializedSource reports true.
 */
package com.inet.helpdesk.attachmentdisplay;

import com.inet.helpdesk.config.AppDataLocation;
import com.inet.helpdesk.core.attachmentdisplay.AttachmentDisplayProvider;
import com.inet.helpdesk.plugins.attachments.server.AttachmentService;
import com.inet.helpdesk.plugins.attachments.server.calendar.CalendarParser;
import com.inet.helpdesk.plugins.attachments.server.model.AttachmentFileRow;
import com.inet.helpdesk.plugins.attachments.server.model.AttachmentRow;
import com.inet.helpdesk.plugins.attachments.shared.CalendarDateContent;
import com.inet.lib.json.Json;
import com.inet.logging.LogManager;
import com.inet.persistence.PersistenceEntry;
import com.inet.plugin.ServerPluginManager;

public class CalendarAttachmentDisplayProvider implements AttachmentDisplayProvider {

    @Override
    public String getType() {
        return "calendar";
    }

    @Override
    public String getSourceOrContent( String mimeType, AttachmentRow attachment ) {
        try {
            AttachmentService attService = ServerPluginManager.getInstance().getSingleInstance( AttachmentService.class );
            // The stored file is found by checksum plus length, not by name.
            AttachmentFileRow attachmentFile = attService.getAttachmentFile( attachment.getChecksum(),
                                                                             attachment.getFileLength() );
            if( attachmentFile != null ) {
                PersistenceEntry file = AppDataLocation.getAttachmentFile( attachmentFile.getFilePath() );
                CalendarDateContent calendarDateContent = CalendarParser.parse( file );
                return new Json().toJson( calendarDateContent );
            }
        } catch( Throwable t ) {
            LogManager.getApplicationLogger().error( t );
        }
        // Null when no stored file exists or any step failed. The display type stays "calendar"
        // even then.
        return null;
    }

    @Override
    public boolean isResponsible( String mimeType, AttachmentRow attachment ) {
        // The "text/calendar;" prefix accepts types that carry parameters, such as a charset.
        if( mimeType != null && (mimeType.equals( "text/calendar" ) || mimeType.startsWith( "text/calendar;" )) ) {
            return true;
        }
        String fileName = attachment.getFileName();
        if( fileName != null ) {
            // Lowercased so a name such as "INVITE.ICS" also matches.
            fileName = fileName.toLowerCase();
            if( fileName.endsWith( ".calendar" ) || fileName.endsWith( ".ics" ) ) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean isJsonSerializedSource() {
        return true;
    }
}
