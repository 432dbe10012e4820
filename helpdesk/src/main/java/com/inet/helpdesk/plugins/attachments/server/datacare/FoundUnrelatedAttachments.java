package com.inet.helpdesk.plugins.attachments.server.datacare;

import java.util.List;

/**
 * Found attachments that should be deleted
 * 
 */
public class FoundUnrelatedAttachments {
	
	/**
	 * The attachment rows and the files are counted separately. The data care task adds both for
	 * its preview message.
	 */
	private int foundAttachmentsCount;
	private int foundAttachmentFilesCount;
	private List<UnrelatedAttachmentData> exemplaryAttachments;

	/**
	 * Contains information about attachments that may be deleted.
	 * 
	 * @param foundAttachmentsCount amount of the found attachments
	 * @param foundAttachmentFilesCount amount of the attachment files to be deleted
	 * @param exemplaryAttachments must not be null, may be empty
	 */
	public FoundUnrelatedAttachments(int foundAttachmentsCount, int foundAttachmentFilesCount, List<UnrelatedAttachmentData> exemplaryAttachments) {
		// Each count must be 0 or more, and the list must not be null.
		if (foundAttachmentsCount < 0) {
			throw new IllegalArgumentException("foundAttachmentsCount must not be negative");
		}
		if (foundAttachmentFilesCount < 0) {
			throw new IllegalArgumentException("foundAttachmentFilesCount must not be negative");
		}
		if (exemplaryAttachments == null) {
			throw new IllegalArgumentException("exemplaryAttachments must not be null");
		}
		this.foundAttachmentsCount = foundAttachmentsCount;
		this.foundAttachmentFilesCount = foundAttachmentFilesCount;
		// The list is stored as given, not copied.
		this.exemplaryAttachments = exemplaryAttachments;
	}

	/**
	 * @return amount of the found attachments to be removed
	 */
	public int getFoundAttachmentsCount() {
		return foundAttachmentsCount;
	}
	
	/**
	 * @return amount of the found attachment files to be removed
	 */
	public int getFoundAttachmentFilesCount() {
		return foundAttachmentFilesCount;
	}

	/**
	 * @return exemplary attachments that will be deleted
	 */
	public List<UnrelatedAttachmentData> getExemplaryAttachments() {
		return exemplaryAttachments;
	}
}
