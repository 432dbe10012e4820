package com.inet.helpdesk.webapi.util;

import com.inet.helpdesk.core.ticketmanager.ExtensionArguments;
import com.inet.helpdesk.plugins.attachments.server.AttachmentService;
import com.inet.helpdesk.plugins.attachments.server.AttachmentsServerPlugin;
import com.inet.helpdesk.plugins.attachments.server.extensions.AddAttachmentsExtensionData;
import com.inet.helpdesk.plugins.attachments.server.model.AttachmentFileRow;
import com.inet.helpdesk.plugins.attachments.server.model.AttachmentRow;
import com.inet.helpdesk.plugins.attachments.shared.AttachmentFilePathBuilder;
import com.inet.helpdesk.plugins.attachments.shared.AttachmentOwnerType;
import com.inet.helpdesk.shared.rpc.LargeContent;
import com.inet.helpdesk.webapi.HelpDeskTicketWebAPIExtension;
import com.inet.helpdesk.webapi.data.step.AttachmentResponseData;
import com.inet.http.upload.AttachmentDescription;
import com.inet.lib.util.EncodingFunctions;
import com.inet.plugin.ServerPluginManager;
import com.inet.shared.http.upload.AttachmentType;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.Part;

import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Util class for HelpDesk attachments
 */
public class HelpDeskWebAPIAttachmentsHelper {

  /**
   * Used to add a list of attachments that should be added and linked to a ticket.
   * 
   * @param extensionArgs the {@link ExtensionArguments} for this operation
   * @param request       the original {@link HttpServletRequest}
   * @param attachments   the list of {@link AttachmentDescription} that describes the actual attachments
   */
  public static void addAttachmentsToExtensionArguments(ExtensionArguments extensionArgs, HttpServletRequest request,
                                                        List<AttachmentDescription> attachments) {
    // A null list adds nothing, and the extension arguments are left untouched.
    if (attachments == null) {
      return;
    }
    int attachmentCounter = 0;
    List<LargeContent> attachmentsWithData = new ArrayList<>();
    for (AttachmentDescription attachment : attachments) {
      Part part;
      try {
        // Parts are named attachment0, attachment1 and so on by list position. The counter
        // advances even when a part is missing, so the indexes stay aligned with the descriptions.
        part = request.getPart("attachment" + attachmentCounter++);
        if (part == null) {
          continue;
        }
        // The stream is opened lazily from the part each time it is requested. If opening fails,
        // the error is logged and null is returned.
        LargeContent lc = new LargeContent(new LargeContent.InputStreamProvider() {

          @Override
          public InputStream getStream() {
            try {
              return part.getInputStream();
            } catch (Exception e) {
              HelpDeskTicketWebAPIExtension.LOGGER.error(e);
              return null;
            }
          }

          @Override
          public long getSize() {
            return part.getSize();
          }
        });
        // The description's type is mapped to AttachmentType by its constant name.
        lc.setContentType(AttachmentType.valueOf(attachment.getAttachmentType().toString()));
        lc.setLastModified(attachment.getLastModified());
        lc.setName(attachment.getName());
        attachmentsWithData.add(lc);
      } catch (IOException | IllegalStateException | ServletException e) {
        HelpDeskTicketWebAPIExtension.LOGGER.error(e);
      }
    }
    // The extension argument is set only when at least one attachment had data.
    if (attachmentsWithData.size() > 0) {
      extensionArgs.put(AttachmentsServerPlugin.EXTARG_ATTACHMENTS, new AddAttachmentsExtensionData(attachmentsWithData));
    }
  }

  /**
   * Will query the AttachmentService to find all attachments for the given ticket. That data will then be converted
   * into the transferable {@link AttachmentResponseData} objects.
   * 
   * @param ticketId the ID of the ticket to get the attachments for
   * @return the list of attachments of the ticket, if there was an issue querying the Attachment-Service, then an
   *         empty list will be returned
   */
  public static List<AttachmentResponseData> getAttachmentResponseDataForTicket(int ticketId) {
    final AttachmentService attachmentService =
        (AttachmentService)ServerPluginManager.getInstance().getSingleInstance(AttachmentService.class);
    
    try {
      // Data is queried only for ticket attachments of this one ticket.
      Map<AttachmentRow, AttachmentFileRow> fullAttachmentDataFor =
          attachmentService.getFullAttachmentDataFor(AttachmentOwnerType.TicketAttachment, Arrays.asList(ticketId));
      // Only the attachment rows, the map keys, are used. The URL is built from the restful path
      // of the attachment key and URL-encoded.
      return fullAttachmentDataFor.keySet().stream()
                                 .map(e -> new AttachmentResponseData(e.getStepId(), e.getFileName(), e.getFileLength(),
                                                                      e.getLastModified(),
                                                                      EncodingFunctions.encodeUrlPath(AttachmentFilePathBuilder.getRestfulPath(e.getAttachmentKey())),
                                                                      e.isEmbedded()))
                                 .collect(Collectors.toList());
    } catch (SQLException e) {
      HelpDeskTicketWebAPIExtension.LOGGER.error(e);
      // On a database error the caller gets an empty, immutable list.
      return Collections.emptyList();
    }
  }
}
