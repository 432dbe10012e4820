package com.inet.helpdesk.plugins.attachments.server.model;

import com.inet.annotations.JsonData;
import com.inet.helpdesk.plugins.attachments.shared.AttachmentOwnerType;
import com.inet.helpdesk.plugins.attachments.shared.model.AttachmentKey;

/**
 * Class that represents one row in attachments table in DB.
 * Instance of this class contains same data as a row in attachment table.
 */
@JsonData
public class AttachmentRow {

    /**
     * The first five fields are copied from an AttachmentKey, and getAttachmentKey rebuilds the
     * key from them; the rest describe the stored content.
     */
    private AttachmentOwnerType type;
    private Integer ownerId;
    private Integer stepId;
    private Integer additionalId;
    private String checksum;
    private String fileName;
    private long fileLength;
    private boolean isEmbedded;
    private long lastModified;

    /**
     * Constructor for serialization.
     */
    private AttachmentRow()
    {
    }

    /**
     * Constructor for instance of this class.
     * 
     * @param key attachment key of made attachment
     * @param checksum checksum of attachment
     * @param fileLength file length of attachment
     * @param isEmbedded whether attachment is embedded or not
     * @param lastModified last modified of attachment
     * @throws IllegalArgumentException if any value is not valid
     */
    public AttachmentRow(AttachmentKey key, String checksum, long fileLength, boolean isEmbedded, long lastModified)
        throws IllegalArgumentException
    {
        // The key is checked first so the key getters below never run on null. Only this
        // constructor enforces these rules, not the serialization constructor.
        if(key == null) {
            throw new IllegalArgumentException("key must not be null");
        } else if(checksum == null || checksum.isEmpty()) {
            throw new IllegalArgumentException("checksum must not be null or empty");
        } else if(fileLength < 0) {
            throw new IllegalArgumentException("file length must not be negative");
        } else if(lastModified < 0) {
            throw new IllegalArgumentException("last modified value must not be negative");
        }

        // Key parts are copied as given and may be null, which equals, hashCode and
        // equals(AttachmentKey) all allow for.
        type = key.getType();
        ownerId = key.getOwnerId();
        stepId = key.getStepId();
        additionalId = key.getAdditionalId();
        fileName = key.getFileName();

        this.checksum = checksum;
        this.fileLength = fileLength;
        this.isEmbedded = isEmbedded;
        this.lastModified = lastModified;
    }

    /**
     * @return the type of attachment
     */
    public AttachmentOwnerType getType() {
        return type;
    }

    /**
     * @return owner ID of attachment
     */
    public Integer getOwnerId() {
        return ownerId;
    }

    /**
     * @return step ID of attachment
     */
    public Integer getStepId() {
        return stepId;
    }

    /**
     * @return additional ID of attachment
     */
    public Integer getAdditionalId() {
        return additionalId;
    }

    /**
     * @return checksum of attachment
     */
    public String getChecksum() {
        return checksum;
    }

    /**
     * @return filename of attachment
     */
    public String getFileName() {
        return fileName;
    }

    /**
     * @return file length of attachment
     */
    public long getFileLength() {
        return fileLength;
    }

    /**
     * @return whether attachment is embedded or not
     */
    public boolean isEmbedded() {
        return isEmbedded;
    }

    /**
     * @return last modified of attachment
     */
    public long getLastModified() {
        return lastModified;
    }

    /* (non-Javadoc)
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode()
    {
        // Covers all nine fields, the same set equals compares, so equal rows hash alike.
        final int prime = 31;
        int result = 1;
        result = prime * result + ((additionalId == null) ? 0 : additionalId.hashCode());
        result = prime * result + ((checksum == null) ? 0 : checksum.hashCode());
        result = prime * result + (int)(fileLength ^ (fileLength >>> 32));
        result = prime * result + ((fileName == null) ? 0 : fileName.hashCode());
        // 1231 and 1237 are the values Boolean.hashCode uses for true and false.
        result = prime * result + (isEmbedded ? 1231 : 1237);
        result = prime * result + (int)(lastModified ^ (lastModified >>> 32));
        result = prime * result + ((ownerId == null) ? 0 : ownerId.hashCode());
        result = prime * result + ((stepId == null) ? 0 : stepId.hashCode());
        result = prime * result + ((type == null) ? 0 : type.hashCode());
        return result;
    }

    /* (non-Javadoc)
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object obj)
    {
        // Full equality: two rows with the same key but different checksum, length, embedded flag
        // or last modified time are not equal.
        if(this == obj) {
            return true;
        }
        if(obj == null) {
            return false;
        }
        if(getClass() != obj.getClass()) {
            return false;
        }
        AttachmentRow other = (AttachmentRow)obj;
        if(additionalId == null) {
            if(other.additionalId != null) {
                return false;
            }
        } else if(!additionalId.equals(other.additionalId)) {
            return false;
        }
        if(checksum == null) {
            if(other.checksum != null) {
                return false;
            }
        } else if(!checksum.equals(other.checksum)) {
            return false;
        }
        if(fileLength != other.fileLength) {
            return false;
        }
        if(fileName == null) {
            if(other.fileName != null) {
                return false;
            }
        } else if(!fileName.equals(other.fileName)) {
            return false;
        }
        if(isEmbedded != other.isEmbedded) {
            return false;
        }
        if(lastModified != other.lastModified) {
            return false;
        }
        if(ownerId == null) {
            if(other.ownerId != null) {
                return false;
            }
        } else if(!ownerId.equals(other.ownerId)) {
            return false;
        }
        if(stepId == null) {
            if(other.stepId != null) {
                return false;
            }
        } else if(!stepId.equals(other.stepId)) {
            return false;
        }
        if(type != other.type) {
            return false;
        }
        return true;
    }

    /**
     * Equals method to check whether currently instantiated object has same attachment key
     * parameters as delivered one.
     * 
     * @param other an attachment key instance
     * @return whether attachment key parameter of current object are equal
     */
    public boolean equals(AttachmentKey other)
    {
        // This is an overload, not an override of equals(Object). It compares only the five key
        // fields and ignores checksum, length, embedded flag and last modified. A key passed with
        // static type Object goes to equals(Object) and yields false. other must not be null
        // because its getters are called without a check.
        if(additionalId == null) {
            if(other.getAdditionalId() != null) {
                return false;
            }
        } else if(!additionalId.equals(other.getAdditionalId())) {
            return false;
        }
        if(fileName == null) {
            if(other.getFileName() != null) {
                return false;
            }
        } else if(!fileName.equals(other.getFileName())) {
            return false;
        }
        if(ownerId == null) {
            if(other.getOwnerId() != null) {
                return false;
            }
        } else if(!ownerId.equals(other.getOwnerId())) {
            return false;
        }
        if(stepId == null) {
            if(other.getStepId() != null) {
                return false;
            }
        } else if(!stepId.equals(other.getStepId())) {
            return false;
        }
        if(type != other.getType()) {
            return false;
        }
        return true;
    }

    /**
     * Method that collects all needed parameters for attachment key from current instance
     * and returns collected attachment key.
     * 
     * @return attachment key created from current data
     */
    public AttachmentKey getAttachmentKey()
    {
        // Rebuilds the key from the five fields copied in the constructor.
        return new AttachmentKey(type, ownerId, stepId, additionalId, fileName);
    }
}
