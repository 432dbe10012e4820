package com.inet.helpdesk.plugins.setupwizard.migrators.permissions;

import com.inet.helpdesk.core.permissions.HdPermissions;
import com.inet.id.GUID;
import com.inet.permissions.Permission;
import com.inet.usersandgroups.api.user.UserManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Dao class for managing <code>tblTempMigrationData</code> table
 *
 */
class MigrationPermissionsDao {


  private Connection connection;
  private PermissionBitmask2 bitmaskUtils;
  private boolean useBitAndFunction;

  /**
   * The useBitAndFunction flag selects the BITAND(x, m) form instead of (x & m) in every bitwise
   * query of this class. Both forms must keep the same meaning.
   */
  public MigrationPermissionsDao(Connection connection, PermissionBitmask2 permissionsBitmaskUtils, boolean useBitAndFunction) {

    if( connection == null ){
      throw new IllegalArgumentException( "connection must not be null" );
    }
    if( permissionsBitmaskUtils == null ) {
      throw new IllegalArgumentException( "permissionsBitmaskUtils must not be null" );
    }

    this.useBitAndFunction = useBitAndFunction;
    this.connection = connection;
    this.bitmaskUtils = permissionsBitmaskUtils;
  }

  /**
   * queries the old permissions bitmasks for the given user ids
   * @param userIds list of user ids for which we want to load the permissions
   * @return a list of entries if a user with the given ids had an entry in 'tblTempMigrationData'
   * @throws SQLException
   */
  public List<UserPermissionEntry> getPermissionsForUsers(List<GUID> userIds) throws SQLException {

    checkNotNullList( userIds, "userIds" );

    List<UserPermissionEntry> userPermissionEntries = new ArrayList<>();

    // Ids with no row in the table are simply absent from the result. Rows come back in whatever
    // order the database returns.
    String query = "SELECT UserUUID, permissions FROM tblTempMigrationData WHERE UserUUID IN " + toUserIdSqlList( userIds );

    try( PreparedStatement statement = connection.prepareStatement(query); ) {
      try( ResultSet resultSet = statement.executeQuery(); ) {

        while( resultSet.next() ) {

          // Column indexes 1 and 2 follow the SELECT order UserUUID, permissions.
          GUID userId = GUID.valueOf( resultSet.getString( 1 ) );
          int permissionsValue = resultSet.getInt( 2 );
          UserPermissionEntry entry = new UserPermissionEntry( userId, new PermissionBitmask(permissionsValue) );

          userPermissionEntries.add( entry );

        }

      }
    }

    return userPermissionEntries;

  }

  /**
   * Checks if the user table contains unprivileged users that are not deleted.
   * @return <code>true</code> if the <code>tblUser</code> table contains unprivileged users
   * @throws SQLException
   */
  public boolean hasUnprivilegedUsers() throws SQLException {

    String query = "SELECT COUNT(*) FROM tblUser "
                    + "WHERE rechte = '0' " // rechte with value 0 means the user is unprivileged
                    + "AND dispatcher = '0' "
                    + "AND geloescht = '0'";

    try( PreparedStatement statement = connection.prepareStatement(query); ){
      try( ResultSet resultSet = statement.executeQuery(); ) {

        // COUNT(*) yields exactly one row, so an empty result set is treated as a driver or
        // database error.
        if( !resultSet.next() ) throw new SQLException("result set contains no data");

        int count = resultSet.getInt( 1 );

        return( count > 0 ) ;
      }
    }
  }

  /**
   * Gets the users that have at least one of the default help desk permissions
   * <ul>
   *   <li>{@link HdPermissions#TICKET_RESOURCES_READ}</li>
   *   <li>{@link HdPermissions#TICKET_RESOURCES_READ_WRITE}</li>
   *   <li>{@link HdPermissions#DISPATCHER}</li>
   * </ul>
   * @return the users with at least one of the default permissions
   * @throws SQLException
   */
  public List<UserPermissionEntry> getUsersWithDefaultPermissions() throws SQLException {

    List<UserPermissionEntry> users = new ArrayList<>();

    // some databases require the BITAND function instead of the '&' operator
    String query = "SELECT UserUUID, permissions FROM tblTempMigrationData WHERE (permissions & ?) > 0";
    if( useBitAndFunction ) {
      query = "SELECT UserUUID, permissions FROM tblTempMigrationData WHERE BITAND(permissions, ?) > 0";
    }

    try( PreparedStatement statement = connection.prepareStatement(query); ){
      // The check "> 0" means any one of the three default bits suffices, for example a user with
      // only DISPATCHER set matches.
      statement.setInt( 1, getDefaultResourceBitmask() );
      try( ResultSet resultSet = statement.executeQuery(); ) {
        while( resultSet.next() ) {

          GUID userId = GUID.valueOf( resultSet.getString( 1 ) );
          int permissionsValue = resultSet.getInt( 2 );

          users.add( new UserPermissionEntry( userId, new PermissionBitmask( permissionsValue ) ) );

        }
      }
    }

    return users;
  }


  /**
   * Checks if the temp table of old user permissions contains all users with the given ids
   *
   * @param userIds the user ids for which we check
   * @return <code>true</code> if all users with the given id exists in the <code>tblTempMigrationData</code>.
   *          however, this method does not check if for each id only one user exists.
   * @throws SQLException
   */
  public boolean containsAllUsers(List<GUID> userIds) throws SQLException {

    checkNotNullList( userIds, "userIds" );

    String query = "SELECT COUNT(*) FROM tblTempMigrationData WHERE UserUUID IN " + toUserIdSqlList( userIds );

    try( PreparedStatement statement = connection.prepareStatement(query); ){
      try( ResultSet resultSet = statement.executeQuery(); ) {

        if( !resultSet.next() ) throw new SQLException( "result set contains no data" );

        int count = resultSet.getInt( 1 );

        // The IN clause counts each row once. If userIds holds the same id twice, the count is
        // smaller than the list size and the result is false even when that id exists.
        return (count == userIds.size());
      }
    }

  }

  /**
   * Returns one bitmask per distinct value of uncoveredPermissions. This includes 0 when some
   * users already have everything covered.
   */
  public List<PermissionBitmask> getDistinctUncoveredPermissions() throws SQLException {

    List<PermissionBitmask> permissions = new ArrayList<>();

    String query = "SELECT DISTINCT uncoveredPermissions FROM tblTempMigrationData";

    try( PreparedStatement statement = connection.prepareStatement(query); ){
      try( ResultSet resultSet = statement.executeQuery(); ) {
        while( resultSet.next() ) {
          int intValue = resultSet.getInt( 1 );

          PermissionBitmask bitmask = new PermissionBitmask( intValue );

          permissions.add( bitmask );
        }
      }
    }

    return permissions;
  }

  /**
   * Updates the bitmask with uncovered permissions for all users in the <code>tblTempMigrationData</code> with the given ids.
   * That is, permission bits for permissions in parameter <code>permissionsToCover</code> are removed from
   * the bitmask in the <code>uncoveredPermissions</code> column in the <code>tblTempMigrationData</code> table
   * for all users according to the given user ids.
   * @param userIds user ids for which the permissions should be covered
   * @param permissionsToCover the list of permissions that we consider to be covered
   * @throws SQLException
   */
  public void coverPermissions(List<GUID> userIds, List<Permission> permissionsToCover) throws SQLException {

    checkNotNullList( userIds, "userIds" );
    checkNotNullList( permissionsToCover, "permissionsToCover" );

    // complement of the covered permissions, combined with a bitwise 'and'
    int bitmask = ~this.bitmaskUtils.toBitmask( permissionsToCover ).value();

    // Only the uncoveredPermissions column changes; permissions keeps the user's original bits for
    // later queries.
    String query = "UPDATE tblTempMigrationData SET uncoveredPermissions = (uncoveredPermissions & ?) WHERE UserUUID IN " + toUserIdSqlList( userIds );

    if( useBitAndFunction ) {
      query = "UPDATE tblTempMigrationData SET uncoveredPermissions = BITAND(uncoveredPermissions, ?) WHERE UserUUID IN " + toUserIdSqlList( userIds );
    }

    try( PreparedStatement statement = connection.prepareStatement( query ) ) {
      // Example: with covered bits 0101 (5) the complement is ...11111010 (-6 as int), so an
      // uncovered value 0111 (7) becomes 0010 (2). Bits outside the covered set are left alone.
      statement.setInt( 1, bitmask );

      statement.executeUpdate();
    }
  }


  /**
   * Gets all users with the exact same given uncovered permissions
   * @param permissionsExpectedToBeUncovered the exact permissions expected to be uncovered
   * @return users with the given uncovered permissions
   * @throws SQLException
   */
  public List<GUID> getUsersWithUncoveredPermissions(List<Permission> permissionsExpectedToBeUncovered) throws SQLException{
    checkNotNullList( permissionsExpectedToBeUncovered, "permissionsExpectedToBeUncovered" );
    List<GUID> result = new ArrayList<>();
    String query = "SELECT UserUUID FROM tblTempMigrationData WHERE uncoveredPermissions = ?";
    try( PreparedStatement statement = connection.prepareStatement( query ) ) {
      // This is an exact match, unlike getUsersByUncoveredPermissions. A user with any extra
      // uncovered bit is not returned.
      statement.setInt( 1, bitmaskUtils.toBitmask( permissionsExpectedToBeUncovered ).value() );
      try( ResultSet executeQuery = statement.executeQuery() ) {
        while( executeQuery.next() ) {
          GUID user = GUID.valueOf( executeQuery.getString( 1 ) );
          result.add( user );
        }
      }
    }

    return result;
  }

  /**
   * The name comes from UserManager, not from the temp table, so the id must exist as a user
   * account.
   */
  public String getUserDisplayName(GUID userId) throws SQLException {
    if( userId == null ) throw new IllegalArgumentException( "user id must not be negative" );
    return UserManager.getInstance().getUserAccount( userId ).getDisplayName();
  }

  /**
   * Gets all users whose uncovered permissions contain all given permissions, together with their old permissions.
   * @param permissionsExpectedToBeUncovered the permissions expected to be uncovered
   * @return users with the given uncovered permissions
   * @throws SQLException
   */
  public List<UserPermissionEntry> getUsersByUncoveredPermissions(List<Permission> permissionsExpectedToBeUncovered) throws SQLException{
    checkNotNullList( permissionsExpectedToBeUncovered, "permissionsExpectedToBeUncovered" );
    List<UserPermissionEntry> entries = new ArrayList<>();

    String query = "SELECT UserUUId, permissions FROM tblTempMigrationData WHERE (uncoveredPermissions & ?) = ?";
    if( useBitAndFunction ) {
      query = "SELECT UserUUID, permissions FROM tblTempMigrationData WHERE BITAND(uncoveredPermissions, ?) = ?";
    }

    // The test (x & m) = m holds when every bit of m is set in x. For example, with m = 6 the
    // value 7 matches, but 2 does not. If the list maps to mask 0, every row matches.
    try( PreparedStatement statement = connection.prepareStatement( query ) ) {
      int bitmask = bitmaskUtils.toBitmask( permissionsExpectedToBeUncovered ).value();
      statement.setInt( 1, bitmask );
      // The same mask is bound to both placeholders because the query compares the masked value
      // back to the mask itself.
      statement.setInt( 2, bitmask );

      try( ResultSet executeQuery = statement.executeQuery() ) {
        while( executeQuery.next() ) {
          GUID userId = GUID.valueOf( executeQuery.getString( 1 ) );
          int permissionsValue = executeQuery.getInt( 2 );
          PermissionBitmask permissions = new PermissionBitmask( permissionsValue );

          UserPermissionEntry entry = new UserPermissionEntry(userId, permissions);

          entries.add( entry );
        }
      }
    }

    return entries;
  }

  /**
   * Gets all users with all given permissions of their current bitmask.
   * @param requiredPermissions the required list of permissions
   * @return users with the required permissions
   * @throws SQLException
   */
  public List<UserPermissionEntry> getUsersWithAllPermissions(List<Permission> requiredPermissions) throws SQLException{

    checkNotNullList( requiredPermissions, "requiredPermissions" );

    List<UserPermissionEntry> entries = new ArrayList<>();

    String query = "SELECT UserUUID, permissions FROM tblTempMigrationData WHERE (permissions & ?) = ?";
    if( useBitAndFunction ) {
      query = "SELECT UserUUID, permissions FROM tblTempMigrationData WHERE BITAND(permissions, ?) = ?";
    }

    try( PreparedStatement statement = connection.prepareStatement( query ) ) {
      // Same all-bits test as above, but applied to the original permissions column rather than
      // the uncovered bits.
      final int bitmask = this.bitmaskUtils.toBitmask( requiredPermissions ).value();
      statement.setInt( 1, bitmask );
      statement.setInt( 2, bitmask );

      try( ResultSet executeQuery = statement.executeQuery() ) {
        while( executeQuery.next() ) {
          GUID userId = GUID.valueOf( executeQuery.getString( 1 ) );
          int permissionsValue = executeQuery.getInt( 2 );
          PermissionBitmask permissions = new PermissionBitmask( permissionsValue );

          UserPermissionEntry entry = new UserPermissionEntry(userId, permissions);

          entries.add( entry );
        }
      }
    }

    return entries;
  }

  /**
   * Checks if all <code>uncoveredPermissions</code> of the migration table
   * do not contain any permissions anymore.
   *
   * That is, if the value of all <code>uncoveredPermissions</code> is 0.
   *
   * @return <code>true</code> if all <code>uncoveredPermissions</code> do not contain
   *         any uncovered permissions, otherwise <code>false</code>
   * @throws SQLException
   */
  public boolean hasNoUncoveredPermissions() throws SQLException {

    // The result is also true when the table has no rows at all.
    String query = "SELECT COUNT(*) FROM tblTempMigrationData WHERE uncoveredPermissions != '0'";

    try( PreparedStatement statement = connection.prepareStatement(query); ){
      try( ResultSet resultSet = statement.executeQuery(); ) {

        if( !resultSet.next() ) throw new SQLException("result set contains no data");

        int count = resultSet.getInt( 1 );

        return( count == 0 ) ;
      }
    }
  }



  /**
   * @return the default resource permissions bitmask, that are:
   * <ul>
   *   <li>{@link HdPermissions#TICKET_RESOURCES_READ}</li>
   *   <li>{@link HdPermissions#TICKET_RESOURCES_READ_WRITE}</li>
   *   <li>{@link HdPermissions#DISPATCHER}</li>
   * </ul>
   */
  private int getDefaultResourceBitmask() {
    // The bits of these three permissions form the mask used by getUsersWithDefaultPermissions.
    List<Permission> list = new ArrayList<Permission>(){{
      add( HdPermissions.DISPATCHER);
      add( HdPermissions.TICKET_RESOURCES_READ);
      add( HdPermissions.TICKET_RESOURCES_READ_WRITE);
    }};

    return this.bitmaskUtils.toBitmask( list ).value();
  }

  /**
   * Converts a list of GUIDs into a list of strings formatted for sql queries.
   *
   * That is a list in the form: <code>(id1,id2,...,idN)</code>
   */
  private String toUserIdSqlList(List<GUID> userIds) {

    // Each id is written as an SQL literal by GUID.toSQLString and joined with commas, giving for
    // example "(id1,id2)".
    String commaSeparatedList = userIds.stream()
                                       .map( GUID::toSQLString )
                                       .collect( Collectors.joining( "," ) );

    return "(" + commaSeparatedList + ")";
  }



  /**
   * The list must be non-null and contain no null element. A null would otherwise reach
   * toSQLString or the bitmask conversion.
   */
  private void checkNotNullList(List<? extends Object> list, String name ) {
    if( list == null ){
      throw new IllegalArgumentException( name + " must not be null" );
    }
    if( list.contains( null ) ) {
      throw new IllegalArgumentException( name + " must not contain null" );
    }
  }
}
