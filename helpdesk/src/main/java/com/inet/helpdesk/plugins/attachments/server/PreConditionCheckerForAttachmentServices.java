/*
 * Checks the arguments of attachment add and delete service calls and throws
 * IllegalArgumentException on the first violation; the methods return nothing and change no state.
 * Add calls need a non-negative owner id and a non-empty array of attachments, each with a
 * non-blank name. Delete calls need a complete description of the expected owner type for each
 * entry.
 */
package com.inet.helpdesk.plugins.attachments.server;

import com.inet.helpdesk.plugins.attachments.shared.AttachmentDescription;
import com.inet.helpdesk.plugins.attachments.shared.AttachmentOwnerType;
import com.inet.helpdesk.plugins.attachments.shared.ValidationUtils;
import com.inet.helpdesk.shared.rpc.LargeContent;

import java.util.List;

public class PreConditionCheckerForAttachmentServices {

    /**
     * The ownerId must not be negative, stepId is not checked, and the array must be non-null and
     * non-empty with every name non-blank after trimming.
     */
    public void checkPreConditionsOfAddAttachmentsMethod(int ownerId,
                                                         int stepId,
                                                         LargeContent[] attachments) {
        ValidationUtils.throwExceptionIfNegative(ownerId, "ownerId");
        //NOTE stepId can have any value

        if (attachments == null || attachments.length == 0) {
            throw new IllegalArgumentException("attachments array must not be null or empty");
        }
        for (LargeContent att : attachments) {
            String attName = att.getName();
            if (attName == null || attName.trim().isEmpty()) {
                throw new IllegalArgumentException("at least one attachment file name is null or empty after trim");
            }
        }
    }

    public void checkPreConditionsOfDeleteAttachmentsMethod(AttachmentOwnerType expectedType,
                                                            List<AttachmentDescription> toDelete) {
        // An empty list passes, since only null is rejected.
        ValidationUtils.throwExceptionIfNull(toDelete, "list of attachment descriptions");

        for (AttachmentDescription description : toDelete) {
            Integer ownerId = description.getOwnerId();
            Integer stepId = description.getStepId();
            String fileName = description.getFileName();

            // Every message names the fileName, ownerId and stepId of the failing description, so
            // the offending entry can be found in a long list.
            String additionalInfo = " (from description where fileName =\"" + fileName
                                    + "\" ownerId=\"" + ownerId + "\" stepId=\"" + stepId + "\")";
            // The ownerId must be non-null and non-negative, although errors report it as
            // "ticketId".
            ValidationUtils.throwExceptionIfNullOrNegative(ownerId, "ticketId"+additionalInfo);
            ValidationUtils.throwExceptionIfNull(stepId, "stepId"+additionalInfo);
            ValidationUtils.throwExceptionIfNullOrEmptyAfterTrim(fileName, "fileName"+additionalInfo);
            // Every description must carry exactly the expected owner type; a single mismatch
            // rejects the whole call.
            if (!description.getAttachmentType().equals(expectedType)) {
                throw new IllegalArgumentException("AttachmentType must be "+expectedType.toString() +additionalInfo);
            }
        }
    }
}
