package com.inet.helpdesk.plugins.attachments.server.datacare;

import static com.inet.helpdesk.plugins.attachments.server.AttachmentsServerPlugin.LOGGER;
import static com.inet.helpdesk.plugins.attachments.server.AttachmentsServerPlugin.MSG;

import com.inet.helpdesk.config.AppDataLocation;
import com.inet.helpdesk.core.data.ConnectionFactory;
import com.inet.helpdesk.core.data.ServerDataException;
import com.inet.helpdesk.core.ticketmanager.TicketManager;
import com.inet.helpdesk.core.ticketmanager.model.ReaStepTextVO;
import com.inet.helpdesk.core.utils.StringConcatenator;
import com.inet.helpdesk.core.utils.SubListTaskExecutor;
import com.inet.helpdesk.core.utils.SubListTaskExecutor.SubListExecutionTask;
import com.inet.helpdesk.plugins.attachments.server.AttachmentDAOWithCache;
import com.inet.helpdesk.plugins.attachments.server.AttachmentDbDAO;
import com.inet.helpdesk.plugins.attachments.server.AttachmentFileService;
import com.inet.helpdesk.plugins.attachments.server.AttachmentsServerPlugin;
import com.inet.helpdesk.plugins.attachments.server.ChecksumUtils;
import com.inet.helpdesk.plugins.attachments.server.model.AttachmentFileRow;
import com.inet.helpdesk.plugins.attachments.server.model.AttachmentRow;
import com.inet.helpdesk.plugins.attachments.shared.AttachmentOwnerType;
import com.inet.persistence.PersistenceEntry;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

/**
 * Default implementation of the interface {@link AttachmentDataCare}.
 *
 */
public class AttachmentDataCareService implements AttachmentDataCare {

  /**
   * The maximum number of files missing on disk that are kept and reported by the missing-files
   * search.
   */
  private static final int MAX_NUMBER_OF_FOUND_ATTACHMENTS_REFERENCING_MISSING_FILES = 1000;
  /**
   * The total number of preview entries across all types. It is passed to the balancer and also
   * used as the limit for the missing-files preview.
   */
  private static final int SELECTED_EXEMPLARY_ENTRIES_LIMIT = 6;

  private ConnectionFactory connectionFactory;
  private AttachmentFileService attFileService;
  private AttachmentDAOWithCache attachmentDAO;
  private List<AttachmentDataCareExtension> extensions;
  private AttachmentPreviewEntryDistributionBalancer previewEntryDistributionBalancer;

  /**
   * Sets the dependencies on which this service depends on.<br>
   * This method MUST be called before the service is used.
   * 
   * @param connectionFactory the connection factory, must not be {@code null}
   * @param attFileService the attachment file service, must not be {@code null}
   * @param attachmentDAO the attachment DAO, must not be {@code null}
   * @param extensions the extensions by which attachment types may find unrelated attachments, must not be
   *          {@code null}
   */
  public void setDependencies( ConnectionFactory connectionFactory, AttachmentFileService attFileService,
                               AttachmentDAOWithCache attachmentDAO, List<AttachmentDataCareExtension> extensions ) {
    this.connectionFactory = throwIfNull( connectionFactory, "connectionFactory" );
    this.attFileService = throwIfNull( attFileService, "attFileService" );
    this.attachmentDAO = throwIfNull( attachmentDAO, "attachmentDAO" );
    // A null list is rejected here, before it is copied.
    extensions = new ArrayList<>( throwIfNull( extensions, "extensions" ) );
    // The list is copied before sorting, so the caller's list is not reordered. Sorting by type ID
    // fixes the order of the extensions, and with it the order of their slots in the distribution
    // and of their preview entries.
    extensions.sort( ( o1, o2 ) -> Integer.compare( o1.getAttachmentType().getId(), o2.getAttachmentType().getId() ) );
    this.extensions = Collections.unmodifiableList( extensions );
    previewEntryDistributionBalancer = new AttachmentPreviewEntryDistributionBalancer( SELECTED_EXEMPLARY_ENTRIES_LIMIT );
  }

  private <T> T throwIfNull( T toCheck, String name ) {
    if( toCheck == null ) {
      throw new IllegalArgumentException( name + " must not be null" );
    }
    return toCheck;
  }

  /**
   * This throws IllegalStateException when setDependencies was not called before the service is
   * used.
   */
  private void throwIfMandatoryDependenciesAreNotProvided() {
    if( connectionFactory == null ) {
      throw new IllegalStateException( "mandatory dependency connection factory must not be null" );
    }
    if( attFileService == null ) {
      throw new IllegalStateException( "mandatory dependency attachment file service must not be null" );
    }
    if( attachmentDAO == null ) {
      throw new IllegalStateException( "mandatory dependency attachmentDAO must not be null" );
    }
    if( extensions == null ) {
      throw new IllegalStateException( "mandatory dependency extensions must not be null" );
    }
  }

  /**
   * All four public operations synchronize on this instance, so a scan and a deletion never
   * interleave.
   */
  @Override
  public synchronized FoundUnrelatedAttachments findUnrelatedAttachments() throws ServerDataException {
    throwIfMandatoryDependenciesAreNotProvided();
    try {
      try( Connection connection = connectionFactory.getConnection() ) {
        List<List<Integer>> foundAttachmentIDs = new ArrayList<>();

        // find unrelated attachments which are found by extensions
        for( AttachmentDataCareExtension ext : extensions ) {
          List<Integer> attIDs = ext.findUnrelatedAttachments( connection );
          foundAttachmentIDs.add( attIDs );
        }
        // find unrelated attachment files which are no longer referenced by attachments in the database
        List<AttachmentFileRow> unrelatedAttachmentFiles = attachmentDAO.getAttachmentFilesWhichAreNotReferencedByAttachments();
        // find unmanaged attachment files
        List<PersistenceEntry> unmanagedAttachmentFiles = findUnmanagedAttachmentFiles();

        // run distribution balancer to select the preview entries
        int[] attCounts = new int[foundAttachmentIDs.size() + 1]; // add one for attachment files which are no longer referenced by
                                                                  // attachments in the database
        for( int index = 0; index < foundAttachmentIDs.size(); index++ ) {
          attCounts[index] = foundAttachmentIDs.get( index ).size();
        }
        attCounts[foundAttachmentIDs.size()] = unrelatedAttachmentFiles.size() + unmanagedAttachmentFiles.size();
        // The result is index-aligned with attCounts. Each entry is used as the preview limit for
        // the matching slot.
        int[] balancedDistribution = previewEntryDistributionBalancer.balance( attCounts );

        // create preview for every attachment type for which an extension was provided
        ArrayList<UnrelatedAttachmentData> exemplaryAttachments = new ArrayList<>();
        for( int index = 0; index < foundAttachmentIDs.size(); index++ ) {
          // Index i of foundAttachmentIDs was filled from extensions.get(i), so type and IDs
          // belong together.
          AttachmentOwnerType type = extensions.get( index ).getAttachmentType();
          List<Integer> attIDs = foundAttachmentIDs.get( index );
          ArrayList<UnrelatedAttachmentData> data = createExemplaryData( connection, type, attIDs, balancedDistribution[index] );
          exemplaryAttachments.addAll( data );
        }

        // add preview for attachment files which are no longer referenced by attachments in the database
        ArrayList<UnrelatedAttachmentData> exemplaryAttachmentFiles = createExemplaryDataForAttachmentFiles( unrelatedAttachmentFiles,
                                                                                                             unmanagedAttachmentFiles,
                                                                                                             balancedDistribution[foundAttachmentIDs.size()] );
        exemplaryAttachments.addAll( exemplaryAttachmentFiles );

        int foundAttachmentFilesCount = attCounts[foundAttachmentIDs.size()];
        // Example: the extensions find 3 and 5 attachments, there are 2 unreferenced rows and 4
        // unmanaged files. Then attCounts is {3, 5, 6}, the file count is 6 and the attachment
        // count is 14 - 6 = 8.
        int foundAttachmentsCount = IntStream.of( attCounts ).sum() - foundAttachmentFilesCount;
        return new FoundUnrelatedAttachments( foundAttachmentsCount, foundAttachmentFilesCount, exemplaryAttachments );
      }
    } catch( Exception ex ) {
      throw new ServerDataException( ex );
    }
  }

  @Override
  public synchronized void deleteUnrelatedAttachments() throws ServerDataException {
    throwIfMandatoryDependenciesAreNotProvided();
    try {
      try( Connection connection = connectionFactory.getConnection() ) {
        List<Integer> allUnrelatedAttachmentIds = new ArrayList<>();

        // delete unrelated attachments which are found by extensions
        for( AttachmentDataCareExtension ext : extensions ) {
          List<Integer> attIDs = ext.findUnrelatedAttachments( connection );
          allUnrelatedAttachmentIds.addAll( attIDs );
        }
        // Attachments are deleted before the unreferenced file rows are queried. Their files then
        // lose their last reference and are removed in this same run.
        deleteAttachmentsById( connection, allUnrelatedAttachmentIds );

        // delete attachment files which are no longer referenced by attachments in the database
        List<AttachmentFileRow> attFileRows = attachmentDAO.getAttachmentFilesWhichAreNotReferencedByAttachments();
        for( AttachmentFileRow attFile : attFileRows ) {
          // The database row is removed before the file on disk, for each unreferenced file.
          attachmentDAO.removeAttachmentFile( attFile.getChecksum(), attFile.getFileLength() );
          attFileService.deleteFile( attFile.getFilePath() );
        }

        // delete unmanaged attachment files
        deleteUnmanagedAttachmentFiles();
      }
    } catch( Exception ex ) {
      throw new ServerDataException( ex );
    }
  }

  /**
   * Deletes the attachments which are referenced by the given attachment IDs.
   * 
   * @param connection the current connection, must not be {@code null}
   * @param attachmentIds list with database entry IDs of the attachments which shall be deleted, must not be
   *          {@code null}
   * @throws SQLException if an SQL exception occurs which prevents correct database access
   */
  private void deleteAttachmentsById( Connection connection, List<Integer> attachmentIds ) throws SQLException {
    try {
      // Chunks of at most 900 IDs keep every IN list below the 1000-entry limit some databases
      // impose.
      new SubListTaskExecutor().executeForEachSubList( attachmentIds, 900, new SubListExecutionTask<Integer> () {
        @SuppressFBWarnings( value = "SQL_INJECTION_JDBC", justification = "Argument 'ids' is self constructed from integers" )
        public void execute( List<Integer> subList ) throws Exception {
          String ids = subList.toString();
          // List.toString() yields "[1, 2, 3]". Dropping the brackets gives "(1, 2, 3)".
          ids = "(" + ids.substring( 1, ids.length() - 1 ) + ")"; // convert list to string in SQL expression
          String sql = String.format( "DELETE FROM tblAttachments WHERE attachmentId IN %s", ids );
          try( PreparedStatement pstm = connection.prepareStatement( sql ) ) {
            pstm.executeUpdate();
          }
        }
      } );
    } catch( Exception ex ) {
      throw (SQLException)ex;
    }
  }

  /**
   * Creates up to {@code entryLimit} preview entries with the unrelated attachments which are referenced by the provided
   * attachment IDs.
   * 
   * @param connection the current connection, must not be {@code null}
   * @param type the attachment type, must not be {@code null}
   * @param attachmentIds list with database entry IDs of the attachments for which shall preview entries be generated,
   *          must not be {@code null}
   * @param entryLimit the limit on how many preview entries shall be generated at max
   * @return a list of preview entries for the found unrelated attachments, never {@code null}
   * @throws SQLException if an SQL exception occurs which prevents correct database access
   * @throws UnsupportedEncodingException if an attachment file name cannot be read in UTF-8 encoding
   */
  private ArrayList<UnrelatedAttachmentData> createExemplaryData( Connection connection, AttachmentOwnerType type,
                                                                  List<Integer> attachmentIds,
                                                                  int entryLimit )
                                                                throws SQLException, UnsupportedEncodingException {
    if( attachmentIds.isEmpty() || entryLimit <= 0 ) {
      return new ArrayList<>();
    }

    // Sorts the caller's list in place, so the list passed in must be mutable. Descending order,
    // combined with ORDER BY ... DESC in each chunk, makes the preview show the highest IDs first.
    Collections.sort( attachmentIds, Collections.reverseOrder() );

    ArrayList<UnrelatedAttachmentData> exemplaryAttachments = new ArrayList<>();
    try {
      // get detailed information about preview entries
      new SubListTaskExecutor().executeForEachSubList( attachmentIds, 900,
                                                       new SubListExecutionTask<Integer> () {

                                                         @SuppressFBWarnings( value = "SQL_INJECTION_JDBC", justification = "Argument 'ids' is self constructed" )
                                                         public void execute( List<Integer> subList )
                                                           throws Exception {
                                                           // Once the limit is reached, the remaining chunks
                                                           // are skipped without querying.
                                                           if( exemplaryAttachments.size() >= entryLimit ) {
                                                             return;
                                                           }
                                                           String ids = subList.toString();
                                                           ids = "(" + ids.substring( 1, ids.length() - 1 ) + ")"; // convert list to string in SQL expression
                                                           String sql = "SELECT attachmentId, fileName, lastModified, filelength "
                                                                        + "FROM tblAttachments LEFT OUTER JOIN tblAttachmentFiles "
                                                                        + "ON tblAttachments.attachmentFileId = tblAttachmentFiles.attachmentFileId "
                                                                        + "WHERE attachmentId IN " + ids + " ORDER BY tblAttachments.attachmentId DESC";
                                                           try( PreparedStatement pstm = connection.prepareStatement( sql );
                                                             ResultSet rs = pstm.executeQuery() ) {
                                                             while( rs.next() && exemplaryAttachments.size() < entryLimit ) {
                                                               int attID = rs.getInt( 1 );
                                                               String fileName = new String( rs.getBytes( 2 ), "UTF-8" );
                                                               long lastModified = rs.getLong( 3 );
                                                               long filelength = rs.getLong( 4 );
                                                               UnrelatedAttachmentData attData =
                                                                 new UnrelatedAttachmentData( type.getAttachmentSubContext(),
                                                                                              type.getDisplayName(), fileName,
                                                                                              lastModified, filelength );
                                                               exemplaryAttachments.add( attData );
                                                               String debugMsg = String.format( "Unreferenced attachment of type \"%s\" with file name \"%s\" has ID \"%d\".", type.getAttachmentSubContext(),
                                                                                                fileName, attID );
                                                               LOGGER.debug( debugMsg );
                                                             }
                                                           }
                                                         }
                                                       } );
    } catch( Exception ex ) {
      // Only these two checked exceptions are declared, so the wrapped exception is unwrapped back
      // to its own type.
      if( ex instanceof UnsupportedEncodingException ) {
        throw (UnsupportedEncodingException)ex;
      } else {
        throw (SQLException)ex;
      }
    }
    return exemplaryAttachments;
  }

  /**
   * Creates up to {@code entryLimit} preview entries with the provided attachment files which are no longer referenced
   * by attachments in the database and unmanaged attachments files.
   * 
   * @param unrelatedAttachmentFiles list with all attachment files which are not referenced by attachments in the
   *          database, must not be {@code null}
   * @param unmanagedAttachmentFiles list with all unmanaged attachment files which are located in the attachment
   *          directory, must not be {@code null}
   * @param entryLimit the limit on how many preview entries shall be generated at max
   * @return a list of preview entries for the provided list of attachment files and unmanaged attachment files, never
   *         {@code null}
   */
  private ArrayList<UnrelatedAttachmentData> createExemplaryDataForAttachmentFiles( List<AttachmentFileRow> unrelatedAttachmentFiles,
                                                                                    List<PersistenceEntry> unmanagedAttachmentFiles,
                                                                                    int entryLimit ) {
    // When there is nothing to list or no slot was assigned, an empty list is returned without
    // touching the file service.
    boolean areBothListsEmpty = unrelatedAttachmentFiles.isEmpty() && unmanagedAttachmentFiles.isEmpty();
    if( areBothListsEmpty || entryLimit <= 0 ) {
      return new ArrayList<>();
    }

    ArrayList<UnrelatedAttachmentData> exemplaryAttachmentFiles = new ArrayList<>();
    // Unreferenced file rows take the preview slots first. Unmanaged files fill only the rest.
    for( AttachmentFileRow attFile : unrelatedAttachmentFiles ) {
      if( exemplaryAttachmentFiles.size() >= entryLimit ) {
        break;
      }
      exemplaryAttachmentFiles.add( createExemplaryData( attFile ) );
    }

    for( PersistenceEntry file : unmanagedAttachmentFiles ) {
      if( exemplaryAttachmentFiles.size() >= entryLimit ) {
        break;
      }
      long fileLastModified = file.lastModified();
      // A modification time of zero is treated as unknown and passed on as null.
      Long lastModified = fileLastModified == 0 ? null : Long.valueOf( fileLastModified );
      UnrelatedAttachmentData attData = new UnrelatedAttachmentData( "unknown", MSG.getMsg( "datacare.attachment.detail.type.unknown" ), file.getName(), lastModified, file.size() );
      exemplaryAttachmentFiles.add( attData );
    }
    return exemplaryAttachmentFiles;
  }

  /**
   * Gets a list with unmanaged attachment files which exist in the attachment directory.
   * 
   * @return list with unmanaged attachment files, never {@code null}
   * @throws SQLException if an SQL exception occurs which prevents correct database access
   */
  private List<PersistenceEntry> findUnmanagedAttachmentFiles() throws SQLException {
    List<PersistenceEntry> unmanagedAttachmentFiles = new ArrayList<>();
    UnmanagedAttachmentFilesFinder.OperationToExecuteOnUnmanagedAttachment operation = unmanagedAttFile -> unmanagedAttachmentFiles.add( unmanagedAttFile );
    // Whatever the checker does not know from the database rows is handed to the operation. Here
    // that operation collects the file.
    AttachmentFileChecker attFileChecker = new AttachmentFileChecker( attachmentDAO.getAllAttachmentFiles() );
    UnmanagedAttachmentFilesFinder finder = new UnmanagedAttachmentFilesFinder( attFileChecker );
    finder.executeOnUnmanagedAttachmentFiles( AppDataLocation.getAttachmentDirectory(), operation );
    return unmanagedAttachmentFiles;
  }

  /**
   * Deletes the unmanaged attachment files which exist in the attachment directory.
   * 
   * @throws SQLException if an SQL exception occurs which prevents correct database access
   */
  private void deleteUnmanagedAttachmentFiles() throws SQLException {
    // This is the same scan as in findUnmanagedAttachmentFiles, but each file found is deleted
    // with its subtree instead of collected.
    UnmanagedAttachmentFilesFinder.OperationToExecuteOnUnmanagedAttachment operation = unmanagedAttachmentFile -> unmanagedAttachmentFile.deleteTree();
    AttachmentFileChecker attFileChecker = new AttachmentFileChecker( attachmentDAO.getAllAttachmentFiles() );
    UnmanagedAttachmentFilesFinder finder = new UnmanagedAttachmentFilesFinder( attFileChecker );
    finder.executeOnUnmanagedAttachmentFiles( AppDataLocation.getAttachmentDirectory(), operation );
  }

  private Map<String, List<AttachmentFileRow>> groupByDirectoryPath( Map<AttachmentFileRow, Integer> attFilesWithReferenceCount ) {
    Map<String, List<AttachmentFileRow>> result = new HashMap<>();
    for( Map.Entry<AttachmentFileRow, Integer> entry : attFilesWithReferenceCount.entrySet() ) {
      AttachmentFileRow attFile = entry.getKey();
      String dirPath = attFile.getDirectoryPath();
      List<AttachmentFileRow> groupedAttFiles = result.get( dirPath );
      if( groupedAttFiles == null ) {
        groupedAttFiles = new ArrayList<>();
        result.put( dirPath, groupedAttFiles );
      }
      groupedAttFiles.add( attFile );
    }
    return result;
  }

  /**
   * Despite its name, this removes every entry whose file is present in its directory and keeps
   * only the entries whose file is missing. At most 1000 missing entries are kept. It returns true
   * when more than that were found, and every entry after the limit is then removed as well. Each
   * directory is listed once rather than probing each file separately.
   */
  private boolean removeAttachmentsWithMissingFilesFromMap( Map<AttachmentFileRow, Integer> attFilesWithReferenceCount ) {
    Map<String, List<AttachmentFileRow>> attFilesGroupedByDirPath = groupByDirectoryPath( attFilesWithReferenceCount );
    int missingFilesCount = 0;
    boolean foundMore = false;
    for( String dirPath : attFilesGroupedByDirPath.keySet() ) {
      if( foundMore ) {
        attFilesGroupedByDirPath.get( dirPath ).stream().forEach( e -> attFilesWithReferenceCount.remove( e ) );
        continue;
      }
      // Directory paths are stored with a leading separator. Stripping the first character keeps
      // resolve() relative to the Attachments folder, because resolving a path that starts at the
      // root would discard the base location.
      File dir = AppDataLocation.getBaseLocationPath().resolve( "Attachments" ).resolve( dirPath.substring( 1 ) ).toFile();
      String[] dirEntries = dir.list(); // null if the directory does not exist
      // When the directory is absent, the empty set makes every file grouped under it count as
      // missing.
      Set<String> fileNames = dirEntries == null ? new HashSet<>() : new HashSet<>( Arrays.asList( dirEntries ) );
      for( AttachmentFileRow attFileInDir : attFilesGroupedByDirPath.get( dirPath ) ) {
        if( foundMore || fileNames.contains( attFileInDir.getFileName() ) ) {
          attFilesWithReferenceCount.remove( attFileInDir );
          continue;
        }
        missingFilesCount++;
        // The comparison is strictly greater, so exactly 1000 missing entries stay in the map. The
        // 1001st sets foundMore and is itself removed.
        if( missingFilesCount > MAX_NUMBER_OF_FOUND_ATTACHMENTS_REFERENCING_MISSING_FILES ) {
          foundMore = true;
          attFilesWithReferenceCount.remove( attFileInDir );
          continue; // remove attachments till end of directory is reached
        }

      }
    }
    return foundMore;
  }

  @Override
  public synchronized FoundAttachmentsWithMissingFiles findAttachmentsWithMissingFiles() throws ServerDataException {
    try {
      Map<AttachmentFileRow, Integer> attFilesWithReferenceCount = attachmentDAO.getAllAttachmentFilesWithReferenceCount();
      boolean foundMore = removeAttachmentsWithMissingFilesFromMap( attFilesWithReferenceCount );

      // This counts only the files missing on disk, at most 1000, not the attachments that
      // reference them.
      int foundAttachmentFilesCount = attFilesWithReferenceCount.size();
      List<UnrelatedAttachmentData> exemplaryAttachments = new ArrayList<>();

      // choose attachment files referenced by attachments first and fill up the remaining entries with attachment
      // files not referenced by any attachment
      final int entryLimit = SELECTED_EXEMPLARY_ENTRIES_LIMIT;
      // Files that are still referenced are chosen first. Unreferenced ones fill only the slots
      // that remain.
      List<AttachmentFileRow> attFilesWithReferences = getAttFilesWithReferences( attFilesWithReferenceCount.entrySet(),
                                                                                 entryLimit );
      List<AttachmentFileRow> attFilesWithoutReferences = new ArrayList<>();
      int attachmentFileLimit = entryLimit - attFilesWithReferences.size();
      if( attachmentFileLimit > 0 ) {
        attFilesWithoutReferences.addAll( getAttFilesWithoutReferences( attFilesWithReferenceCount.entrySet(),
                                                                        attachmentFileLimit ) );
      }

      // Example: with a limit of 6, 2 referenced files and 3 unreferenced files found, 3 slots
      // remain for attachments. Each referenced file fetches up to that many, because one file may
      // supply all of them.
      int attachmentLimit = entryLimit - attFilesWithoutReferences.size();
      Map<AttachmentFileRow, List<AttachmentRow>> attFileToAtts = new HashMap<>();
      for( AttachmentFileRow attFile : attFilesWithReferences ) {
        List<AttachmentRow> attachments = attachmentDAO.getAttachmentsForFile( attFile.getChecksum(),
                                                                               attFile.getFileLength(),
                                                                               attachmentLimit );
        attFileToAtts.put( attFile, attachments );
      }

      // attFileToAtts is a HashMap, so the order of the files here need not match the order of
      // attFilesWithReferences.
      for( AttachmentRow attachment : getAttachments( attFileToAtts.values(), attachmentLimit ) ) {
        exemplaryAttachments.add( createExemplaryData( attachment ) );
      }

      for( AttachmentFileRow attFile : attFilesWithoutReferences ) {
        exemplaryAttachments.add( createExemplaryData( attFile ) );
      }

      return new FoundAttachmentsWithMissingFiles( foundAttachmentFilesCount, foundMore,
                                                   exemplaryAttachments );
    } catch( SQLException ex ) {
      throw new ServerDataException( ex );
    }
  }

  /**
   * Gets a sublist of the given list with attachments.
   * 
   * @param listsWithAttachments lists of attachments from which a sub list shall be chosen, must not be {@code null}
   * @param attachmentLimit the amount of attachments at most which shall occur in the sublist
   * @return a sublist of the provided list with attachments, never {@code null}
   */
  private List<AttachmentRow> getAttachments( Collection<List<AttachmentRow>> listsWithAttachments,
                                              int attachmentLimit ) {
    List<AttachmentRow> result = new ArrayList<>();
    int index = 0;
    // Lists are taken round-robin: the first attachment of every file, then the second of every
    // file, and so on. Example: [a1, a2, a3] and [b1] with limit 3 give a1, b1, a2 (list order
    // follows the collection's iteration).
    while( result.size() < attachmentLimit ) {
      List<AttachmentRow> attachments = getAttachmentsAtIndex( listsWithAttachments, index );
      if( attachments.isEmpty() ) {
        break;
      }
      result.addAll( attachments );
      index++;
    }
    // One round may add several attachments and overshoot the limit, so the result is trimmed.
    return result.subList( 0, Math.min( attachmentLimit, result.size() ) );
  }

  /**
   * Gets the attachments at the given index below the provided list of {@link AttachmentRow}s.
   * 
   * @param listsWithAttachments lists of attachments, must not be {@code null}
   * @param index the index for which attachments shall be found below the provided list of {@link AttachmentRow}s
   * @return a list with attachments at the given index, never {@code null}
   */
  private List<AttachmentRow> getAttachmentsAtIndex( Collection<List<AttachmentRow>> listsWithAttachments, int index ) {
    List<AttachmentRow> result = new ArrayList<>();
    for( List<AttachmentRow> attachments : listsWithAttachments ) {
      if( attachments.size() > index ) {
        result.add( attachments.get( index ) );
      }
    }
    return result;
  }

  /**
   * Gets the attachment files without references until the limit {@code entryLimit} is reached or no more entries are
   * left.
   * 
   * @param entrySetOfAttFilesWithReferenceCount list with attachment files and their reference count
   * @param entryLimit the maximum amount of attachment files without reference which shall at be collected
   * @return a list with attachment files without references, never {@code null}
   */
  private List<AttachmentFileRow> getAttFilesWithoutReferences( Set<Entry<AttachmentFileRow, Integer>> entrySetOfAttFilesWithReferenceCount,
                                                                int entryLimit ) {
    return getAttFiles( entrySetOfAttFilesWithReferenceCount, entryLimit, false );
  }

  /**
   * Gets the attachment files with references until the limit {@code entryLimit} is reached or no more entries are
   * left.
   * 
   * @param entrySetOfAttFilesWithReferenceCount list with attachment files and their reference count
   * @param entryLimit the maximum amount of attachment files with reference which shall at be collected
   * @return a list with attachment files with references, never {@code null}
   */
  private List<AttachmentFileRow> getAttFilesWithReferences( Set<Entry<AttachmentFileRow, Integer>> entrySetOfAttFilesWithReferenceCount,
                                                             int entryLimit ) {
    return getAttFiles( entrySetOfAttFilesWithReferenceCount, entryLimit, true );
  }

  /**
   * Gets a list with attachment files which are filtered by the parameter {@code withReferences}. Result size reaches at
   * most the limit {@code entryLimit}.
   * 
   * @param entrySetOfAttFilesWithReferenceCount list with attachment files and their reference count
   * @param entryLimit the maximum amount of attachment files which shall at be collected
   * @param withReferences if {@code true} then only attachment files which are referenced by at least one attachment
   *          will be collected and if {@code false} then attachment files which are not referenced by any attachment
   *          will be collected
   * @return a list with attachment files filtered by the parameter {@code withReferences}, never {@code null}
   */
  private List<AttachmentFileRow> getAttFiles( Set<Entry<AttachmentFileRow, Integer>> entrySetOfAttFilesWithReferenceCount,
                                               int entryLimit,
                                               boolean withReferences ) {
    List<AttachmentFileRow> attachmentFiles = new ArrayList<>();

    for( Entry<AttachmentFileRow, Integer> entry : entrySetOfAttFilesWithReferenceCount ) {
      if( attachmentFiles.size() >= entryLimit ) {
        break;
      }

      // The map value is the reference count. Zero means no attachment points to the file.
      boolean skipAttFileWithReferences = !withReferences && entry.getValue().intValue() > 0;
      boolean skipAttFileWithoutReferences = withReferences && entry.getValue().intValue() == 0;
      if( skipAttFileWithReferences || skipAttFileWithoutReferences ) {
        continue;
      }

      attachmentFiles.add( entry.getKey() );
    }
    return attachmentFiles;
  }

  private UnrelatedAttachmentData createExemplaryData( AttachmentRow attachment ) {
    return new UnrelatedAttachmentData( attachment.getType().getAttachmentSubContext(),
                                        attachment.getType().getDisplayName(), attachment.getFileName(),
                                        attachment.getLastModified(), attachment.getFileLength() );
  }

  private UnrelatedAttachmentData createExemplaryData( AttachmentFileRow attachmentFile ) {
    // Only the modification time is read from the stored file. The length comes from the database
    // row.
    PersistenceEntry file = attFileService.getAttachmentFile( attachmentFile.getFilePath() );
    long fileLastModified = file.lastModified();
    Long lastModified = fileLastModified == 0 ? null : Long.valueOf( fileLastModified );
    return new UnrelatedAttachmentData( "unknown", MSG.getMsg( "datacare.attachment.detail.type.unknown" ),
                                        attachmentFile.getFileName(), lastModified, attachmentFile.getFileLength() );
  }

  @SuppressFBWarnings( value = "SQL_INJECTION_JDBC", justification = "Argument 'ids' is self constructed from integers" )
  @Override
  public synchronized void deleteAttachmentsWithMissingFiles() throws ServerDataException {
    try {
      try( Connection con = connectionFactory.getConnection() ) {

        // Maps each file row to its database ID, so the missing files can be addressed by ID in
        // the IN lists below.
        Map<AttachmentFileRow, Integer> attFileRowToAttFileId = readAttachmentFiles( con );

        // Existence is checked through the file service for every row, one by one.
        List<Integer> attFilesToDelete = idsOfNonExistingAttachmentFiles( attFileRowToAttFileId );

        Map<Integer, List<AttInfo>> ticketIdToAttInfos = new HashMap<> ();
        // Only ticket attachments are collected here, grouped by owning ticket, so each ticket
        // gets one action that lists all its removed file names.
        new SubListTaskExecutor().executeForEachSubList( attFilesToDelete, 900, new SubListExecutionTask<Integer> () {
          @SuppressFBWarnings( value = "SQL_INJECTION_JDBC", justification = "Argument 'ids' is self constructed from integers" )
          public void execute( List<Integer> subList ) throws Exception {
            // This joins the IDs as "1, 2, 3", the same text the bracket stripping produces in the
            // other tasks.
            String ids = subList.stream().map(val -> val.toString()).collect( Collectors.joining(", ") );
            String sql = String.format( "SELECT attachmentId, ownerId, fileName FROM tblAttachments "
                                        + "WHERE type=%d AND attachmentFileId IN (%s)",
                                        AttachmentOwnerType.TicketAttachment.getId(), ids );
            try( Statement stm = con.createStatement(); ResultSet rs = stm.executeQuery( sql ) ) {
              while( rs.next() ) {
                int attID = rs.getInt( 1 );
                int ownerID = rs.getInt( 2 );
                String fileName = AttachmentDbDAO.bytesToStr( rs.getBytes( 3 ) );
                List<AttInfo> attInfos = ticketIdToAttInfos.get( ownerID );
                if( attInfos == null ) {
                  attInfos = new ArrayList<> ();
                  ticketIdToAttInfos.put( ownerID, attInfos );
                }
                attInfos.add( new AttInfo( attID, fileName ) );
              }
            }
          }
        } );

        // Each ticket gets one pass: its attachments are deleted, its stored file names are
        // cleared, one action lists all removed names, and the search tag is updated.
        for( int ticketID : ticketIdToAttInfos.keySet() ) {
          List<AttInfo> attInfos = ticketIdToAttInfos.get( Integer.valueOf( ticketID ) );
          List<Integer> attachmentIDs = attInfos.stream().map( AttInfo::getAttachmentID ).collect( Collectors.toList() );
          new SubListTaskExecutor().executeForEachSubList( attachmentIDs, 900, new SubListExecutionTask<Integer> () {
            @SuppressFBWarnings( value = "SQL_INJECTION_JDBC", justification = "Argument 'ids' is self constructed from integers" )
            public void execute( List<Integer> subList ) throws Exception {
              String ids = subList.stream().map(val -> val.toString()).collect( Collectors.joining(", ") );
              try( Statement stm = con.createStatement() ) {
                stm.executeUpdate( "DELETE FROM tblAttachments WHERE attachmentId IN (" + ids + ")" );
              }
            }
          } );

          // The stored attachment file names of the ticket are cleared after its rows are deleted.
          attachmentDAO.clearAttachmentFileNames( AttachmentOwnerType.TicketAttachment, ticketID );
          List<String> listOfAttFileNames = attInfos.stream().map( AttInfo::getFileName ).collect( Collectors.toList() );
          String allAttFileNames = listOfAttFileNames.stream().collect( Collectors.joining(", ") );
          String stepDesc = allAttFileNames;
          ReaStepTextVO stepText = ReaStepTextVO.empty();
          int maxDescLength = 255;
          // The step description holds at most 255 characters. For example, 40 names of 10
          // characters each, joined with ", ", give 438 characters. In that case the description
          // is shortened and the full list goes into the step text. Otherwise the step text stays
          // empty.
          if( stepDesc.length() > maxDescLength ) {
            stepDesc = StringConcatenator.concatAndShortenIfNeeded( listOfAttFileNames, maxDescLength );
            stepText = ReaStepTextVO.of( allAttFileNames, false );
          }
          TicketManager.getMaintenance().applyActionAnlageLoeschen( ticketID, stepText, stepDesc );

          AttachmentsServerPlugin.SEARCH_TAG_ATTACHMENT_NAMES.valueChanged( ticketID, listOfAttFileNames,
                                                                            Collections.emptyList() );
        }

        // delete files
        new SubListTaskExecutor().executeForEachSubList( attFilesToDelete, 900, new SubListExecutionTask<Integer> () {
          final String sqlSelectNonTicketAttachments = "SELECT DISTINCT ownerId, type FROM tblAttachments "
                                                       + "WHERE type <> " + AttachmentOwnerType.TicketAttachment.getId()
                                                       + " AND attachmentFileId IN ";
          final String sqlDeleteNonTicketAttachments = "DELETE FROM tblAttachments WHERE type <> "
                                                       + AttachmentOwnerType.TicketAttachment.getId()
                                                       + " AND attachmentFileId IN ";
          final String sqlDeleteAttachmentFiles = "DELETE FROM tblAttachmentFiles WHERE attachmentFileId IN ";

          @SuppressFBWarnings( value = "SQL_INJECTION_JDBC", justification = "Argument 'ids' is self constructed from integers" )
          public void execute( List<Integer> subList ) throws Exception {
            String ids = subList.toString();
            ids = "(" + ids.substring( 1, ids.length() - 1 ) + ")"; // convert list to string in SQL expression

            try( PreparedStatement pstmSelectNonTicketAttachments = con.prepareStatement( sqlSelectNonTicketAttachments + ids );
              PreparedStatement pstmDeleteNonTicketAttachments = con.prepareStatement( sqlDeleteNonTicketAttachments + ids );
              PreparedStatement pstmDeleteAttachmentFiles = con.prepareStatement( sqlDeleteAttachmentFiles + ids ) ) {
              try( ResultSet rs = pstmSelectNonTicketAttachments.executeQuery() ) {
                while( rs.next() ) {
                  // The owner type is read per row, because owners of different non-ticket types
                  // can share one file.
                  Integer ownerID = rs.getInt( 1 );
                  AttachmentOwnerType type = AttachmentOwnerType.getTypeForId( rs.getInt( 2 ) );
                  attachmentDAO.clearAttachmentFileNames( type, ownerID );
                }
              }
              pstmDeleteNonTicketAttachments.executeUpdate();
              pstmDeleteAttachmentFiles.executeUpdate();
            }
          }
        } );
      }
    } catch( Exception ex ) {
      throw new ServerDataException( ex );
    }
  }

  /**
   * An attachment ID paired with its decoded file name, gathered per ticket before the rows are
   * deleted.
   */
  private static class AttInfo {

    private final int attachmentID;
    private final String fileName;

    public AttInfo( int attachmentID, String fileName ) {
      this.attachmentID = attachmentID;
      this.fileName = fileName;
    }

    public int getAttachmentID() {
      return attachmentID;
    }

    public String getFileName() {
      return fileName;
    }
  }

  private Map<AttachmentFileRow, Integer> readAttachmentFiles( Connection con ) throws SQLException {
    Map<AttachmentFileRow, Integer> attFileRowToAttFileId = new HashMap<> ();
    String sql = "SELECT attachmentFileId, checksum, filelength, parentDirectoryPath FROM tblAttachmentFiles";
    try( PreparedStatement pstm = con.prepareStatement( sql ); ResultSet rs = pstm.executeQuery() ) {
      while( rs.next() ) {
        int attFileId = rs.getInt( 1 );
        // The checksum is stored as bytes and converted to hex to build the row key.
        String checksum = ChecksumUtils.bytesToHexString( rs.getBytes( 2 ) );
        long fileLength = rs.getLong( 3 );
        String path = rs.getString( 4 );

        attFileRowToAttFileId.put( new AttachmentFileRow( checksum, path, fileLength ), attFileId );
      }
    }
    return attFileRowToAttFileId;
  }

  private List<Integer> idsOfNonExistingAttachmentFiles( Map<AttachmentFileRow, Integer> attFileRowToAttFileId ) {
    List<Integer> attFilesToDelete = new ArrayList<>();
    for( Entry<AttachmentFileRow, Integer> entry : attFileRowToAttFileId.entrySet() ) {
      if( !attFileService.exists( entry.getKey().getFilePath() ) ) {
        attFilesToDelete.add( entry.getValue() );
      }
    }
    return attFilesToDelete;
  }
}
