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
     * @return whether attachments were duplicated, and whether one of them is not embedded
     */
    public AttachmentDuplicationResult duplicateAttachments( Connection con, int fromTicketID, int toTicketID, int fromActionID, int toActionID );

    /**
     * The result of a duplication: whether at least one attachment was duplicated, and whether at least one of them is
     * not embedded in the text.
     */
    public static class AttachmentDuplicationResult
    {
        private final boolean atLeastOneAttDuplicated;

        private final boolean atLeastOneNonEmbeddedAttDuplicated;

        /**
         * Creates the result.
         * @param atLeastOneAttDuplicated whether at least one attachment was duplicated
         * @param atLeastOneNonEmbeddedAttDuplicated whether at least one attachment that is not embedded was duplicated
         */
        public AttachmentDuplicationResult( boolean atLeastOneAttDuplicated, boolean atLeastOneNonEmbeddedAttDuplicated )
        {
            this.atLeastOneAttDuplicated = atLeastOneAttDuplicated;
            this.atLeastOneNonEmbeddedAttDuplicated = atLeastOneNonEmbeddedAttDuplicated;
        }

        /**
         * @return whether at least one attachment was duplicated
         */
        public boolean isAtLeastOneAttDuplicated()
        {
            return atLeastOneAttDuplicated;
        }

        /**
         * @return whether at least one attachment that is not embedded was duplicated
         */
        public boolean isAtLeastOneNonEmbeddedAttDuplicated()
        {
            return atLeastOneNonEmbeddedAttDuplicated;
        }
    }
}
