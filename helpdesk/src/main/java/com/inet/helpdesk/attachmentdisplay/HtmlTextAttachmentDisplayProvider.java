/*
 * Shows HTML attachments as inline HTML text, limited to a length of at most 2,097,152. A file is
 * claimed by a text/html MIME type or an .htm or .html name. The stored file is read in the
 * charset named in the MIME type, falling back to UTF-8, and the text is passed through
 * TicketTextFunctions.getInlinedHtml. Unlike the other providers shown, it returns an empty string
 * rather than null when the file is missing or anything fails.
 */
package com.inet.helpdesk.attachmentdisplay;

import com.inet.helpdesk.config.AppDataLocation;
import com.inet.helpdesk.core.TicketTextFunctions;
import com.inet.helpdesk.core.attachmentdisplay.AttachmentDisplayProvider;
import com.inet.helpdesk.plugins.attachments.server.AttachmentService;
import com.inet.helpdesk.plugins.attachments.server.model.AttachmentFileRow;
import com.inet.helpdesk.plugins.attachments.server.model.AttachmentRow;
import com.inet.lib.util.IOFunctions;
import com.inet.logging.LogManager;
import com.inet.persistence.PersistenceEntry;
import com.inet.plugin.ServerPluginManager;

import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public class HtmlTextAttachmentDisplayProvider implements AttachmentDisplayProvider {

    @Override
    public String getType() {
        return "htmltext";
    }

    @Override
    public String getSourceOrContent( String mimeType, AttachmentRow attachment ) {
        try {
            AttachmentService attService = ServerPluginManager.getInstance().getSingleInstance(AttachmentService.class);
            AttachmentFileRow attachmentFile = attService.getAttachmentFile(attachment.getChecksum(),
                                                                            attachment.getFileLength());
            if( attachmentFile == null ) {
                // An empty string, not null, so the caller always gets a source string from this
                // provider.
                return "";
            }
            PersistenceEntry file = AppDataLocation.getAttachmentFile( attachmentFile.getFilePath() );
            if( !file.exists() ) {
                return "";
            }
            try (InputStream input = file.getInputStream()) {
                Charset charSet = StandardCharsets.UTF_8;
                if (mimeType != null) {
                    // Only the exact separator "; charset=" with one space is recognized, and 10
                    // is its length. So "text/html; charset=ISO-8859-1" gives "ISO-8859-1", while
                    // "text/html;charset=utf-8" keeps UTF-8.
                    int index = mimeType.indexOf("; charset=");
                    if (index > 0) {
                        String cs = mimeType.substring(index + 10);
                        // An unknown or malformed charset name leaves UTF-8 in place.
                        try {
                            charSet = Charset.forName(cs);
                        } catch (Throwable t) {
                            // ignore
                        }
                    }
                }
                String content = IOFunctions.readString(input, charSet);
                content = TicketTextFunctions.getInlinedHtml(content, true);
                return content;
            }
        } catch( Throwable t ) {
            LogManager.getApplicationLogger().error( t );
            return "";
        }
    }

    @Override
    public boolean isResponsible( String mimeType, AttachmentRow attachment ) {
        // Checked first, so a large file is rejected even when its MIME type is text/html. The
        // limit is 2 * 1024 * 1024 = 2,097,152.
        if (attachment.getFileLength() > 2 * 1024 * 1024) {
            return false;
        }
        if( mimeType != null && (mimeType.equals( "text/html" ) || mimeType.startsWith( "text/html;" )) ) {
            return true;
        }
        String fileName = attachment.getFileName();
        if( fileName != null ) {
            fileName = fileName.toLowerCase();
            // Lowercased name, so "PAGE.HTML" matches too.
            if( fileName.endsWith( ".htm" ) || fileName.endsWith( ".html" ) ) {
                return true;
            }
        }
        return false;
    }
}
