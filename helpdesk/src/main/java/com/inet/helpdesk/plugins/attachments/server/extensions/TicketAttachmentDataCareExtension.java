/*
 * Lists the ids of ticket-type attachments that have lost their owner: either the owner id matches
 * no row in tblAuftraege, or a second id other than -1 matches no row in tblRealisierung.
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
 * DataCareExtension for TicketAttachments
 */
public class TicketAttachmentDataCareExtension implements AttachmentDataCareExtension {

    @Override
    public AttachmentOwnerType getAttachmentType() {
        return AttachmentOwnerType.TicketAttachment;
    }

    @Override
    public List<Integer> findUnrelatedAttachments( Connection connection ) throws Exception {
        List<Integer> attachmentIds = new ArrayList<>();
        //TODO: Constants in SQL
        String sql = "SELECT attachmentId FROM tblAttachments WHERE tblAttachments.type = ? "
                + "AND ((tblAttachments.ownerId NOT IN (SELECT AufID FROM tblAuftraege))"
                + " OR (tblAttachments.secondId <> -1 AND tblAttachments.secondId NOT IN (SELECT ReaID FROM tblRealisierung)))";
        // The single parameter limits the query to ticket attachments; a secondId of -1 is never
        // treated as orphaned, so an attachment without a step is only reported when its ticket is
        // gone.
        try( PreparedStatement pstm = connection.prepareStatement( sql ) ) {
            pstm.setInt( 1, AttachmentOwnerType.TicketAttachment.getId() );
            try( ResultSet rs = pstm.executeQuery() ) {
                while( rs.next() ) {
                    int id = rs.getInt( 1 );
                    attachmentIds.add( id );
                }
            }
        }
        // Empty when nothing is orphaned.
        return attachmentIds;
    }
}
