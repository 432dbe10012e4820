package com.inet.helpdesk.plugins.attachments.server.datacare;

import com.inet.helpdesk.core.data.ServerDataException;
import com.inet.helpdesk.core.data.TicketDeletionMaintenanceListener;
import com.inet.helpdesk.plugins.attachments.server.AttachmentRemover;
import com.inet.helpdesk.plugins.attachments.server.AttachmentsServerPlugin;
import com.inet.helpdesk.plugins.attachments.shared.ValidationUtils;

import java.util.Collections;
import java.util.List;

/**
 * Deletes all attachments and their files that no longer be needed by the app.
 * This can be used to subcribe to the event to remove attachments of tickets
 * when a ticket is deleted.
 * 
 */
public class AttachmentRemoverForTicketMaintenance implements TicketDeletionMaintenanceListener {
	
	/**
	 * Must be set through the setter before ticketsDeleted is called.
	 */
	private AttachmentRemover attachmentRemover;

	/**
	 * @param attachmentRemover attachment remover
	 */
	public void setAttachmentRemover(AttachmentRemover attachmentRemover) {
		ValidationUtils.throwExceptionIfNull(attachmentRemover, "attachment remover");
		
		this.attachmentRemover = attachmentRemover;
	}

	/**
	 * When tickets were deleted, the attachment name search tags of those tickets are cleared and
	 * all attachments that are no longer related are removed
	 * {@link AttachmentRemover#removeAllUnrelatedTicketAttachmentsAndAllUnrelatedAttachmentFiles()}.
	 */
	public void ticketsDeleted(List<Integer> deletedTicketIds) throws ServerDataException {
		if (attachmentRemover == null) {
			throw new IllegalStateException("mandatory dependency attachmentRemover is not set");
		}

		// Reports each ticket's attachment names as changed to an empty list. A null id in the
		// list fails on unboxing.
		for (int ticketID : deletedTicketIds) {
			List<String> oldNames = AttachmentsServerPlugin.SEARCH_TAG_ATTACHMENT_NAMES.getValue(ticketID);
			AttachmentsServerPlugin.SEARCH_TAG_ATTACHMENT_NAMES.valueChanged(ticketID, oldNames, Collections.emptyList());
		}
		
		// Runs once after all tags are cleared. It removes every unrelated attachment, not only
		// those of the given tickets.
		attachmentRemover.removeAllUnrelatedTicketAttachmentsAndAllUnrelatedAttachmentFiles();
		
	}
}
