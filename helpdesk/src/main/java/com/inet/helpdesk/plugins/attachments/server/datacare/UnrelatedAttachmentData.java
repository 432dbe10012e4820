package com.inet.helpdesk.plugins.attachments.server.datacare;

/**
 * Information for attachments that are not related to tickets anymore and can or should be deleted
 * 
 */
public class UnrelatedAttachmentData {
	
	/** Constant for unknown owner-type of the attachment*/
	public static final String UNKNOWN_TYPE = "unknown";

	private String attachmentType;
	private String displayName;
	private String fileName;
	/**
	 * Boxed so that null can mean the modification time is unknown.
	 */
	private Long lastModified;
	private long size;
	
	/**
	 * Information for attachments that are not related to tickets anymore and can or should be deleted
	 * 
	 * @param attachmentType attachmentType cannot be null
	 * @param displayName can be null
	 * @param fileName cannot be null
	 * @param lastModified can be null
	 * @param size must be a positive value or 0
	 */
	public UnrelatedAttachmentData(String attachmentType, String displayName, String fileName, Long lastModified, long size) {
		// The type and file name are required. The display name may be null, in which case the
		// preview falls back to a label built from the type.
		if (attachmentType == null) {
			throw new IllegalArgumentException("attachmentType must not be null");
		}
		if (fileName == null) {
			throw new IllegalArgumentException("fileName must not be null");
		}
		this.displayName = displayName;
		this.attachmentType = attachmentType;
		this.fileName = fileName;
		this.lastModified = lastModified;
		this.size = size;
	}
	
	/**
	 * file size in byte
	 * @return file size in byte
	 */
	public long getSize() {
		return size;
	}
	
	/**
	 * owner-type of the attachment.
	 * @return owner-type of the attachment. Should never return null, but the UNKNOWN_TYPE instead
	 */
	public String getAttachmentType() {
		// Never null, because the constructor rejects null. Callers without an owner type pass
		// UNKNOWN_TYPE.
		return attachmentType;
	}

	/**
	 * file name of the attachment
	 * @return never null
	 */
	public String getFileName() {
		return fileName;
	}

	/**
	 * last modified date of the file when the file information is known. if not a null will returned
	 * @return last modified date of the file if known, else {@code null}
	 */
	public Long getLastModified() {
		return lastModified;
	}

	
	/**
	 * The name to display in the DataCare Attachement Preview
	 * @return the name to display in the DataCare Attachement Preview
	 */
	public String getAttachmentTypeDisplayName() {
		return displayName;
	}
}
