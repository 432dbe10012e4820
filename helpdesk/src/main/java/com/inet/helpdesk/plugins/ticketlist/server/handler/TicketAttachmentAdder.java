/*
 * Stores files that come with a ticket step as ticket attachments and rewrites the step's HTML so
 * that its images point at the stored copies. addAttachmentsToTicket reads multipart parts named
 * "attachment" plus a running index. It hands each stream to the TicketAttachmentProvider and
 * collects the names of embedded images together with their RESTful paths.
 * convertExternalImagesToAttachments scans the HTML for img tags whose src is an autotext
 * attachment path or an http(s) URL, and stores those images. Both methods get the provider and
 * the TicketDataConnector from the ServerPluginManager, and they save changed step text through
 * updateReaStepContent only when an image was stored.
 */
package com.inet.helpdesk.plugins.ticketlist.server.handler;

import com.inet.editor.HtmlConverter;
import com.inet.helpdesk.core.data.ServerDataException;
import com.inet.helpdesk.core.data.TicketDataConnector;
import com.inet.helpdesk.plugins.attachments.server.api.TicketAttachmentProvider;
import com.inet.helpdesk.plugins.attachments.shared.AttachmentDescription;
import com.inet.helpdesk.plugins.ticketlist.TicketListServerPlugin;
import com.inet.helpdesk.shared.rpc.LargeContent;
import com.inet.http.ClientMessageException;
import com.inet.plugin.ServerPluginManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Map;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.Part;

/**
 * Holds no state of its own; each call looks up its services again, so the two methods can be
 * called in any order.
 */
public class TicketAttachmentAdder
{
    /**
     * Add a list of attachments to a new ticket
     * 
     * @param request     request which contains the attachment parts
     * @param ticketID    ticket
     * @param stepID      step which will get the attachments
     * @param stepText    step text
     * @param attachments Description of the attachments
     * @return If any embedded images were found the new step text will be returned
     * @throws ServerDataException data is invalid
     */
    public String addAttachmentsToTicket(HttpServletRequest request, int ticketID, int stepID, String stepText,
            LargeContent[] attachments)
        throws ServerDataException
    {

        // get the attachment provider
        TicketAttachmentProvider dataProvider = ServerPluginManager.getInstance().getSingleInstance(TicketAttachmentProvider.class);

        // Index of the multipart part to read. It advances once for every entry in attachments,
        // skipped entries included, so entry i is always matched with part "attachment"+i.
        int attachmentNumber = 0;
        // Maps an embedded image's client-side name to the RESTful path of its stored copy; a
        // later entry with the same name overwrites an earlier one.
        Map<String, String> imageMap = new HashMap<>();
        for( LargeContent att : attachments )
        {
            // check the type of the attachment content
            if( att.getContentType() == LargeContent.LargeContentType.Signature
                || att.getContentType() == LargeContent.LargeContentType.Unknown )
            {
                // skip the part but keep the numbering of the following parts
                attachmentNumber++;
                continue;
            }
            Part part = null;
            try
            {
                // Post-increment, so the name uses the current index: the third entry reads
                // "attachment2" and leaves the counter at 3.
                part = request.getPart("attachment" + attachmentNumber++);
            }
            catch( IOException | ServletException e1 )
            {
                // a missing part is reported below
            }
            // A part that is absent or could not be read ends the whole call with a user-facing
            // message, and attachments stored for earlier entries are not removed here.
            if( part == null )
            {
                throw new ClientMessageException(
                                                 TicketListServerPlugin.PLUGIN_MSG.getMsg("error.attachment_not_sent"));
            }

            AttachmentDescription desc = new AttachmentDescription();
            desc.setFileName( att.getName() );
            // A non-positive timestamp from the client counts as unknown and is replaced by the
            // current server time.
            desc.setLastModified( att.getLastModified() > 0 ? att.getLastModified() : System.currentTimeMillis() );
            desc.setOwnerId( ticketID );
            desc.setStepId( stepID );

            InputStream fin = null;

            try
            {
                fin = part.getInputStream();
                // The provider returns the description to use from here on, and the RESTful path
                // is read from this returned object, not from the one built above.
                desc = dataProvider.addFile( desc, fin, att.getContentType() );
                //replace link
                if( att.getContentType() == LargeContent.LargeContentType.EmbeddedImage )
                {
                    imageMap.put( att.getName(), desc.getRESTfulFilePath() );
                }

            }
            catch( IOException | IllegalArgumentException exc )
            {
                throw new ServerDataException( exc );
            }
            finally
            {
                if( fin != null )
                {
                    try
                    {
                        fin.close();
                    }
                    catch( IOException e )
                    {
                    }
                }
            }
        }

        if( imageMap.size() > 0 )
        {
            String reaStepContent = stepText;
            // The step text goes through HtmlConverter together with the collected name-to-path
            // map, and the result is both stored and returned.
            reaStepContent = HtmlConverter.getCompactHtmlText( reaStepContent, imageMap );
            //write updated content back to ticket
            TicketDataConnector ticketDataConnector = ServerPluginManager.getInstance().getSingleInstance(
                                                                                                          TicketDataConnector.class );
            ticketDataConnector.updateReaStepContent( ticketID, stepID, reaStepContent );
            return reaStepContent;
        }

        // Null, rather than the unchanged text, tells the caller that no embedded image was stored
        // and the step text was not rewritten.
        return null;
    }

    /**
     * Creates attachments for an HTML-Text from the autotext or from URLs.
     * 
     * @param ticketID  Ticket for the attachment
     * @param stepID    Step for the attachment
     * @param stepText  Text to modify
     * @return true if any attachments were added.
     * @throws ServerDataException Cant access the data in autotext or create Attachments 
     */
    public boolean convertExternalImagesToAttachments( int ticketID, int stepID, String stepText )
        throws ServerDataException
    {
        // get the attachment provider
        TicketAttachmentProvider dataProvider = ServerPluginManager.getInstance().getSingleInstance( TicketAttachmentProvider.class );
        // Null or empty text has no tags to scan, so nothing is stored or updated.
        if( stepText == null || stepText.length() == 0 )
        {
            return false;
        }
        boolean attachmentsAdded = false;
        // Starting at -1 is allowed because String.indexOf treats a negative start as 0.
        int fromIndex = -1;
        while( ( fromIndex = stepText.indexOf( "<img", fromIndex ) ) != -1 )
        {
            // Position just after the tag's closing '>'; if there is none, indexOf gives -1, this
            // becomes 0, and the check below fails.
            int endIndex = stepText.indexOf( ">", fromIndex ) + 1;
            // One past the 's' of src=", so srcIndex+4 is the first character of the value; a
            // missing attribute yields 0.
            int srcIndex = stepText.indexOf( "src=\"", fromIndex ) + 1;
            // Position just after the closing quote. The search starts one character into the
            // value, so the value is always taken to be at least one character long.
            int endPathIndex = stepText.indexOf( "\"", srcIndex + "src=\"".length() ) + 1;
            // Only a src that lies after the tag start and before its '>' belongs to this tag.
            // Example: for <img src="a.png"> at index 0, endIndex is 17 and srcIndex is 6, so the
            // value starts at 10 and endPathIndex is 16, which gives "a.png".
            if( srcIndex > fromIndex && srcIndex < endIndex )
            {
                String src = stepText.substring( srcIndex + 4, endPathIndex - 1 );
                String srcLC = src.toLowerCase();
                // The prefix is checked case-insensitively via srcLC, but the original-case src is
                // passed on; sources that are neither autotext paths nor http(s) URLs, such as
                // relative paths, are left untouched.
                if( srcLC.startsWith( "/attachments/autotext/" ) )
                {
                    try
                    {
                        AttachmentDescription description = dataProvider.addAutoTextAttachment( ticketID, stepID, src );
                        // The text up to and including the opening quote is kept, the value is
                        // swapped for the stored path, and the rest from the closing quote on is
                        // appended. The text before the value is unchanged, so fromIndex stays
                        // valid.
                        String stepText2 = stepText.substring( 0, srcIndex + 4 );
                        stepText2 += description.getRESTfulFilePath();
                        stepText2 += stepText.substring( endPathIndex - 1 );
                        stepText = stepText2;
                        attachmentsAdded = true;
                    }
                    catch( IOException | IllegalArgumentException ex )
                    {
                        throw new ServerDataException( ex );
                    }
                }
                else if( srcLC.startsWith( "http://" ) || srcLC.startsWith( "https://" ) )
                {
                    InputStream fin = null;
                    try
                    {
                        //open the url
                        URL url = new URL( src );
                        URLConnection openConnection = url.openConnection();
                        // Connecting and reading each time out after 10 seconds (10000 ms), so an
                        // unreachable host ends in an IOException that is wrapped as a
                        // ServerDataException.
                        openConnection.setConnectTimeout( 10000 );
                        openConnection.setReadTimeout( 10000 );
                        fin = openConnection.getInputStream();
                        //create attachment description
                        AttachmentDescription desc = new AttachmentDescription();
                        desc.setFileName( new File( url.getPath() ).getName() );
                        desc.setLastModified(
                                              openConnection.getLastModified() > 0 ? openConnection.getLastModified()
                                                                                  : System.currentTimeMillis() );
                        desc.setOwnerId( new Integer( ticketID ) );
                        desc.setStepId( new Integer( stepID ) );
                        //add new attachment
                        desc = dataProvider.addFile( desc, fin, LargeContent.LargeContentType.EmbeddedImage );

                        //update the text
                        String stepText2 = stepText.substring( 0, srcIndex + 4 );
                        stepText2 += desc.getRESTfulFilePath();
                        stepText2 += stepText.substring( endPathIndex - 1 );
                        stepText = stepText2;
                        attachmentsAdded = true;
                    }
                    catch( IOException | IllegalArgumentException exc )
                    {
                        throw new ServerDataException( exc );
                    }
                    finally
                    {
                        try
                        {
                            if( fin != null )
                            {
                                fin.close();
                            }
                        }
                        catch( IOException e )
                        {
                        }
                    }
                }
            }
            // continue the search behind the current tag start
            fromIndex += 5;
        }

        if( attachmentsAdded )
        {
            //write updated content back to ticket
            TicketDataConnector ticketDataConnector = ServerPluginManager.getInstance().getSingleInstance(
                                                                                                          TicketDataConnector.class );
            // The text is written back once, after the loop, so an exception thrown during the
            // scan leaves the stored step content as it was, while files stored before it remain.
            ticketDataConnector.updateReaStepContent( ticketID, stepID, stepText );

        }
        // The caller gets only the flag, not the rewritten text.
        return attachmentsAdded;
    }
}
