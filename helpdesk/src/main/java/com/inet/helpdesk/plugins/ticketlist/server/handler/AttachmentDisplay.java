/*
 * Turns a client-supplied attachment link into display instructions for a viewer. It strips the
 * query part, URL-decodes the path, converts it to an attachment key and loads the attachment.
 * Registered display providers are then asked which one handles the attachment's MIME type, and
 * the first that does supplies the type, the source or content, and the serialization flag.
 * Failures are logged, and the client still gets a response.
 */
package com.inet.helpdesk.plugins.ticketlist.server.handler;

import com.inet.helpdesk.core.data.ServerDataException;
import com.inet.helpdesk.plugins.attachments.server.AttachmentService;
import com.inet.helpdesk.plugins.attachments.server.model.AttachmentRow;
import com.inet.helpdesk.plugins.attachments.shared.AttachmentFilePathBuilder;
import com.inet.helpdesk.plugins.attachments.shared.model.AttachmentKey;
import com.inet.helpdesk.plugins.ticketlist.TicketListServerPlugin;
import com.inet.helpdesk.plugins.ticketlist.api.AttachmentDisplayProvider;
import com.inet.helpdesk.plugins.ticketlist.server.data.AttachmentDisplayRequest;
import com.inet.helpdesk.plugins.ticketlist.server.data.AttachmentDisplayResponse;
import com.inet.http.ClientMessageException;
import com.inet.http.utils.MimeTypes;
import com.inet.lib.util.EncodingFunctions;
import com.inet.plugin.ServerPluginManager;
import com.inet.setupwizard.api.SetupLogger;
import com.inet.usersandgroups.api.user.UserAccount;

import java.util.List;
import java.util.Optional;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

/**
 * Ticket list plugin client request handler for displaying an attachment on a different viewer, e.g. PDF viewer
 */
public class AttachmentDisplay extends AbstractTicketListHandler<AttachmentDisplayRequest, AttachmentDisplayResponse>
{

  @Override
  public String getMethodName()
  {
    return "ticketlist.attachmentdisplay";
  }

  @Override
  protected AttachmentDisplayResponse handleRequest( HttpServletRequest request,
                                                     HttpServletResponse response,
                                                     AttachmentDisplayRequest input,
                                                     UserAccount currentUser ) throws ClientMessageException, ServerDataException
  {
    // These defaults are returned when the link cannot be recognized or no attachment matches it.
    // A found attachment with no responsible provider gets type "unknown" and a null src.
    String type = null;
    String src = null;
    boolean jsonSerialized = false;

    try {
      String attachmentPath = input.getAttachmentPath();
      // The query is cut before decoding, so an encoded '?' (%3F) stays part of the path; for
      // example "files/a.pdf?x=1" becomes "files/a.pdf".
      int queryStart = attachmentPath.indexOf( '?' );
      if (queryStart >= 0) {
        attachmentPath = attachmentPath.substring( 0, queryStart );
      }

      try {
        // the path is URL encoded
        attachmentPath = EncodingFunctions.decodeUrlPath( attachmentPath );
        // An IllegalArgumentException from decoding or key conversion is caught below and logged
        // only as a warning.
        AttachmentKey key = AttachmentFilePathBuilder.convertRestfulPathToKey( attachmentPath );
        AttachmentService attService = ServerPluginManager.getInstance().getSingleInstance( AttachmentService.class );
        AttachmentRow attachment = attService.getAttachment( key );
        if (attachment != null) {
          type = "unknown";
          String mimeType = MimeTypes.getMimeType( attachment.getFileName() );
          List<AttachmentDisplayProvider> providers = ServerPluginManager.getInstance().get( AttachmentDisplayProvider.class );
          // Providers are tried in the order the plugin manager lists them, and only the first one
          // that declares itself responsible is used.
          Optional<AttachmentDisplayProvider> findProvider = providers.stream().filter( p -> p.isResponsible( mimeType, attachment ) ).findFirst();
          if (findProvider.isPresent()) {
            AttachmentDisplayProvider displayProvider = findProvider.get();
            type = displayProvider.getType();
            src = displayProvider.getSourceOrContent( mimeType, attachment );
            jsonSerialized = displayProvider.isJsonSerializedSource();
          }
        }
      } catch (IllegalArgumentException wrongAgain) {
        // the path is not a recognizable attachment link
        SetupLogger.LOGGER.warn( "Cannot recognize attachment link: " + attachmentPath );
      }
    } catch (Throwable t) {
      // Any other failure, including a null attachment path, is logged rather than propagated, so
      // the defaults are returned.
      TicketListServerPlugin.LOGGER.error( t );
    }
    // The response echoes the path exactly as received, undecoded and with its query.
    return new AttachmentDisplayResponse( input.getAttachmentPath(), type, jsonSerialized, src );
  }
}
