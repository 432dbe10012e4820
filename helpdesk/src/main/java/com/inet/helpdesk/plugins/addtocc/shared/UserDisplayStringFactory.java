package com.inet.helpdesk.plugins.addtocc.shared;

import com.inet.helpdesk.shared.model.Field;
import com.inet.helpdesk.shared.model.user.User;

public class UserDisplayStringFactory
{

    /**
     * Generates the user display name
     * 
     * @param userName the user name
     * @param firstName the first name of the user (can be null)
     * @param lastName the last name of the user (can be null)
     * @param email the first user mail address (can be null)
     * @return the user display name
     */
    public static String getDisplayName( String userName, String firstName, String lastName, String email )
    {
        // The full name is used only when both parts are non-empty; a first name alone is never
        // shown and falls through to the last name or user name.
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
            return userName;
        }
    }

    /**
     * Generates the display name of a user
     * 
     * @param s the display String
     * @param user the user
     */
    public static void getDisplayString( StringBuilder s, User user )
    {
        // Builds a ';'-separated list: the separator goes in only after an earlier entry.
        if( s.length() > 0 )
        {
            s.append( ";" );
        }
        String firstName = user.getValue( Field.USERDATA_FIRSTNAME, String.class );
        String lastName = user.getValue( Field.USERDATA_LASTNAME, String.class );
        String[] emails = user.getValue( Field.USERDATA_EMAIL, String[].class );
        // Only the first address is passed on; no address gives an empty string.
        String email = emails != null && emails.length > 0 ? emails[0] : "";
        s.append( UserDisplayStringFactory.getDisplayName( user.getUserName(), firstName, lastName, email ) );
    }
}
