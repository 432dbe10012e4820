package com.inet.helpdesk.core.ticketmanager.fields.status;

import com.inet.annotations.JsonData;
import com.inet.helpdesk.core.ticketmanager.fields.Deletable;
import com.inet.helpdesk.core.ticketmanager.fields.FieldVO;

import java.util.Objects;

/**
 * Value object for ticket status
 *
 */
@JsonData
public class StatusVO extends FieldVO implements Deletable {

    private String StatusBezeichnung;

    private String StaImage;

    private boolean geloescht;

    private boolean intern;

    /**
     * private constructor for the reflection
     */
    private StatusVO() {
    }

    /**
     * @param id value from PrimaryKey
     * @param name of the status
     * @param imageName name of the image
     * @param deleted is deleted
     * @param internal is internal
     */
    public StatusVO(int id, String name, String imageName, boolean deleted, boolean internal) {
        super(id);
        this.StatusBezeichnung = name;
        this.StaImage = imageName;
        this.geloescht = deleted;
        this.intern = internal;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getDisplayValue() {
        return StatusBezeichnung;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isDeleted() {
        return geloescht;
    }

    /**
     * @return true if status is internal
     */
    public boolean isInternal() {
        return intern;
    }

    /**
     * @return image name
     */
    public String getImageName() {
        return StaImage;
    }

    /**
     * set image name
     *
     * @param imageName image name
     */
    public void setImageName(String imageName) {
        // This changes hashCode and equals, so an instance must not be mutated while it sits in a
        // hash-based collection.
        this.StaImage = imageName;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = super.hashCode();
        result = prime * result + ((StaImage == null) ? 0 : StaImage.hashCode());
        result = prime * result + ((StatusBezeichnung == null) ? 0 : StatusBezeichnung.hashCode());
        // 1231 and 1237 are the values Boolean.hashCode uses for true and false.
        result = prime * result + (geloescht ? 1231 : 1237);
        result = prime * result + (intern ? 1231 : 1237);
        return result;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals(Object obj) {
        // instanceof rejects null and accepts subclasses. Unlike the user class equals, there is
        // no exact class check here.
        if (!(obj instanceof StatusVO)) {
            return false;
        }
        StatusVO other = (StatusVO)obj;
        // Two statuses are equal only when id, both flags, name and image all match.
        // Objects.equals treats two null names or two null images as equal.
        if (this.getId() == other.getId()
            && this.geloescht == other.geloescht
            && this.intern == other.intern
            && Objects.equals(this.StatusBezeichnung, other.StatusBezeichnung)
            && Objects.equals(this.StaImage, other.StaImage)) {
            return true;
        }
        return false;
    }
}
