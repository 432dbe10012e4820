package com.inet.helpdesk.plugins.attachments.server;

import com.inet.helpdesk.plugins.attachments.shared.AttachmentOwnerType;
import com.inet.helpdesk.plugins.attachments.shared.model.AttachmentKey;

import java.sql.SQLException;
import java.util.List;

/**
 * Duplicates add new attachment rows that share checksum and length with the source, so they refer
 * to the same stored file without copying any data. Keys that are not found are skipped and do not
 * show up in the returned list.
 */
public interface AttachmentDuplicator
{

  /**
   * This method checks if the passed AttachmentKey elements are existing in DB and creates database rows for the found attachments. The created rows
   * contain the passed AttachmentOwnerType, ownerId and stepId, but the same checksum and file length.
   * 
   * @param attachmentsToDuplicate list with attachments keys related to the attachments, which should be copied/duplicated
   * @param targetType the target owner type, for which the attachments will be created
   * @param targetOwnerId the target owner id, for which the attachments will be created
   * @param targetStepId the target step id, for which the attachments will be created
   * @param targetAdditionalID the target additionalId, for which the attachments will be created
   * @return List with elements of duplicated AttachmentKeys which has been successfully duplicated
   * @throws SQLException
   */
  List<AttachmentKey> duplicateAttachments( List<AttachmentKey> attachmentsToDuplicate,
                                            AttachmentOwnerType targetType,
                                            int targetOwnerId,
                                            int targetStepId,
                                            int targetAdditionalID ) throws SQLException;

}
