package com.inet.helpdesk.plugins.setupwizard.migrators.permissions;

import com.inet.helpdesk.plugins.setupwizard.migrators.database.HdDatabaseCheck;
import com.inet.id.GUID;
import com.inet.permissions.Permission;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

/**
 * Temporary migration table (tblTempMigrationData), used during the migration process.
 */
class TempMigrationTable {

  private Connection connection;

  private PermissionConverter rightsConverter;

  private PermissionImplications permissionsPatcher;

  private PermissionBitmask2 bitmaskUtils;


  /**
   * Constructs a new temporary migration table instance.
   *
   * @param connection      connection to use, must not be {@code null}
   * @param rightsConverter old right converter to use, must not be {@code null}
   * @param permissionPatch permissions patcher to use, must not be {@code null}
   * @param bitmaskUtils    bit mask utils to use, must not be {@code null}
   * @throws IllegalArgumentException if {@code connection}, {@code rightsConverter}, {@code permissionPatch} or
   *                                  {@code bitmaskUtils} is {@code null}
   */
  public TempMigrationTable(
    Connection connection,
    PermissionConverter rightsConverter,
    PermissionImplications permissionPatch,
    PermissionBitmask2 bitmaskUtils
  ) {

    if (connection == null) {
      throw new IllegalArgumentException( "connection must not be null" );
    } else if (rightsConverter == null) {
      throw new IllegalArgumentException( "rechte converter must not be null" );
    } else if (permissionPatch == null) {
      throw new IllegalArgumentException( "permissions patcher must not be null" );
    } else if (bitmaskUtils == null) {
      throw new IllegalArgumentException( "permissions bitmask utils must not ne null" );
    }

    this.connection = connection;
    this.rightsConverter = rightsConverter;
    this.permissionsPatcher = permissionPatch;
    this.bitmaskUtils = bitmaskUtils;
  }


  /**
   * Creates or recreates the temporary migration table, replaces old content with new one.
   *
   * @throws SQLException on SQL error, possibly due to insufficient database privilege
   */
  public void migrate() throws SQLException {
    // The order is needed: CREATE TABLE fails if the table exists, and fill expects the new empty
    // table.
    dropTempTable();
    createTempTable();
    fillTempTable();
  }


  public void dropTempTable() throws SQLException {
    // A missing table is not an error, so this can run before the first migration and again
    // afterwards.
    if (!HdDatabaseCheck.tableExists( connection, "tblTempMigrationData" )) {
      return;
    }

    try (PreparedStatement statement = connection.prepareStatement( "DROP TABLE tblTempMigrationData" )) {
      statement.executeUpdate();
    }
  }


  private void createTempTable() throws SQLException {
    // UserUUID is UNIQUE, so a second tblUser row with the same UUID makes the insert fail.
    // permissions is an int, so a bitmask must fit in 32 bits.
    try (PreparedStatement statement = connection.prepareStatement( "CREATE TABLE tblTempMigrationData ( UserUUID varchar(25) not NULL UNIQUE, permissions int not NULL, uncoveredPermissions int not NULL )" )) {
      statement.executeUpdate();
    }
  }


  private void fillTempTable() throws SQLException {
    // Takes only users not marked deleted who have rights or the dispatcher flag.
    try (PreparedStatement statement = connection.prepareStatement( "SELECT Rechte, UserUUID, Dispatcher FROM tblUser WHERE ( rechte > '0' OR Dispatcher != '0' ) AND geloescht = '0'" )) {
      try (ResultSet resultSet = statement.executeQuery()) {
        while (resultSet.next()) {
          int rights = resultSet.getInt( 1 );
          GUID userID = GUID.valueOf( resultSet.getString( 2 ) );
          boolean isDispatcher = resultSet.getInt( 3 ) != 0;

          List<Permission> permissions = rightsConverter.permissionsFor( rights, isDispatcher );
          // Implied permissions are added before the mask is built, so the stored bits already
          // include them.
          permissionsPatcher.expand( permissions );

          insertRow( userID, bitmaskUtils.toBitmask( permissions ).value() );
        }
      }
    }
  }


  private void insertRow( GUID userID, int rightsValue ) throws SQLException {
    try (PreparedStatement statement = connection.prepareStatement( "INSERT INTO tblTempMigrationData (UserUUID,permissions,uncoveredPermissions) VALUES (?,?,?)" )) {
      statement.setString( 1, userID.toString() );
      statement.setInt( 2, rightsValue );
      // Both columns start equal because no group covers anything yet; later steps clear uncovered
      // bits.
      statement.setInt( 3, rightsValue );
      statement.executeUpdate();
    }
  }

}
