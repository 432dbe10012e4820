/*
 * Shows a preview for .rpt attachments under the display type "thumbnail". The stored file is read
 * as a ZIP archive, and its entries are scanned for Thumbnails/thumbnail.png. That image is
 * returned as a base64 PNG data URL. The claim depends only on the file name, never on the MIME
 * type. Null is returned when no stored file exists, the file is missing, no such entry is
 * present, or reading fails, which is logged.
 */
package com.inet.helpdesk.attachmentdisplay;

import com.inet.helpdesk.config.AppDataLocation;
import com.inet.helpdesk.core.attachmentdisplay.AttachmentDisplayProvider;
import com.inet.helpdesk.plugins.attachments.server.AttachmentService;
import com.inet.helpdesk.plugins.attachments.server.model.AttachmentFileRow;
import com.inet.helpdesk.plugins.attachments.server.model.AttachmentRow;
import com.inet.lib.util.IOFunctions;
import com.inet.logging.LogManager;
import com.inet.persistence.PersistenceEntry;
import com.inet.plugin.ServerPluginManager;

import java.util.Base64;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ClearReportsAttachmentDisplayProvider implements AttachmentDisplayProvider {

    @Override
    public String getType() {
        return "thumbnail";
    }

    @Override
    public String getSourceOrContent( String mimeType, AttachmentRow attachment ) {
        try {
            AttachmentService attService = ServerPluginManager.getInstance().getSingleInstance( AttachmentService.class );
            AttachmentFileRow attachmentFile = attService.getAttachmentFile( attachment.getChecksum(),
                                                                             attachment.getFileLength() );
            if( attachmentFile != null ) {
                PersistenceEntry file = AppDataLocation.getAttachmentFile( attachmentFile.getFilePath() );
                if( file.exists() ) {
                    try( ZipInputStream input = new ZipInputStream( file.getInputStream() ) ) {
                        ZipEntry entry = null;
                        // Entries are read one after another. After getNextEntry the stream is at
                        // that entry's data, so readBytes reads only the current entry.
                        while( (entry = input.getNextEntry()) != null ) {
                                try {
                                    // The name must match exactly, including case and forward
                                    // slashes.
                                    if( "Thumbnails/thumbnail.png".equals( entry.getName() ) ) {
                                        byte[] bytes = IOFunctions.readBytes( input );
                                        return "data:image/png;base64,"
                                               + Base64.getEncoder().encodeToString( bytes );
                                    }
                                } finally {
                                    // Skips whatever is left of the entry so the next getNextEntry
                                    // starts at the following header. This also runs before the
                                    // return above.
                                    input.closeEntry();
                                }
                            }
                        }
                    }
            }
        } catch( Throwable t ) {
            LogManager.getApplicationLogger().error( t );
        }
        return null;
    }

    @Override
    public boolean isResponsible( String mimeType, AttachmentRow attachment ) {
        String fileName = attachment.getFileName();
        if( fileName != null ) {
            fileName = fileName.toLowerCase();
            // Lowercased so ".RPT" matches as well.
            if( fileName.endsWith( ".rpt" ) ) {
                return true;
            }
        }
        return false;
    }
}
