package com.inet.helpdesk.plugins.attachments.shared;

import com.inet.annotations.JsonData;

import javax.annotation.Nonnull;

/**
 * Contains all information that is necessary to filter and identify an
 * attachment by different criteria
 */
@JsonData
public class FilterableAttachmentDescription {
    private AttachmentDescription description;

    private boolean isUnique;
    private boolean isEmbedded;

    /*
     * needed for JSON deserialization
     */
    private FilterableAttachmentDescription() {
    }

    /**
     * Only this constructor enforces a non-null description. JSON deserialization goes through the
     * private constructor, which does not check.
     */
    public FilterableAttachmentDescription( @Nonnull AttachmentDescription description, boolean isUnique, boolean isEmbedded ) {
        if( description == null ) {
            throw new IllegalArgumentException( "attachment description must not be null" );
        }
        this.description = description;
        this.isUnique = isUnique;
        this.isEmbedded = isEmbedded;
    }

    /**
     * Returns the attachment description.
     * 
     * @return the attachment description which basically identifies an
     *         attachment
     */
    public @Nonnull AttachmentDescription getDescription() {
        return description;
    }

    /**
     * Indicates whether no other attachment with this name exists.
     * 
     * @return whether this attachment's name is unique
     */
    public boolean isUnique() {
        return isUnique;
    }

    /**
     * Indicates whether this attachment is embedded/inlined/implicit to a HTML
     * body text or whether it is just an ordinary uploaded file.
     * 
     * @return whether this attachment is used inside of a html text
     */
    public boolean isEmbedded() {
        return isEmbedded;
    }

}
