/*
 * Sets the lastModified column of one tblAttachments row, taking the value from related database
 * rows when one is found. A key with a positive step id uses StartZeit from the tblRealisierung
 * row with that id. Any other key uses AnfrageDatum from the tblBuendel row of the bundle that the
 * owner's tblAuftraege row points to. A missing row or a NULL value yields -1, and the file's own
 * last-modified time is used instead. Every statement is taken from the statement provider and
 * handed back to it in a finally block. SQL and encoding failures are logged and swallowed, so a
 * caller processing many attachments continues.
 */
package com.inet.helpdesk.plugins.setupwizard.migrators.attachments;

import com.inet.helpdesk.plugins.attachments.server.AttachmentStatementProvider;
import com.inet.helpdesk.plugins.attachments.shared.model.AttachmentKey;
import com.inet.setupwizard.api.SetupLogger;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

/**
 * Updates timestamp of attachment in the database.
 *
 */
public class AttachmentTimestampUpdater {
    private AttachmentStatementProvider statementProvider;

    /**
     * Constructor.
     *
     * @throws IllegalArgumentException when statementProvider is {@code null}.
     */
    public AttachmentTimestampUpdater(AttachmentStatementProvider statementProvider) {
        if (statementProvider == null) {
            throw new IllegalArgumentException("attachment statement provider must not be null");
        }

        this.statementProvider = statementProvider;
    }

    /**
     * Updates time stamp of attachment identified by key
     * by obtained creation date (or last modification date of file if
     * the date cannot be obtained from the database).
     */
    public void updateLastModified(AttachmentKey key, File file) {

        try {
            // The step id serves as the ReaID when it is positive; otherwise the owner id serves
            // as the AufID.
            long attachmentTimestamp = lookupTimestamp(key.getOwnerId(), key.getStepId());
            if (attachmentTimestamp < 0) {
                // File.lastModified returns 0 when the file does not exist or cannot be read, so 0
                // is stored in that case.
                attachmentTimestamp = file.lastModified();
            }

            // The WHERE clause matches every part of the key, so only the row for this exact
            // attachment is updated.
            String updateStatement =
                "UPDATE tblAttachments SET lastModified = ?"
                + " WHERE ownerId = ? AND secondId = ?"
                + " AND thirdId = ? AND type = ? AND fileName = ?";
            PreparedStatement statement = null;

            try {
                statement = statementProvider.getPreparedStatement(updateStatement);
                statement.setLong(1, attachmentTimestamp);
                statement.setInt(2, key.getOwnerId());
                statement.setInt(3, key.getStepId());
                statement.setInt(4, key.getAdditionalId());
                statement.setInt(5, key.getType().getId());
                // The file name is matched as its UTF-8 bytes, so the column must hold the name in
                // that encoding.
                statement.setBytes(6, key.getFileName().getBytes("UTF-8"));
                statement.executeUpdate();
            } finally {
                statementProvider.closePreparedStatement(statement);
            }

        } catch (SQLException | UnsupportedEncodingException e) {
            SetupLogger.LOGGER.warn(
                "Attachment's lastModified value could not be found in the database, file: "
                    + file.getAbsolutePath());
            SetupLogger.LOGGER.warn(e);
        }

    }

    private long lookupTimestamp(int ownerId, int stepId) throws SQLException {

        // A step id of 0 or a negative value means the attachment has no realisation step and
        // falls back to the bundle date.
        if (stepId > 0) {
            return lookupRealisationStart(stepId);
        } else {
            return lookupBundleDate(ownerId);
        }
    }

    private long lookupRealisationStart(int reaId) throws SQLException {

        String realisationLookupStatement =
                                          "SELECT StartZeit FROM tblRealisierung WHERE ReaID = ?";
        PreparedStatement statement = null;
        try {
            statement = statementProvider.getPreparedStatement(realisationLookupStatement);
            statement.setInt(1, reaId);
            return readTimestamp(statement);
        } finally {
            statementProvider.closePreparedStatement(statement);
        }
    }

    private long lookupBundleDate(int aufId) throws SQLException {
        // If no order row exists, the subquery yields NULL, no bundle matches, and readTimestamp
        // returns -1.
        String bundleLookupStatement =
                                     "SELECT AnfrageDatum FROM tblBuendel WHERE BunID = "
                                         + "(SELECT BunID FROM tblAuftraege WHERE AufID = ?)";

        PreparedStatement statement = null;
        try {
            statement = statementProvider.getPreparedStatement(bundleLookupStatement);
            statement.setInt(1, aufId);
            return readTimestamp(statement);
        } finally {
            statementProvider.closePreparedStatement(statement);
        }
    }

    private long readTimestamp(PreparedStatement statement) throws SQLException {
        try (ResultSet result = statement.executeQuery()) {

            // Only the first row is read; any further rows are ignored.
            if (result.next()) {
                Timestamp timestamp = result.getTimestamp(1);
                // A NULL column maps to -1 just like a missing row, and getTime gives milliseconds
                // since the epoch, the same unit as File.lastModified.
                return timestamp == null ? -1L : timestamp.getTime();
            } else {
                return -1L;
            }
        }
    }
}
