package com.inet.helpdesk.plugins.attachments.server.ticketlist;

import com.inet.annotations.JsonData;

/**
 * A pojo to hold attachment meta data.
 */
@JsonData
public class AttachmentData {

    /**
     * the id of the ticket which owns the attachment
     */
    private Integer ownerId;

    /**
     * the id of the step the attachment belongs to
     */
    private Integer stepId;

    /**
     * additional information to the attachment
     */
    private Integer additionalId;

    /**
     * ID of {@link com.inet.helpdesk.plugins.attachments.shared.AttachmentType}
     */
    private int typeId;

    /**
     * The name of the attachment
     */
    private String fileName;

    /**
     * The mime type, evaluated from the file name extension
     */
    private String mimeType;

    /**
     * the length of the data in bytes
     */
    private long fileLength;

    /**
     * the timestamp of the last modification of the file
     */
    private long lastModified;

    /**
     * true, if this file is an embedded content
     */
    private boolean embedded;

    /**
     * true, if the attachment is a duplicate to another attachment
     */
    private boolean duplicate;

    /**
     * Creates the meta data of an attachment.
     *
     * @param ownerId
     *            the id of the ticket which owns the attachment
     * @param stepId
     *            the id of the step the attachment belongs to
     * @param additionalId
     *            additional information to the attachment
     * @param typeId
     *            ID of {@link com.inet.helpdesk.plugins.attachments.shared.AttachmentType}
     * @param fileName
     *            The name of the attachment
     * @param mimeType
     *            The mime type, evaluated from the file name extension
     * @param fileLength
     *            the length of the data in bytes
     * @param lastModified
     *            the timestamp of the last modification of the file
     * @param embedded true, if this file is an embedded content
     * @param duplicate true, if the attachment is a duplicate to another attachment
     */
    public AttachmentData( Integer ownerId, Integer stepId, Integer additionalId, int typeId,
                           String fileName, String mimeType, long fileLength, long lastModified, boolean embedded, boolean duplicate) {
        // The three ids are boxed and may be null. The loader passes the row's step id through
        // unchanged, so a null step stays null here even though sorting treats it as -1.
        this.ownerId = ownerId;
        this.stepId = stepId;
        this.additionalId = additionalId;
        this.typeId = typeId;
        this.fileName = fileName;
        this.mimeType = mimeType;
        this.fileLength = fileLength;
        this.lastModified = lastModified;
        this.embedded = embedded;
        this.duplicate = duplicate;
    }

    /**
     * Not callable from other classes. An instance made this way has null ids, zero type, length
     * and timestamp, a null name and mime type, and both flags false.
     */
    private AttachmentData() {
    }

    /**
     * @return the id of the step the attachment belongs to
     */
    public Integer getStepId() {
        // May be null. The loader's final sort treats null as -1, so steps 5, null and 3 come out
        // as 5, 3, null.
        return stepId;
    }

    /**
     * @return the timestamp of the last modification of the file
     */
    public long getLastModified() {
        // Second sort key in the loader, descending: within one step, the newest attachment comes
        // first.
        return lastModified;
    }

    /**
     * detect if the attachment is embedded
     *
     * @return true if the attachment is embedded
     */
    public boolean isEmbedded() {
        return embedded;
    }

    /**
     * @return the id of the ticket which owns the attachment
     */
    public Integer getOwnerId() {
        return ownerId;
    }

    /**
     * @return type of the {@link com.inet.helpdesk.plugins.attachments.shared.AttachmentType}
     */
    public int getTypeId() {
        return typeId;
    }

    /**
     * @return the name of the attachment
     */
    public String getFileName() {
        return fileName;
    }

    /**
     * @return additional information to the attachment
     */
    public Integer getAdditionalId() {
        return additionalId;
    }

    /**
     * @return the length of the data in bytes
     */
    public long getFileLength() {
        return fileLength;
    }

    /**
     * @return the mime type, evaluated from the file name extension
     */
    public String getMimeType() {
        // Derived only from the file name, so a file without a known extension gets whatever
        // MimeTypes returns for it.
        return mimeType;
    }

    /**
     * @return true, if the attachment is an duplicate
     */
    public boolean isDuplicate() {
        // Set by the loader for every attachment whose checksum and length match one already seen.
        // Steps are visited from the highest step id down, so the first copy found stays
        // unflagged.
        return duplicate;
    }
}
