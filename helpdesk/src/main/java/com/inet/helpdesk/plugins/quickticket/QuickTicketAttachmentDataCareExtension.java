/*
 * Collects the IDs of quick-ticket attachments that no quick-ticket uses any more, using two
 * queries on the given connection. The first query takes non-embedded attachments whose owner ID
 * matches no quick-ticket row. The second loads embedded attachments together with their
 * quick-ticket's GUID. It collects an attachment when that quick-ticket is missing, has an
 * unparsable GUID, or has no action text whose HTML refers to the attachment's file name.
 * Exceptions from SQL, decoding or the manager lookups propagate to the caller.
 */
package com.inet.helpdesk.plugins.quickticket;

import com.inet.helpdesk.core.ticketmanager.model.ReaStepTextVO;
import com.inet.helpdesk.plugins.attachments.server.ExternalImageAttachmentAdder;
import com.inet.helpdesk.plugins.attachments.server.datacare.AttachmentDataCareExtension;
import com.inet.helpdesk.plugins.attachments.shared.AttachmentOwnerType;
import com.inet.helpdesk.plugins.attachments.shared.model.AttachmentKey;
import com.inet.helpdesk.plugins.quickticket.api.ApplicableActionDataVO;
import com.inet.helpdesk.plugins.quickticket.api.QuickTicketManager;
import com.inet.helpdesk.plugins.quickticket.api.QuickTicketVO;
import com.inet.id.GUID;
import com.inet.plugin.ServerPluginManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class QuickTicketAttachmentDataCareExtension implements AttachmentDataCareExtension
{

  /**
   * This type's ID is the single parameter bound in both queries, so only quick-ticket attachments
   * are examined.
   */
  public AttachmentOwnerType getAttachmentType()
  {
    return AttachmentOwnerType.QuickTicketAttachment;
  }

  /**
   * Non-embedded IDs come first in the result, then embedded ones; the isEmbedded conditions
   * exclude each other, so no ID is added twice.
   */
  public List<Integer> findUnrelatedAttachments( Connection connection ) throws Exception
  {
    List<Integer> attachmentIds = new ArrayList<>();

    // the simple case -> not embedded attachments that do not belong to a quickticket
    String sql = "SELECT attachmentId FROM tblAttachments WHERE type = ? AND isEmbedded = 0 AND ownerId NOT IN (SELECT QuickTicketID FROM tblQuickTickets)";
    try ( PreparedStatement pstm = connection.prepareStatement( sql ) )
    {
      pstm.setInt( 1, getAttachmentType().getId() );
      try ( ResultSet rs = pstm.executeQuery() )
      {
        while (rs.next())
        {
          int attId = rs.getInt( 1 );
          attachmentIds.add( attId );
        }
      }
    }

    // the more complex case -> embedded attachments that are not referenced by a quickticket
    ServerPluginManager spm = ServerPluginManager.getInstance();
    QuickTicketManager qtManager = spm.getSingleInstance( QuickTicketManager.class );
    ExternalImageAttachmentAdder externalImageAttAdder = spm.getSingleInstance( ExternalImageAttachmentAdder.class );
    /*
     * the left join yields a null GUID for attachments without an existing quickticket
     */
    sql = "SELECT attachmentId, ownerId, secondId, fileName, QuickTicketUUID FROM tblAttachments LEFT JOIN tblQuickTickets ON tblAttachments.ownerId = tblQuickTickets.QuickTicketID WHERE type = ? AND isEmbedded = 1";
    try ( PreparedStatement pstm = connection.prepareStatement( sql ) )
    {
      pstm.setInt( 1, getAttachmentType().getId() );
      try ( ResultSet rs = pstm.executeQuery() )
      {
        while (rs.next())
        {
          int attId = rs.getInt( 1 );
          Integer ownerId = rs.getInt( 2 );
          Integer stepId = rs.getInt( 3 );
          // The file name is stored as raw bytes and decoded as UTF-8 before it is compared with
          // the names referenced in action texts.
          String fileName = new String( rs.getBytes( 4 ), "UTF-8" );

          // Stays null when the LEFT JOIN found no quick-ticket, because QuickTicketUUID is then
          // SQL NULL.
          GUID quickTicketID = null;
          try
          {
            String idValue = rs.getString( 5 );
            if( idValue != null )
            {
              quickTicketID = GUID.valueOf( idValue );
            }
          }
          catch( IllegalArgumentException e )
          {
            // an invalid ID is treated like a missing one
          }

          // A missing or invalid GUID makes the attachment unrelated without any further lookup.
          if( quickTicketID == null )
          {
            // embedded attachments without a quickticket are always unrelated -> delete
            attachmentIds.add( attId );
            continue;
          }

          boolean foundReference = false;
          // A null result leaves foundReference false, so the attachment is collected.
          QuickTicketVO qt = qtManager.getQuickTicket( quickTicketID );
          if (qt != null) {
            // The key is built from the row's owner ID, step ID and file name, so references are
            // resolved against the same owner and step.
            AttachmentKey attKey =
                new AttachmentKey( getAttachmentType(), ownerId, stepId, -1, fileName );

            // check whether an action text of the quick ticket references this embedded attachment
            for( ApplicableActionDataVO actionData : qt.getActionsData() )
            {
              ReaStepTextVO reaStepText = actionData.getReaStepText();
              // Null, empty and non-HTML texts are skipped.
              if (reaStepText != null && !reaStepText.getText().isEmpty() && reaStepText.hasHtmlContent()) {
                // For example, if the text refers to {"a.png"} and the row's file name is "a.png",
                // the loop stops and the attachment is kept.
                Set<String> namesOfReferencedAttachments = externalImageAttAdder.findNamesOfReferencedAttachments( getAttachmentType(), attKey.getOwnerId(), attKey.getStepId(), reaStepText.getText() );
                if( namesOfReferencedAttachments.contains( attKey.getFileName() ) )
                {
                  foundReference = true;
                  break;
                }
              }
            }
          }

          if( !foundReference )
          {
            // simply no one reference this attachment -> we can delete it
            attachmentIds.add( attId );
          }

        }
      }
    }

    // An empty list means no attachment was found to be unrelated.
    return attachmentIds;

  }
}
