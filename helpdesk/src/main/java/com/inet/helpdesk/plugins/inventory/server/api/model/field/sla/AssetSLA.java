/*
 * Value object for one SLA entry: the id goes to FieldVO, Bezeichnung is the display value, and
 * geloescht backs isDeleted from Deletable. Values are set only by the public constructor and read
 * through getters. equals and hashCode cover the same four fields on top of the FieldVO part.
 */
package com.inet.helpdesk.plugins.inventory.server.api.model.field.sla;

import com.inet.annotations.JsonData;
import com.inet.helpdesk.core.ticketmanager.fields.Deletable;
import com.inet.helpdesk.core.ticketmanager.fields.FieldVO;

/**
 * Value object for SLAs
 */
@JsonData
public class AssetSLA extends FieldVO implements Deletable {
    private String Bezeichnung;
    private String SLA;
    private Integer ResID;
    private boolean geloescht;
    /**
     * Leaves every field at its default, null or false; being private, it cannot be called from
     * outside the class.
     */
    private AssetSLA() {
    }

    /**
     * No null checks are made, so Bezeichnung, sLA and resID may be null, and getDisplayValue then
     * returns null.
     */
    public AssetSLA(int id, String bezeichnung, String sLA, Integer resID, boolean geloescht) {
        super(id);
        Bezeichnung = bezeichnung;
        SLA = sLA;
        ResID = resID;
        this.geloescht = geloescht;
    }

    @Override
    public String getDisplayValue() {
        return Bezeichnung;
    }

    @Override
    public boolean isDeleted() {
        return geloescht;
    }

    /**
     * @return the bezeichnung
     */
    public String getBezeichnung() {
        return Bezeichnung;
    }

    /**
     * @return the sLA
     */
    public String getSLA() {
        return SLA;
    }

    /**
     * @return the resID
     */
    public Integer getResID() {
        return ResID;
    }

    /* (non-Javadoc)
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode()
    {
        final int prime = 31;
        // Each field folds in as 31 * result + hash, with null counting as 0 and the flag as the
        // Boolean hashes 1231 or 1237.
        int result = super.hashCode();
        result = prime * result + ((Bezeichnung == null) ? 0 : Bezeichnung.hashCode());
        result = prime * result + ((ResID == null) ? 0 : ResID.hashCode());
        result = prime * result + ((SLA == null) ? 0 : SLA.hashCode());
        result = prime * result + (geloescht ? 1231 : 1237);
        return result;
    }

    /* (non-Javadoc)
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
            return true;
        // The cast below runs only after the superclass check passes and the runtime classes
        // match; each field must then match, with null equal only to null.
        if (!super.equals(obj))
            return false;
        if (getClass() != obj.getClass())
            return false;
        AssetSLA other = (AssetSLA)obj;
        if (Bezeichnung == null)
        {
            if (other.Bezeichnung != null)
                return false;
        }
        else if (!Bezeichnung.equals(other.Bezeichnung))
            return false;
        if (ResID == null)
        {
            if (other.ResID != null)
                return false;
        }
        else if (!ResID.equals(other.ResID))
            return false;
        if (SLA == null)
        {
            if (other.SLA != null)
                return false;
        }
        else if (!SLA.equals(other.SLA))
            return false;
        if (geloescht != other.geloescht)
            return false;
        return true;
    }
}
