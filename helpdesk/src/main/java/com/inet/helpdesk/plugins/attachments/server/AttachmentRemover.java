/*
 * Deletes attachment records from the database and the stored files they point to. It works either
 * for an explicit list of device owners or as a sweep for attachments whose ticket or device no
 * longer exists. A stored file can be shared by several attachment rows. It is removed only once
 * no attachment row references it, which is why attachment rows are always deleted before the file
 * rows and files are checked. Errors are logged instead of thrown, so callers such as deletion
 * listeners never see database or storage failures from these methods.
 */
package com.inet.helpdesk.plugins.attachments.server;

import com.inet.helpdesk.core.data.ConnectionFactory;
import com.inet.helpdesk.core.error.HelpDeskErrorCodes;
import com.inet.helpdesk.core.error.HelpDeskServerException;
import com.inet.helpdesk.plugins.attachments.server.model.AttachmentFileRow;
import com.inet.helpdesk.plugins.attachments.server.model.AttachmentRow;
import com.inet.helpdesk.plugins.attachments.shared.AttachmentOwnerType;
import com.inet.helpdesk.plugins.attachments.shared.ValidationUtils;
import com.inet.plugin.ServerPluginManager;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Removes attachments from database and storage.
 */
public class AttachmentRemover
{
  /**
   * The DAO supplies attachment data and reference counts, and the file service deletes the
   * physical files by their path relative to the attachment directory.
   */
  private AttachmentDAOWithCache attachmentDAO;
  private AttachmentFileService attFileService;

  /**
   * Creates the remover using a caching DAO implementation.
   */
  public AttachmentRemover( AttachmentDAOWithCache attachmentDAO, AttachmentFileService attFileService )
  {
    ValidationUtils.throwExceptionIfNull( attachmentDAO, "attachmentDAO" );
    ValidationUtils.throwExceptionIfNull( attFileService, "attFileService" );

    this.attachmentDAO = attachmentDAO;
    this.attFileService = attFileService;
  }

  /**
   * Removes all attachments with fields type=
   * {@link AttachmentOwnerType#DeviceAttachment} and ownerId in
   * <code>ownerIds</code> from the database and all their attachment files.
   * 
   * @param ownerIds A list of deviceIds.
   */
  public void removeDeviceAttachments( List<Integer> ownerIds )
  {
    ValidationUtils.throwExceptionIfNull( ownerIds, "list of owner ids" );
    ValidationUtils.throwExceptionIfListContainsNull( ownerIds, "list of owner ids" );

    // An empty list returns early so no database query is issued for it.
    if( ownerIds.isEmpty() )
    {
      return;
    }

    // If the query fails, this yields an empty map and the loop does nothing.
    Map<AttachmentRow, AttachmentFileRow> fullAttachmentData = getFullAttachmentData( AttachmentOwnerType.DeviceAttachment, ownerIds );
    for( Map.Entry<AttachmentRow, AttachmentFileRow> attData : fullAttachmentData.entrySet() )
    {
      AttachmentRow attRow = attData.getKey();
      AttachmentFileRow attFileRow = attData.getValue();
      // Each attachment is handled in its own try block, so a failure on one entry is logged and
      // the remaining entries are still processed.
      try
      {
        attachmentDAO.removeAttachment( attRow.getAttachmentKey() );
        attachmentDAO.clearAttachmentFileNames( attRow.getType(), attRow.getOwnerId() );
        final String checksum = attFileRow.getChecksum();
        final long fileLength = attFileRow.getFileLength();
        // The attachment row was removed just above, so this count no longer includes it. A result
        // of 0 means this was the last reference to the file with this checksum and length, and
        // both the file row and the stored file can go.
        int numberOfAttachmentsForFile = attachmentDAO.getNumberOfAttachmentsForFile( checksum, fileLength );
        if( numberOfAttachmentsForFile == 0 )
        {
          attachmentDAO.removeAttachmentFile( checksum, fileLength );
          attFileService.deleteFile( attFileRow.getFilePath() );
        }
      }
      catch( Exception e )
      {
        AttachmentsServerPlugin.LOGGER.error( new HelpDeskServerException( e, HelpDeskErrorCodes.ATTACHMENT_DATA_ERROR ) );
      }
    }
  }

  /**
   * Removes all attachments with type
   * {@link AttachmentOwnerType#TicketAttachment} and ownerId is not in the
   * set of ticket ids and all their attachment files.
   */
  public void removeAllUnrelatedTicketAttachmentsAndAllUnrelatedAttachmentFiles()
  {
    ConnectionFactory connectionFactory = ServerPluginManager.getInstance().getSingleInstance( ConnectionFactory.class );
    // A single connection serves both steps. Attachment rows are deleted first so that the files
    // they referenced become unreferenced and are caught by the file sweep that follows.
    try( Connection connection = connectionFactory.getConnection() )
    {
      removeAllUnrelatedTicketAttachments( connection );
      removeAllUnrelatedAttachmentFiles( connection );
    }
    catch( IOException | SQLException ex )
    {
      AttachmentsServerPlugin.LOGGER.error( new HelpDeskServerException( ex, HelpDeskErrorCodes.ATTACHMENT_DATA_ERROR ) );
    }
  }

  /**
   * Removes all attachments with type
   * {@link AttachmentOwnerType#DeviceAttachment} and ownerId is not in the
   * set of device ids and all their attachment files.
   */
  public void removeAllUnrelatedDeviceAttachmentsAndAllUnrelatedAttachmentFiles()
  {
    ConnectionFactory connectionFactory = ServerPluginManager.getInstance().getSingleInstance( ConnectionFactory.class );
    try( Connection connection = connectionFactory.getConnection() )
    {
      removeAllUnrelatedDeviceAttachments( connection );
      removeAllUnrelatedAttachmentFiles( connection );
    }
    catch( IOException | SQLException ex )
    {
      AttachmentsServerPlugin.LOGGER.error( new HelpDeskServerException( ex, HelpDeskErrorCodes.ATTACHMENT_DATA_ERROR ) );
    }
  }

  private void removeAllUnrelatedTicketAttachments( Connection connection ) throws SQLException
  {
    // The owner type id is formatted into the SQL as a number. Each ticket attachment whose
    // ownerId matches no ticket row is deleted.
    String sqlDeleteAttachments = String.format(
        "DELETE FROM tblAttachments" + " WHERE tblAttachments.type = %d"
            + " AND NOT EXISTS (SELECT * FROM tblAuftraege WHERE tblAuftraege.AufID = tblAttachments.ownerId)",
        AttachmentOwnerType.TicketAttachment.getId() );

    try( PreparedStatement pstm = connection.prepareStatement( sqlDeleteAttachments ) )
    {
      pstm.executeUpdate();
    }
  }

  private void removeAllUnrelatedDeviceAttachments( Connection connection ) throws SQLException
  {
    // This mirrors the ticket case, but matches owners against the device table.
    String sqlDeleteAttachments = String.format(
        "DELETE FROM tblAttachments" + " WHERE tblAttachments.type = %d"
            + " AND NOT EXISTS (SELECT * FROM tblGeraeteBestand WHERE tblGeraeteBestand.GerID = tblAttachments.ownerId)",
        AttachmentOwnerType.DeviceAttachment.getId() );

    try( PreparedStatement pstm = connection.prepareStatement( sqlDeleteAttachments ) )
    {
      pstm.executeUpdate();
    }
  }

  private void removeAllUnrelatedAttachmentFiles( Connection connection ) throws SQLException, IOException
  {
    // The right outer join keeps every file row. A null ownerId marks a file that no attachment
    // references.
    String sqlSelect = "SELECT tblAttachmentFiles.checksum, tblAttachmentFiles.parentDirectoryPath, tblAttachmentFiles.filelength"
        + " FROM tblAttachments RIGHT OUTER JOIN tblAttachmentFiles ON tblAttachments.attachmentFileId = tblAttachmentFiles.attachmentFileId"
        + " WHERE tblAttachments.ownerId" + " IS null";

    String sqlDeleteAttFiles = "DELETE FROM tblAttachmentFiles WHERE NOT EXISTS "
        + "(SELECT * FROM tblAttachments WHERE tblAttachments.attachmentFileId = tblAttachmentFiles.attachmentFileId)";

    try( PreparedStatement pstmSelectUnrelatedAttFiles = connection.prepareStatement( sqlSelect );
        PreparedStatement pstmDeleteUnrelatedAttFiles = connection.prepareStatement( sqlDeleteAttFiles ) )
    {

      // Files are deleted from storage while their rows still exist, because the rows supply the
      // checksum, directory and length needed to build each file path.
      try( ResultSet rs = pstmSelectUnrelatedAttFiles.executeQuery() )
      {
        while( rs.next() )
        {
          // The checksum column holds raw bytes, so it is converted to the hex string form that
          // AttachmentFileRow expects.
          String checksum = ChecksumUtils.bytesToHexString( rs.getBytes( 1 ) );
          String path = rs.getString( 2 );
          long fileLength = rs.getLong( 3 );
          AttachmentFileRow attFileRow = new AttachmentFileRow( checksum, path, fileLength );
          attFileService.deleteFile( attFileRow.getFilePath() );
        }
      }

      // This statement removes the same unreferenced file rows in one pass, after their files have
      // been deleted.
      pstmDeleteUnrelatedAttFiles.executeUpdate();
    }
  }

  private Map<AttachmentRow, AttachmentFileRow> getFullAttachmentData( AttachmentOwnerType type, List<Integer> ownerIds )
  {
    try
    {
      return attachmentDAO.getFullAttachmentDataForOwner( type, ownerIds, true );
    }
    catch( SQLException e )
    {
      AttachmentsServerPlugin.LOGGER.error( new HelpDeskServerException( e, HelpDeskErrorCodes.ATTACHMENT_DATABASE_ERROR ) );
      return new HashMap<>();
    }
  }
}
