package com.inet.helpdesk.plugins.addtocc.client;

import com.inet.helpdesk.core.model.User;
import com.inet.helpdesk.core.provider.HelpdeskDataProvider;
import com.inet.helpdesk.plugins.addtocc.shared.AddRecipientFieldValueModel;
import com.inet.helpdesk.plugins.addtocc.shared.UserDisplayStringFactory;

/**
 * Util to display usernames from {@link AddRecipientFieldValueModel}
 */
public class ModelDisplayer
{

    /**
     * Appends one user's display name followed by the ";" separator.
     */
    private static void getDisplayString( StringBuilder result, User user )
    {
        result.append( UserDisplayStringFactory.getDisplayName( user.getUsername(), user.getFirstname(),
                                                                user.getSurname(), user.getEmail() ) );
        result.append( ";" );
    }

    /**
     * Get display string from model and users data provider
     * 
     * @param model - the model
     * @param provider - which know users
     * @return username model string
     */
    static String getDisplayStringWith( AddRecipientFieldValueModel model, HelpdeskDataProvider provider )
    {
        int[] userIds = model.getUserIds();
        StringBuilder result = new StringBuilder();

        // Ids with no user are skipped silently, e.g. ids [3, 7] with only 7 known give just that
        // user's name and no stray separator.
        for( int userId : userIds )
        {
            User user = provider.getUser( userId );
            if( user != null )
            {
                getDisplayString( result, user );
            }
        }

        // Drops the trailing separator; with no known users the result is "".
        if( result.length() > 0 )
            result.setLength( result.length() - 1 );

        return result.toString();
    }

}
