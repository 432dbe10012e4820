package com.inet.helpdesk.plugins.setupwizard.migrators.fieldsettings.sqlselect;

import com.inet.annotations.JsonData;

import javax.annotation.Nullable;

/**
 * One setting of a sqlselect (former Freifeld) as saved in the "freifelder" configuration entry.
 */
@JsonData
public class FreifeldSetting
{

    private FreifeldSourceType freifeld;
    private String queryName;
    private FreifeldType freifeldType;
    private String db;

    /**
     * Private no-argument constructor for JSON deserialization; fields not present in the JSON
     * stay null.
     */
    @SuppressWarnings( "unused" ) // needed by json deserialization
    private FreifeldSetting()
    {
    }

    /**
     * Constructor.
     * 
     * @param f Type of freifeld.
     */
    public FreifeldSetting(FreifeldSourceType f)
    {
        // Until changed through the setters, a new setting is Single, with no query name and no
        // database.
        this();
        freifeld = f;
        freifeldType = FreifeldType.Single;
        queryName = null;
        db = null;
    }

    /**
     * Settter.
     * 
     * @param freifeldType The new value for the freifeldType.
     */
    public void setFreifeldType(FreifeldType freifeldType)
    {
        this.freifeldType = freifeldType;
    }

    /**
     * Getter.
     * 
     * @return The freifeldType
     */
    public FreifeldType getFreifeldType()
    {
        return freifeldType;
    }

    /**
     * Setter.
     * 
     * @param queryName The name of the referenced database query.
     */
    public void setQueryName(String queryName)
    {
        this.queryName = queryName;
    }

    /**
     * Getter.
     * 
     * @return name of the referd query
     */
    public String getQueryName()
    {
        return queryName;
    }

    /**
     * Getter.
     * 
     * @return The type of this freifeld
     */
    public FreifeldSourceType getFreifeld()
    {
        return freifeld;
    }

    /**
     * Getter.
     * 
     * @return database name
     */
    public String getDatabase()
    {
        return db;
    }

    /**
     * Setter.
     * 
     * @param db database name
     */
    public void setDatabase(String db)
    {
        this.db = db;
    }

    @Override
    public boolean equals(@Nullable Object o)
    {
        if (this == o)
        {
            return true;
        }
        if (o == null || getClass() != o.getClass())
        {
            return false;
        }

        FreifeldSetting that = (FreifeldSetting)o;

        // Equality compares all four fields and treats two nulls as equal.
        if (db != null ? !db.equals(that.db) : that.db != null)
        {
            return false;
        }
        if (freifeld != that.freifeld)
        {
            return false;
        }
        if (freifeldType != that.freifeldType)
        {
            return false;
        }
        if (queryName != null ? !queryName.equals(that.queryName) : that.queryName != null)
        {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode()
    {
        // Uses the same four fields as equals, with null contributing 0, so equal settings always
        // have equal hash codes.
        int result = freifeld != null ? freifeld.hashCode() : 0;
        result = 31 * result + (queryName != null ? queryName.hashCode() : 0);
        result = 31 * result + (freifeldType != null ? freifeldType.hashCode() : 0);
        result = 31 * result + (db != null ? db.hashCode() : 0);
        return result;
    }
}
