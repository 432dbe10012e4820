/*
 * Sets one user's group from two positional parameters: setObject or setInt store the group at
 * index 1 and the user at index 2, then execute, which needs both set first, looks up the user and
 * writes the group into that user's data.
 */
package srv.commands;

import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.jj.srv.JavaCommand;
import com.inet.usersandgroups.api.user.MutableUserData;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import java.sql.SQLException;

/**
 * Command with two parameters, a group ID and a user ID: the user's group field is set to that group (0 is the
 * standard group, so this also takes a user out of a group).
 */
public class BGAddUserCommand extends JavaCommand {

    private Integer groupID;

    private Integer userID;

    @Override
    public void setObject( int parameterIndex, Object x ) throws SQLException {
        if( parameterIndex < 1 || parameterIndex > 2 ) {
            throw new SQLException( "Parameter index out of range: " + parameterIndex + " (Number of parameters is 2)." );
        }
        // Any Number is truncated to an int, so 2.9 stores 2; null clears the parameter, and a
        // non-Number value throws ClassCastException.
        Integer value = x == null ? null : Integer.valueOf( ((Number)x).intValue() );
        if( parameterIndex == 1 ) {
            groupID = value;
        } else {
            userID = value;
        }
    }

    @Override
    public void setInt( int parameterIndex, int x ) throws SQLException {
        setObject( parameterIndex, Integer.valueOf( x ) );
    }

    @Override
    public boolean execute() throws SQLException {
        // When both are missing, the message names parameter 1.
        if( groupID == null || userID == null ) {
            throw new SQLException( "No value specified for parameter " + (groupID == null ? 1 : 2) );
        }
        UserAccount account = HDUsersAndGroups.getUserAccount( userID.intValue() );
        if( account == null ) {
            throw new SQLException( "No user with ID " + userID );
        }
        MutableUserData userData = new MutableUserData();
        // Only the group field goes into the change set.
        userData.put( HDUsersAndGroups.FIELD_GROUP_ID, groupID );
        UserManager.getInstance().updateUserData( account.getID(), userData );
        return false;
    }
}
