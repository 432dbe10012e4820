/*
 * Supplies data care with the IDs of device attachments whose owner id names no device in
 * tblGeraeteBestand.
 */
package com.inet.helpdesk.plugins.attachments.server.extensions;

import com.inet.helpdesk.plugins.attachments.server.datacare.AttachmentDataCareExtension;
import com.inet.helpdesk.plugins.attachments.shared.AttachmentOwnerType;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

/**
 * Extension point for devices.
 *
 */
public class DeviceAttachmentDataCareExtension implements AttachmentDataCareExtension {

  @Override
  public AttachmentOwnerType getAttachmentType()
  {
    return AttachmentOwnerType.DeviceAttachment;
  }

  /**
   * Selects the IDs of all device attachments whose owner does not correspond to an existing device.
   */
  @Override
  public List<Integer> findUnrelatedAttachments(Connection connection)
      throws Exception
  {
    List<Integer> attachmentIds = new ArrayList<>();
    // Embedded and non-embedded rows are treated alike here, unlike in the auto-text variant.
    String sql = "SELECT attachmentId FROM tblAttachments "
        + "WHERE tblAttachments.type = ? AND "
        + "tblAttachments.ownerId NOT IN(SELECT GerID FROM tblGeraeteBestand)";

    try (PreparedStatement pstm = connection.prepareStatement(sql)) {
      // The placeholder takes the numeric id of the device owner type.
      pstm.setInt(1, AttachmentOwnerType.DeviceAttachment.getId());
      try (ResultSet rs = pstm.executeQuery()) {
        while (rs.next()) {
          int id = rs.getInt(1);
          attachmentIds.add(id);
        }
      }
    }
    // The list is empty when every device attachment has an existing owner.
    return attachmentIds;
  }

}
