/*
 * Delivers an HTML attachment as a single inlined HTML string for direct display. isResponsible
 * admits files of up to 2 MB that carry an HTML MIME type or an ".htm"/".html" name.
 * getSourceOrContent finds the stored file through the AttachmentService, decodes it with the
 * charset named in the MIME type or else UTF-8, and passes the text through the inlining function.
 * Missing files and failures yield an empty string rather than null.
 */
package com.inet.helpdesk.plugins.ticketlist.server.attachmentdisplay;

import com.inet.helpdesk.config.AppDataLocation;
import com.inet.helpdesk.plugins.attachments.server.AttachmentService;
import com.inet.helpdesk.plugins.attachments.server.model.AttachmentFileRow;
import com.inet.helpdesk.plugins.attachments.server.model.AttachmentRow;
import com.inet.helpdesk.plugins.ticketlist.TicketListServerPlugin;
import com.inet.helpdesk.plugins.ticketlist.api.AttachmentDisplayProvider;
import com.inet.helpdesk.core.TicketTextFunctions;
import com.inet.lib.util.IOFunctions;
import com.inet.persistence.PersistenceEntry;
import com.inet.plugin.ServerPluginManager;

import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * Handle the display of html files.
 *
 * The returned content string is the inlined html.
 */
public class HtmlTextAttachmentDisplayProvider implements AttachmentDisplayProvider
{

    /**
     * {@inheritDoc}
     */
    @Override
    public String getType()
    {
        return DISPLAYTYPE_HTMLTEXT;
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
            AttachmentFileRow attachmentFile = attService.getAttachmentFile( attachment.getChecksum(), attachment.getFileLength() );
            if( attachmentFile == null )
            {
                // Returns "" here, for a missing file and on error, so the client always receives
                // a string for this type.
                return "";
            }
            PersistenceEntry file = AppDataLocation.getAttachmentFile( attachmentFile.getFilePath() );
            if( !file.exists() )
                return "";

            try ( InputStream input = file.getInputStream() )
            {
                Charset charSet = StandardCharsets.UTF_8;
                if( mimeType != null )
                {
                    // Only the exact form "; charset=" with one space is found: for "text/html;
                    // charset=ISO-8859-1", cs becomes "ISO-8859-1", while "text/html;charset=..."
                    // keeps UTF-8. The index must be above zero, so a type that starts with the
                    // marker is ignored.
                    int index = mimeType.indexOf( "; charset=" );
                    if( index > 0 )
                    {
                        String cs = mimeType.substring( index + "; charset=".length() );
                        try
                        {
                            // An unknown or malformed charset name throws here; the exception is
                            // swallowed and UTF-8 stays in place.
                            charSet = Charset.forName( cs );
                        }
                        catch( Throwable e )
                        {
                            // ignore
                        }
                    }
                }
                String content = IOFunctions.readString( input, charSet );
                content = TicketTextFunctions.getInlinedHtml( content, true );
                return content;
            }
        }
        catch( Throwable t )
        {
            TicketListServerPlugin.LOGGER.error( t );
            return "";
        }
    }

    /**
     * Determine if this instance can handle the <code>mimeType</code>.
     * The limit file size for this type is <b>2MB</b>.
     * @return true if can handle the type, otherwise false
     */
    @Override
    public boolean isResponsible( String mimeType, AttachmentRow attachment )
    {
        // 2 * 1024 * 1024 is 2,097,152 bytes; larger files are rejected before the MIME type or
        // the name is looked at.
        if( attachment.getFileLength() > 2 * 1024 * 1024 )
        {
            return false;
        }
        if( mimeType != null )
        {
            if( mimeType.equals( "text/html" ) || mimeType.startsWith( "text/html;" ) )
            {
                return true;
            }
        }
        String fileName = attachment.getFileName();
        if( fileName != null )
        {
            String fileNameLowerCase = fileName.toLowerCase();
            if( fileNameLowerCase.endsWith( ".htm" ) || fileNameLowerCase.endsWith( ".html" ) )
            {
                return true;
            }
        }
        return false;
    }
}
