/*
 * Presents a helpdesk User through the read-only UserReadOnly view, reading the wrapped object on
 * every call instead of copying values. All getters route through the private getValue(Field)
 * switch. That switch maps each supported Field to a User accessor, returns null for the rest, and
 * builds the display name from first and last names. The user-name, display-name and user-ID
 * getters throw NullPointerException when their value is missing rather than returning null.
 */
package com.inet.helpdesk.data;

import com.inet.helpdesk.shared.model.Field;
import com.inet.helpdesk.shared.model.user.UserReadOnly;

import javax.annotation.Nonnull;

import srv.controller.ticket.attributes.AuftragsAttribut;
import srv.controller.ticket.attributes.User;

/**
 * Adapts the {@link User} to {@link UserReadOnly}
 */
public class UserModelAdapter implements UserReadOnly
{

    /**
     * Never null; the constructor rejects null.
     */
    private final User hdUser;

    /**
     * Constructor
     *
     * @param hdUser the user to adapt, must not be null
     */
    public UserModelAdapter( User hdUser )
    {
        if( hdUser == null )
        {
            throw new IllegalArgumentException( "hdUser must not be null" );
        }
        this.hdUser = hdUser;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Nonnull
    public String getUserName()
    {
        // Throws instead of returning null to keep the @Nonnull contract.
        Object value = getValue( Field.USERDATA_USERNAME, String.class );
        if( value != null )
        {
            return value.toString();
        }
        throw new NullPointerException( "UserName is null" );
    }

    /**
     * get the configured display name of the user
     */
    @Nonnull
    @Override
    public String getDisplayName()
    {
        Object value = getValue( Field.USERDATA_DISPLAYNAME, String.class );
        if( value != null )
        {
            return value.toString();
        }
        throw new NullPointerException( "DisplayName is null" );
    }

    /**
     * get the ID of the user
     */
    @Override
    public int getUserID()
    {
        // Unboxes the switch result; a missing ID throws instead of defaulting to 0.
        Object value = getValue( Field.USERDATA_USERID, Integer.class );
        if( value != null )
        {
            return (Integer)value;
        }
        throw new NullPointerException( "UserID is null" );
    }

    /**
     * get a field value
     *
     * NOTE: overloaded method for fast get instead of #getValue
     *
     * @param field the field
     * @param dataClass ignored
     *
     * @return the value or null if not available
     */
    @Override
    public <T> T getValue( Field field, Class<T> dataClass )
    {
        // The cast is unchecked, so a dataClass that does not match the field is not detected here
        // and fails only where the caller uses the value.
        return (T)getValue( field );
    }

    private Object getValue( Field field )
    {
        switch( field )
        {
            case USERDATA_USERID:
                return hdUser.getUsrID();
            case USERDATA_USERNAME:
                return hdUser.getUsername();
            case USERDATA_FIRSTNAME:
                return hdUser.getVorname();
            case USERDATA_LASTNAME:
                return hdUser.getNachname();
            case USERDATA_COMPUTERNAME:
                return hdUser.getComputername();
            case USERDATA_LANGUAGE:
                return hdUser.getSprache();
            case USERDATA_DISPLAYNAME:
                return createDisplayName();
            case USERDATA_EMAIL:
                // An empty address array is reported as null, so callers see the same result for
                // "none" and "unset".
                String[] allEmailAddresses = hdUser.getAllEmailAddresses();
                if( allEmailAddresses != null && allEmailAddresses.length > 0 )
                {
                    return allEmailAddresses;
                }
                return null;
            case USERDATA_LOCATION:
                // Location and group fields return the attribute's key or display value, or null
                // when the user has no such attribute.
                AuftragsAttribut gebaeude = hdUser.getGebaeude();
                if( gebaeude != null )
                    return gebaeude.getKey();
                else
                    return null;
            case USERDATA_LOCATION_DISPLAYNAME:
                AuftragsAttribut geb = hdUser.getGebaeude();
                if( geb != null )
                    return geb.getDisplayValue();
                else
                    return null;
            case USERDATA_GROUP:
                AuftragsAttribut benutzergruppe = hdUser.getBenutzergruppe();
                if( benutzergruppe != null )
                    return benutzergruppe.getKey();
                else
                    return null;
            case USERDATA_GROUP_DISPLAYNAME:
                AuftragsAttribut bgr = hdUser.getBenutzergruppe();
                if( bgr != null )
                    return bgr.getDisplayValue();
                else
                    return null;
            // Any Field not listed above yields null.
            default:
                return null;
        }
    }

    /**
     * creates the display name (firstname + lastname)
     **/
    private String createDisplayName()
    {
        String firstName = getValue( Field.USERDATA_FIRSTNAME, String.class );
        String lastName = getValue( Field.USERDATA_LASTNAME, String.class );
        // "Ann" and "Lee" give "Ann Lee"; an empty or null first name with "Lee" gives "Lee"; a
        // null last name falls through to the user name.
        if( firstName != null && lastName != null && firstName.length() > 0 && lastName.length() > 0 )
        {
            return firstName + " " + lastName;
        }
        else if( lastName != null && lastName.trim().length() > 0 )
        {
            return lastName;
        }
        else
        {
            // Can throw NullPointerException when the user name is also missing, which
            // getDisplayName then passes on.
            return getUserName();
        }
    }

}
