/*
 * Stores and reads attachment records in tblAttachments and the file records they point to in
 * tblAttachmentFiles, through prepared statements from an AttachmentStatementProvider. An
 * attachment is addressed by owner type, owner id, second id, third id and a UTF-8 encoded file
 * name. A file row is addressed by its checksum, exchanged as a hex string through ChecksumUtils,
 * and its length. Several attachments can share one file row via attachmentFileId, so the file row
 * must exist before an attachment is created or re-pointed. Each method takes one statement from
 * the provider and returns it in a finally block.
 */
package com.inet.helpdesk.plugins.attachments.server;

import com.inet.helpdesk.core.utils.SubListTaskExecutor;
import com.inet.helpdesk.plugins.attachments.server.model.AttachmentFileRow;
import com.inet.helpdesk.plugins.attachments.server.model.AttachmentRow;
import com.inet.helpdesk.plugins.attachments.shared.AttachmentOwnerType;
import com.inet.helpdesk.plugins.attachments.shared.model.AttachmentKey;

import java.io.UnsupportedEncodingException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * DAO class which closes and opens its SQL resources itself.
 */
public class AttachmentDbDAO implements AttachmentDAO
{
    /**
     * Source of every prepared statement used here; each method gets its statement from it and
     * passes it back to closePreparedStatement in finally, whether the work succeeded or threw.
     * Set only by the constructor.
     */
    private AttachmentStatementProvider connectionProvider;

    /**
     * The provider is kept as given; no statement is requested until a DAO method runs.
     */
    public AttachmentDbDAO( AttachmentStatementProvider connectionProvider )
    {
        this.connectionProvider = connectionProvider;
    }

    /**
     * Inserts the attachment by selecting attachmentFileId from the file row whose checksum and
     * length match, so the link is resolved inside the database. If no file row matches, the
     * SELECT yields nothing and no attachment row is written, with no exception raised, which is
     * why createAttachmentFile must run first for a new file. One attachment row is inserted per
     * matching file row.
     */
    @Override
    public void createAttachment( AttachmentRow att ) throws SQLException
    {
        String sql =
            "INSERT INTO tblAttachments (type, ownerId, secondId, thirdId, fileName, " +
                                           "attachmentFileId, isEmbedded, lastModified) " +
                        "select ?, ?, ?, ?, ?, attachmentFileId, ?, ? from tblAttachmentFiles where checksum=? and filelength=?";

        PreparedStatement pstm = null;
        try
        {
            pstm = connectionProvider.getPreparedStatement( sql );
            // Placeholders 1 to 7 fill the inserted columns in order; the key's step id goes to
            // secondId and its additional id to thirdId, the same mapping every other method here
            // uses.
            pstm.setInt( 1, att.getType().getId() );
            pstm.setInt( 2, att.getOwnerId() );
            pstm.setInt( 3, att.getStepId() );
            pstm.setInt( 4, att.getAdditionalId() );
            // File names are stored and compared as UTF-8 bytes, so the same conversion must be
            // used wherever fileName is bound or read.
            pstm.setBytes( 5, strToBytes( att.getFileName() ) );
            pstm.setBoolean( 6, att.isEmbedded() );
            pstm.setLong( 7, att.getLastModified() );
            // Placeholders 8 and 9 belong to the WHERE clause of the SELECT, after the seven value
            // placeholders; the hex checksum is turned back into bytes to match the binary column.
            pstm.setBytes( 8, ChecksumUtils.hexStringToBytes(att.getChecksum()));
            pstm.setLong( 9, att.getFileLength() );

            pstm.executeUpdate();
        }
        finally
        {
            connectionProvider.closePreparedStatement( pstm );
        }
    }

    /**
     * Deletes the attachment rows matching all five key parts; the file row they pointed to is
     * left in place, so it may become unreferenced and show up in the NOT IN queries below.
     */
    @Override
    public void removeAttachment( AttachmentKey key ) throws SQLException
    {
        String sql =
            "DELETE FROM tblAttachments " +
            "WHERE type=? AND ownerId=? AND secondId=? AND thirdId=? AND fileName=?";

        PreparedStatement pstm = null;
        try
        {
            pstm = connectionProvider.getPreparedStatement( sql );
            pstm.setInt( 1, key.getType().getId() );
            pstm.setInt( 2, key.getOwnerId() );
            pstm.setInt( 3, key.getStepId() );
            pstm.setInt( 4, key.getAdditionalId() );
            pstm.setBytes( 5, strToBytes( key.getFileName() ) );

            pstm.executeUpdate();
        }
        finally
        {
            connectionProvider.closePreparedStatement( pstm );
        }
    }

    /**
     * Reads one attachment by its full key, joining to the file table for checksum and length;
     * returns null when no row matches, and only the first row is used if several do. An
     * attachment whose attachmentFileId matches no file row is not found, because the inner join
     * drops it.
     */
    @Override
    public AttachmentRow getAttachment( AttachmentKey key ) throws SQLException
    {
        String sql =
            "SELECT checksum, filelength, isEmbedded, lastModified " +
            "FROM tblAttachments " +
            "INNER JOIN tblAttachmentFiles ON tblAttachments.attachmentFileId = tblAttachmentFiles.attachmentFileId " +
            "WHERE ownerId = ? AND secondId = ? AND thirdId = ? AND type = ? AND fileName = ?";

        AttachmentRow attachmentRow = null;
        PreparedStatement pstm = null;
        try
        {
            pstm = connectionProvider.getPreparedStatement( sql );
            // Bind order follows this WHERE clause (owner, second, third, type, name), which
            // differs from the insert order above; changing the SQL text means reordering these
            // calls.
            pstm.setInt( 1, key.getOwnerId() );
            pstm.setInt( 2, key.getStepId() );
            pstm.setInt( 3, key.getAdditionalId() );
            pstm.setInt( 4, key.getType().getId() );
            pstm.setBytes( 5, strToBytes( key.getFileName() ) );

            // The result set is closed by try-with-resources before the finally block hands the
            // statement back, the order every query method here follows.
            try ( ResultSet rs = pstm.executeQuery() )
            {
                if( rs.next() )
                {
                    String checksum = ChecksumUtils.bytesToHexString(rs.getBytes( 1 ));
                    long fileLength = rs.getLong( 2 );
                    boolean isEmbedded = rs.getBoolean( 3 );
                    long lastModified = rs.getLong( 4 );
                    // The key passed in is reused, so the returned row carries the caller's file
                    // name string rather than one decoded from the database.
                    attachmentRow = new AttachmentRow( key, checksum, fileLength, isEmbedded, lastModified );
                }
            }
            return attachmentRow;
        }
        finally
        {
            connectionProvider.closePreparedStatement( pstm );
        }
    }

    /**
     * Lists all attachments of one owner across every second and third id; type and owner id come
     * from the arguments, so only the remaining key parts are selected. Returns an empty list, not
     * null, when nothing matches.
     */
    @Override
    public List<AttachmentRow> getAttachments( AttachmentOwnerType type, int id ) throws SQLException
    {
        String sql = "SELECT secondId, thirdId, fileName, checksum, filelength, isEmbedded, lastModified " +
            "FROM tblAttachments " +
            "INNER JOIN tblAttachmentFiles ON tblAttachments.attachmentFileId = tblAttachmentFiles.attachmentFileId " +
            "WHERE ownerId = ? AND type = ?";

        List<AttachmentRow> attachmentRows = new ArrayList<>();
        PreparedStatement pstm = null;
        try
        {
            pstm = connectionProvider.getPreparedStatement( sql );
            pstm.setInt( 1, id );
            pstm.setInt( 2, type.getId() );

            try ( ResultSet rs = pstm.executeQuery() )
            {
                while( rs.next() )
                {
                    // getInt returns 0 for SQL NULL, so a missing secondId or thirdId shows up as
                    // 0 in the key.
                    Integer stepId = rs.getInt( 1 );
                    Integer additionalId = rs.getInt( 2 );
                    String fileName = bytesToStr( rs.getBytes( 3 ) );
                    String checksum = ChecksumUtils.bytesToHexString(rs.getBytes( 4 ));
                    long fileLength = rs.getLong( 5 );
                    boolean isEmbedded = rs.getBoolean( 6 );
                    long lastModified = rs.getLong( 7 );

                    AttachmentKey key = new AttachmentKey( type, id, stepId, additionalId, fileName );
                    AttachmentRow row = new AttachmentRow( key, checksum, fileLength, isEmbedded, lastModified );
                    attachmentRows.add( row );
                }
            }
            return attachmentRows;
        }
        finally
        {
            connectionProvider.closePreparedStatement( pstm );
        }
    }

    /**
     * Same as the two-argument form but also restricted to one step via secondId, so only thirdId
     * and the name are read from each row to complete the key.
     */
    @Override
    public List<AttachmentRow> getAttachments( AttachmentOwnerType type, int id, int stepId ) throws SQLException
    {
        String sql =
            "SELECT thirdId, fileName, checksum, filelength, isEmbedded, lastModified " +
            "FROM tblAttachments " +
            "INNER JOIN tblAttachmentFiles ON tblAttachments.attachmentFileId = tblAttachmentFiles.attachmentFileId " +
            "WHERE ownerId = ? AND secondId = ? AND type = ?";

        List<AttachmentRow> attachmentRows = new ArrayList<>();
        PreparedStatement pstm = null;
        try
        {
            pstm = connectionProvider.getPreparedStatement( sql );
            pstm.setInt( 1, id );
            pstm.setInt( 2, stepId );
            pstm.setInt( 3, type.getId() );

            try ( ResultSet rs = pstm.executeQuery() )
            {
                while( rs.next() )
                {
                    Integer additionalId = rs.getInt( 1 );
                    String fileName = bytesToStr( rs.getBytes( 2 ) );
                    String checksum = ChecksumUtils.bytesToHexString(rs.getBytes( 3 ));
                    long fileLength = rs.getLong( 4 );
                    boolean isEmbedded = rs.getBoolean( 5 );
                    long lastModified = rs.getLong( 6 );

                    AttachmentKey key = new AttachmentKey( type, id, stepId, additionalId, fileName );
                    AttachmentRow row = new AttachmentRow( key, checksum, fileLength, isEmbedded, lastModified );
                    attachmentRows.add( row );
                }
            }
            return attachmentRows;
        }
        finally
        {
            connectionProvider.closePreparedStatement( pstm );
        }
    }

    /**
     * Re-points an attachment to another file row and updates lastModified. The file row is looked
     * up by length and checksum in a scalar subquery; if none exists, the subquery yields NULL and
     * attachmentFileId becomes NULL, after which the joined reads here no longer return this
     * attachment. The previously linked file row is not removed.
     */
    @Override
    public void updateAttachment( AttachmentKey key, String checksum, long fileLength, long lastModified ) throws SQLException
    {
        String sql =
            "UPDATE tblAttachments " +
            "SET attachmentFileId = (select attachmentFileId from tblAttachmentFiles where filelength=? and checksum=? ), " +
            "lastModified = ? " +
            "WHERE ownerId = ? AND secondId = ? AND thirdId = ? AND type = ? AND fileName = ?";

        PreparedStatement pstm = null;
        try
        {
            pstm = connectionProvider.getPreparedStatement( sql );
            // Placeholders 1 and 2 belong to the subquery and come first in the text, so length is
            // bound before checksum here, unlike in createAttachment.
            pstm.setLong( 1, fileLength );
            pstm.setBytes( 2, ChecksumUtils.hexStringToBytes(checksum ));
            pstm.setLong( 3, lastModified );
            pstm.setInt( 4, key.getOwnerId() );
            pstm.setInt( 5, key.getStepId() );
            pstm.setInt( 6, key.getAdditionalId() );
            pstm.setInt( 7, key.getType().getId() );
            pstm.setBytes( 8, strToBytes( key.getFileName() ) );
            pstm.executeUpdate();
        }
        finally
        {
            connectionProvider.closePreparedStatement( pstm );
        }
    }

    /**
     * Adds a file record; attachmentFileId is not in the column list, so its value comes from the
     * database, and attachments link to it later through the checksum and length lookups in
     * createAttachment and updateAttachment.
     */
    @Override
    public void createAttachmentFile( AttachmentFileRow att ) throws SQLException
    {
        String sql = "INSERT INTO tblAttachmentFiles (checksum, parentDirectoryPath, filelength) "
                + "VALUES (?, ?, ?)";

        PreparedStatement pstm = null;
        try
        {
            pstm = connectionProvider.getPreparedStatement( sql );
            pstm.setBytes( 1, ChecksumUtils.hexStringToBytes(att.getChecksum()) );
            pstm.setString( 2, att.getDirectoryPath() );
            pstm.setLong( 3, att.getFileLength() );

            pstm.executeUpdate();
        }
        finally
        {
            connectionProvider.closePreparedStatement( pstm );
        }
    }

    /**
     * Deletes file rows by checksum and length only; attachment rows pointing at them are not
     * touched, and getNumberOfAttachmentsForFile shows whether any such reference remains.
     */
    @Override
    public void removeAttachmentFile( String checksum, long fileLength ) throws SQLException
    {
        String sql = "DELETE FROM tblAttachmentFiles WHERE checksum = ? AND filelength = ?";

        PreparedStatement pstm = null;
        try
        {
            pstm = connectionProvider.getPreparedStatement( sql );
            pstm.setBytes( 1, ChecksumUtils.hexStringToBytes(checksum ));
            pstm.setLong( 2, fileLength );

            pstm.executeUpdate();
        }
        finally
        {
            connectionProvider.closePreparedStatement( pstm );
        }
    }

    /**
     * Returns the stored directory path for a file, or null when no file row matches; the checksum
     * and length in the result are the arguments, not values read back.
     */
    @Override
    public AttachmentFileRow getAttachmentFile( String checksum, long fileLength ) throws SQLException
    {
        String sql = "SELECT parentDirectoryPath FROM tblAttachmentFiles WHERE checksum = ? AND filelength = ?";

        AttachmentFileRow attachmentFileRow = null;
        PreparedStatement pstm = null;
        try
        {
            pstm = connectionProvider.getPreparedStatement( sql );
            pstm.setBytes( 1, ChecksumUtils.hexStringToBytes(checksum ));
            pstm.setLong( 2, fileLength );

            try ( ResultSet rs = pstm.executeQuery() )
            {
                if( rs.next() )
                {
                    String path = rs.getString( 1 );
                    attachmentFileRow = new AttachmentFileRow( checksum, path, fileLength );
                }
            }
            return attachmentFileRow;
        }
        finally
        {
            connectionProvider.closePreparedStatement( pstm );
        }
    }

    /**
     * Counts attachments linked to one file. COUNT(*) always yields a row; if no file row matches,
     * the subquery gives NULL, the comparison is never true, and the result is 0. The fallback 0
     * below covers a result set without rows.
     */
    @Override
    public int getNumberOfAttachmentsForFile( String checksum, long fileLength ) throws SQLException
    {
        String sql = "SELECT COUNT(*) FROM tblAttachments WHERE attachmentFileId = ("
                   + "SELECT attachmentFileId FROM tblAttachmentFiles WHERE checksum = ? AND filelength = ?"
                   + ")";

        int numberOfAttachmentsForFile = 0;
        PreparedStatement pstm = null;
        try
        {
            pstm = connectionProvider.getPreparedStatement( sql );
            pstm.setBytes( 1, ChecksumUtils.hexStringToBytes(checksum ));
            pstm.setLong( 2, fileLength );

            try ( ResultSet rs = pstm.executeQuery() )
            {
                if( rs.next() )
                {
                    numberOfAttachmentsForFile = rs.getInt( 1 );
                }
            }
            return numberOfAttachmentsForFile;
        }
        finally
        {
            connectionProvider.closePreparedStatement( pstm );
        }
    }

    /**
     * Delegates with Integer.MAX_VALUE as the limit, so in practice every linked attachment is
     * returned.
     */
    @Override
    public List<AttachmentRow> getAttachmentsForFile( String checksum, long fileLength ) throws SQLException
    {
        int entryLimit = Integer.MAX_VALUE;
        return getAttachmentsForFile( checksum, fileLength, entryLimit );
    }

    /**
     * Lists attachments linked to one file, stopping once entryLimit rows are collected. With
     * entryLimit 2 and five matching rows, the loop adds two rows, advances the cursor a third
     * time, sees that size 2 is not below 2 and stops; a limit of 0 or less gives an empty list.
     */
    @Override
    public List<AttachmentRow> getAttachmentsForFile( String checksum, long fileLength, int entryLimit ) throws SQLException
    {
        String sql = "SELECT type, ownerId, secondId, thirdId, fileName, isEmbedded, lastModified "
                   + "FROM tblAttachments WHERE attachmentFileId = ("
                   + "SELECT attachmentFileId FROM tblAttachmentFiles WHERE checksum = ? AND filelength = ?)";

        List<AttachmentRow> attachmentRows = new ArrayList<>();
        PreparedStatement pstm = null;
        try
        {
            pstm = connectionProvider.getPreparedStatement( sql );
            pstm.setBytes( 1, ChecksumUtils.hexStringToBytes(checksum ));
            pstm.setLong( 2, fileLength );

            try ( ResultSet rs = pstm.executeQuery() )
            {
                // rs.next() is evaluated before the size test, so the cursor moves one row past
                // the last one kept; nothing is read from that row.
                while( rs.next() && attachmentRows.size() < entryLimit )
                {
                    // Owner type is read per row because this query is not restricted to one type;
                    // the caller's checksum and length are reused in every row.
                    AttachmentOwnerType type = AttachmentOwnerType.getTypeForId( rs.getInt( 1 ) );
                    Integer ownerId = rs.getInt( 2 );
                    Integer stepId = rs.getInt( 3 );
                    Integer additionalId = rs.getInt( 4 );
                    String fileName = bytesToStr( rs.getBytes( 5 ) );
                    boolean isEmbedded = rs.getBoolean( 6 );
                    long lastModified = rs.getLong( 7 );

                    AttachmentKey key = new AttachmentKey( type, ownerId, stepId, additionalId, fileName );
                    AttachmentRow row = new AttachmentRow( key, checksum, fileLength, isEmbedded, lastModified );
                    attachmentRows.add( row );
                }
            }
            return attachmentRows;
        }
        finally
        {
            connectionProvider.closePreparedStatement( pstm );
        }
    }

    /**
     * Resolves the file row behind one attachment key by joining from the file side; returns null
     * when the attachment is absent or links to no file row, and uses the first row if several
     * match.
     */
    @Override
    public AttachmentFileRow getAttachmentFile( AttachmentKey key ) throws SQLException
    {
        String selectPart = "SELECT tblAttachmentFiles.checksum, tblAttachmentFiles.parentDirectoryPath, tblAttachmentFiles.filelength FROM tblAttachmentFiles ";
        String joinPart = "INNER JOIN tblAttachments ON tblAttachments.attachmentFileId = tblAttachmentFiles.attachmentFileId ";
        String wherePart = "WHERE tblAttachments.ownerId = ? AND tblAttachments.secondId = ? AND tblAttachments.thirdId = ? AND tblAttachments.type = ? AND tblAttachments.fileName = ?";
        String sql = selectPart + joinPart + wherePart;

        PreparedStatement pstm = null;
        try
        {
            pstm = connectionProvider.getPreparedStatement( sql );
            pstm.setInt( 1, key.getOwnerId() );
            pstm.setInt( 2, key.getStepId() );
            pstm.setInt( 3, key.getAdditionalId() );
            pstm.setInt( 4, key.getType().getId() );
            pstm.setBytes( 5,  strToBytes( key.getFileName() ) );

            try ( ResultSet rs = pstm.executeQuery() )
            {
                if( !rs.next() )
                {
                    return null;
                }

                String checksum = ChecksumUtils.bytesToHexString(rs.getBytes( 1 ));
                String path = rs.getString( 2 );
                long fileLength = rs.getLong( 3 );
                return new AttachmentFileRow( checksum, path, fileLength );
            }
        }
        finally
        {
            connectionProvider.closePreparedStatement( pstm );
        }
    }

    /**
     * Returns the file names of one owner's attachments. No join with the file table is made, so
     * attachments with no matching file row are included here although the joined getAttachments
     * leaves them out.
     */
    @Override
    public List<String> getFileNamesFromAttachments( AttachmentOwnerType type, int id ) throws SQLException
    {
        String sql = "SELECT fileName FROM tblAttachments " +
            "WHERE ownerId = ? AND type = ?";

        List<String> fileNames = new ArrayList<>();
        PreparedStatement pstm = null;
        try
        {
            pstm = connectionProvider.getPreparedStatement( sql );
            pstm.setInt( 1, id );
            pstm.setInt( 2, type.getId() );

            try ( ResultSet rs = pstm.executeQuery() )
            {
                while( rs.next() )
                {
                    fileNames.add( bytesToStr( rs.getBytes( 1 ) ) );
                }
            }
            return fileNames;
        }
        finally
        {
            connectionProvider.closePreparedStatement( pstm );
        }
    }

    /**
     * Same as above, narrowed to one step through secondId.
     */
    @Override
    public List<String> getFileNamesFromAttachments( AttachmentOwnerType type, int id, int stepId ) throws SQLException
    {
        String sql =
            "SELECT fileName FROM tblAttachments " +
            "WHERE ownerId = ? AND secondId = ? AND type = ?";

        List<String> fileNames = new ArrayList<>();
        PreparedStatement pstm = null;
        try
        {
            pstm = connectionProvider.getPreparedStatement( sql );
            pstm.setInt( 1, id );
            pstm.setInt( 2, stepId );
            pstm.setInt( 3, type.getId() );

            try ( ResultSet rs = pstm.executeQuery() )
            {
                while( rs.next() )
                {
                    fileNames.add( bytesToStr( rs.getBytes( 1 ) ) );
                }
            }
            return fileNames;
        }
        finally
        {
            connectionProvider.closePreparedStatement( pstm );
        }
    }

    /**
     * Loads attachments together with their file rows for many owners at once, keyed by attachment
     * row. The ids go through SubListTaskExecutor with 900 as its size argument, and execute runs
     * one query per sublist, adding to the shared result map.
     */
    @Override
    public Map<AttachmentRow, AttachmentFileRow> getFullAttachmentDataForOwner( AttachmentOwnerType type, List<Integer> ticketIds, boolean includeEmbedded ) throws SQLException
    {
        final Map<AttachmentRow, AttachmentFileRow> resultMap = new HashMap<>();
        try {
            new SubListTaskExecutor().executeForEachSubList( ticketIds, 900, new SubListTaskExecutor.SubListExecutionTask<Integer>() {

                // The anonymous task reads type, includeEmbedded and resultMap from the enclosing
                // method, so each must be final or effectively final.
                public void execute( List<Integer> subList) throws Exception
                {
                    // The ids are written into the SQL as a literal IN list; for a sublist [3, 7,
                    // 12], toString gives "[3, 7, 12]", the substring drops the brackets and the
                    // result is "(3, 7, 12)".
                    String ids = subList.toString();
                    ids = "(" + ids.substring( 1, ids.length() - 1 ) + ")";

                    String selectPart = "SELECT type, ownerId, secondId, thirdId, fileName, checksum, filelength, isEmbedded, "
                            + "parentDirectoryPath, lastModified FROM tblAttachments ";
                    String joinPart = "INNER JOIN tblAttachmentFiles ON tblAttachments.attachmentFileId = tblAttachmentFiles.attachmentFileId ";
                    String wherePart = "WHERE tblAttachments.ownerId IN " + ids;
                    // Because the ids are inlined, the type is the only placeholder, bound as
                    // parameter 1 below.
                    final String wherePartOwnerTypePart = " AND type = ?";
                    wherePart += wherePartOwnerTypePart;
                    if( !includeEmbedded )
                    {
                        // consider only non-embedded attachments
                        wherePart += " AND isEmbedded = 0";
                    }

                    String sql = selectPart + joinPart + wherePart;

                    PreparedStatement pstm = null;
                    try
                    {
                        pstm = connectionProvider.getPreparedStatement( sql );
                        pstm.setInt( 1, type.getId() );

                        try ( ResultSet rs = pstm.executeQuery() )
                        {
                            while( rs.next() )
                            {
                                // Columns are read from 2 on; the key's type is the method's
                                // argument, which the type = ? filter already fixes.
                                Integer id = rs.getInt( 2 );
                                Integer stepId = rs.getInt( 3 );
                                Integer additionalId = rs.getInt( 4 );
                                String fileName = bytesToStr( rs.getBytes( 5 ) );
                                String checksum = ChecksumUtils.bytesToHexString(rs.getBytes( 6 ));
                                long fileLength = rs.getLong( 7 );
                                boolean isEmbedded = rs.getBoolean( 8 );
                                String path = rs.getString( 9 );
                                long lastModified = rs.getLong( 10 );

                                AttachmentKey key = new AttachmentKey( type, id, stepId, additionalId, fileName );
                                AttachmentRow row = new AttachmentRow( key, checksum, fileLength, isEmbedded, lastModified );
                                AttachmentFileRow fileRow = new AttachmentFileRow( checksum, path, fileLength );
                                // Rows from all sublists go into the one map; an AttachmentRow
                                // equal to one already present would replace the earlier entry.
                                resultMap.put( row, fileRow );
                            }
                        }
                    }
                    finally
                    {
                        connectionProvider.closePreparedStatement( pstm );
                    }

                }

            });

            return resultMap;
        } catch (Exception ex)
        {
            // Exceptions from the executor or the task are rethrown cast to SQLException to fit
            // this method's throws clause.
            throw (SQLException)ex;
        }
    }

    /**
     * Counts one owner's attachments of one type without joining files. Appending isEmbedded = 0
     * when includeEmbedded is false adds no placeholder, so two parameters are bound either way.
     */
    @Override
    public int countAttachments( AttachmentOwnerType type, int id, boolean includeEmbedded ) throws SQLException
    {
        String sql = "SELECT COUNT(*) FROM tblAttachments WHERE type = ? AND ownerId = ?";
        if( !includeEmbedded )
        {
            // consider only non-embedded attachments
            sql += " AND isEmbedded = 0";
        }

        PreparedStatement pstm = null;
        try
        {
            pstm = connectionProvider.getPreparedStatement( sql );
            pstm.setInt( 1, type.getId() );
            pstm.setLong( 2, id );

            try ( ResultSet rs = pstm.executeQuery() )
            {
                if( rs.next() )
                {
                    return rs.getInt( 1 );
                }
                else
                {
                    return 0;
                }
            }
        }
        finally
        {
            connectionProvider.closePreparedStatement( pstm );
        }
    }

    /**
     * Counts attachments for many owner ids by running one COUNT per sublist and adding the
     * results; for two sublists counting 4 and 9 the method returns 13. An AtomicInteger holds the
     * total because the anonymous task cannot assign to a local variable of this method.
     */
    @Override
    public int countAttachments( AttachmentOwnerType type, List<Integer> bundledTicketIds, boolean includeEmbedded ) throws SQLException
    {
        final AtomicInteger count = new AtomicInteger( 0 );
        try {
            new SubListTaskExecutor().executeForEachSubList( bundledTicketIds, 900, new SubListTaskExecutor.SubListExecutionTask<Integer>() {

                @Override
                public void execute( List<Integer> subList )
                    throws Exception
                {
                    // The sublist is inlined as in getFullAttachmentDataForOwner: [5, 8] becomes
                    // "5, 8" inside the parentheses, leaving the type as the only placeholder.
                    String sql = "SELECT COUNT(*) FROM tblAttachments WHERE type = ? AND ownerId IN ( ";
                    String listString = subList.toString();
                    listString = listString.substring( 1, listString.length() - 1 );
                    sql += listString + ") ";
                    if( !includeEmbedded )
                    {
                        // consider only non-embedded attachments
                        sql += " AND isEmbedded = 0";
                    }
                    PreparedStatement pstm = null;
                    try
                    {
                        pstm = connectionProvider.getPreparedStatement( sql );
                        pstm.setInt( 1, type.getId() );

                        try ( ResultSet rs = pstm.executeQuery() )
                        {
                            if( rs.next() )
                            {
                                count.addAndGet( rs.getInt( 1 ) );
                            }
                        }
                    }
                    finally
                    {
                        connectionProvider.closePreparedStatement( pstm );
                    }
                }
            });
        } catch (Exception ex)
        {
            // Same cast rethrow as above; the total is returned once executeForEachSubList has
            // returned.
            throw (SQLException)ex;
        }
        return count.get();
    }

    /**
     * Returns the key of every attachment of one type; there is no join, so keys of attachments
     * without a file row are included.
     */
    @Override
    public List<AttachmentKey> getAttachmentKeys( AttachmentOwnerType type ) throws SQLException
    {
        String sql = "SELECT ownerId, secondId, thirdId, fileName FROM tblAttachments "
            + "WHERE type = ?";

        List<AttachmentKey> attachmentKeys = new ArrayList<>();
        PreparedStatement pstm = null;
        try
        {
            pstm = connectionProvider.getPreparedStatement( sql );
            pstm.setInt( 1, type.getId() );

            try ( ResultSet rs = pstm.executeQuery() )
            {
                while( rs.next() )
                {
                    Integer ownerId = rs.getInt( 1 );
                    Integer stepId = rs.getInt( 2 );
                    Integer additionalId = rs.getInt( 3 );
                    String fileName = bytesToStr( rs.getBytes( 4 ) );

                    AttachmentKey key = new AttachmentKey( type, ownerId, stepId, additionalId, fileName );
                    attachmentKeys.add( key );
                }
            }
            return attachmentKeys;
        }
        finally
        {
            connectionProvider.closePreparedStatement( pstm );
        }
    }

    /**
     * Lists every file row regardless of whether any attachment references it.
     */
    @Override
    public List<AttachmentFileRow> getAllAttachmentFiles() throws SQLException
    {

        String sql = "SELECT checksum, filelength, parentDirectoryPath FROM tblAttachmentFiles";

        List<AttachmentFileRow> attachmentFileRows = new ArrayList<>();
        PreparedStatement pstm = null;
        try
        {
            pstm = connectionProvider.getPreparedStatement( sql );

            try ( ResultSet rs = pstm.executeQuery() )
            {
                while( rs.next() )
                {
                    String checksum = ChecksumUtils.bytesToHexString(rs.getBytes( 1 ));
                    long fileLength = rs.getLong( 2 );
                    String path = rs.getString( 3 );
                    attachmentFileRows.add( new AttachmentFileRow( checksum, path, fileLength ) );
                }
            }
            return attachmentFileRows;
        }
        finally
        {
            connectionProvider.closePreparedStatement( pstm );
        }
    }

    /**
     * Pairs each file row with how many attachments point at it, via a correlated subquery on
     * attachmentFileId; a file nobody references maps to 0, so unreferenced files appear alongside
     * used ones.
     */
    @Override
    public Map<AttachmentFileRow, Integer> getAllAttachmentFilesWithReferenceCount() throws SQLException
    {
        String sql = "SELECT checksum, filelength, parentDirectoryPath, (SELECT COUNT(*) FROM tblAttachments A WHERE A.attachmentFileId = B.attachmentFileId) FROM tblAttachmentFiles B";

        Map<AttachmentFileRow, Integer> attFilesToReferenceCount = new HashMap<>();
        PreparedStatement pstm = null;
        try
        {
            pstm = connectionProvider.getPreparedStatement( sql );

            try ( ResultSet rs = pstm.executeQuery() )
            {
                while( rs.next() )
                {
                    String checksum = ChecksumUtils.bytesToHexString(rs.getBytes( 1 ));
                    long fileLength = rs.getLong( 2 );
                    String path = rs.getString( 3 );
                    int refCount = rs.getInt( 4 );
                    attFilesToReferenceCount.put( new AttachmentFileRow( checksum, path, fileLength ), refCount );
                }
            }
            return attFilesToReferenceCount;
        }
        finally
        {
            connectionProvider.closePreparedStatement( pstm );
        }
    }

    /**
     * Counts file rows that no attachment points at; COUNT(*) returns a row even when there are
     * none, giving 0.
     */
    @Override
    public int getNumberOfAttachmentFilesWhichAreNotReferencedByAttachments() throws SQLException
    {

        // NULL attachmentFileIds are left out of the NOT IN subquery, since a single NULL would make
        // the condition unknown for every file row. The three statements below share this
        // condition and behave the same way.
        String sql = "SELECT COUNT(*) "
                + "FROM tblAttachmentFiles "
                + "WHERE attachmentFileId NOT IN ( "
                + "SELECT DISTINCT attachmentFileId FROM tblAttachments WHERE attachmentFileId IS NOT NULL"
                + " )";

        PreparedStatement pstm = null;
        try
        {
            pstm = connectionProvider.getPreparedStatement( sql );

            try ( ResultSet rs = pstm.executeQuery() )
            {
                if( rs.next() )
                {
                    return rs.getInt( 1 );
                }
                return 0;
            }
        }
        finally
        {
            connectionProvider.closePreparedStatement( pstm );
        }
    }

    /**
     * Lists the unreferenced file rows counted above, each with checksum, length and directory
     * path.
     */
    @Override
    public List<AttachmentFileRow> getAttachmentFilesWhichAreNotReferencedByAttachments() throws SQLException
    {

        String sql = "SELECT checksum, filelength, parentDirectoryPath "
                + "FROM tblAttachmentFiles "
                + "WHERE attachmentFileId NOT IN ( "
                + "SELECT DISTINCT attachmentFileId FROM tblAttachments WHERE attachmentFileId IS NOT NULL"
                + " )";

        List<AttachmentFileRow> attachmentFileRows = new ArrayList<>();
        PreparedStatement pstm = null;
        try
        {
            pstm = connectionProvider.getPreparedStatement( sql );

            try ( ResultSet rs = pstm.executeQuery() )
            {
                while( rs.next() )
                {
                    String checksum = ChecksumUtils.bytesToHexString(rs.getBytes( 1 ));
                    long fileLength = rs.getLong( 2 );
                    String path = rs.getString( 3 );
                    attachmentFileRows.add( new AttachmentFileRow( checksum, path, fileLength ) );
                }
            }
            return attachmentFileRows;
        }
        finally
        {
            connectionProvider.closePreparedStatement( pstm );
        }
    }

    /**
     * Sums the lengths of unreferenced file rows. When there are none, SUM yields SQL NULL and
     * getLong turns that into 0, so the method returns 0 in that case.
     */
    @Override
    public long getTotalLengthOfAttachmentFilesWhichAreNotReferencedByAttachments() throws SQLException
    {

        String sql = "SELECT SUM(filelength) "
                + "FROM tblAttachmentFiles "
                + "WHERE attachmentFileId NOT IN ( "
                + "SELECT DISTINCT attachmentFileId FROM tblAttachments WHERE attachmentFileId IS NOT NULL"
                + " )";

        PreparedStatement pstm = null;
        try
        {
            pstm = connectionProvider.getPreparedStatement( sql );

            try ( ResultSet rs = pstm.executeQuery() )
            {
                if( rs.next() )
                {
                    return rs.getLong( 1 );
                }
                return 0;
            }
        }
        finally
        {
            connectionProvider.closePreparedStatement( pstm );
        }
    }

    /**
     * Deletes every unreferenced file row and returns the number deleted as reported by
     * executeUpdate. Only table rows are removed; nothing here touches the stored files at
     * parentDirectoryPath, so a caller needing those paths must read them first with
     * getAttachmentFilesWhichAreNotReferencedByAttachments.
     */
    @Override
    public int removeAttachmentFilesWhichAreNotReferencedByAttachments() throws SQLException
    {
        String sql = "DELETE "
                + "FROM tblAttachmentFiles "
                + "WHERE attachmentFileId NOT IN ( "
                + "SELECT DISTINCT attachmentFileId FROM tblAttachments WHERE attachmentFileId IS NOT NULL"
                + " )";

        PreparedStatement pstm = null;
        try
        {
            pstm = connectionProvider.getPreparedStatement( sql );
            return pstm.executeUpdate();
        }
        finally
        {
            connectionProvider.closePreparedStatement( pstm );
        }
    }

    /**
     * Encodes a file name as UTF-8 for the binary fileName column; "é" becomes the two bytes C3
     * A9. Every Java platform must support UTF-8, so the catch only adapts the checked exception
     * to SQLException. A null name throws NullPointerException.
     */
    private byte[] strToBytes( String str ) throws SQLException
    {
        try
        {
            return str.getBytes( "UTF-8" );
        }
        catch( UnsupportedEncodingException e )
        {
            throw new SQLException( e );
        }
    }

    /**
     * Converts an byte array to a string using the UTF-8 charset.
     *
     * @param bytes the byte array
     * @return the  string
     * @throws SQLException if the UTF-8 charset is not supported
     */
    public static String bytesToStr( byte[] bytes ) throws SQLException
    {
        // Inverse of strToBytes, used for every fileName read here so names round-trip unchanged;
        // null bytes from an SQL NULL make the String constructor throw NullPointerException.
        try
        {
            return new String( bytes, "UTF-8" );
        }
        catch( UnsupportedEncodingException e )
        {
            throw new SQLException( e );
        }
    }

    /**
     * Changes a file row's recorded directory, found by checksum and length. An affected count
     * other than 1 is only logged as a warning, so the caller gets no exception when no row
     * matched.
     */
    @Override
    public void updateAttachmentFilePath( String checksum, long fileLength, String parentDirPath ) throws SQLException
    {
        String sql = "update tblAttachmentFiles SET parentDirectoryPath = ? where  checksum = ? and filelength = ?";

        PreparedStatement pstm = null;
        try
        {
            pstm = connectionProvider.getPreparedStatement( sql );

            // Placeholder 1 is the new path in SET; 2 and 3 are the WHERE values, checksum before
            // length.
            pstm.setString( 1, parentDirPath );
            pstm.setBytes( 2, ChecksumUtils.hexStringToBytes(checksum ));
            pstm.setLong( 3, fileLength );

            int rowAffected = pstm.executeUpdate();
            if( rowAffected != 1 )
            {
                AttachmentsServerPlugin.LOGGER
                        .warn( String.format( "Update of %s for checksum %s did not update any row", parentDirPath,
                                checksum ) );
            }
        }
        finally
        {
            connectionProvider.closePreparedStatement( pstm );
        }
    }

}
