/*
 * Wraps another AttachmentDAO and passes every call to it, with one exception: the owner-level
 * file-name lookup is cached. There is one MemoryStoreMap per owner type, keyed by owner id, and
 * entries time out after 30 minutes. createAttachment and removeAttachment first delegate and then
 * drop the entry for the affected owner. Filling an entry and clearing it both run under a
 * ServerLock built from the same type-and-owner key. Caching starts with the first lookup made
 * while no veto is active; before that, lookups go straight to the delegate.
 */
package com.inet.helpdesk.plugins.attachments.server;

import com.inet.cache.MemoryStoreMap;
import com.inet.helpdesk.plugins.attachments.server.model.AttachmentFileRow;
import com.inet.helpdesk.plugins.attachments.server.model.AttachmentRow;
import com.inet.helpdesk.plugins.attachments.shared.AttachmentOwnerType;
import com.inet.helpdesk.plugins.attachments.shared.model.AttachmentKey;
import com.inet.plugin.veto.VetoManager;
import com.inet.thread.ServerLock;
import com.inet.thread.ThreadUtils;

import java.sql.SQLException;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;

/**
 * DAO for attachments with caching support
 */
public class AttachmentDAOWithCache implements AttachmentDAO, AttachmentDAOCacheCleaner
{

  /**
   * The wrapped DAO. The constructor guarantees it is non-null and is not itself an
   * AttachmentDAOWithCache.
   */
  private final AttachmentDAO attDAO;

  /**
   * Holds one cache per owner type. getAttFileNameCache creates each one lazily, the first time
   * its type is used.
   */
  private final Map<AttachmentOwnerType, MemoryStoreMap<Integer, List<String>>> attFileNameCacheMap = new ConcurrentHashMap<>();

  /**
   * 60 * 30 = 1800 seconds, i.e. 30 minutes, passed to setTimeout for every per-type cache.
   */
  private final int ATT_FILE_NAME_CACHE_TIMEOUT_IN_SECONDS = 60 * 30;

  /**
   * A custom functional interface because the body must be able to throw SQLException, which the
   * java.util.function types cannot declare. It lets the implementation be swapped at runtime.
   */
  private interface GetFileNamesFromAttachmentsMethod
  {
    List<String> getFileNamesFromAttachments( AttachmentOwnerType attachmentType, int ownerId ) throws SQLException;
  }

  /**
   * The swap is one-way. After the caching body is installed, nothing restores the pass-through
   * body, so later vetoes no longer bypass the cache.
   */
  private GetFileNamesFromAttachmentsMethod getFileNamesFromAttachmentsMethod; // replaced by the caching body on the first call without veto

  /**
   * The constructor
   * 
   * @param attachmentDAO the attachmentDAO to which all calls are delegated
   */
  public AttachmentDAOWithCache( AttachmentDAO attachmentDAO )
  {
    // Rejects null with IllegalArgumentException instead of failing later on first use.
    if( attachmentDAO == null )
    {
      throw new IllegalArgumentException( "attachmentDAO must not be null" );
    }
    // A cache wrapped around another AttachmentDAOWithCache is refused, so at most one caching
    // layer exists.
    if( attachmentDAO instanceof AttachmentDAOWithCache )
    {
      throw new IllegalArgumentException( "duplicate attachmentDAO cache" );
    }
    attDAO = attachmentDAO;

    // init method body
    getFileNamesFromAttachmentsMethod = ( AttachmentOwnerType type, int id ) -> {
      // Only this initial body checks the veto. A vetoed call leaves the field unchanged, so the
      // next call checks again.
      if( VetoManager.getInstance().isCurrentlyVetoed() )
      {                       // while vetoed the cache is bypassed
        return attDAO.getFileNamesFromAttachments( type, id );
      }
      else
      {                                                  // no veto -> use the caching method body from now on
        // The caching lambda is assigned before it is called at the end of this branch. The
        // current, unvetoed call is therefore already served through the cache.
        getFileNamesFromAttachmentsMethod = ( attType, oID ) -> {
          MemoryStoreMap<Integer, List<String>> cache = getAttFileNameCache( attType );
          Integer ownerID = oID;
          // The same lock key is used by clearAttachmentFileNames. This keeps a clear from running
          // between the cache miss and the put, which could otherwise store a list that predates a
          // create or remove.
          try( ServerLock lock = getLockForAttOwner( attType, ownerID ) )
          {
            // A null from get means either no entry or an expired one. Both cases reload from the
            // delegate.
            List<String> attNames = cache.get( ownerID );
            if( attNames == null )
            {
              // Wrapped as unmodifiable because the same list instance is handed to every caller
              // until it expires or is cleared. If the delegate returned null,
              // Collections.unmodifiableList would throw NullPointerException, so null is never
              // cached.
              attNames = Collections.unmodifiableList( attDAO.getFileNamesFromAttachments( attType, oID ) );
              cache.put( ownerID, attNames );
            }
            return attNames;
          }
        };
        return getFileNamesFromAttachmentsMethod.getFileNamesFromAttachments( type, id );
      }
    };
  }

  /**
   * @see AttachmentDAO#createAttachment(AttachmentRow)
   */
  @Override
  public void createAttachment( AttachmentRow attRow ) throws SQLException
  {
    // The delegate runs first and the cache is cleared after it, so the next lookup reloads a list
    // that includes the new row. If the delegate throws, the cache entry is left as it was.
    attDAO.createAttachment( attRow );
    clearAttachmentFileNames( attRow.getType(), attRow.getOwnerId() );
  }

  /**
   * @see AttachmentDAO#removeAttachment(AttachmentKey)
   */
  @Override
  public void removeAttachment( AttachmentKey key ) throws SQLException
  {
    // Same order as createAttachment: the entry is cleared only after the delegate's remove
    // succeeds.
    attDAO.removeAttachment( key );
    clearAttachmentFileNames( key.getType(), key.getOwnerId() );
  }

  /**
   * @see AttachmentDAO#getAttachment(AttachmentKey)
   */
  @Override
  public AttachmentRow getAttachment( AttachmentKey key ) throws SQLException
  {
    return attDAO.getAttachment( key );
  }

  /**
   * @see AttachmentDAO#getAttachments(AttachmentOwnerType, int)
   */
  @Override
  public List<AttachmentRow> getAttachments( AttachmentOwnerType type, int id ) throws SQLException
  {
    return attDAO.getAttachments( type, id );
  }

  /**
   * @see AttachmentDAO#getAttachments(AttachmentOwnerType, int, int)
   */
  @Override
  public List<AttachmentRow> getAttachments( AttachmentOwnerType type, int id, int stepId ) throws SQLException
  {
    return attDAO.getAttachments( type, id, stepId );
  }

  /**
   * @see AttachmentDAO#updateAttachment(AttachmentKey, String, long, long)
   */
  @Override
  public void updateAttachment( AttachmentKey key, String checksum, long fileLength, long lastModified )
      throws SQLException
  {
    // The cache is not touched here. This update changes checksum, length and last-modified, none
    // of which is a file name.
    attDAO.updateAttachment( key, checksum, fileLength, lastModified );
  }

  /**
   * @see AttachmentDAO#countAttachments(AttachmentOwnerType, int, boolean)
   */
  @Override
  public int countAttachments( AttachmentOwnerType type, int id, boolean includeEmbedded ) throws SQLException
  {
    return attDAO.countAttachments( type, id, includeEmbedded );
  }

  /**
   * @see AttachmentDAO#countAttachments(AttachmentOwnerType, List, boolean)
   */
  @Override
  public int countAttachments( AttachmentOwnerType type, List<Integer> ownerIds, boolean includeEmbedded )
      throws SQLException
  {
    return attDAO.countAttachments( type, ownerIds, includeEmbedded );
  }

  /**
   * @see AttachmentDAO#createAttachmentFile(AttachmentFileRow)
   */
  @Override
  public void createAttachmentFile( AttachmentFileRow attFileRow ) throws SQLException
  {
    attDAO.createAttachmentFile( attFileRow );
  }

  /**
   * @see AttachmentDAO#removeAttachmentFile(String, long)
   */
  @Override
  public void removeAttachmentFile( String checksum, long fileLength ) throws SQLException
  {
    attDAO.removeAttachmentFile( checksum, fileLength );
  }

  /**
   * @see AttachmentDAO#getAttachmentFile(String, long)
   */
  @Override
  public AttachmentFileRow getAttachmentFile( String checksum, long fileLength ) throws SQLException
  {
    return attDAO.getAttachmentFile( checksum, fileLength );
  }

  /**
   * @see AttachmentDAO#getNumberOfAttachmentsForFile(String, long)
   */
  @Override
  public int getNumberOfAttachmentsForFile( String checkSum, long fileLength ) throws SQLException
  {
    return attDAO.getNumberOfAttachmentsForFile( checkSum, fileLength );
  }

  /**
   * @see AttachmentDAO#getAttachmentsForFile(String, long)
   */
  @Override
  public List<AttachmentRow> getAttachmentsForFile( String checkSum, long fileLength ) throws SQLException
  {
    return attDAO.getAttachmentsForFile( checkSum, fileLength );
  }

  /**
   * @see AttachmentDAO#getAttachmentsForFile(String, long, int)
   */
  @Override
  public List<AttachmentRow> getAttachmentsForFile( String checkSum, long fileLength, int entryLimit )
      throws SQLException
  {
    return attDAO.getAttachmentsForFile( checkSum, fileLength, entryLimit );
  }

  /**
   * @see AttachmentDAO#getAttachmentFile(AttachmentKey)
   */
  @Override
  public AttachmentFileRow getAttachmentFile( AttachmentKey attachmentKey ) throws SQLException
  {
    return attDAO.getAttachmentFile( attachmentKey );
  }

  /**
   * @see AttachmentDAO#getFileNamesFromAttachments(AttachmentOwnerType, int)
   */
  @Override
  public List<String> getFileNamesFromAttachments( AttachmentOwnerType type, int id ) throws SQLException
  {
    // Dispatches to whichever body is currently installed: pass-through while no unvetoed call has
    // happened yet, caching afterwards.
    return getFileNamesFromAttachmentsMethod.getFileNamesFromAttachments( type, id );
  }

  private ServerLock getLockForAttOwner( AttachmentOwnerType type, @Nonnull Integer ownerID )
  {
    return ThreadUtils.getLock( "attCache_" + type.getAttachmentSubContext() + "_" + ownerID.toString() );
  }

  private MemoryStoreMap<Integer, List<String>> getAttFileNameCache( AttachmentOwnerType type )
  {
    // The concurrent map's computeIfAbsent is atomic, so concurrent first calls end up with a
    // single cache instance for the type.
    return attFileNameCacheMap.computeIfAbsent( type, ( AttachmentOwnerType ownerType ) -> {
      // The timeout is set once, when the per-type map is created. Existing maps are never
      // reconfigured.
      MemoryStoreMap<Integer, List<String>> map = new MemoryStoreMap<Integer, List<String>>();
      map.setTimeout( ATT_FILE_NAME_CACHE_TIMEOUT_IN_SECONDS, true );
      return map;
    } );
  }

  /**
   * @see AttachmentDAO#getFileNamesFromAttachments(AttachmentOwnerType, int, int)
   */
  @Override
  public List<String> getFileNamesFromAttachments( AttachmentOwnerType type, int id, int stepId ) throws SQLException
  {
    // Not cached. Step-level name lists always come straight from the delegate, so the cache
    // clearing above does not concern them.
    return attDAO.getFileNamesFromAttachments( type, id, stepId );
  }

  /**
   * @see AttachmentDAO#getFullAttachmentDataForOwner(AttachmentOwnerType, List, boolean)
   */
  @Override
  public Map<AttachmentRow, AttachmentFileRow> getFullAttachmentDataForOwner( AttachmentOwnerType type,
                                                                              List<Integer> bundledTicketIds,
                                                                              boolean includeEmbeddedImages )
      throws SQLException
  {
    return attDAO.getFullAttachmentDataForOwner( type, bundledTicketIds, includeEmbeddedImages );
  }

  /**
   * @see AttachmentDAO#getAttachmentKeys(AttachmentOwnerType)
   */
  @Override
  public List<AttachmentKey> getAttachmentKeys( AttachmentOwnerType attachmentType ) throws SQLException
  {
    return attDAO.getAttachmentKeys( attachmentType );
  }

  /**
   * @see AttachmentDAO#getAllAttachmentFiles()
   */
  @Override
  public List<AttachmentFileRow> getAllAttachmentFiles() throws SQLException
  {
    return attDAO.getAllAttachmentFiles();
  }

  /**
   * @see AttachmentDAO#getAllAttachmentFilesWithReferenceCount()
   */
  @Override
  public Map<AttachmentFileRow, Integer> getAllAttachmentFilesWithReferenceCount() throws SQLException
  {
    return attDAO.getAllAttachmentFilesWithReferenceCount();
  }

  /**
   * @see AttachmentDAO#getNumberOfAttachmentFilesWhichAreNotReferencedByAttachments()
   */
  @Override
  public int getNumberOfAttachmentFilesWhichAreNotReferencedByAttachments() throws SQLException
  {
    return attDAO.getNumberOfAttachmentFilesWhichAreNotReferencedByAttachments();
  }

  /**
   * @see AttachmentDAO#getTotalLengthOfAttachmentFilesWhichAreNotReferencedByAttachments()
   */
  @Override
  public long getTotalLengthOfAttachmentFilesWhichAreNotReferencedByAttachments() throws SQLException
  {
    return attDAO.getTotalLengthOfAttachmentFilesWhichAreNotReferencedByAttachments();
  }

  /**
   * @see AttachmentDAO#removeAttachmentFilesWhichAreNotReferencedByAttachments()
   */
  @Override
  public int removeAttachmentFilesWhichAreNotReferencedByAttachments() throws SQLException
  {
    return attDAO.removeAttachmentFilesWhichAreNotReferencedByAttachments();
  }

  /**
   * @see AttachmentDAO#getAttachmentFilesWhichAreNotReferencedByAttachments()
   */
  @Override
  public List<AttachmentFileRow> getAttachmentFilesWhichAreNotReferencedByAttachments() throws SQLException
  {
    return attDAO.getAttachmentFilesWhichAreNotReferencedByAttachments();
  }

  /**
   * @see com.inet.helpdesk.plugins.attachments.server.AttachmentDAO#updateAttachmentFilePath(java.lang.String, long, java.lang.String)
   */
  @Override
  public void updateAttachmentFilePath( String checksum, long fileLength, String parentDirPath ) throws SQLException
  {
    attDAO.updateAttachmentFilePath( checksum, fileLength, parentDirPath );
  }

  /**
   * @see AttachmentDAOCacheCleaner#clearAttachmentFileNames(com.inet.helpdesk.plugins.attachments.shared.AttachmentOwnerType, java.lang.Integer)
   */
  @Override
  public void clearAttachmentFileNames( AttachmentOwnerType type, @Nonnull Integer ownerID )
  {
    // This can create an empty cache for a type that has never been read. Removing an absent owner
    // id is harmless.
    MemoryStoreMap<Integer, List<String>> cache = getAttFileNameCache( type );
    try( ServerLock lock = getLockForAttOwner( type, ownerID ) )
    {
      cache.remove( ownerID );
    }
  }

}
