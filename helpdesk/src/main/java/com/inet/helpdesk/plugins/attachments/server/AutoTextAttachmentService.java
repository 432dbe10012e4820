package com.inet.helpdesk.plugins.attachments.server;

import com.inet.helpdesk.plugins.attachments.shared.AttachmentDescription;
import com.inet.helpdesk.plugins.attachments.shared.AttachmentOwnerType;
import com.inet.helpdesk.plugins.attachments.shared.ValidationUtils;
import com.inet.helpdesk.shared.rpc.LargeContent;

import java.io.IOException;
import java.util.List;

/**
 * This class contains logic for auto text attachment handling.
 */
public class AutoTextAttachmentService {
    
    public static final int DEFAULT_OWNER_ID = 1;
    public static final int DEFAULT_STEP_ID = -1;

    //mandatory dependencies
    private AttachmentService attachmentService;
    private PreConditionCheckerForAttachmentServices preConditionChecker;
    private AutoTextDAO autoTextDAO;
    private AddAttachmentsServiceMethod addAttachmentsServiceMethod;
    
    /**
     * The AutoTextDAO is not a constructor argument. It has to be supplied through setAutoTextDAO
     * before deleteAttachments is called.
     */
    public AutoTextAttachmentService(AttachmentService attachmentService, PreConditionCheckerForAttachmentServices preConditionChecker, AddAttachmentsServiceMethod addAttachmentsServiceMethod) {
        ValidationUtils.throwExceptionIfNull(attachmentService, "attachment service");
        ValidationUtils.throwExceptionIfNull(preConditionChecker, "preConditionChecker");
        ValidationUtils.throwExceptionIfNull(addAttachmentsServiceMethod, "addAttachmentsServiceMethod");
        this.attachmentService = attachmentService;
        this.preConditionChecker = preConditionChecker;
        this.addAttachmentsServiceMethod = addAttachmentsServiceMethod;
    }
    /**
     * Sets an instance of the AutoTextDAO class (or a mock object of this class).
     * It must be set before {@link #deleteAttachments(List)} is called.
     * 
     * @param autoTextDAO
     *            instance of AutoTextDAO class or a mock object
     */
    public void setAutoTextDAO(AutoTextDAO autoTextDAO) {
        // Null is rejected, so the field can never be set back to null through this setter.
        ValidationUtils.throwExceptionIfNull(autoTextDAO, "autoTextDAO");
        this.autoTextDAO = autoTextDAO;
    }
    
    /**
     * Adds attachments to the autoText entry with the given ownerId and stepId.
     * The preconditions are checked before the attachments are added.
     *
     * @param ownerId
     *            owner id of the autoText entry
     * @param stepId
     *            stepId
     * @param attachments
     *            files for autoText entry with ownerId
     * 
     * @return array of (for autoText entry with ownerId) added attachments
     * 
     * @throws IOException
     *             if the attachments could not be added
     *
     */
    public AttachmentDescription[] addAttachments(int ownerId, int stepId, LargeContent[] attachments) throws IOException {
        preConditionChecker.checkPreConditionsOfAddAttachmentsMethod(ownerId, stepId, attachments);
        return addAttachmentsServiceMethod.addAttachments(attachmentService, AttachmentOwnerType.AutoTextAttachment, ownerId, stepId, attachments);
    }
    
    /**
     * This method deletes AutoText attachments.
     * Attachments of AutoText entries might be referenced by several AutoText entries.
     *
     * Thus the AutoTextDAO is used to check if an attachment is still referenced
     * by at least one AutoText entry. Only attachments which are not referenced are deleted.
     *
     * @param toDelete
     *            list of attachments to delete
     *
     * @throws IOException
     *             if an attachment could not be deleted
     *
     */
    public void deleteAttachments(List<AttachmentDescription> toDelete) throws IOException {
        // This check runs outside the try block, so a missing DAO surfaces as an
        // IllegalStateException, not as an IOException.
        throwExceptionIfAutoTextDaoIsNotSet();
        preConditionChecker.checkPreConditionsOfDeleteAttachmentsMethod(AttachmentOwnerType.AutoTextAttachment, toDelete);
        try {
            for (AttachmentDescription description : toDelete) {
                String restfulPath = escapeSpecialCharacters(description.getRESTfulFilePath());
                // The path is escaped because, per the escapeSpecialCharacters contract, it is
                // used for SQL pattern matching. Without escaping, a literal "_" or "%" in a file
                // name would act as a wildcard and could match paths of other attachments.
                boolean isAttachmentReferencedByAtLeastOneAutoTextEntry = autoTextDAO.getNumberOfAutoTextEntriesWhichReferenceAttachmentUsingGivenPath(restfulPath) > 0;
                // An attachment can be shared by several AutoText entries, so it is kept while any
                // entry still refers to it.
                if (isAttachmentReferencedByAtLeastOneAutoTextEntry) {
                    continue;
                }
                attachmentService.deleteAttachment(AttachmentOwnerType.AutoTextAttachment, description.getOwnerId(), description.getStepId(), description.getFileName());
            }
        } catch(Exception ex) {
            // Every exception, including runtime ones, is logged and rethrown as an IOException.
            // Attachments deleted before the failure stay deleted.
            AttachmentsServerPlugin.LOGGER.error(ex);
            throw new IOException(ex);
        }
    }

    /**
     * This method is used to escape special characters in RESTful path. I.e. it needs
     * to be executed on RESTful file paths on which SQL pattern matching operation
     * is executed.
     *
     * Special characters are:
     * / _ % [ ] ^ !
     *
     * @param text
     *            text on which SQL pattern matching should be executed
     *
     * @return text with escaped special characters
     */
    public static String escapeSpecialCharacters(String text) {
        String escapeChar = "/";
        // The escape character is doubled first, so the escape characters added by the later
        // replacements are not doubled again. For example, "a/b_c" becomes "a//b_c" and then
        // "a//b/_c". If this order is changed, every added "/" would be doubled.
        return text.replace(escapeChar, escapeChar + escapeChar)
                .replace("_", escapeChar + "_")
                .replace("%", escapeChar + "%")
                .replace("[", escapeChar + "[")
                .replace("]", escapeChar + "]")
                .replace("^", escapeChar + "^")
                .replace("!", escapeChar + "!");
    }
    
    private void throwExceptionIfAutoTextDaoIsNotSet() {
        if (autoTextDAO == null) {
            throw new IllegalStateException("autoTextDAO which is AutoTextAttachmentService's mandatory dependency must not be null");
        }
    }
}
