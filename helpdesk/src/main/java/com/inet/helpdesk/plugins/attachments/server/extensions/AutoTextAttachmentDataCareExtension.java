/*
 * Finds orphaned auto-text attachments for data care, in two passes over tblAttachments.
 * Non-embedded rows count as orphaned when their owner id matches no auto text. Embedded rows
 * count as orphaned when no auto text entry references their client path, which is checked row by
 * row through AutoTextDAO. The IDs from both passes are collected in one list.
 */
package com.inet.helpdesk.plugins.attachments.server.extensions;

import com.inet.helpdesk.plugins.attachments.server.AutoTextDAO;
import com.inet.helpdesk.plugins.attachments.server.datacare.AttachmentDataCareExtension;
import com.inet.helpdesk.plugins.attachments.shared.AttachmentFilePathBuilder;
import com.inet.helpdesk.plugins.attachments.shared.AttachmentOwnerType;
import com.inet.helpdesk.plugins.attachments.shared.model.AttachmentKey;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

/**
 *Extension point for AutoTexts
 */
public class AutoTextAttachmentDataCareExtension implements AttachmentDataCareExtension {
  @Override
  public AttachmentOwnerType getAttachmentType() {
    return AttachmentOwnerType.AutoTextAttachment;
  }

  @Override
  public List<Integer> findUnrelatedAttachments(Connection connection) throws Exception
  {
    List<Integer> attachmentIds = new ArrayList<>();
    /* Find all non embedded attachments of auto texts whose owning auto text does not exist */
    String sql = "SELECT attachmentId FROM tblAttachments " +
        "WHERE " + "type = ? AND " + "isEmbedded = 0 AND " +
        "ownerId NOT IN " + "(SELECT AutoTextID FROM tblAutoTexts)";

    try (PreparedStatement pstm = connection.prepareStatement(sql)) {
      // Binds the numeric id of the auto-text owner type; the second query binds the same value.
      pstm.setInt(1, AttachmentOwnerType.AutoTextAttachment.getId());

      try (ResultSet rs = pstm.executeQuery()) {
        while (rs.next()) {
          int attId = rs.getInt(1);
          attachmentIds.add(attId);
        }
      }
    }

    /* Find all embedded attachments which are not inserted into an auto text*/
    sql = "SELECT attachmentId, ownerId, secondId, thirdId, fileName FROM tblAttachments " +
        "WHERE " + "type = ? AND " + "isEmbedded = 1";

    try (PreparedStatement pstm = connection.prepareStatement(sql)) {
      pstm.setInt(1, AttachmentOwnerType.AutoTextAttachment.getId());

      try (ResultSet rs = pstm.executeQuery()) {
        while (rs.next()) {

          int attId = rs.getInt(1);
          // getInt yields 0 for SQL NULL, so null ids become 0 in the key.
          Integer ownerId = rs.getInt(2);
          Integer stepId = rs.getInt(3);
          Integer additionalId = rs.getInt(4);
          // The file name is read as raw bytes and decoded as UTF-8.
          String fileName = new String(rs.getBytes(5), "UTF-8");

          AttachmentKey key = new AttachmentKey(AttachmentOwnerType.AutoTextAttachment,
              ownerId, stepId, additionalId, fileName);

          // The path is built the same way as for clients and then used as the search term among
          // the auto text entries.
          String attachmentPath = AttachmentFilePathBuilder.getRestfulPathForClient(key);

          // Each embedded row triggers its own DAO query, with a new DAO each time.
          int referenceCount = new AutoTextDAO().
              getNumberOfAutoTextEntriesWhichReferenceAttachmentUsingGivenPath(attachmentPath);

          // A count of zero means no auto text refers to the image, so its id is reported.
          if (referenceCount == 0) {
            attachmentIds.add(attId);
          }
        }
      }
    }

    return attachmentIds;
  }

}
