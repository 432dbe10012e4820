/*
 * Stores attachments as database rows that point to files shared by content: checksum plus length
 * identifies one file row and one file on disk, and any number of attachments may reference it.
 * Create, update and delete go through AttachmentDAO for rows and AttachmentFileService for file
 * IO, and they are synchronized on the instance, so the lookup-then-create of a file row and the
 * reference count check before deleting a file do not interleave within this object.
 * setDependencies must run before any other method, since both collaborators start out null.
 * Ticket attachments also report name changes to the attachment-name search tag.
 */
package com.inet.helpdesk.plugins.attachments.server;

import com.inet.helpdesk.core.ticketmanager.model.operation.TicketOperationRetryException;
import com.inet.helpdesk.plugins.attachments.server.model.AttachmentFileRow;
import com.inet.helpdesk.plugins.attachments.server.model.AttachmentRow;
import com.inet.helpdesk.plugins.attachments.shared.AttachmentDescription;
import com.inet.helpdesk.plugins.attachments.shared.AttachmentFilePathBuilder;
import com.inet.helpdesk.plugins.attachments.shared.AttachmentOwnerType;
import com.inet.helpdesk.plugins.attachments.shared.MimeMessageContent;
import com.inet.helpdesk.plugins.attachments.shared.model.AttachmentKey;
import com.inet.helpdesk.shared.rpc.LargeContent;
import com.inet.persistence.PersistenceEntry;
import com.inet.shared.http.upload.AttachmentType;
import com.inet.usersandgroups.api.user.UserManager;

import jakarta.mail.MessagingException;
import jakarta.mail.internet.MimeMessage;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.sql.SQLException;
import java.sql.SQLTransientException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

/**
 * Manages attachments and their underlying attachment files.
 */
public class AttachmentService
{

  /**
   * Reads and writes attachment rows and attachment file rows; null until setDependencies runs.
   */
  private AttachmentDAO attachmentDAO;

  /**
   * Writes, locates and deletes the attachment files on disk.
   */
  private AttachmentFileService attFileService;

  /**
   * set required dependencies to use methods of this class.
   * 
   * @param attachmentDAO allows direct communication involving the database, for internal use.
   * @param attFileService is responsible for file IO operations, not related to DB.
   */
  public void setDependencies( AttachmentDAO attachmentDAO, AttachmentFileService attFileService )
  {
    this.attachmentDAO = attachmentDAO;
    this.attFileService = attFileService;
  }

  /**
   * Creates attachment file in case it does not exist. If it exists, a new entry in the db will get created
   * referencing the already existing attachment file on disk.
   * 
   * @param data contains the data of the attachment.
   * @return the attachment file
   * @throws IOException
   */
  public synchronized Answer createAttachment( AttachmentOwnerType type, int ownerId, int stepId, String uniqueDisplayName,
                                               LargeContent data )
  throws IOException
  {
    try
    {
      // The stream provider is asked for a stream more than once. This first stream only feeds the
      // checksum, and a fresh one is fetched later to write or restore the file, so the provider
      // must be able to deliver its content repeatedly.
      InputStream inputStream = data.getStreamProvider().getStream();
      if( inputStream == null )
      {
        throw new FileNotFoundException( data.getName() );
      }

      // Two uploads with identical bytes give the same checksum and length, so they map to the
      // same file row and share one file on disk.
      String checksum = ChecksumUtils.computeChecksum( inputStream );
      long fileLength = data.getSize();

      PersistenceEntry destFile = null;
      // A null result means no file with this content is known yet, so it must be written and
      // registered.
      AttachmentFileRow attachmentFileRow = attachmentDAO.getAttachmentFile( checksum, fileLength );
      if( attachmentFileRow == null )
      {
        // The stored file name is derived from checksum and length, while the file row records
        // only the parent directory relative to the attachment directory.
        String targetFileName = AttachmentFileRow.getFileName( checksum, fileLength );
        destFile = attFileService.createAttachmentFile( data.getStreamProvider().getStream(), targetFileName );
        String parentDirPath = AttachmentFileService.getParentDirPathWhichIsRelativeToAttachmentDir( destFile );
        AttachmentFileRow newAttachmentFileRow = new AttachmentFileRow( checksum, parentDirPath, fileLength );
        attachmentDAO.createAttachmentFile( newAttachmentFileRow );
      }
      else
      {
        // The file row exists, but its file may be gone from disk. In that case it is rewritten
        // from a fresh stream and the row's directory is updated.
        destFile = attFileService.getAttachmentFile( attachmentFileRow.getFilePath() );
        destFile = recreateFileIfDoesNotExist( destFile, data.getStreamProvider().getStream(), checksum, fileLength );
      }

      // Every key built in this class uses -1 as the additional id.
      int additionalId = -1;
      AttachmentKey key = new AttachmentKey( type, ownerId, stepId, additionalId, uniqueDisplayName );
      // The same timestamp goes into the row and into the Answer, so a caller can later pass it to
      // checkIsUnchangedOnServer.
      long attachmentLastModified = System.currentTimeMillis();
      AttachmentRow newAttachmentRow = new AttachmentRow( key, checksum, fileLength,
                                                          isEmbeddedAttachment( data ), attachmentLastModified );
      attachmentDAO.createAttachment( newAttachmentRow );

      // Only ticket attachments feed the search tag; a creation adds one name and removes none.
      if( AttachmentOwnerType.TicketAttachment.equals( type ) )
      {
        AttachmentsServerPlugin.SEARCH_TAG_ATTACHMENT_NAMES.valueChanged( ownerId,
                                                                          Collections.emptyList(),
                                                                          Collections.singletonList( newAttachmentRow.getFileName() ) );
      }

      // Creation always reports a new attachment, unlike updateAttachment.
      return new Answer( destFile, attachmentLastModified, true );
    }
    catch( SQLException sqle )
    {
      // A transient SQL failure asks the ticket operation to retry, while any other SQL failure
      // surfaces as an IOException.
      if( sqle instanceof SQLTransientException )
        throw new TicketOperationRetryException( sqle );
      else
        throw new IOException( sqle );
    }
  }

  /**
   * Updates (replace) an existing attachment. The content of the existing attachment with the given owner id, step id
   * and file name will be replaced by the given large content. If the attachment does not exist yet, it will be created.
   * 
   * @param data contains the data of the attachment.
   * @return the attachment file.
   * @throws IOException
   */
  public synchronized Answer updateAttachment( AttachmentOwnerType type, int ownerId, int stepId, LargeContent data )
  throws IOException
  {
    // As in createAttachment, one stream is used for the checksum and a second one is handed on,
    // to be written only if the file must be created or restored.
    String checksum = ChecksumUtils.computeChecksum( data.getStreamProvider().getStream() );
    // The content's own name becomes the display name, so the update targets the attachment of
    // that name under the given owner, step and type.
    return updateAttachment( type, ownerId, stepId, data.getStreamProvider().getStream(), data.getName(),
                             data.getSize(), checksum, isEmbeddedAttachment( data ) );
  }

  /**
   * Points the attachment with the built key at the file for the new content, creating the file
   * row and file when the content is unknown. If no attachment with that key exists, it is created
   * instead.
   */
  private synchronized Answer updateAttachment( AttachmentOwnerType type, int ownerId, int stepId, InputStream tempFileStream, String displayName,
                                                long fileLength, String checksum, boolean isEmbedded )
  throws IOException
  {
    PersistenceEntry destFile = null;

    try
    {
      int additionalId = -1;
      AttachmentKey key = new AttachmentKey( type, ownerId, stepId, additionalId, displayName );
      // Both lookups happen before anything changes, so the old checksum and length of an existing
      // attachment are still available after it is repointed.
      AttachmentRow attachmentRow = attachmentDAO.getAttachment( key );
      boolean doesAttachmentRowExist = attachmentRow != null;
      AttachmentFileRow attachmentFileRow = attachmentDAO.getAttachmentFile( checksum, fileLength );
      boolean doesAttachmentFileRowExist = attachmentFileRow != null;

      // Uses the same file-sharing logic as createAttachment: unknown content gets a new file and
      // file row, and known content reuses or restores the existing file.
      if( !doesAttachmentFileRowExist )
      {
        String targetFileName = AttachmentFileRow.getFileName( checksum, fileLength );
        destFile = attFileService.createAttachmentFile( tempFileStream, targetFileName );
        String parentDirPath = AttachmentFileService.getParentDirPathWhichIsRelativeToAttachmentDir( destFile );
        attachmentFileRow = new AttachmentFileRow( checksum, parentDirPath, fileLength );
        attachmentDAO.createAttachmentFile( attachmentFileRow );
      }
      else
      {
        destFile = attFileService.getAttachmentFile( attachmentFileRow.getFilePath() );
        destFile = recreateFileIfDoesNotExist( destFile, tempFileStream, checksum, fileLength );
      }

      long attachmentLastModified;
      boolean newAttachmentCreated = false;
      if( doesAttachmentRowExist )
      {
        // Remembers the old file identity before the row is repointed, because the old file may
        // have to be removed afterwards.
        String currentFileChecksum = attachmentRow.getChecksum();
        long currentFileLength = attachmentRow.getFileLength();

        attachmentLastModified = System.currentTimeMillis();
        attachmentDAO.updateAttachment( key, checksum, fileLength, attachmentLastModified );
        // After repointing, this counts the remaining references to the old file and removes its
        // row and disk file when none are left. Example: the attachment was the only user of the
        // file with checksum abc and length 100 and now uses checksum def and length 200, so the
        // count for abc/100 is 0 and that file is deleted. If the new content equals the old, this
        // attachment still counts and nothing is deleted.
        int numberOfAttachmentsForCurrentFile = attachmentDAO.getNumberOfAttachmentsForFile( currentFileChecksum, currentFileLength );
        if( numberOfAttachmentsForCurrentFile == 0 )
        {
          // The file row is read before it is removed, because its path is needed to delete the
          // disk file.
          AttachmentFileRow currentAttachmentFile = attachmentDAO.getAttachmentFile( currentFileChecksum, currentFileLength );
          attachmentDAO.removeAttachmentFile( currentFileChecksum, currentFileLength );
          attFileService.deleteFile( currentAttachmentFile.getFilePath() );
        }
      }
      else
      {
        // When no row exists for this key, the method behaves like a create and marks the Answer
        // as a new attachment.
        attachmentLastModified = System.currentTimeMillis();
        AttachmentRow newAttachmentRow = new AttachmentRow( key, checksum, fileLength,
                                                            isEmbedded, attachmentLastModified );
        attachmentDAO.createAttachment( newAttachmentRow );
        newAttachmentCreated = true;
      }

      // The search tag only learns about added names. Replacing the content of an existing name
      // leaves the set of names unchanged.
      if( AttachmentOwnerType.TicketAttachment.equals( type ) && !doesAttachmentRowExist )
      {
        AttachmentsServerPlugin.SEARCH_TAG_ATTACHMENT_NAMES.valueChanged( ownerId,
                                                                          Collections.emptyList(),
                                                                          Collections.singletonList( key.getFileName() ) );
      }

      return new Answer( destFile, attachmentLastModified, newAttachmentCreated );
    }
    catch( SQLException sqle )
    {
      if( sqle instanceof SQLTransientException )
        throw new TicketOperationRetryException( sqle );
      else
        throw new IOException( sqle );
    }
  }

  /**
   * Returns destFile unchanged when it exists on disk. Otherwise it writes the stream to a new
   * file named from checksum and length and stores the new relative directory on the existing file
   * row.
   */
  private PersistenceEntry recreateFileIfDoesNotExist( PersistenceEntry destFile, InputStream sourceStream, String checksum, long fileLength )
  throws IOException, SQLException
  {
    try
    {
      if( destFile.exists() )
      {
        return destFile;
      }
      else
      {
        String targetFileName = AttachmentFileRow.getFileName( checksum, fileLength );
        PersistenceEntry recreatedAttFile = attFileService.createAttachmentFile( sourceStream, targetFileName );
        String parentDirPath = AttachmentFileService.getParentDirPathWhichIsRelativeToAttachmentDir( recreatedAttFile );
        attachmentDAO.updateAttachmentFilePath( checksum, fileLength, parentDirPath );
        return recreatedAttFile;
      }
    }
    finally
    {
      // The stream is closed in both branches, even when it was never read.
      sourceStream.close();
    }
  }

  /**
   * Deletes an existing attachment. The attachment file is deleted as well if no other attachment references it.
   * 
   * @param ownerId
   * @param stepId
   * @param fileName
   * @throws IOException
   */
  public synchronized void deleteAttachment( AttachmentOwnerType type, int ownerId, int stepId, String fileName )
  throws IOException
  {
    try
    {
      int additionalId = -1;
      AttachmentKey key = new AttachmentKey( type, ownerId, stepId, additionalId, fileName );
      // The file row is found through the attachment key. A null result means there is nothing to
      // delete, so the method only logs a warning and returns without an error.
      AttachmentFileRow attachmentFileRow = attachmentDAO.getAttachmentFile( key );
      if( attachmentFileRow == null )
      {
        AttachmentsServerPlugin.LOGGER.warn( "There is no attachment file row for given attachment description where ownerId="
                                             + ownerId + " stepId=" + stepId + " fileName=" + fileName + " type=" + type.toString() );
        return;
      }

      List<String> attachmentNamesBefore = Collections.emptyList();
      // Names are read before the row is removed, so the search tag can receive both the old and
      // the new list.
      if( AttachmentOwnerType.TicketAttachment.equals( type ) )
      {
        attachmentNamesBefore = attachmentDAO.getFileNamesFromAttachments( AttachmentOwnerType.TicketAttachment, ownerId );
      }

      attachmentDAO.removeAttachment( key );

      if( AttachmentOwnerType.TicketAttachment.equals( type ) )
      {
        // List.remove drops only the first occurrence. Example: [a.txt, b.png] with a.txt deleted
        // gives [b.png].
        List<String> attachmentNamesAfter = new ArrayList<>( attachmentNamesBefore );
        attachmentNamesAfter.remove( fileName );
        AttachmentsServerPlugin.SEARCH_TAG_ATTACHMENT_NAMES.valueChanged( ownerId,
                                                                          attachmentNamesBefore,
                                                                          attachmentNamesAfter );
      }

      String crc = attachmentFileRow.getChecksum();
      long fileLength = attachmentFileRow.getFileLength();
      // References are counted after the attachment row is removed. The shared file goes only when
      // no attachment uses it any more, and its database row is removed before the disk file.
      int numberOfAttachmentsForFile = attachmentDAO.getNumberOfAttachmentsForFile( crc, fileLength );
      if( numberOfAttachmentsForFile == 0 )
      {
        attachmentDAO.removeAttachmentFile( crc, fileLength );
        attFileService.deleteFile( attachmentFileRow.getFilePath() );
      }
    }
    catch( SQLException sqle )
    {
      if( sqle instanceof SQLTransientException )
        throw new TicketOperationRetryException( sqle );
      else
        throw new IOException( sqle );
    }
  }

  /**
   * Convenience method to get the data of a MimeMessage including the parsed body and all attachments.
   * 
   * @param ownerId
   * @param stepId
   * @param fileName is the file name of the attachment containing the MimeMessage.
   * @param sessionId
   * @return MimeMessageContent, with all parsed content of the mime message, especially the body and the attachments.
   * @throws IOException
   */
  public MimeMessageContent getMimeMessageData( AttachmentOwnerType type, int ownerId, int stepId, String fileName, Integer sessionId )
  throws IOException
  {
    // Any failure, including a missing file, a SQL error or a null sessionId, is rethrown as an
    // IOException.
    try
    {
      MimeMessage msg = getMessageFile( type, ownerId, stepId, fileName );
      MessageMim mim = new MessageMim( msg, sessionId.toString(), AttachmentsServerPlugin.LOGGER );
      MimeMessageContent result = mim.getResult();
      if( result.getAttachmentList() != null )
      {
        // Attachments found inside the message are assigned to the same owner, with step id -1.
        for( AttachmentDescription internalAttchment : result.getAttachmentList() )
        {
          internalAttchment.setOwnerId( ownerId );
          internalAttchment.setStepId( -1 );
        }
      }

      return result;
    }
    catch( Exception e )
    {
      throw new IOException( e );
    }
  }

  /**
   * Resolves the key to its file row and reads the stored file as a MimeMessage without a mail
   * session. It throws IllegalArgumentException when no such file exists in storage.
   */
  private MimeMessage getMessageFile( AttachmentOwnerType type, int ownerId, int stepId, String fileName )
  throws IllegalArgumentException, IOException, MessagingException, SQLException
  {
    AttachmentKey key = new AttachmentKey( type, ownerId, stepId, -1, fileName );
    AttachmentFileRow attachmentFileRow = attachmentDAO.getAttachmentFile( key );
    PersistenceEntry file = attFileService.getAttachmentFile( attachmentFileRow.getFilePath() );

    if( file != null && file.exists() )
    {
      try ( InputStream is = file.getInputStream() )
      {
        // The MimeMessage constructor parses the whole stream, so closing the stream when the try
        // block exits does not affect the returned message.
        return new MimeMessage( null, is );
      }
    }
    throw new IllegalArgumentException( "File could not be located using id:" + ownerId + ", " + "stepid:" + stepId + ", "
                                        + "name:" + fileName );
  }

  /**
   * Convenience method to decide wether an embedded attachment is provided or not in the {@link LargeContent}.
   * 
   * @param data
   * @return true if the content is an embedded image
   */
  public static boolean isEmbeddedAttachment( LargeContent data )
  {
    // Only the EmbeddedImage content type counts as an embedded attachment.
    return data.getContentType() == AttachmentType.EmbeddedImage;
  }

  /**
   * The name and path come from the old-style owner/step/file-name scheme of
   * AttachmentFilePathBuilder, not from the checksum-based file row.
   */
  public static AttachmentDescription createDescriptionFrom( AttachmentRow row, AttachmentFileRow fileRow )
  {
    AttachmentDescription desc = new AttachmentDescription();
    desc.setPrefixedNameWithExtension( AttachmentFilePathBuilder.getOldAttachmentFileName( row.getOwnerId(), row.getStepId(),
                                                                                           row.getFileName() ) );
    desc.setFilesize( row.getFileLength() );
    desc.setFilePath( AttachmentFilePathBuilder.getOldAttachmentFilePath( row.getOwnerId(), row.getStepId(), row.getFileName() ) );
    desc.setLastModified( row.getLastModified() );
    desc.setAttachmentType( row.getType() );
    return desc;
  }

  /**
   * Retrieves the full attachment information of all attachments for the given attachment owner ids. The information of the
   * attachment itself is returned as well as the information of the underlying attachment file.
   * 
   * @param type
   * @param ownerIds
   * @return All known attachments for the owners.
   * @throws SQLException
   */
  public Map<AttachmentRow, AttachmentFileRow> getFullAttachmentDataFor( AttachmentOwnerType type, List<Integer> ownerIds )
  throws SQLException
  {
    // All owners are fetched in a single DAO call.
    return attachmentDAO.getFullAttachmentDataForOwner( type, ownerIds, true );
  }

  public AttachmentRow getAttachment( AttachmentKey key )
  throws SQLException
  {
    return attachmentDAO.getAttachment( key );
  }

  public AttachmentFileRow getAttachmentFile( String checksum, long fileLength )
  throws SQLException
  {
    return attachmentDAO.getAttachmentFile( checksum, fileLength );
  }

  public List<String> getFileNamesFromAttachments( AttachmentOwnerType type, int ownerId, int stepId )
  throws SQLException
  {
    return attachmentDAO.getFileNamesFromAttachments( type, ownerId, stepId );
  }

  public int getNumberOfAttachments( AttachmentOwnerType type, int id, boolean includeEmbedded )
  throws SQLException
  {
    return attachmentDAO.countAttachments( type, id, includeEmbedded );
  }

  public int getNumberOfAttachments( AttachmentOwnerType type, List<Integer> ownerIds, boolean includeEmbedded )
  throws SQLException
  {
    return attachmentDAO.countAttachments( type, ownerIds, includeEmbedded );
  }

  /**
   * Checks whether the stored attachment still has the given file length and last modified time.
   */
  public boolean checkIsUnchangedOnServer( AttachmentOwnerType type, Integer ownerId, Integer stepId, String fileName, long fileLength, long lastModified ) throws SQLException
  {
    // Returns true only when a row exists with the same length and the same last-modified value; a
    // missing row counts as changed. Example: a stored row with length 100 and time T gives true
    // for (100, T) and false for (100, T+1) or (99, T).
    AttachmentKey attachmentKey = new AttachmentKey( type, ownerId, stepId, -1, fileName );
    AttachmentRow attachmentRow = getAttachment( attachmentKey );
    if( attachmentRow != null )
    {
      if( attachmentRow.getFileLength() != fileLength )
      {
        return false;
      }
      else if( attachmentRow.getLastModified() == lastModified )
      {
        return true;
      }
    }
    return false;
  }

  /**
   * A temp copy will be created.
   * 
   * @return temp file
   * @throws IOException
   */
  @SuppressFBWarnings( value = "PATH_TRAVERSAL_IN", justification = "false-positive spotbugs-warning: no file creation" )
  public File createTempCopyOfAttachmentFile( AttachmentKey key )
  throws IOException
  {
    try
    {
      // The current user's permission for the key is checked first, before any database or file
      // access.
      key.getType().checkPermission( UserManager.getInstance().getCurrentUserAccount(), key );

      AttachmentFileRow attachmentFileRow = attachmentDAO.getAttachmentFile( key );
      if( attachmentFileRow == null )
      {
        throw new FileNotFoundException( key.toString() );
      }
      PersistenceEntry attFile = attFileService.getAttachmentFile( attachmentFileRow.getFilePath() );
      // The file is created in the default temp directory with the stored file name as prefix. The
      // empty suffix avoids the default .tmp ending, and the caller owns the returned file.
      Path tempFilePath = Files.createTempFile( attFile.getName(), "" );
      try ( InputStream in = attFile.getInputStream() )
      {
        if( in == null )
        {
          throw new FileNotFoundException( attFile.getPath() );
        }
        // REPLACE_EXISTING is needed because createTempFile has already created the empty target
        // file.
        Files.copy( in, tempFilePath, StandardCopyOption.REPLACE_EXISTING );
      }
      return tempFilePath.toFile();
    }
    catch( SQLException ex )
    {
      // Unlike the methods above, every SQL failure here becomes an IOException, with no retry
      // exception.
      throw new IOException( ex );
    }
  }

  /**
   * Result of a create or update: the stored file entry, the timestamp written to the attachment
   * row, and whether a new attachment row was made. The private constructor limits creation to
   * AttachmentService.
   */
  public class Answer
  {
    private PersistenceEntry file;

    private long attachmentLastModified;

    private boolean newAttachmentCreated;

    private Answer( PersistenceEntry file, long attachmentLastModified, boolean newAttachmentCreated )
    {
      this.file = file;
      this.attachmentLastModified = attachmentLastModified;
      this.newAttachmentCreated = newAttachmentCreated;
    }

    public PersistenceEntry getFile()
    {
      return file;
    }

    public long getAttachmentLastModified()
    {
      return attachmentLastModified;
    }

    public boolean isNewAttachmentCreated()
    {
      return newAttachmentCreated;
    }

  }

}
