/*
 * Value object for a user group holding its display name, SLA priority id, default authorisation
 * resource id and deleted flag. None of these fields has a setter, so they stay fixed after
 * construction. The private no-argument constructor lets reflection-based creation fill the fields
 * directly. Equality and hashing combine these four fields with the base class's own comparison.
 */
package com.inet.helpdesk.core.ticketmanager.fields.usergroup;

import com.inet.annotations.JsonData;
import com.inet.helpdesk.core.ticketmanager.fields.Deletable;
import com.inet.helpdesk.core.ticketmanager.fields.FieldVO;

/**
 * Value object for ticket user group
 *
 */
@JsonData
public class UserClassVO extends FieldVO implements Deletable {

    private String GroupName;

    private boolean geloescht;

    private int SLA_PriID;

    /**
     * Stays 0 when the no-argument constructor is used and nothing else sets the field.
     */
    private int ResID = 0;

    /**
     * @param id value from PrimaryKey
     * @param displayName name of the group
     * @param SLA_PriID sla priority value
     * @param defaultAuthorisationResource default authorisation resource id
     * @param deleted is deleted
     */
    public UserClassVO(int id, String displayName, int SLA_PriID, int defaultAuthorisationResource, boolean deleted) {
        super(id);
        this.GroupName = displayName;
        this.SLA_PriID = SLA_PriID;
        this.ResID = defaultAuthorisationResource;
        this.geloescht = deleted;
    }

    /**
     * private constructor for the reflection
     */
    @SuppressWarnings("unused")
    private UserClassVO() {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getDisplayValue() {
        return GroupName;
    }

    /**
     * @return default authorisation resource id
     */
    public int getDefaultAuthorisationResource() {
        return ResID;
    }

    /**
     * @return sla priority value
     */
    public int getSLAID() {
        return SLA_PriID;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isDeleted() {
        return geloescht;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        // Seeded from the base hash because equals first delegates to the base equals, so equal
        // objects still hash alike.
        int result = super.hashCode();
        result = prime * result + ((GroupName == null) ? 0 : GroupName.hashCode());
        result = prime * result + ResID;
        result = prime * result + SLA_PriID;
        // 1231 and 1237 are the values Boolean.hashCode uses for true and false.
        result = prime * result + (geloescht ? 1231 : 1237);
        return result;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!super.equals(obj)) {
            return false;
        }
        // An exact class match is required, so a subclass instance never equals a UserClassVO even
        // with identical fields.
        if (getClass() != obj.getClass()) {
            return false;
        }
        UserClassVO other = (UserClassVO)obj;
        // Null-safe comparison: two null names count as equal, while a null and a non-null name do
        // not.
        if (GroupName == null) {
            if (other.GroupName != null) {
                return false;
            }
        } else if (!GroupName.equals(other.GroupName)) {
            return false;
        }
        if (ResID != other.ResID) {
            return false;
        }
        if (SLA_PriID != other.SLA_PriID) {
            return false;
        }
        if (geloescht != other.geloescht) {
            return false;
        }
        return true;
    }
}
