/*
 * Keeps a registry of attachment kinds, each pairing a numeric id with the REST sub-context string
 * used to reach its attachments. Every instance built through the public constructor puts itself
 * into one shared static map, so the predefined constants fill it during class initialization. The
 * static lookups search that map, and equality and hashing compare both fields.
 */
package com.inet.helpdesk.plugins.attachments.shared;

import com.inet.annotations.InternalApi;
import com.inet.annotations.JsonData;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * Provides information for linking attachments with objects.
 *
 */
@JsonData
@InternalApi
public class AttachmentType {

    /**
     * Declared before the constants so it already exists when their constructors register into it.
     */
    private static final Map<Integer, AttachmentType> types = new HashMap<>();

    /**
     * Static initializers run in text order, so moving these above the map would make the
     * constructor put into a null map.
     */
    public static AttachmentType TicketAttachment = new AttachmentType( 1, "ticket" );
    public static AttachmentType DeviceAttachment = new AttachmentType( 2, "device" );
    public static AttachmentType UserAttachment = new AttachmentType( 3, "user" );
    public static AttachmentType AutoTextAttachment = new AttachmentType( 4, "autoText" );
    // Attachments stored in a temporary location
    public static AttachmentType Temp = new AttachmentType( 5, "temp" );

    private int id;
    private String attachmentSubContext;

    private AttachmentType() {
        // no-arg constructor for deserialization; does not register the type
    }

    /**
     * Creates a type and registers it by its id.
     *
     * @param id numeric id.
     * @param attachmentSubContext subcontext of the REST interface of attachments to access attachments of that type with
     */
    public AttachmentType( int id, String attachmentSubContext ) {
        this.id = id;
        this.attachmentSubContext = attachmentSubContext;
        // Registration is keyed only by id, so a later type with an existing id replaces the
        // earlier entry.
        types.put(id, this);
    }

    public int getId() {
        return id;
    }

    public String getAttachmentSubContext() {
        return attachmentSubContext;
    }

    public String getDisplayName() {
        return null;
    }

    /**
     * For example, id 2 yields DeviceAttachment, while an unregistered id such as 9 throws instead
     * of returning null.
     */
    public static AttachmentType getTypeForId(int id) {
        AttachmentType attachmentType = types.get(id);

        if (attachmentType != null) {
            return attachmentType;
        }

        throw new IllegalArgumentException("There is no type for given id="+id);
    }

    /**
     * HashMap.values() is a live view backed by the registry, so types registered later show up in
     * it too.
     */
    public static Collection<AttachmentType> values() {
        return types.values();
    }

    /**
     * Linear, case-sensitive scan; a null argument matches no type and ends in the exception
     * below.
     */
    public static AttachmentType getTypeForSubContext(String attachmentSubContext) {
        for (AttachmentType type : values()) {
            if (type.getAttachmentSubContext().equals(attachmentSubContext)) {
                return type;
            }
        }

        throw new IllegalArgumentException("There is no type for given attachmentSubContext="+attachmentSubContext);
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Mixes the same two fields that equals compares, so equal types always share a hash code.
        result = prime * result + ((attachmentSubContext == null) ? 0 : attachmentSubContext.hashCode());
        result = prime * result + id;
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        AttachmentType other = (AttachmentType) obj;
        // Two null sub-contexts count as equal here, matching the zero hash contribution above.
        if (attachmentSubContext == null) {
            if (other.attachmentSubContext != null) {
                return false;
            }
        } else if (!attachmentSubContext.equals(other.attachmentSubContext)) {
            return false;
        }

        if (id != other.id) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return "AttachmentType [id=" + id + ", attachmentSubContext=" + attachmentSubContext + "]";
    }
}
