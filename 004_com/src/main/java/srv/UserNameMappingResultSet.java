package srv;

import java.sql.ResultSet;
import java.sql.SQLException;

import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.usersandgroups.api.user.UserAccount;

/**
 * A result set whose user column, which holds the id of a user (tblUser.UsrID), reads as the user's name: the
 * name of the user account, as the column held the login name in earlier versions. All else comes from the wrapped
 * result set.
 */
public class UserNameMappingResultSet extends DelegatingResultSet {

    private final String    userColumn;

    /**
     * @param rs the result set to wrap
     * @param userColumn the name of the column with the user id
     */
    public UserNameMappingResultSet( ResultSet rs, String userColumn ) {
        super( rs );
        this.userColumn = userColumn;
    }

    /**
     * @param usrId the value of the user column
     * @return the name of the user account with that id, or the value itself if there is none
     */
    private static Object userName( Object usrId ) {
        if( usrId == null ) {
            return null;
        }
        try {
            UserAccount account = HDUsersAndGroups.getUserAccount( Integer.parseInt( usrId.toString().trim() ) );
            return account != null ? account.getDisplayName() : usrId;
        } catch( NumberFormatException e ) {
            return usrId;
        }
    }

    private boolean isUserColumn( int columnIndex ) throws SQLException {
        return userColumn.equalsIgnoreCase( rs.getMetaData().getColumnLabel( columnIndex ) );
    }

    @Override
    public String getString( int columnIndex ) throws SQLException {
        if( isUserColumn( columnIndex ) ) {
            Object name = userName( rs.getObject( columnIndex ) );
            return name == null ? null : name.toString();
        }
        return rs.getString( columnIndex );
    }

    @Override
    public Object getObject( int columnIndex ) throws SQLException {
        return isUserColumn( columnIndex ) ? userName( rs.getObject( columnIndex ) ) : rs.getObject( columnIndex );
    }
}
