package com.inet.helpdesk.plugins.knowledgebase.api;

import com.inet.annotations.JsonData;

/**
 * A model for an attachment on an knowledge base entry.
 *
 */
@JsonData
public class KnowledgeBaseAttachment implements Cloneable {

    private String type;

    private String name;

    private String serverpath;

    private long lastModified; // long is used to prevent complex conversion to and from json

    private long size; // long is used to prevent complex conversion to and from json

    private int id;

    /**
     * This is the id of the data entry the attachment belongs to, separate from the attachment's
     * own id.
     */
    private int stepId;

    /**
     * The value of this flag is how getAttachments(articleId, embedded) splits an article's
     * attachments into two disjoint groups.
     */
    private boolean embedded;

    /**
     * Only reflection can use this. It leaves the strings null, the numbers 0 and embedded false.
     */
    private KnowledgeBaseAttachment() {
        // only for JSON mapper
    }

    /**
     * Create a new attachment object.
     *
     * @param type the type of the attachment
     * @param id the id of the attachment
     * @param stepId the id of the data entry where the attachment belogs to
     * @param name the name of the attachment excluding extension
     * @param serverpath the path of the attachment saved on the server
     * @param lastModified the last modification date of the attachment
     * @param size the size of the attachment
     * @param embedded <code>true</code> when the attachment is an embedded attachment
     * @see #getType()
     */
    public KnowledgeBaseAttachment( String type, int id, int stepId, String name, String serverpath, long lastModified, long size, boolean embedded ) {
        // The parameter order (type, id, stepId, name, ...) differs from the field order, so
        // swapping the two int arguments compiles without error.
        this.type = type;
        this.id = id;
        this.stepId = stepId;
        this.name = name;
        this.serverpath = serverpath;
        this.lastModified = lastModified;
        this.size = size;
        this.embedded = embedded;
    }

    /**
     * Id of the attachment.
     *
     * @return the id
     */
    public int getId() {
        return id;
    }

    /**
     * @return the stepId
     */
    public int getStepId() {
        return stepId;
    }

    /**
     * @return the lastModified
     */
    public long getLastModified() {
        return lastModified;
    }

    /**
     * @return the name
     */
    public String getName() {
        return name;
    }

    /**
     * @return the serverpath
     */
    public String getServerpath() {
        return serverpath;
    }

    /**
     * @return the size
     */
    public long getSize() {
        return size;
    }

    /**
     * @return the type
     */
    public String getType() {
        return type;
    }

    /**
     * @return <code>true</code> when the attachment is an embedded attachment
     */
    public boolean isEmbedded() {
        return embedded;
    }

}
