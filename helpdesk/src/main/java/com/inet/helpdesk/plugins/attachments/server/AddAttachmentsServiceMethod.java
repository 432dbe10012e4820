/*
 * Stores each uploaded attachment for one owner and step, and returns a description of each stored
 * file in input order. For every item, the name is normalised and then made unique against the
 * names already recorded for that owner and step. The attachment service then creates the entry.
 * Its answer (file and last-modified time) feeds AttachmentDescriptionCreator. Any failure is
 * logged and leaves the method as an IOException.
 */
package com.inet.helpdesk.plugins.attachments.server;

import com.inet.helpdesk.core.error.HelpDeskErrorCodes;
import com.inet.helpdesk.core.error.HelpDeskServerException;
import com.inet.helpdesk.plugins.attachments.shared.AttachmentDescription;
import com.inet.helpdesk.plugins.attachments.shared.AttachmentFilePathBuilder;
import com.inet.helpdesk.plugins.attachments.shared.AttachmentOwnerType;
import com.inet.helpdesk.shared.rpc.LargeContent;
import com.inet.mail.api.MailAttachmentUtilities;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Adds attachments
 */
public class AddAttachmentsServiceMethod
{

  /**
   * Saves the given attachments to the data source
   * 
   * @param attachmentService the attachment service
   * @param attachmentType attachment owner type
   * @param ownerId id of the attachment owner
   * @param stepId id of the attachment owner step
   * @param attachments attachment data
   * @return the newly added attachments
   * @throws IOException if attachments can't be added
   */
  public AttachmentDescription[] addAttachments( AttachmentService attachmentService,
                                                 AttachmentOwnerType attachmentType,
                                                 int ownerId,
                                                 int stepId,
                                                 LargeContent[] attachments ) throws IOException
  {
    try
    {
      // An empty attachments array skips the loop and returns an empty array.
      List<AttachmentDescription> descList = new ArrayList<>();

      for( LargeContent data : attachments )
      {
        // Fetched inside the loop rather than once, so each lookup sees the state left by the
        // previous createAttachment call in this same loop.
        List<String> existingFileNames = attachmentService.getFileNamesFromAttachments( attachmentType, ownerId, stepId );
        String normalizedFileName = MailAttachmentUtilities.normalisiertenFileName( data.getName() );
        String uniqueFileName = AttachmentFilePathBuilder.getUniqueFileName( normalizedFileName, existingFileNames );
        AttachmentService.Answer answer = attachmentService.createAttachment( attachmentType, ownerId, stepId, uniqueFileName, data );

        // The description uses uniqueFileName rather than data.getName(), so the returned name
        // matches the stored one.
        AttachmentDescription description = AttachmentDescriptionCreator.createAttDescription( attachmentType, uniqueFileName, ownerId,
                                                                                              stepId, answer.getAttachmentLastModified(),
                                                                                              answer.getFile() );
        descList.add( description );
      }

      return descList.toArray( new AttachmentDescription[descList.size()] );
    }
    catch( Exception ex )
    {
      // Every exception is logged once here before it leaves the method. A null attachments array
      // also ends up here, because the for-each throws NullPointerException. Entries created by
      // earlier iterations are not removed here.
      AttachmentsServerPlugin.LOGGER.error( new HelpDeskServerException( ex, HelpDeskErrorCodes.ATTACHMENT_DATA_ERROR ) );
      // An IOException is rethrown unchanged. Anything else is wrapped, so callers only ever see
      // IOException.
      if( ex instanceof IOException )
      {
        throw (IOException)ex;
      }
      throw new IOException( ex );
    }
  }
}
