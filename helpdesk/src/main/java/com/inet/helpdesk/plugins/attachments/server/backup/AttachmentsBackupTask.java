/*
 * Backs up and restores helpdesk attachments in two parts. The joined rows of tblAttachments and
 * tblAttachmentFiles are written as JSON to attachmenttables.data, and the Attachments persistence
 * folder is zipped into attachments.zip. execute runs the table export first, reporting progress
 * 0–25, then the zip, reporting 25–100; both steps store count messages in the detail fields that
 * setDetails publishes. restore reads the JSON back and inserts only the file and attachment rows
 * not already in the database, then extracts the zip. Both directions open a plain JDBC connection
 * to the database configured under the name "HDS".
 */
package com.inet.helpdesk.plugins.attachments.server.backup;

import com.inet.config.Configuration;
import com.inet.helpdesk.config.DatabaseConfigInfo;
import com.inet.helpdesk.config.DatabaseConfigInfoList;
import com.inet.helpdesk.config.HDConfigKeys;
import com.inet.helpdesk.plugins.attachments.server.AttachmentDAOCacheCleaner;
import com.inet.helpdesk.plugins.attachments.server.AttachmentsServerPlugin;
import com.inet.helpdesk.plugins.attachments.server.ChecksumUtils;
import com.inet.helpdesk.plugins.attachments.server.model.AttachmentFileRow;
import com.inet.helpdesk.plugins.attachments.shared.AttachmentOwnerType;
import com.inet.http.ClientMessageException;
import com.inet.lib.json.Json;
import com.inet.maintenance.api.MaintenanceHelper;
import com.inet.maintenance.api.backup.BackupContentInformation;
import com.inet.maintenance.api.backup.BackupHelper;
import com.inet.maintenance.api.backup.BackupRunningStatus;
import com.inet.maintenance.api.backup.BackupTask;
import com.inet.maintenance.api.backup.FileProgress;
import com.inet.maintenance.api.backup.ProgressUpdater;
import com.inet.persistence.Persistence;
import com.inet.persistence.PersistenceEntry;
import com.inet.plugin.ApplicationDescription;
import com.inet.shared.utils.Version;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;

/**
 * Backup task for the attachments
 */
public class AttachmentsBackupTask implements BackupTask
{
  /**
   * Latest detail message of the table export; null until that phase reports a count.
   */
  private String detailDB;
  /**
   * Latest detail message of the zip phase; null until it reports.
   */
  private String detailFiles;
  /**
   * Used during restore to clear cached attachment file names of an owner after a row was inserted
   * for it.
   */
  private AttachmentDAOCacheCleaner cacheCleaner;

  /**
   * Create new instance.
   */
  public AttachmentsBackupTask( AttachmentDAOCacheCleaner cacheCleaner )
  {
    // Rejected up front, since restore calls the cleaner after every inserted row.
    if(cacheCleaner == null) throw new IllegalArgumentException("cacheCleaner must not be null");
    this.cacheCleaner = cacheCleaner;
  }

  @Override
  public String getKey()
  {
    // Also the key under which setDetails stores this task's detail messages.
    return "helpdesk.attachments";
  }

  @Override
  public String getTitle()
  {
    return AttachmentsServerPlugin.MSG.getMsg( "backup.task.attachments.title" );
  }

  @Override
  public String getDescription()
  {
    return AttachmentsServerPlugin.MSG.getMsg( "backup.task.attachments.description" );
  }

  @Override
  public URL getIconURL()
  {
    return AttachmentsBackupTask.class.getResource( "/com/inet/helpdesk/plugins/attachments/server/backup/attachments_32.png" );
  }

  @Override
  public void execute( Path taskPath, BackupRunningStatus runningStatus, BackupContentInformation contentInformation, final ProgressUpdater progressUpdater )
      throws Throwable
  {
    // Reset so messages from an earlier run on this instance are not published again.
    detailDB = null;
    detailFiles = null;
    progressUpdater.updateProgress(0);
    // 1. save the attachments table
    saveTableContent( taskPath, ( progress, files ) -> {
      detailDB = AttachmentsServerPlugin.MSG.getMsg( "backup.task.attachments.taskdetail.db", files );
      setDetails( contentInformation );
      progressUpdater.updateProgress( (int)Math.ceil( progress * 0.25 ) );
    } );
    // Set to exactly 25 even if the last callback reported less, before the zip phase starts.
    progressUpdater.updateProgress( 25 );

    // 2. copy the attachment file folder in a zip file
    BackupHelper helper = new BackupHelper();
    Persistence persistence = Persistence.getInstance();
    // Zip progress is mapped onto 25–100, e.g. 50 gives ceil(37.5) + 25 = 63.
    helper.createZipFromFolderContent( persistence.resolve( "Attachments" ), taskPath.resolve( "attachments.zip" ), ( progress, files ) -> {
      detailFiles = AttachmentsServerPlugin.MSG.getMsg( "backup.task.attachments.taskdetail.files", files );
      setDetails( contentInformation );
      progressUpdater.updateProgress( (int)Math.ceil( progress * 0.75 ) + 25 );
    } );
    progressUpdater.updateProgress( 100 );
  }

  /**
   * Builds a new list holding only the messages already set, database first, and replaces the
   * task's whole detail list with it on each call.
   */
  private void setDetails( BackupContentInformation contentInformation )
  {
    ArrayList<String> details = new ArrayList<>();
    if( detailDB!=null )
    {
      details.add( detailDB );
    }
    if( detailFiles!=null )
    {
      details.add( detailFiles );
    }
    contentInformation.putTaskDetails( getKey(), details );
  }

  /**
   * Counts the joined rows first so progress has a denominator, then reads every row, groups
   * attachment rows under a shared file row and serializes the grouping as JSON. Progress climbs
   * to 80 while reading, is set to 80 once the database resources are closed and to 100 after the
   * file is written.
   */
  private void saveTableContent( Path taskPath, FileProgress fileProgress ) throws SQLException, IOException, FileNotFoundException
  {
    Connection connection = null;
    Statement statement = null;
    ResultSet rs = null;
    AttachmentBackupEntry entry = new AttachmentBackupEntry();
    long refCount = 0;
    long counter = 0;
    try
    {
      connection = getConnection( getHDSEntry() );

      statement = connection.createStatement();
      // Uses the same join as the data query, so only attachments whose file row exists are
      // counted.
      rs = statement
          .executeQuery( "SELECT count(*) FROM tblAttachments INNER JOIN tblAttachmentFiles ON tblAttachments.attachmentFileId = tblAttachmentFiles.attachmentFileId" );
      if( rs.next() )
      {
        refCount = rs.getLong( 1 );
      }
      rs.close();

      rs = statement
          .executeQuery( "SELECT * FROM tblAttachments INNER JOIN tblAttachmentFiles ON tblAttachments.attachmentFileId = tblAttachmentFiles.attachmentFileId" );

      while( rs.next() )
      {
        int type = rs.getInt( "type" );
        int ownerId = rs.getInt( "ownerId" );
        int secondId = rs.getInt( "secondId" );
        int thirdId = rs.getInt( "thirdId" );
        // The file name column holds UTF-8 bytes; restore encodes it back the same way for its
        // lookup.
        String fileName = new String( rs.getBytes( "fileName" ), StandardCharsets.UTF_8 );
        String parentDirectoryPath = rs.getString( "parentDirectoryPath" );
        // The binary checksum becomes a hex string so it can be stored in JSON; restore converts
        // it back to bytes.
        String checksum = ChecksumUtils.bytesToHexString( rs.getBytes( "checksum" ) );
        boolean isEmbedded = rs.getBoolean( "isEmbedded" );
        long lastModified = rs.getLong( "lastModified" );
        long filelength = rs.getLong( "filelength" );

        AttachmentFileRow attFile = new AttachmentFileRow( checksum, parentDirectoryPath, filelength );
        AttachmentRowForBackup attRow = new AttachmentRowForBackup( type, ownerId, secondId, thirdId, fileName, checksum, filelength, isEmbedded, lastModified );
        // Linear search through the files list: rows whose AttachmentFileRow is equal share one
        // list index, and that index is the key into the entries map.
        int attIndex = entry.getFiles().indexOf( attFile );
        if( attIndex==-1 )
        {
          // AttachmentFileRow doesn't exists yet
          entry.getFiles().add( attFile );
          attIndex = entry.getFiles().size() - 1;
        }
        ArrayList<AttachmentRowForBackup> attRows = entry.getEntries().get( attIndex );
        if( attRows==null )
        {
          attRows = new ArrayList<>();
          entry.getEntries().put( attIndex, attRows );
        }
        attRows.add( attRow );
        counter++;
        // Stays 1 when the count query returned nothing or 0.
        int progress = 1;
        if( refCount>0 )
        {
          // Reading is scaled to 80 percent, e.g. counter 50 of refCount 200 gives
          // ceil(50/200*100*0.8) = 20.
          progress = (int)Math.ceil( (double)counter / refCount * 100 * 0.8 );
        }
        fileProgress.progressUpdate( progress, (int)counter );
      }
    }
    finally
    {
      if( rs!=null )
        rs.close();
      if( statement!=null )
        statement.close();
      if( connection!=null )
        connection.close();
    }

    // The JSON is written only after the connection is closed.
    fileProgress.progressUpdate( 80, (int)counter );

    // Replaces any existing data file in the task folder.
    try(FileOutputStream output = new FileOutputStream( taskPath.resolve( "attachmenttables.data" ).toFile() ))
    {
      new Json().toJson( entry, output );
    }

    fileProgress.progressUpdate( 100, (int)counter );
  }

  /**
   * Only adds data: existing rows are never changed or removed. For each backed-up file row it
   * finds or inserts the tblAttachmentFiles row by checksum and length, then inserts every
   * attachment row not found by type, owner, step, additional id and name, linking it to that file
   * id. Without a data file it returns before any lookup, and the finally block only closes the
   * statements and connection.
   */
  private void restoreTableContent( Path taskPath ) throws SQLException, IOException, FileNotFoundException
  {
    // A file row is identified by checksum and length only; the stored directory path is used only
    // when inserting.
    final String SQL_GET_ATTFILE = "SELECT * FROM tblAttachmentFiles WHERE checksum=? AND filelength=?";
    // Matches the JSON rows on every identifying column, including the UTF-8 encoded name.
    final String SQL_GET_ATT = "SELECT * FROM tblAttachments WHERE type=? AND ownerId=? AND secondId=? AND thirdId=? AND fileName=?";
    Connection connection = null;
    PreparedStatement pstGetAttFile = null;
    PreparedStatement pstGetAtt = null;

    // attachment names of the changed tickets before the restore, to update the search tag afterwards
    Map<Integer, List<String>> ticketAttNamesBeforeRestoreMap = new HashMap<>();

    try
    {
      connection = getConnection( getHDSEntry() );
      // scrollable and updatable result sets, so missing rows can be inserted through them
      pstGetAttFile = connection.prepareStatement( SQL_GET_ATTFILE, ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_UPDATABLE );
      pstGetAtt = connection.prepareStatement( SQL_GET_ATT, ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_UPDATABLE );
      AttachmentBackupEntry entry = null;

      Path attDataFile = taskPath.resolve( "attachmenttables.data" );
      if( !Files.isRegularFile( attDataFile ) )
      {
        return;
      }
      try(FileInputStream input = new FileInputStream( attDataFile.toFile() ))
      {
        entry = new Json().fromJson( input, AttachmentBackupEntry.class );
      }

      // Fill database
      for( int attIndex = 0; attIndex < entry.getFiles().size(); attIndex++ )
      {
        AttachmentFileRow attFile = entry.getFiles().get( attIndex );
        ArrayList<AttachmentRowForBackup> attRows = entry.getEntries().get( attIndex );
        pstGetAttFile.setBytes( 1, ChecksumUtils.hexStringToBytes( attFile.getChecksum() ) );
        pstGetAttFile.setLong( 2, attFile.getFileLength() );
        // Set in both branches below before it is used.
        int attachmentFileId = -1;
        try(ResultSet rs = pstGetAttFile.executeQuery())
        {
          if( rs.next() )
          {
            // we have found the entry
            attachmentFileId = rs.getInt( "attachmentFileId" );
          }
          else
          {
            // create it
            rs.moveToInsertRow();
            rs.updateBytes( "checksum", ChecksumUtils.hexStringToBytes( attFile.getChecksum() ) );
            rs.updateLong( "filelength", attFile.getFileLength() );
            rs.updateString( "parentDirectoryPath", attFile.getDirectoryPath() );
            // rs.first() then leaves the insert row; since the query found nothing, the
            // attachmentFileId read from the first row is taken as the id of the row just
            // inserted.
            rs.insertRow();
            // refresh the resultset
            rs.first();
            attachmentFileId = rs.getInt( "attachmentFileId" );
          }
        }
        // Each attachment row of this file index is checked on its own, so a partly present backup
        // only fills the gaps.
        for( AttachmentRowForBackup attRow : attRows )
        {
          pstGetAtt.setInt( 1, attRow.getType() );
          pstGetAtt.setInt( 2, attRow.getOwnerId() );
          pstGetAtt.setInt( 3, attRow.getStepId() );
          pstGetAtt.setInt( 4, attRow.getAdditionalId() );
          pstGetAtt.setBytes( 5, attRow.getFileName().getBytes( StandardCharsets.UTF_8 ) );
          try(ResultSet rs = pstGetAtt.executeQuery())
          {
            if( !rs.next() )
            {
              // we need to insert it
              if( AttachmentOwnerType.TicketAttachment.getId() == attRow.getType() && !ticketAttNamesBeforeRestoreMap.containsKey( attRow.getOwnerId() ) )
              {
                // Get attachment names of the ticket before restore
                List<String> attNamesBeforeRestore = AttachmentsServerPlugin.SEARCH_TAG_ATTACHMENT_NAMES.getValue( attRow.getOwnerId() );
                // Store this names
                ticketAttNamesBeforeRestoreMap.put( attRow.getOwnerId(), attNamesBeforeRestore );
              }
              rs.moveToInsertRow();
              rs.updateInt( "type", attRow.getType() );
              rs.updateInt( "ownerId", attRow.getOwnerId() );
              rs.updateInt( "secondId", attRow.getStepId() );
              rs.updateInt( "thirdId", attRow.getAdditionalId() );
              rs.updateBytes( "fileName", attRow.getFileName().getBytes( StandardCharsets.UTF_8 ) );
              rs.updateBoolean( "isEmbedded", attRow.isEmbedded() );
              rs.updateLong( "lastModified", attRow.getLastModified() );
              rs.updateInt( "attachmentFileId", attachmentFileId );
              rs.insertRow();

              // Cleared after each insert so later reads for that owner see the new row.
              cacheCleaner.clearAttachmentFileNames( AttachmentOwnerType.getTypeForId( attRow.getType() ), attRow.getOwnerId() );
            }
          }
        }
      }
    }
    finally
    {
      // update the attachment names search tag of each changed ticket
      for( Map.Entry<Integer, List<String>> entry : ticketAttNamesBeforeRestoreMap.entrySet() )
      {
        int ticketID = entry.getKey();
        List<String> attNamesBefore = entry.getValue();
        // Runs in finally, so tickets changed before a failure still get their search tag updated;
        // the "after" names are read fresh here.
        List<String> attNamesAfter = AttachmentsServerPlugin.SEARCH_TAG_ATTACHMENT_NAMES.getValue( ticketID );
        AttachmentsServerPlugin.SEARCH_TAG_ATTACHMENT_NAMES.valueChanged( ticketID, attNamesBefore, attNamesAfter );
      }

      // Closed after the search tag update so the connection is not released while tags are still
      // being computed.
      if( pstGetAttFile!=null )
        pstGetAttFile.close();
      if( pstGetAtt!=null )
        pstGetAtt.close();
      if( connection!=null )
        connection.close();
    }
  }

  /**
   * Reads the database configuration list from the current configuration. The value must be a JSON
   * array (starting with "[") and must contain an entry named "HDS"; otherwise a
   * ClientMessageException with a localized message aborts the backup or restore.
   */
  private DatabaseConfigInfo getHDSEntry()
  {
    final Configuration currentConfiguration = MaintenanceHelper.getCurrentConfiguration();
    final String dbConfigValue = currentConfiguration.get( HDConfigKeys.DB_CONFIGS.getKey(), HDConfigKeys.DB_CONFIGS.getDefault() );
    if( dbConfigValue!=null && dbConfigValue.startsWith( "[" ) )
    {
      DatabaseConfigInfoList databaseConfigInfoList = new Json().fromJson( dbConfigValue, DatabaseConfigInfoList.class );
      DatabaseConfigInfo hds = databaseConfigInfoList.get( "HDS" );
      if( hds==null )
      {
        throw new ClientMessageException( AttachmentsServerPlugin.MSG.getMsg( "backup.task.attachments.error.nohdsconnection" ) );
      }
      return hds;
    }
    throw new ClientMessageException( AttachmentsServerPlugin.MSG.getMsg( "backup.task.attachments.error.noconnections" ) );
  }

  /**
   * Loads the named driver class first so older drivers register with DriverManager, then connects
   * with the configured URL, user and decoded password.
   */
  private Connection getConnection( DatabaseConfigInfo hds ) throws SQLException
  {
    String driverClassName = hds.getDriverClassName();
    if( driverClassName!=null )
    {
      try
      {
        Class.forName( driverClassName );
      }
      catch( ClassNotFoundException e )
      {
        // ignored, DriverManager reports a missing driver
      }
    }

    return DriverManager.getConnection( hds.getUrl(), hds.getUser(), hds.getDecodedPassword() );
  }

  /**
   * Tables are restored before the files, and zip progress is passed through unscaled, so progress
   * jumps from 0 straight into the extraction's 0–100.
   */
  @Override
  public void restore( Path taskPath, BackupRunningStatus runningStatus, final ProgressUpdater progressUpdater, @Nonnull Version backupVersion ) throws Throwable
  {
    // 1. restore the table content
    restoreTableContent( taskPath );

    // 2. restore the files
    BackupHelper helper = new BackupHelper();
    Persistence persistence = Persistence.getInstance();
    Path source = taskPath.resolve( "attachments.zip" );
    PersistenceEntry target = persistence.resolve( "Attachments" );
    helper.extractZipIntoFolder( source, target, false, ( progress, files ) -> {
      progressUpdater.updateProgress( progress );
    } );

    progressUpdater.updateProgress( 100 );
  }

  /**
   * Both bounds are inclusive: a backup of 8.3 on a running 8.3 is accepted, while a backup newer
   * than the running version is refused.
   */
  @Override
  public boolean isVersionSupportedForRestore( @Nonnull Version backupVersion )
  {
    // we support the data of 8.3 and above, up to the current version
    return backupVersion.isHigherOrEquals( new Version( "8.3" ) ) && ApplicationDescription.get().getVersion().isHigherOrEquals( backupVersion );
  }
}
