/*
 * Value object for one vendor record: the id goes to FieldVO, Name is the display value, and
 * geloescht backs isDeleted from Deletable. The six string fields and the flag are set only by the
 * public constructor and read through plain getters. equals and hashCode both cover all seven
 * fields plus the FieldVO part, so adding a field means updating both.
 */
package com.inet.helpdesk.plugins.inventory.server.api.model.field.vendor;

import com.inet.annotations.JsonData;
import com.inet.helpdesk.core.ticketmanager.fields.Deletable;
import com.inet.helpdesk.core.ticketmanager.fields.FieldVO;

/**
 *
 * Value object for vendors
 *
 */
@JsonData
public class AssetVendor extends FieldVO implements Deletable {
    /**
     * Name doubles as the display value; the other strings are only handed out through their
     * getters.
     */
    private String Name;
    private String Telefon;
    private String EMail;
    private String Fax;
    private String Adresse;
    private String RMA;
    private boolean geloescht;

    /**
     * Leaves all strings null and geloescht false; being private, it cannot be called from outside
     * the class, so callers there must use the full constructor.
     */
    private AssetVendor() {
    }


    /**
     * Values are stored as passed without checks, so any string may be null, name included; a null
     * name makes getDisplayValue return null.
     */
    public AssetVendor(int id, String name, String telefon, String eMail, String fax, String adresse, String rMA, boolean geloescht) {
        super(id);
        this.Name = name;
        this.Telefon = telefon;
        this.EMail = eMail;
        this.Fax = fax;
        this.Adresse = adresse;
        this.RMA = rMA;
        this.geloescht = geloescht;
    }

    @Override
    public boolean isDeleted() {
        return geloescht;
    }

    @Override
    public String getDisplayValue() {
        return Name;
    }

    /**
     * @return the name
     */
    public String getName() {
        return Name;
    }

    /**
     * @return the telefon
     */
    public String getTelefon() {
        return Telefon;
    }

    /**
     * @return the eMail
     */
    public String getEMail() {
        return EMail;
    }

    /**
     * @return the fax
     */
    public String getFax() {
        return Fax;
    }

    /**
     * @return the adresse
     */
    public String getAdresse() {
        return Adresse;
    }

    /**
     * @return the rMA
     */
    public String getRMA() {
        return RMA;
    }

    /* (non-Javadoc)
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        // Starts from the FieldVO hash and folds each field in as 31 * result + hash, with null as
        // 0; two vendors that differ only in geloescht end 6 apart, 1237 against 1231.
        int result = super.hashCode();
        result = prime * result + ((Adresse == null) ? 0 : Adresse.hashCode());
        result = prime * result + ((EMail == null) ? 0 : EMail.hashCode());
        result = prime * result + ((Fax == null) ? 0 : Fax.hashCode());
        result = prime * result + ((Name == null) ? 0 : Name.hashCode());
        result = prime * result + ((RMA == null) ? 0 : RMA.hashCode());
        result = prime * result + ((Telefon == null) ? 0 : Telefon.hashCode());
        result = prime * result + (geloescht ? 1231 : 1237);
        return result;
    }

    /* (non-Javadoc)
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        // The superclass comparison runs before the class check, so the cast below happens only
        // for the same runtime class; each string must then be equal or both null, in the same
        // field order as hashCode.
        if (!super.equals(obj))
            return false;
        if (getClass() != obj.getClass())
            return false;
        AssetVendor other = (AssetVendor) obj;
        if (Adresse == null) {
            if (other.Adresse != null)
                return false;
        } else if (!Adresse.equals(other.Adresse))
            return false;
        if (EMail == null) {
            if (other.EMail != null)
                return false;
        } else if (!EMail.equals(other.EMail))
            return false;
        if (Fax == null) {
            if (other.Fax != null)
                return false;
        } else if (!Fax.equals(other.Fax))
            return false;
        if (Name == null) {
            if (other.Name != null)
                return false;
        } else if (!Name.equals(other.Name))
            return false;
        if (RMA == null) {
            if (other.RMA != null)
                return false;
        } else if (!RMA.equals(other.RMA))
            return false;
        if (Telefon == null) {
            if (other.Telefon != null)
                return false;
        } else if (!Telefon.equals(other.Telefon))
            return false;
        if (geloescht != other.geloescht)
            return false;
        return true;
    }
}
