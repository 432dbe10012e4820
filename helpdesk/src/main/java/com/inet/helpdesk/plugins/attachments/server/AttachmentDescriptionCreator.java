package com.inet.helpdesk.plugins.attachments.server;

import com.inet.helpdesk.plugins.attachments.shared.AttachmentDescription;
import com.inet.helpdesk.plugins.attachments.shared.AttachmentFilePathBuilder;
import com.inet.helpdesk.plugins.attachments.shared.AttachmentOwnerType;
import com.inet.persistence.PersistenceEntry;

/**
 * Builds the description returned for a newly stored attachment.
 */
public class AttachmentDescriptionCreator
{

  /**
   * Creates AttachmentDescription instance for an attachment.
   *
   * @param attachmentsType the type of the AttachmentOwner
   * @param uniqueFileName The file name.
   * @param ownerId The owner of the attachment.
   * @param stepId the step id
   * @param attachmentLastModified last modified of the attachment file as millis
   * @param attachmentFile The file the attachment will point to.
   * @return A AttachmentDescription instance with the correct fileName, and filePath.
   */
  public static AttachmentDescription createAttDescription( AttachmentOwnerType attachmentsType,
                                                            String uniqueFileName,
                                                            int ownerId,
                                                            int stepId,
                                                            long attachmentLastModified,
                                                            PersistenceEntry attachmentFile )
  {
    AttachmentDescription description = new AttachmentDescription();

    description.setAttachmentType( attachmentsType );
    description.setFileName( uniqueFileName );
    description.setOwnerId( new Integer( ownerId ) );
    description.setStepId( stepId );

    description.setLastModified( attachmentLastModified ); //set true last modified date of attachment
    // The size is read from the stored entry, not from the uploaded data.
    description.setFilesize( attachmentFile.size() );
    // The path and name in the old style are derived only from owner, step and file name. The real
    // storage location is set separately below.
    description.setFilePath( AttachmentFilePathBuilder.getOldAttachmentFilePath( ownerId, stepId, uniqueFileName ) );
    description.setPrefixedNameWithExtension( AttachmentFilePathBuilder.getOldAttachmentFileName( ownerId, stepId, uniqueFileName ) );

    // No separator is inserted before the entry name, so the relative directory path has to end
    // with its own separator or be empty.
    final String parentDirPathWhichIsRelativeToAttachmentDir =
                                                             AttachmentFileService.getParentDirPathWhichIsRelativeToAttachmentDir( attachmentFile );
    description.setPhysicalFilePath( parentDirPathWhichIsRelativeToAttachmentDir + attachmentFile.getName() );

    return description;
  }

}
