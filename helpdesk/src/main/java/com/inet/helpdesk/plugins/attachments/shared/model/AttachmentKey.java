package com.inet.helpdesk.plugins.attachments.shared.model;

import java.util.Objects;

import com.inet.helpdesk.plugins.attachments.shared.AttachmentOwnerType;

/**
 * Identifies an attachment: the type of its owner, the owner, the step, an additional id and the file name.
 */
public class AttachmentKey {

    private final AttachmentOwnerType type;
    private final Integer             ownerId;
    private final Integer             stepId;
    private final Integer             additionalId;
    private final String              fileName;

    /**
     * Creates a key.
     * @param type the type of the owner
     * @param ownerId the id of the owner, for example the ticket
     * @param stepId the id of the step or -1
     * @param additionalId an additional id or -1
     * @param fileName the file name
     */
    public AttachmentKey( AttachmentOwnerType type, Integer ownerId, Integer stepId, Integer additionalId, String fileName ) {
        this.type = type;
        this.ownerId = ownerId;
        this.stepId = stepId;
        this.additionalId = additionalId;
        this.fileName = fileName;
    }

    /**
     * @return the type of the owner
     */
    public AttachmentOwnerType getType() {
        return type;
    }

    /**
     * @return the id of the owner
     */
    public Integer getOwnerId() {
        return ownerId;
    }

    /**
     * @return the id of the step
     */
    public Integer getStepId() {
        return stepId;
    }

    /**
     * @return the additional id
     */
    public Integer getAdditionalId() {
        return additionalId;
    }

    /**
     * @return the file name
     */
    public String getFileName() {
        return fileName;
    }

    @Override
    public int hashCode() {
        return Objects.hash( type, ownerId, stepId, additionalId, fileName );
    }

    @Override
    public boolean equals( Object obj ) {
        if( this == obj ) {
            return true;
        }
        if( !(obj instanceof AttachmentKey) ) {
            return false;
        }
        AttachmentKey other = (AttachmentKey)obj;
        return Objects.equals( type, other.type ) && Objects.equals( ownerId, other.ownerId ) && Objects.equals( stepId, other.stepId )
                        && Objects.equals( additionalId, other.additionalId ) && Objects.equals( fileName, other.fileName );
    }

    @Override
    public String toString() {
        return "AttachmentKey[" + type + ", " + ownerId + ", " + stepId + ", " + additionalId + ", " + fileName + "]";
    }
}
