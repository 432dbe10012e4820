package com.inet.helpdesk.plugins.attachments.server.datacare;

import java.util.List;

/**
 * Found attachments that have no file connected to them anymore or the connected file does not exist anymore.
 * 
 */
public class FoundAttachmentsWithMissingFiles {
	
	private int foundAttachmentFilesCount;
	private boolean foundMore;
	/**
	 * The list is kept as passed, so later changes by the caller show through the getter.
	 */
	private List<UnrelatedAttachmentData> exemplaryAttachments;

	/**
	 * Contains information about attachments that may be deleted.
	 * 
	 * @param foundAttachmentFilesCount must not be negative
	 * @param foundMore whether more files were found than are contained
	 * @param exemplaryAttachments must not be null, may be empty
	 */
	public FoundAttachmentsWithMissingFiles(int foundAttachmentFilesCount, boolean foundMore, List<UnrelatedAttachmentData> exemplaryAttachments) {
		// Negative counts and a null list are rejected, so the getters never return a negative
		// count or null.
		if (foundAttachmentFilesCount < 0) {
			throw new IllegalArgumentException("foundAttachmentFilesCount must not be negative");
		}
		if (exemplaryAttachments == null) {
			throw new IllegalArgumentException("exemplaryAttachments must not be null");
		}
		this.foundAttachmentFilesCount = foundAttachmentFilesCount;
		this.foundMore = foundMore;
		this.exemplaryAttachments = exemplaryAttachments;
	}

	/**
	 * amount of the found attachments
	 * @return  amount of the found attachments
	 */
	public int getFoundAttachmentFilesCount() {
		return foundAttachmentFilesCount;
	}
	
	/**
	 * Indicates whether the object collects all found files that may be deleted, or 
	 * just a part/sample of them.
	 * @return true => FoundUnmanagedInformation contains not all found files that may be deleted| false =>
	 *         FoundUnmanagedInformation contains all found files that may be deleted
	 */
	public boolean hasFoundMoreAttachmentFiles() {
		return foundMore;
	}
	
	/**
	 * Some examplary/sample attachments that may be deleted
	 * @return list with 0..n elements, never null
	 */
	public List<UnrelatedAttachmentData> getExemplaryAttachments() {
		return exemplaryAttachments;
	}
}
