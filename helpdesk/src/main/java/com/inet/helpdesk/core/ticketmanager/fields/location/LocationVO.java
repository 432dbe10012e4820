package com.inet.helpdesk.core.ticketmanager.fields.location;

import com.inet.annotations.JsonData;
import com.inet.helpdesk.core.ticketmanager.fields.Deletable;
import com.inet.helpdesk.core.ticketmanager.fields.FieldVO;

import java.text.Collator;
import java.util.Objects;

/**
 * Value object for one location. Equality covers every field, but ordering uses only the display
 * name, so two unequal locations with the same name compare as 0.
 */
@JsonData
public class LocationVO extends FieldVO implements Deletable, Comparable<LocationVO> {

    private String GebBezeichnung;
    private String Kommentar;
    private String Adresse;
    private String Werte;
    private int SLA_PriID;
    private boolean geloescht;

    private LocationVO() {
    }

    /**
     * CTOR
     * @param id db id
     * @param name display name
     * @param comment comment
     * @param address address
     * @param values values
     * @param SLA_PriID SLA priority id
     * @param deleted true if deleted
     */
    public LocationVO(int id, String name, String comment, String address, String values, int SLA_PriID, boolean deleted) {
        super(id);
        this.GebBezeichnung = name;
        this.Kommentar = comment;
        this.Adresse = address;
        this.Werte = values;
        this.SLA_PriID = SLA_PriID;
        this.geloescht = deleted;
    }

    @Override
    public String getDisplayValue()
    {
        return GebBezeichnung;
    }

    public String getComment()
    {
        return Kommentar;
    }

    public String getAddress()
    {
        return Adresse;
    }

    public String getValues()
    {
        return Werte;
    }

    public int getSLA_PriID()
    {
        return SLA_PriID;
    }

    @Override
    public boolean isDeleted()
    {
        return geloescht;
    }

    @Override
    public boolean equals(Object obj)
    {
        if(!(obj instanceof LocationVO)) return false;
        LocationVO other = (LocationVO)obj;
        return getId() == other.getId()
                && SLA_PriID == other.SLA_PriID
                && geloescht == other.geloescht
                && Objects.equals(GebBezeichnung, other.GebBezeichnung)
                && Objects.equals(Kommentar, other.Kommentar)
                && Objects.equals(Adresse, other.Adresse)
                && Objects.equals(Werte, other.Werte);
    }

    @Override
    public int hashCode()
    {
        final int prime = 31;
        // Starts from the FieldVO hash and mixes in every field that equals compares. 1231 and
        // 1237 are the values Boolean.hashCode uses.
        int result = super.hashCode();
        result = prime * result + (Adresse == null ? 0 : Adresse.hashCode());
        result = prime * result + (GebBezeichnung == null ? 0 : GebBezeichnung.hashCode());
        result = prime * result + (Kommentar == null ? 0 : Kommentar.hashCode());
        result = prime * result + SLA_PriID;
        result = prime * result + (Werte == null ? 0 : Werte.hashCode());
        result = prime * result + (geloescht ? 1231 : 1237);
        return result;
    }

    @Override
    public int compareTo(LocationVO o)
    {
        // A null location is rejected here, although compareLocationNames accepts null names.
        if(o == null) throw new NullPointerException("Cannot compare to null");
        String v1 = getDisplayValue();
        String v2 = o.getDisplayValue();
        return compareLocationNames(v1, v2);
    }

    /**
     * Returns the sort order for two locations.
     * @param v1 the first location name
     * @param v2 the second location name
     * @return a negative value, zero or a positive value if the first location name sorts before, equal to or after the second one.
     */
    public static int compareLocationNames(String v1, String v2)
    {
        // Null names are compared as the empty string.
        if(v1 == null) v1 = "";
        if(v2 == null) v2 = "";
        // A new collator for the default locale is made on every call.
        Collator collator = Collator.getInstance();
        // SECONDARY strength ignores case but not accents: "berlin" against "Berlin" gives 0,
        // "Koln" against "Köln" does not.
        collator.setStrength(Collator.SECONDARY);
        // Canonical decomposition makes a precomposed "ö" equal to "o" followed by a combining
        // diaeresis.
        collator.setDecomposition(Collator.CANONICAL_DECOMPOSITION);

        return collator.compare(v1, v2);
    }


}
