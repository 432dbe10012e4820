/*
 * Value object for one user group row, holding the name and the deleted mark. Equality and hash
 * cover the ID, name and deleted flag together.
 */
package com.inet.helpdesk.core.ticketmanager.fields.usergroup;

import java.util.Objects;

import com.inet.annotations.JsonData;
import com.inet.helpdesk.core.ticketmanager.fields.Deletable;
import com.inet.helpdesk.core.ticketmanager.fields.FieldVO;

/**
 * A user group (a row of tblBenutzerGruppe)
 */
@JsonData
public class UserGroupVO extends FieldVO implements Deletable
{
    /**
     * The field names stay as the table's column names because the column values are mapped onto
     * the fields. Renaming them breaks that mapping.
     */
    private String  GroupName;

    private boolean geloescht;

    /**
     * No-argument constructor for instances built from rows or JSON.
     */
    private UserGroupVO()
    {
    }

    /**
     * @param id the ID
     * @param name the name
     * @param deleted whether the group is marked as deleted
     */
    public UserGroupVO( int id, String name, boolean deleted )
    {
        super( id );
        this.GroupName = name;
        this.geloescht = deleted;
    }

    @Override
    public String getDisplayValue()
    {
        return GroupName;
    }

    @Override
    public boolean isDeleted()
    {
        return geloescht;
    }

    @Override
    public int hashCode()
    {
        return Objects.hash( Integer.valueOf( getId() ), GroupName, Boolean.valueOf( geloescht ) );
    }

    @Override
    public boolean equals( Object obj )
    {
        if( this == obj )
        {
            return true;
        }
        if( !(obj instanceof UserGroupVO) )
        {
            return false;
        }
        UserGroupVO other = (UserGroupVO)obj;
        // The same ID with a different name or deleted flag is not equal, so a renamed group
        // differs from its old copy.
        return getId() == other.getId() && geloescht == other.geloescht && Objects.equals( GroupName, other.GroupName );
    }
}
