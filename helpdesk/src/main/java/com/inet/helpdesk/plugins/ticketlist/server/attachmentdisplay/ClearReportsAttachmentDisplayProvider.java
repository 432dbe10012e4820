/*
 * Builds a thumbnail for report attachments by reading the stored report file as a ZIP archive and
 * extracting a fixed PNG entry from it. Whether this provider applies is decided by the ".rpt"
 * extension alone. getSourceOrContent resolves the stored file via the AttachmentService and
 * returns the image as a base64 data URL. It returns null when the file or the entry is missing or
 * the read fails.
 */
package com.inet.helpdesk.plugins.ticketlist.server.attachmentdisplay;

import com.inet.helpdesk.config.AppDataLocation;
import com.inet.helpdesk.plugins.attachments.server.AttachmentService;
import com.inet.helpdesk.plugins.attachments.server.model.AttachmentFileRow;
import com.inet.helpdesk.plugins.attachments.server.model.AttachmentRow;
import com.inet.helpdesk.plugins.ticketlist.TicketListServerPlugin;
import com.inet.helpdesk.plugins.ticketlist.api.AttachmentDisplayProvider;
import com.inet.lib.util.IOFunctions;
import com.inet.persistence.PersistenceEntry;
import com.inet.plugin.ServerPluginManager;

import java.util.Base64;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 *  Handle <i>Clear Reports</i> report files.
 */
public class ClearReportsAttachmentDisplayProvider implements AttachmentDisplayProvider
{

    /**
     * Use case: get thumbnail image from the report file.
     */
    @Override
    public String getType()
    {
        return DISPLAYTYPE_THUMBNAIL;
    }

    /**
     * Ignores the MIME type entirely; only a case-insensitive ".rpt" ending counts, so a report
     * stored under another name gets no thumbnail.
     */
    @Override
    public boolean isResponsible( String mimeType, AttachmentRow attachment )
    {
        String fileName = attachment.getFileName();
        if( fileName != null )
        {
            String fileNameLowerCase = fileName.toLowerCase();
            if( fileNameLowerCase.endsWith( ".rpt" ) )
            {
                return true;
            }
        }
        return false;
    }

    @Override
    public String getSourceOrContent( String mimeType, AttachmentRow attachment )
    {
        try
        {
            AttachmentService attService = ServerPluginManager.getInstance().getSingleInstance( AttachmentService.class );
            AttachmentFileRow attachmentFile = attService.getAttachmentFile( attachment.getChecksum(), attachment.getFileLength() );
            if( attachmentFile != null )
            {
                PersistenceEntry file = AppDataLocation.getAttachmentFile( attachmentFile.getFilePath() );
                if( !file.exists() )
                    return null;

                // Entries are scanned in archive order, and the first one whose name matches
                // exactly, including case, wins; no data of the other entries is read.
                try( ZipInputStream input = new ZipInputStream( file.getInputStream() ) )
                {
                    ZipEntry entry = null;
                    while( (entry = input.getNextEntry()) != null )
                    {
                        try
                        {
                            if( "Thumbnails/thumbnail.png".equals( entry.getName() ) )
                            {
                                // Reading from the ZipInputStream stops at the end of the current
                                // entry, so bytes holds just that PNG, which is then embedded as
                                // "data:image/png;base64,…".
                                byte[] bytes = IOFunctions.readBytes( input );
                                return "data:image/png;base64," + Base64.getEncoder().encodeToString( bytes );
                            }
                        }
                        finally
                        {
                            // Also runs on the early return, so each entry is closed before
                            // try-with-resources closes the stream.
                            input.closeEntry();
                        }
                    }
                }

            }
        }
        catch( Throwable t )
        {
            TicketListServerPlugin.LOGGER.error( t );
            return null;
        }
        // Reached when there is no file row or the archive has no thumbnail entry.
        return null;
    }
}
