/*
 * Copies attachment rows to another owner. Each copy keeps the checksum, file length and embedded
 * flag, so it refers to the same stored file data. A copy gets a new key and the current time as
 * last-modified. One entry point copies an explicit list of keys: it renames each copy to be
 * unique at the target and lets SQLException propagate. The other copies every row of one owner
 * step under the original names, and it logs and skips failures. When the target is a ticket, both
 * report the new names to SEARCH_TAG_ATTACHMENT_NAMES.
 */
package com.inet.helpdesk.plugins.attachments.server;

import com.inet.helpdesk.core.data.TicketAttachmentsDuplicatorExtension;
import com.inet.helpdesk.core.error.HelpDeskErrorCodes;
import com.inet.helpdesk.core.error.HelpDeskServerException;
import com.inet.helpdesk.plugins.attachments.server.model.AttachmentRow;
import com.inet.helpdesk.plugins.attachments.shared.AttachmentFilePathBuilder;
import com.inet.helpdesk.plugins.attachments.shared.AttachmentOwnerType;
import com.inet.helpdesk.plugins.attachments.shared.ValidationUtils;
import com.inet.helpdesk.plugins.attachments.shared.model.AttachmentKey;
import com.inet.mail.api.MailAttachmentUtilities;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

public class AttachmentDuplicatorImpl implements AttachmentDuplicator
{

  /**
   * Used for all reads and inserts. The constructor rejects null.
   */
  private AttachmentDAO attachmentDAO;

  /**
   * Constructor
   * @param attachmentDAO used to retrieve and create attachment rows
   */
  public AttachmentDuplicatorImpl( AttachmentDAO attachmentDAO )
  {
    ValidationUtils.throwExceptionIfNull( attachmentDAO, "attachmentDAO" );

    this.attachmentDAO = attachmentDAO;
  }

  /**
   * @see AttachmentDuplicator#duplicateAttachments(List, AttachmentOwnerType, int, int, int)
   */
  @Override
  public List<AttachmentKey> duplicateAttachments( List<AttachmentKey> attachmentsToDuplicate,
                                                   AttachmentOwnerType targetType,
                                                   int targetOwnerId,
                                                   int targetStepId,
                                                   int targetAdditionalID ) throws SQLException
  {
    // Preconditions: the list and its elements must be non-null, the type non-null and the owner
    // id not negative. targetStepId and targetAdditionalID are not checked.
    ValidationUtils.throwExceptionIfNull( attachmentsToDuplicate, "attachmentsToDuplicate" );
    ValidationUtils.throwExceptionIfListContainsNull( attachmentsToDuplicate, "attachmentsToDuplicate" );
    ValidationUtils.throwExceptionIfNull( targetType, "targetType" );
    ValidationUtils.throwExceptionIfNegative( targetOwnerId, "targetOwnerId" );

    // Collects only the names actually created, for the search-tag update after the loop.
    List<String> attFileNames = new ArrayList<>();
    List<AttachmentKey> duplicates = new ArrayList<>( attachmentsToDuplicate.size() );
    for( AttachmentKey attKey : attachmentsToDuplicate )
    {
      AttachmentRow attRow = attachmentDAO.getAttachment( attKey );
      // A key with no row in the database is skipped silently, so the result can be shorter than
      // the input list.
      if( attRow == null )
      {
        continue;
      }

      // Fetched inside the loop, so each uniqueness check sees rows created by earlier iterations.
      // This matters when two source keys share a file name.
      List<String> existingFileNames = attachmentDAO.getFileNamesFromAttachments( targetType, targetOwnerId, targetStepId );
      String normalizedFileName = MailAttachmentUtilities.normalisiertenFileName( attRow.getFileName() );
      String uniqueFileName = AttachmentFilePathBuilder.getUniqueFileName( normalizedFileName, existingFileNames );

      AttachmentKey key = new AttachmentKey( targetType, targetOwnerId, targetStepId, targetAdditionalID, uniqueFileName );
      // Only the key and last-modified are new. Checksum, length and embedded flag come from the
      // source row.
      AttachmentRow duplicatedAttachment = new AttachmentRow( key, attRow.getChecksum(), attRow.getFileLength(), attRow.isEmbedded(), System.currentTimeMillis() );
      // An SQLException here ends the method. Copies created earlier in the loop remain, and the
      // search-tag update below is skipped.
      attachmentDAO.createAttachment( duplicatedAttachment );
      attFileNames.add( uniqueFileName );
      duplicates.add( key );
    }

    // Only ticket attachments update the search tag, and only if something was copied. The old
    // value is passed as empty and the new names as added.
    if( AttachmentOwnerType.TicketAttachment.equals( targetType ) && !attFileNames.isEmpty() )
    {
      AttachmentsServerPlugin.SEARCH_TAG_ATTACHMENT_NAMES.valueChanged( targetOwnerId, Collections.emptyList(), attFileNames );
    }

    // Keys are in input order, for the sources that existed.
    return duplicates;
  }

  /**
   * Duplicates all attachments of the original owner and step for the duplicate owner and step.
   * 
   * @param type the attachment type
   * @param originalOwnerId the id of the original owner
   * @param originalStepId the step id of the original owner
   * @param duplicateOwnerId the id of the owner that receives the duplicates, must differ from originalOwnerId
   * @param duplicateOwnerStepId the step id of the owner that receives the duplicates
   * @return whether at least one attachment and at least one non embedded attachment was duplicated
   */
  public TicketAttachmentsDuplicatorExtension.AttachmentDuplicationResult duplicateAttachments( AttachmentOwnerType type,
                                                                                                int originalOwnerId,
                                                                                                int originalStepId,
                                                                                                int duplicateOwnerId,
                                                                                                int duplicateOwnerStepId )
  {
    // Negative ids and copying an owner onto itself are rejected with exceptions before any
    // database access.
    ValidationUtils.throwExceptionIfNull( type, "attachment type" );
    ValidationUtils.throwExceptionIfNegative( originalOwnerId, "originalOwnerId" );
    ValidationUtils.throwExceptionIfNegative( duplicateOwnerId, "duplicateOwnerId" );
    if( originalOwnerId == duplicateOwnerId )
    {
      throw new IllegalArgumentException( "originalOwnerId must not be equal to duplicateOwnerId" );
    }

    // Set once any copied row is non-embedded. It becomes the second flag of the result.
    boolean atLeastOneNonEmbeddedAttDuplicated = false;

    // A read failure is logged by getAllAttachments and yields an empty list, so the result is
    // then (false, false).
    List<AttachmentRow> allAttachmentsToDuplicate = getAllAttachments( type, originalOwnerId, originalStepId );
    List<AttachmentRow> duplicatedAttachments = new ArrayList<>();
    for( AttachmentRow attachment : allAttachmentsToDuplicate )
    {
      // Each row has its own try, so one failed insert is logged and the remaining rows are still
      // copied.
      try
      {
        AttachmentRow duplicatedAttachment = createDuplicateForNewOwnerWithCurrentTimeSetAsLastModified( duplicateOwnerId,
                                                                                                         duplicateOwnerStepId,
                                                                                                         attachment );
        attachmentDAO.createAttachment( duplicatedAttachment );
        duplicatedAttachments.add( duplicatedAttachment );

        if( !duplicatedAttachment.isEmbedded() )
        {
          atLeastOneNonEmbeddedAttDuplicated = true;
        }
      }
      catch( SQLException e )
      {
        AttachmentsServerPlugin.LOGGER.error( new HelpDeskServerException( e, HelpDeskErrorCodes.ATTACHMENT_DATABASE_ERROR ) );
      }
    }

    // The names come from the rows that were actually created.
    if( AttachmentOwnerType.TicketAttachment.equals( type ) && !duplicatedAttachments.isEmpty() )
    {
      // The names equal the source names, because
      // createDuplicateForNewOwnerWithCurrentTimeSetAsLastModified keeps fileName unchanged.
      List<String> duplicatedTicketAttachmentNames = duplicatedAttachments.stream()
                                                                          .map( AttachmentRow::getFileName )
                                                                          .collect( Collectors.toList() );
      AttachmentsServerPlugin.SEARCH_TAG_ATTACHMENT_NAMES.valueChanged( duplicateOwnerId,
                                                                        Collections.emptyList(),
                                                                        duplicatedTicketAttachmentNames );
    }

    // Example: the source step has an embedded image that copies fine and a document whose insert
    // fails. duplicatedAttachments holds one embedded row, so the result is (true, false).
    return new TicketAttachmentsDuplicatorExtension.AttachmentDuplicationResult( !duplicatedAttachments.isEmpty(), atLeastOneNonEmbeddedAttDuplicated );
  }

  /**
   * Turns a database error into a logged error and an empty list, so the caller does not have to
   * handle SQLException.
   */
  private List<AttachmentRow> getAllAttachments( AttachmentOwnerType type, int ownerId, int stepId )
  {
    try
    {
      return attachmentDAO.getAttachments( type, ownerId, stepId );
    }
    catch( SQLException e )
    {
      AttachmentsServerPlugin.LOGGER.error( new HelpDeskServerException( e, HelpDeskErrorCodes.ATTACHMENT_DATABASE_ERROR ) );
    }
    return new ArrayList<>();
  }

  /**
   * The type and additionalId come from the source row, not from a parameter. Unlike the key-list
   * method, the file name is reused without a uniqueness check against the new owner.
   */
  private AttachmentRow createDuplicateForNewOwnerWithCurrentTimeSetAsLastModified( int newOwnerId,
                                                                                    int newStepId,
                                                                                    AttachmentRow attachmentRow )
  {
    AttachmentOwnerType type = attachmentRow.getType();
    Integer ownerId = newOwnerId;
    Integer stepId = newStepId;
    Integer additionalId = attachmentRow.getAdditionalId();
    String fileName = attachmentRow.getFileName();

    AttachmentKey key = new AttachmentKey( type, ownerId, stepId, additionalId, fileName );
    String checksum = attachmentRow.getChecksum();
    long fileLength = attachmentRow.getFileLength();
    boolean isEmbedded = attachmentRow.isEmbedded();
    // The copy is stamped with the current time instead of inheriting the source's last-modified
    // value.
    long lastModified = System.currentTimeMillis();

    return new AttachmentRow( key, checksum, fileLength, isEmbedded, lastModified );
  }

}
