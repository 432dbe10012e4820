package com.inet.helpdesk.plugins.attachments.server;

import com.inet.helpdesk.plugins.attachments.server.model.AttachmentFileRow;
import com.inet.helpdesk.plugins.attachments.server.model.AttachmentRow;
import com.inet.helpdesk.plugins.attachments.shared.AttachmentOwnerType;
import com.inet.helpdesk.plugins.attachments.shared.model.AttachmentKey;

import java.sql.SQLException;
import java.util.List;
import java.util.Map;

/**
 * This interface enables accessing and modifying the database.
 *
 */
public interface AttachmentDAO
{

  /**
   * Creates the given attachment
   * Validation is possible but should be possible to skip the validation
   * 
   * @param attRow The attachment row with all its fields
   * @throws SQLException Exception in case of an DB error.
   */
  void createAttachment( AttachmentRow attRow ) throws SQLException;

  /**
   * Removes the attachment defined by the given key
   * Validation is possible but should be possible to skip the validation
   *
   * @param key - attachment key to identify the attachment
   * @throws SQLException Exception in case of an DB error.
   */
  void removeAttachment( AttachmentKey key ) throws SQLException;

  /**
   * Gets the attachment defined by the given key
   *
   * @param key the key of the attachment
   * @return The attachment row
   * @throws SQLException
   */
  AttachmentRow getAttachment( AttachmentKey key ) throws SQLException;

  /**
   * Gets a list of all attachment rows for the given owner.
   *
   * @param attachmentType attachment type
   * @param ownerId owner id of the attachment owner
   * @return The attachment rows
   * @throws SQLException
   */
  List<AttachmentRow> getAttachments( AttachmentOwnerType attachmentType,
                                      int ownerId ) throws SQLException;

  /**
   * Gets a list of all attachment rows for the given owner and step id
   *
   * @param attachmentType attachment type
   * @param ownerId owner id of the attachment owner
   * @param stepId step id of the attachment owner
   * @return The attachment rows
   * @throws SQLException
   */
  List<AttachmentRow> getAttachments( AttachmentOwnerType attachmentType,
                                      int ownerId,
                                      int stepId ) throws SQLException;

  /**
   * Updates the data of the given attachment defined via the give key
   *
   * @param attachmentKey Key of the attachment
   * @param checkSum the new checksum
   * @param fileLength the new file length
   * @param lastModified last modified date as millis (UTC)
   * @throws SQLException Exception in case of an DB error.
   */
  void updateAttachment( AttachmentKey attachmentKey,
                         String checkSum,
                         long fileLength,
                         long lastModified ) throws SQLException;

  /**
   * Counts all attachments for an owner.
   *
   * @param attachmentType the attachments type
   * @param ownerId The id of the data object
   * @param isEmbedded true to consider embedded attachments for counting
   * @return The number of attachments
   * @throws SQLException Exception in case of an DB error.
   */
  int countAttachments( AttachmentOwnerType attachmentType,
                        int ownerId,
                        boolean isEmbedded ) throws SQLException;

  /**
   * Counts all attachments for the owners.
   *
   * @param attachmentType the attachments type
   * @param ownerIds The ids of the data objects
   * @param isEmbedded true to consider embedded attachments for counting
   * @return The number of attachments
   * @throws SQLException Exception in case of an DB error.
   */
  int countAttachments( AttachmentOwnerType attachmentType,
                        List<Integer> ownerIds,
                        boolean isEmbedded ) throws SQLException;

  /**
   * Adds the given file to the database.<br>
   * Validation is possible but should be possible to skip the validation
   *
   * @param attFileRow database row with the info of an attachment file
   * @throws SQLException Exception in case of an DB error.
   */
  void createAttachmentFile( AttachmentFileRow attFileRow ) throws SQLException;

  /**
   * Removes the attachment file entry from database defined by the given params
   *
   * @param checksum the checksum of the physical file
   * @param fileLength the lenght of the fiile
   * @throws SQLException Exception in case of an DB error.
   */
  void removeAttachmentFile( String checksum, long fileLength ) throws SQLException;

  /**
   * Gets the attachment file entry defined by the given params
   *
   * @param checksum the checksum of the physical file, never <code>null</code>
   * @param fileLength the file length > 0
   * @return null if such file isn't in the database
   * @throws SQLException
   */
  AttachmentFileRow getAttachmentFile( String checksum, long fileLength ) throws SQLException;

  /**
   * Gets the number of Attachments with the given file.
   *
   * @param checkSum the checksum of the physical file
   * @param fileLength the file length
   * @return the number of attachments with the given checksum
   * @throws SQLException
   */
  int getNumberOfAttachmentsForFile( String checkSum, long fileLength ) throws SQLException;

  /**
   * Gets list of attachment rows with the given file. If you want to limit the result, use {@link #getAttachmentsForFile(String, long, int)}
   * 
   * @param checkSum the checksum of the physical file
   * @param fileLength the file length
   * @return table data
   * @throws SQLException
   */
  List<AttachmentRow> getAttachmentsForFile( String checkSum, long fileLength ) throws SQLException;

  /**
   * Returns list of attachement rows with the same file like the given checksum. Limitation of the results done in the data source.
   * 
   * @param checkSum the checksum of the physical file
   * @param fileLength the file length
   * @param maxAttachmentsToRetrieve the limit on the number of results
   * @return table data
   * @throws SQLException
   */
  List<AttachmentRow> getAttachmentsForFile( String checkSum, long fileLength, int maxAttachmentsToRetrieve )
      throws SQLException;

  /**
   * Gets the attachment file defined by the attachmentKey
   *
   * @param attachmentKey the attachment key (not <code>null</code>) that references the requested entry
   * @return null if there is no attachment with the given key or the according AttachmentFileRow if exists
   * @throws SQLException
   */
  AttachmentFileRow getAttachmentFile( AttachmentKey attachmentKey ) throws SQLException;

  /**
   * Gets a list of all file names related to the given owner id.
   *
   * @param attachmentType the attachment type
   * @param ownerId the id, the owner object is identified with, >= zero
   * @return a list of file names related to the given id
   * @throws SQLException
   */
  List<String> getFileNamesFromAttachments( AttachmentOwnerType attachmentType,
                                            int ownerId ) throws SQLException;

  /**
   * Gets a list of all file names, related to the passed id, existing in attachments table.
   *
   * @param attachmentType the attachment type
   * @param ownerId the id, the owner object is identified with, >= zero
   * @param stepId  the step ID of the ticket
   * @return a list of file names related to the given id, not <code>null</code>
   * @throws SQLException
   */
  List<String> getFileNamesFromAttachments( AttachmentOwnerType attachmentType,
                                            int ownerId,
                                            int stepId ) throws SQLException;

  /**
   * Stores the data for all tickets of a bundle in the map.
   *
   * @param attachmentType the attachment type
   * @param bundledTicketIds a list of all ticket ids in the bundle
   * @param includeEmbeddedImages <code>true</code> to include embedded images
   * @return Map with AttachmentRow and AttachmentFileRow for the requested owner ids
   * @throws SQLException
   */
  Map<AttachmentRow, AttachmentFileRow> getFullAttachmentDataForOwner( AttachmentOwnerType attachmentType,
                                                                       List<Integer> bundledTicketIds,
                                                                       boolean includeEmbeddedImages ) throws SQLException;

  /**
   * Gets list of all attachment keys, related to the given attachment type.
   *
   * @param attachmentType the attachment type
   * @return a list of related AttachmentKey elements, not <code>null</code>
   * @throws SQLException
   */
  List<AttachmentKey> getAttachmentKeys( AttachmentOwnerType attachmentType ) throws SQLException;

  /**
   * Gets a list with all AttachmentFileRows.
   *
   * @return a list with all AttachmentFileRows, {@code null} is never a valid return value
   * @throws SQLException
   */
  List<AttachmentFileRow> getAllAttachmentFiles() throws SQLException;

  /**
   * Gets a Map with all AttachmentFileRows so that the Integer value represents the number of references that the according file is
   * used by DB Attachments rows.
   * 
   * @return a Map with all AttachmentFileRows and their according reference number as value, {@code null} is never a valid return value
   * @throws SQLException
   */
  Map<AttachmentFileRow, Integer> getAllAttachmentFilesWithReferenceCount() throws SQLException;

  /**
   * This method checks the number of files in the filesystem which are not referenced by any attachment
   * 
   * @return the number of orphan files in the filesystem
   * @throws SQLException
   */
  int getNumberOfAttachmentFilesWhichAreNotReferencedByAttachments() throws SQLException;

  /**
   * This method checks the total length of the files in the filesystem which are not referenced by any attachment
   * 
   * @return the total length of the orphan files in the filesystem
   * @throws SQLException
   */
  long getTotalLengthOfAttachmentFilesWhichAreNotReferencedByAttachments() throws SQLException;

  /**
   * Removes all orphan files with their rows in the filesystem and the database
   * 
   * @return the number of orphan files which have been removed completely
   * @throws SQLException
   */
  int removeAttachmentFilesWhichAreNotReferencedByAttachments() throws SQLException;

  /**
   * Gets a list of all orphan files from the filesystem
   * 
   * @return a list of all orphan files, not <code>null</code>
   * @throws SQLException
   */
  List<AttachmentFileRow> getAttachmentFilesWhichAreNotReferencedByAttachments() throws SQLException;

  /**
   * Updates the parent directory path of the attachment file which is uniquely identified through the passed file checksum and file length.
   * 
   * @param checksum the checksum which is a necessary part of the identifier for the requested file
   * @param fileLength the file length which is a necessary part of the identifier for the requested file
   * @param parentDirPath the new path to attachment dir, from which the requested file is a part
   * @throws SQLException
   */
  void updateAttachmentFilePath( String checksum, long fileLength, String parentDirPath ) throws SQLException;

}
