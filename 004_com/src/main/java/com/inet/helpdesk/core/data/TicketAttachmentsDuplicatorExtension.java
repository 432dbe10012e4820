package com.inet.helpdesk.core.data;

import com.inet.annotations.InternalApi;

import java.sql.Connection;

/**
 * An extension that allows to duplicate attachments. An extension is called for each attachment. If the duplience
 * method return false the attachment is dropped.
 * <p>
 * Example: For duplicating an mail the attachments may needed. But some are not needed for the forward mail and should
 * not create a new attachments. So an extension can use this to skip some attachments in case of a forward.
 * 
 */
@InternalApi
public interface TicketAttachmentsDuplicatorExtension
{

    /**
     * Duplicate of need. This method is called with all available attachments and in first must detects if it can be
     * duplicated. If not the duplicatorExtension should return true. If yes, then the duplication must made it by self.
     * 
     * @param con the current opened connection
     * @param fromTicketID the the sourceTicketID
     * @param toTicketID the targetTicketID
     * @param fromActionID the fromActionID
     * @param toActionID the toActionID the target action id. This is only needed for the resource extension. You may
     *            use this cautiously in other cases.
     * @return true if this attachment duplicator can not duplicate an attachment.
     */
    public boolean duplicateAttachments( Connection con, int fromTicketID, int toTicketID, int fromActionID, int toActionID );
}
