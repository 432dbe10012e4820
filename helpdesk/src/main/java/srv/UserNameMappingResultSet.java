package srv;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;

import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.usersandgroups.api.user.UserAccount;

/**
 * A result set with one more column, "Username", after the columns of the wrapped result set: the name of the user
 * whose id (tblUser.UsrID) the user column holds, as tblUser held it in earlier versions and the clients read it.
 * All else comes from the wrapped result set; without a user column, or with a column "Username" of its own, it
 * reads as the wrapped one.
 */
public class UserNameMappingResultSet extends DelegatingResultSet {

    /** the label of the added column */
    static final String USERNAME = "Username";

    private final String    userColumn;

    private int             userIndex = -1;

    private int             nameIndex;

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
     * @return the name of the user account with that id, null if there is none (as the join with tblUser gave)
     */
    private static Object userName( Object usrId ) {
        if( usrId == null ) {
            return null;
        }
        try {
            UserAccount account = HDUsersAndGroups.getUserAccount( Integer.parseInt( usrId.toString().trim() ) );
            return account != null ? account.getDisplayName() : null;
        } catch( NumberFormatException e ) {
            return usrId;
        }
    }

    /**
     * @return the index of the added column, 0 if there is none
     * @throws SQLException on errors
     */
    private int nameIndex() throws SQLException {
        if( userIndex < 0 ) {
            ResultSetMetaData md = rs.getMetaData();
            userIndex = 0;
            for( int i = 1; i <= md.getColumnCount(); i++ ) {
                if( USERNAME.equalsIgnoreCase( md.getColumnLabel( i ) ) ) {
                    userIndex = 0;
                    break;
                }
                if( userIndex == 0 && userColumn.equalsIgnoreCase( md.getColumnLabel( i ) ) ) {
                    userIndex = i;
                }
            }
            nameIndex = userIndex == 0 ? 0 : md.getColumnCount() + 1;
        }
        return nameIndex;
    }

    @Override
    public int findColumn( String columnLabel ) throws SQLException {
        return nameIndex() > 0 && USERNAME.equalsIgnoreCase( columnLabel ) ? nameIndex : rs.findColumn( columnLabel );
    }

    @Override
    public String getString( int columnIndex ) throws SQLException {
        if( nameIndex() > 0 && columnIndex == nameIndex ) {
            Object name = userName( rs.getObject( userIndex ) );
            return name == null ? null : name.toString();
        }
        return rs.getString( columnIndex );
    }

    @Override
    public Object getObject( int columnIndex ) throws SQLException {
        return nameIndex() > 0 && columnIndex == nameIndex ? getString( columnIndex ) : rs.getObject( columnIndex );
    }

    @Override
    public ResultSetMetaData getMetaData() throws SQLException {
        ResultSetMetaData md = rs.getMetaData();
        if( nameIndex() == 0 ) {
            return md;
        }
        // the added column is described as a text column; the other columns as the wrapped result set has them
        return (ResultSetMetaData)Proxy.newProxyInstance( ResultSetMetaData.class.getClassLoader(), new Class<?>[] { ResultSetMetaData.class }, ( proxy, method, args ) -> {
            boolean added = args != null && args.length == 1 && Integer.valueOf( nameIndex ).equals( args[0] );
            switch( method.getName() ) {
                case "getColumnCount":
                    return Integer.valueOf( nameIndex );
                case "getColumnName":
                case "getColumnLabel":
                    if( added ) {
                        return USERNAME;
                    }
                    break;
                case "getColumnType":
                    if( added ) {
                        return Integer.valueOf( Types.VARCHAR );
                    }
                    break;
                case "getColumnTypeName":
                    if( added ) {
                        return "VARCHAR";
                    }
                    break;
                case "getColumnClassName":
                    if( added ) {
                        return String.class.getName();
                    }
                    break;
                default:
            }
            try {
                return method.invoke( md, added ? new Object[] { Integer.valueOf( userIndex ) } : args );
            } catch( InvocationTargetException e ) {
                throw e.getCause();
            }
        } );
    }
}
