/*
 * Value object for one priority entry, serializable as JSON data: display name, escalation
 * timeout, deadline, optional image name and deleted flag. The image name is the only field with a
 * setter. PriorityManager reads it to find the icon and generates one when it is empty. equals and
 * hashCode cover the id and every field, so changing the image name changes both.
 */
package com.inet.helpdesk.core.ticketmanager.fields.priority;

import com.inet.annotations.JsonData;
import com.inet.helpdesk.core.ticketmanager.fields.Deletable;
import com.inet.helpdesk.core.ticketmanager.fields.FieldVO;

import java.util.Objects;

@JsonData
public class PriorityVO extends FieldVO implements Deletable {

    private String PriBezeichnung;
    private double EskaZeit;
    private double DeadLine;
    private String PriImage;
    private boolean geloescht;

    /**
     * Private no-argument constructor that leaves every field at its default value.
     */
    private PriorityVO() {
    }

    /**
     * CTOR
     * @param id database id
     * @param name display name
     * @param escalationTimeout escalation timeout
     * @param deadline deadline
     * @param imageName image name
     */
    public PriorityVO(int id, String name, double escalationTimeout, double deadline, String imageName)
    {
        super(id);
        this.PriBezeichnung = name;
        // This constructor always creates an entry that is not deleted.
        this.geloescht = false;
        this.EskaZeit = escalationTimeout;
        this.DeadLine = deadline;
        this.PriImage = imageName;
    }

    /**
     * CTOR
     * @param id database id
     * @param name display name
     * @param escalationTimeout escalation timeout
     * @param deadline deadline
     * @param imageName image name
     * @param deleted is deleted
     */
    public PriorityVO(int id, String name, double escalationTimeout, double deadline, String imageName, boolean deleted)
    {
        super(id);
        this.PriBezeichnung = name;
        this.EskaZeit = escalationTimeout;
        this.DeadLine = deadline;
        this.PriImage = imageName;
        this.geloescht = deleted;
    }

    /**
     * CTOR
     * @param id database id
     * @param name display name
     */
    public PriorityVO(int id, String name) {
        // The short form sets timeout and deadline to 0.0 and no image name, so PriorityManager
        // will generate the icon for such an entry.
        this(id, name, 0.0, 0.0, null);
    }

    @Override
    public String getDisplayValue()
    {
        return PriBezeichnung;
    }

    public double getEscalationTimeout()
    {
        return EskaZeit;
    }

    public double getDeadline()
    {
        return DeadLine;
    }

    public String getImageName()
    {
        return PriImage;
    }

    /**
     * Changing the image name alters equals and hashCode, so do not change it while the object
     * sits in a hash-based set or as a map key.
     */
    public void setImageName(String PriImage)
    {
        this.PriImage = PriImage;
    }

    @Override
    public boolean isDeleted()
    {
        return geloescht;
    }

    @Override
    public boolean equals(Object obj)
    {
        if(!(obj instanceof PriorityVO)) return false;
        PriorityVO other = (PriorityVO)obj;
        // Equality needs the same id plus identical values in every field; name and image name
        // also match when both are null.
        return getId() == other.getId()
                && EskaZeit == other.EskaZeit
                && DeadLine == other.DeadLine
                && geloescht == other.geloescht
                && Objects.equals(PriBezeichnung, other.PriBezeichnung)
                && Objects.equals(PriImage, other.PriImage);
    }

    @Override
    public int hashCode()
    {
        final int prime = 31;
        // The hash starts from FieldVO's hash and then folds in each field. Doubles are split into
        // high and low 32 bits and XORed, as Double.hashCode does. Booleans use 1231/1237, as
        // Boolean.hashCode does.
        int result = super.hashCode();
        long temp;
        temp = Double.doubleToLongBits(DeadLine);
        result = prime * result + (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(EskaZeit);
        result = prime * result + (int) (temp ^ (temp >>> 32));
        result = prime * result + (PriBezeichnung == null ? 0 : PriBezeichnung.hashCode());
        result = prime * result + (PriImage == null ? 0 : PriImage.hashCode());
        result = prime * result + (geloescht ? 1231 : 1237);
        return result;
    }

}
