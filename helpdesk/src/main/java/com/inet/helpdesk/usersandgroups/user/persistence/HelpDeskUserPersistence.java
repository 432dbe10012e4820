package com.inet.helpdesk.usersandgroups.user.persistence;

import com.inet.config.ConfigurationManager;
import com.inet.error.PersistenceException;
import com.inet.helpdesk.config.DatabaseConfigInfo;
import com.inet.helpdesk.config.DatabaseConfigInfoList;
import com.inet.helpdesk.config.HDConfigKeys;
import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.core.data.ConnectionFactory;
import com.inet.helpdesk.core.utils.DatabaseTransactionUtils;
import com.inet.helpdesk.core.utils.SubListTaskExecutor;
import com.inet.helpdesk.shared.model.Field;
import com.inet.helpdesk.usersandgroups.ConnectionFactoryHolder;
import com.inet.helpdesk.usersandgroups.HDFieldLocator;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.helpdesk.usersandgroups.user.fields.UserFieldOpen;
import com.inet.id.GUID;
import com.inet.lib.io.FastBufferedInputStream;
import com.inet.lib.json.Json;
import com.inet.lib.json.JsonException;
import com.inet.permissions.Permission;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.UserField;
import com.inet.usersandgroups.api.user.LoginSettings;
import com.inet.usersandgroups.api.user.MutableUserData;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserAccountType;
import com.inet.usersandgroups.api.user.UserManager;
import com.inet.usersandgroups.api.user.persistence.UserPersistence;
import com.inet.usersandgroups.user.persistence.UserPersistenceUnit;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nullable;
import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

/**
 * Implementation of {@link UserPersistence} that handles the persistence of all special data structures necessary for
 * Help Desk.
 *
 */
public class HelpDeskUserPersistence implements UserPersistence {

  private static String TBLUSER = "tblUser";
  private static String TBLUSERBINARY = "tblUserBinary";

  private static String TBLUSERDICTIONARY = "tblUserDictionary";
  private static String TBLGERAETEBESTAND = "tblGeraeteBestand";

  private static final String TBLUSER_GELOESCHT = "geloescht";
  private static final String TBLUSER_AENDERUNG = "Aenderung";

  /**
   * The DataKey of the JSON details blob in tblUserBinary. It is already lowercase, which matches
   * the lowercasing in saveBinaryData, so the literal used in the load queries finds the stored
   * row.
   */
  private static final String KEY_USERDETAILS = "useraccountdetails";

  private final ConnectionFactoryHolder conFactoryHolder = new ConnectionFactoryHolder();


  public void connectionCreated(ConnectionFactory connectionFactory) {
    conFactoryHolder.setConnectionFactory(connectionFactory);
  }

  @Override
  public void init() {
    //nothing
  }

  /**
   * @return the list of fields stored in tblUser
   */
  private List<UserField<Object>> getBaseUserFields() {
    List<UserField<Object>> userFields = UserManager.getAllFields();
    List fieldsTblUser = new ArrayList<>();
    fieldsTblUser.add(UsersAndGroups.FIELD_FIRSTNAME);
    fieldsTblUser.add(UsersAndGroups.FIELD_LASTNAME);
    fieldsTblUser.add(UsersAndGroups.FIELD_EMAIL);
    fieldsTblUser.add(UsersAndGroups.FIELD_TELEPHONE);
    fieldsTblUser.add(UsersAndGroups.FIELD_NOTE);

    fieldsTblUser.addAll(HDUsersAndGroups.getFieldsWithValuesInTblUser());

    // This drops fields not currently registered with UserManager. The list is rebuilt on every
    // call.
    fieldsTblUser.retainAll(userFields);

    return Collections.unmodifiableList(fieldsTblUser);
  }

  /**
   * @return fields stored in tblUserBinary as part of the user account details
   */
  private List<UserField<Object>> getAdditionaluserFields() {
    // Base and additional fields together cover UserManager.getAllFields(). Each registered field
    // is either a tblUser column or an entry in the JSON details blob.
    List<UserField<Object>> fields = new ArrayList<>(UserManager.getAllFields());
    fields.removeAll(getBaseUserFields());
    return Collections.unmodifiableList(fields);
  }

  /**
   * Stores the provided account data in a new row.
   *
   * @param accountID the ID of the new account
   * @param type the type of the new account
   * @param lastModified the time when the account was last modified
   * @param lastAccess the time when the account was last accessed
   * @param active the current active status
   * @param userData the user data
   * @return the newly created and saved {@link UserAccount} object
   */
  @Override
  public UserAccount saveNew(GUID accountID,
                             UserAccountType type,
                             long lastModified,
                             long lastAccess,
                             boolean active,
                             MutableUserData userData) {
    // The tblUser row and the details blob are written in one transaction. The account is loaded
    // again after commit, so the returned object reflects the stored state.
    conFactoryHolder.throwIfNoConnection();
    try {
      DatabaseTransactionUtils.executeAsTransaction(conFactoryHolder.getFactory(), (Connection connection) -> {
        insertIntoTblUser(connection, accountID, lastModified, active, userData);
        // New accounts start with no login settings and no permissions.
        HelpDeskUserDetails details = createDetailsFrom(type,
                                                        lastAccess,
                                                        userData,
                                                        Collections.emptyList(),
                                                        Collections.emptySet());
        saveUserDetails(connection, accountID, details);
        return null;
      });
    } catch (JsonException | SQLException ex) {
      throw new PersistenceException(ex);
    }

    return load(accountID);
  }

  /**
   * Creates {@link HelpDeskUserDetails} instance for the provided parameters.
   */
  private HelpDeskUserDetails createDetailsFrom(UserAccountType type,
                                                long lastAccess,
                                                MutableUserData userData,
                                                List<LoginSettings> loginSettings,
                                                Set<String> permissions) {
    Set<UserField<Object>> includedAdditionalFields = userData.getIncludedFields();
    // Narrows the set to fields kept in the JSON blob. Base fields are written to tblUser columns
    // instead.
    includedAdditionalFields.retainAll(getAdditionaluserFields());

    HashMap<String, String> jsonizedValues = new HashMap<>(includedAdditionalFields.size());
    for (UserField<Object> field : includedAdditionalFields) {
      Object value = userData.get(field);
      // A null value is stored as a key with a null entry, not left out. Key presence still marks
      // the field as set, both in loadFromResultSet and in the field-filtered ID scan.
      String jsonData = value == null ? null : new Json().toJson(value);
      jsonizedValues.put(field.getKey(), jsonData);
    }

    return new HelpDeskUserDetails(type, lastAccess, jsonizedValues, loginSettings, permissions);
  }

  @SuppressFBWarnings(value = "SQL_INJECTION_JDBC", justification = "SQL query is fixed")
  private void insertIntoTblUser(Connection connection,
                                 GUID accountID,
                                 long lastModified,
                                 boolean active,
                                 MutableUserData userData)
          throws SQLException {
    // The condition 1 = 0 returns an empty but updatable result set, used only for its insert row
    // and column metadata. moveToInsertRow needs CONCUR_UPDATABLE.
    String sql = "SELECT * FROM " + TBLUSER + " WHERE 1 = 0";
    DatabaseTransactionUtils.executeWithToleranceOfTransientExceptions(() -> {
      try (Statement stm = connection.createStatement(ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_UPDATABLE);
           ResultSet rs = stm.executeQuery(sql)) { // return empty table (0 rows)
        rs.moveToInsertRow();
        rs.updateString("UserUUID", accountID.toString());
        rs.updateTimestamp(TBLUSER_AENDERUNG, new Timestamp(lastModified));
        // The geloescht column stores 0 for active and 1 for inactive. loadFromResultSet treats
        // any value <= 0 as active.
        rs.updateInt(TBLUSER_GELOESCHT, active ? 0 : 1);
        // updateFieldValue ignores fields that are not base fields with a column mapping. Columns
        // not set here get the database defaults.
        for (UserField<Object> field : userData.getIncludedFields()) {
          updateFieldValue(rs, field, userData.get(field));
        }
        rs.insertRow();
      }
      return null;
    });
  }

  private void saveUserDetails(Connection connection, GUID accountID, HelpDeskUserDetails details)
          throws SQLException {
    String jsonData = new Json().toJson(details);
    // The length passed on is the UTF-8 byte count, not the character count. For example "ä" is
    // one char but two bytes.
    byte[] bytes = jsonData.getBytes(StandardCharsets.UTF_8);
    InputStream inputStream = new ByteArrayInputStream(bytes);
    saveBinaryData(connection, accountID, KEY_USERDETAILS, inputStream, bytes.length);
  }

  /**
   * This never returns null. A missing row or unreadable JSON yields the replacement details. A
   * caller that saves afterwards persists the replacement values together with its own change.
   */
  private HelpDeskUserDetails loadUserDetails(Connection connection, GUID accountID)
          throws SQLException {
    String sql = String.format("SELECT Data FROM %s WHERE UserUUID = ? AND DataKey = ?", TBLUSERBINARY);
    try (PreparedStatement pstm = connection.prepareStatement(sql)) {
      pstm.setQueryTimeout(30);
      pstm.setString(1, accountID.toString());
      pstm.setString(2, KEY_USERDETAILS);

      try (ResultSet rs = pstm.executeQuery()) {
        if (!rs.next()) {
          //no stored details: the account was deleted or the data are corrupted
          UsersAndGroups.LOGGER.warn("Missing user details of account with ID: " + accountID);
          return HelpDeskUserDetails.createReplacementForCorruptedData();
        }
        InputStream inputStream = rs.getBinaryStream(1);
        return new Json().fromJson(inputStream, HelpDeskUserDetails.class);
      } catch (JsonException | IOException ex) {
        UsersAndGroups.LOGGER.error("Could not read user details of account with ID: " + accountID);
        UsersAndGroups.LOGGER.error(ex);
        return HelpDeskUserDetails.createReplacementForCorruptedData();
      }
    }
  }

  /**
   * Updates the data in the row designated by the provided ID.
   *
   * @param accountID the ID of the target account
   * @param lastModified the time when the account was last modified
   * @param userData a set of data containing the updated values of some of the account's fields
   * @return the updated {@link UserAccount} object
   */
  @Override
  public UserAccount updateData(GUID accountID, long lastModified, MutableUserData userData) {
    conFactoryHolder.throwIfNoConnection();
    try {
      DatabaseTransactionUtils.executeAsTransaction(conFactoryHolder.getFactory(), (Connection connection) -> {
        // The details are read inside the same transaction as the rewrite, so the read, modify and
        // save happen as one unit.
        HelpDeskUserDetails details = loadUserDetails(connection, accountID);

        // updateTblUser also sets Aenderung and fails if there is no tblUser row, which ends the
        // transaction before the blob is rewritten.
        updateTblUser(connection, accountID, lastModified, rs -> {
          for (UserField field : userData.getIncludedFields()) {
            updateFieldValue(rs, field, userData.get(field));
          }
        });

        //additional fields must be set explicitly

        Set<UserField<Object>> includedAdditionalFields = userData.getIncludedFields();
        includedAdditionalFields.retainAll(getAdditionaluserFields());

        // The copy starts from the stored map, so fields not included in userData keep their
        // values. Included fields overwrite their entries, and an included null is stored as a
        // null entry rather than removed. Only removeData drops keys.
        HashMap<String, String> jsonizedValues = new HashMap<>(details.getFields());
        for (UserField<Object> field : includedAdditionalFields) {
          Object value = userData.get(field);
          String jsonData = value == null ? null : new Json().toJson(value);
          jsonizedValues.put(field.getKey(), jsonData);
        }

        HelpDeskUserDetails updatedDetails = new HelpDeskUserDetails(details.getAccountType(),
                                                                     details.getLastAccess(),
                                                                     jsonizedValues,
                                                                     details.getLoginSettings(),
                                                                     details.getPermissions());
        saveUserDetails(connection, accountID, updatedDetails);
        return null;
      });
    } catch (JsonException | SQLException ex) {
      throw new PersistenceException(ex);
    }

    return load(accountID);
  }

  /**
   * Removes persisted data for some of the user account's fields.
   *
   * @param accountID the target account ID
   * @param fields a collection containing some of the fields currently stored for the given account ID
   */
  @Override
  public void removeData(GUID accountID, List<UserField<?>> fields) {
    conFactoryHolder.throwIfNoConnection();

    try (Connection connection = conFactoryHolder.getFactory().getConnection()) {
      HelpDeskUserDetails details = loadUserDetails(connection, accountID);
      HashMap<String, String> jsonizedValues = new HashMap<>(details.getFields());
      for (UserField<?> userField : fields) {
        jsonizedValues.remove(userField.getKey());
      }
      HelpDeskUserDetails updatedDetails = new HelpDeskUserDetails(details.getAccountType(),
                                                                   details.getLastAccess(),
                                                                   jsonizedValues,
                                                                   details.getLoginSettings(),
                                                                   details.getPermissions());
      saveUserDetails(connection, accountID, updatedDetails);
    } catch (JsonException | SQLException ex) {
      throw new PersistenceException(ex);
    }
  }

  /**
   * @param fields the fields by which the resulting iterator's elements must be filtered
   * @return {@link Iterator} that returns one user account ID from a stored user account at a time.
   * These IDs point to all stored accounts that have values for at least one of the provided fields.
   */
  @Override
  public Iterator<GUID> getIteratorOverIDsOfUserAccountWithValuesForSpecifiedFields(List<UserField<?>> fields) {
    conFactoryHolder.throwIfNoConnection();

    // IDs are collected eagerly, and the iterator runs over a snapshot taken before the connection
    // is closed.
    List<GUID> matchedAccountIDs = new ArrayList<>();

    try (Connection connection = conFactoryHolder.getFactory().getConnection()) {
      String sql = String.format("SELECT UserUUID, Data FROM %s WHERE DataKey = ?", TBLUSERBINARY);
      try (PreparedStatement pstm = connection.prepareStatement(sql)) {
        // Every details blob is scanned, so rows are fetched in batches of 1,000.
        pstm.setFetchSize(1_000);
        pstm.setQueryTimeout(30);

        pstm.setString(1, KEY_USERDETAILS);

        try (ResultSet rs = pstm.executeQuery()) {
          while (rs.next()) {
            GUID accountID;
            try {
              // A row with an unparsable UserUUID is logged and skipped, so it does not abort the
              // scan.
              accountID = GUID.valueOf(rs.getString(1));
            } catch (IllegalArgumentException ex) {
              HDLogger.error("Found user account with invalid ID:");
              HDLogger.error(ex);
              continue;
            }

            HelpDeskUserDetails details;
            try {
              InputStream inputStream = rs.getBinaryStream(2);
              details = new Json().fromJson(inputStream, HelpDeskUserDetails.class);
            } catch (JsonException | IOException ex) {
              UsersAndGroups.LOGGER.error("Could not read user details of account with ID: " + accountID);
              UsersAndGroups.LOGGER.error(ex);
              continue;
            }
            HashMap<String, String> currentData = details.getFields();
            for (UserField<?> userField : fields) {
              // Key presence counts even when the stored value is null. The break adds each
              // account at most once.
              if (currentData.containsKey(userField.getKey())) {
                matchedAccountIDs.add(accountID);
                break;
              }
            }
          }
        }
      }
    } catch (SQLException ex) {
      throw new PersistenceException(ex);
    }
    return matchedAccountIDs.iterator();
  }

  /**
   * Adds and deletes login settings.
   *
   * @param accountID the ID of the target account
   * @param lastModified the time when the account was last modified
   * @param settingsToAdd login settings to add
   * @param settingsToRemove login settings to delete
   * @return the updated {@link UserAccount} object
   */
  @Override
  public UserAccount updateLoginSettings(GUID accountID,
                                         long lastModified,
                                         List<LoginSettings> settingsToAdd,
                                         List<LoginSettings> settingsToRemove) {
    conFactoryHolder.throwIfNoConnection();

    try {
      DatabaseTransactionUtils.executeAsTransaction(conFactoryHolder.getFactory(), (Connection connection) -> {
        HelpDeskUserDetails details = loadUserDetails(connection, accountID);

        // The empty updater changes only Aenderung. It also checks that the account exists before
        // the blob is saved.
        updateTblUser(connection, accountID, lastModified, rs -> {
        });

        List<LoginSettings> updatedLoginSettings =
                UserPersistenceUnit.updateLoginSettings(details.getLoginSettings(), settingsToAdd, settingsToRemove);
        HelpDeskUserDetails updatedDetails = new HelpDeskUserDetails(details.getAccountType(),
                                                                     details.getLastAccess(),
                                                                     details.getFields(),
                                                                     updatedLoginSettings,
                                                                     details.getPermissions());
        saveUserDetails(connection, accountID, updatedDetails);
        return null;
      });
    } catch (JsonException | SQLException ex) {
      throw new PersistenceException(ex);
    }

    return load(accountID);
  }

  /**
   * Adds and deletes permissions.
   *
   * @param accountID the target account ID
   * @param lastModified the time when the account was last modified
   * @param permissionsToAdd permissions to add
   * @param permissionsToRemove permissions to delete
   * @return the updated {@link UserAccount} object
   */
  @Override
  public UserAccount updatePermissions(GUID accountID,
                                       long lastModified,
                                       Set<String> permissionsToAdd,
                                       Set<String> permissionsToRemove) {
    conFactoryHolder.throwIfNoConnection();

    try {
      DatabaseTransactionUtils.executeAsTransaction(conFactoryHolder.getFactory(), (Connection connection) -> {
        HelpDeskUserDetails details = loadUserDetails(connection, accountID);

        updateTblUser(connection, accountID, lastModified, rs -> {
        });

        // Additions are applied before removals, so a key in both sets ends up removed. For
        // example {a, b} plus {c} minus {b, c} gives {a}.
        Set<String> updatedPermissions = new HashSet<>(details.getPermissions());
        updatedPermissions.addAll(permissionsToAdd);
        updatedPermissions.removeAll(permissionsToRemove);
        HelpDeskUserDetails updatedDetails = new HelpDeskUserDetails(details.getAccountType(),
                                                                     details.getLastAccess(),
                                                                     details.getFields(),
                                                                     details.getLoginSettings(),
                                                                     updatedPermissions);
        saveUserDetails(connection, accountID, updatedDetails);
        return null;
      });
    } catch (JsonException | SQLException ex) {
      throw new PersistenceException(ex);
    }

    return load(accountID);
  }

  /**
   * Changes a user account's active status.
   * @param accountID the ID of the user account
   * @param lastModified the time when the account was last modified
   * @param active the new active status of the user account
   * @return the updated {@link UserAccount} object
   */
  @Override
  public UserAccount setAccountActive(GUID accountID, long lastModified, boolean active) {
    conFactoryHolder.throwIfNoConnection();

    try (Connection connection = conFactoryHolder.getFactory().getConnection()) {
      updateTblUser(connection, accountID, lastModified, rs -> {
        // 0 marks the account active and 1 inactive, as in insertIntoTblUser.
        rs.updateInt(TBLUSER_GELOESCHT, active ? 0 : 1);
      });
      // Loads through the same connection, so the change just written is visible to this read.
      return load(connection, accountID);
    } catch (JsonException | SQLException ex) {
      throw new PersistenceException(ex);
    }
  }

  /**
   * Changes the date saved for the last modification.
   *
   * @param accountID the ID of the user account
   * @param lastModified the time when the account was last modified
   * @return the updated {@link UserAccount} object
   */
  @Override
  public UserAccount setLastModified(GUID accountID, long lastModified) {
    conFactoryHolder.throwIfNoConnection();

    try (Connection connection = conFactoryHolder.getFactory().getConnection()) {
      updateTblUser(connection, accountID, lastModified, rs -> {
      });
      return load(connection, accountID);
    } catch (JsonException | SQLException ex) {
      throw new PersistenceException(ex);
    }
  }

  /**
   * Changes the data saved for the last access.
   *
   * @param accountID the ID of the user account
   * @param lastAccess the time stamp of the last access
   * @return the updated {@link UserAccount} object
   */
  @Override
  public UserAccount setLastAccess(GUID accountID, long lastAccess) {
    conFactoryHolder.throwIfNoConnection();

    try {
      DatabaseTransactionUtils.executeAsTransaction(conFactoryHolder.getFactory(), (Connection connection) -> {
        HelpDeskUserDetails details = loadUserDetails(connection, accountID);

        // lastAccess lives in the JSON blob, so tblUser and its Aenderung column are left
        // untouched.
        HelpDeskUserDetails updatedDetails = new HelpDeskUserDetails(details.getAccountType(),
                                                                     lastAccess,
                                                                     details.getFields(),
                                                                     details.getLoginSettings(),
                                                                     details.getPermissions());
        saveUserDetails(connection, accountID, updatedDetails);
        return null;
      });
    } catch (JsonException | SQLException ex) {
      throw new PersistenceException(ex);
    }

    return load(accountID);
  }

  /**
   * Deletes all data associated with the requested ID.
   *
   * @param accountID the ID of the user account to be deleted
   */
  @Override
  public void delete(GUID accountID) {
    conFactoryHolder.throwIfNoConnection();
    try {
      DatabaseTransactionUtils.executeAsTransaction(conFactoryHolder.getFactory(), (Connection connection) -> {

        Integer userID = getUserID(connection, accountID);
        // An unknown account ID is a no-op, not an error.
        if (userID == null) {
          return null;
        }

        String sql = String.format("DELETE FROM %s WHERE UserUUID = ?", TBLUSER);
        try (Connection con = conFactoryHolder.getFactory().getConnection();
             PreparedStatement pstm = con.prepareStatement(sql)) {
          pstm.setQueryTimeout(30);
          pstm.setString(1, accountID.toString());
          DatabaseTransactionUtils.executeWithToleranceOfTransientExceptions(() -> {
            pstm.executeUpdate();
            return null;
          });
        }
        return null;
      });
    } catch (SQLException ex) {
      throw new PersistenceException(ex);
    }
  }

  /**
   * Returns null when there is no row, so a missing account is distinct from an ID of 0.
   */
  private Integer getUserID(Connection con, GUID accountID) throws SQLException {
    String sql = String.format("SELECT UsrID FROM %s WHERE UserUUID = ?", TBLUSER);
    try (PreparedStatement pstm = con.prepareStatement(sql)) {
      pstm.setString(1, accountID.toString());
      try (ResultSet rs = pstm.executeQuery()) {
        if (!rs.next()) {
          return null;
        }
        return rs.getInt(1);
      }
    }
  }

  /**
   * Checks whether tblGeraeteBestand contains at least one device associated with the requested user ID.
   *
   * @param con the connection
   * @param userID the technician ID
   * @return true if at least one device is associated with the user ID; false if none is or the query fails
   */
  @SuppressFBWarnings(value = "SQL_INJECTION_JDBC", justification = "SQL query is fixed")
  private boolean hasAssociatedDevices(Connection con, int userID) {
    String sql = "SELECT 1 FROM " + TBLGERAETEBESTAND + " WHERE UserID = ?";
    try {
      try (PreparedStatement pstm = con.prepareStatement(sql)) {
        pstm.setInt(1, userID);
        try (ResultSet rs = pstm.executeQuery()) {
          return rs.next();
        }
      }
    } catch (SQLException e) {
      UsersAndGroups.LOGGER.debug(e);
      return false;
    }
  }

  /**
   * Deletes all user account data.
   */
  @Override
  public void deleteAll() {
    throw new UnsupportedOperationException("This method was intended to be called by tests only. Currently it "
                                            + "should never be called in case of Help Desk.");
  }

  /**
   * Returns the account found for the given ID.
   *
   * @param accountID the ID of the user account to load
   * @return the {@link UserAccount} object found for the given ID or null if the account doesn't exist
   */
  @Override
  public UserAccount load(GUID accountID) {
    conFactoryHolder.throwIfNoConnection();
    boolean closeAfterwards = false;
    // Inside a running executeAsTransaction this reuses the transaction's connection, so saveNew
    // and the update methods can read their own uncommitted writes. A connection is closed here
    // only if this method opened it.
    Connection connection = ConnectionFactory.getCurrentConnectionWithTransaction();
    try {
      if (connection == null) {
        closeAfterwards = true;
        connection = conFactoryHolder.getFactory().getConnection();
      }
      return load(connection, accountID);
    } catch (JsonException | SQLException ex) {
      throw new PersistenceException(ex);
    } finally {
      if (closeAfterwards) {
        try {
          // Errors while closing are ignored so they do not replace the result or the original
          // exception.
          connection.close();
        } catch (Throwable th) { /* ignore */ }
      }
    }
  }

  @SuppressFBWarnings(value = "SQL_INJECTION_JDBC", justification = "SQL query is fixed")
  private UserAccount load(Connection connection, GUID accountID) throws SQLException {
    // The DataKey condition sits in the ON clause rather than in WHERE so the LEFT JOIN still
    // returns the tblUser row when no details row exists. Moved into WHERE, it would filter such
    // accounts out. It also keeps other binary keys out of the join, so each account yields at
    // most one row.
    String s1 = String.format("SELECT * FROM %s LEFT JOIN %s", TBLUSER, TBLUSERBINARY);
    String s2 = String.format(" ON %s.UserUUID = %s.UserUUID", TBLUSER, TBLUSERBINARY);
    String s3 = String.format(" AND DataKey = '%s' WHERE %s.UserUUID = ?", KEY_USERDETAILS, TBLUSER);
    String sql = s1 + s2 + s3;

    try (PreparedStatement pstm = connection.prepareStatement(sql)) {
      pstm.setString(1, accountID.toString());
      try (ResultSet rs = pstm.executeQuery()) {
        return loadFromResultSet(rs);
      }
    }
  }

  private UserAccount loadFromResultSet(ResultSet rs) throws SQLException, PersistenceException {
    if (!rs.next()) {
      return null;
    }

    int userIntID = rs.getInt("UsrID");

    GUID userUUID;
    try {
      userUUID = GUID.valueOf(rs.getString("UserUUID"));
    } catch (IllegalArgumentException ex) {
      throw new PersistenceException(ex);
    }

    Timestamp timestamp = rs.getTimestamp(TBLUSER_AENDERUNG);
    // A NULL Aenderung reads as the current time, not 0.
    long lastModified = timestamp != null ? timestamp.getTime() : System.currentTimeMillis();

    // Only 0 or negative values mean active, so any positive value reads as inactive.
    boolean active = rs.getInt(TBLUSER_GELOESCHT) <= 0;

    Map<UserField<Object>, Object> deserializedFields = new HashMap<>();
    List<UserField<Object>> baseUserFields = getBaseUserFields();

    // UsrID is exposed as a field only while FIELD_USER_ID is registered as a base field.
    if (baseUserFields.contains(HDUsersAndGroups.FIELD_USER_ID)) {
      deserializedFields.put((UserField)HDUsersAndGroups.FIELD_USER_ID, userIntID);
    }

    for (UserField<Object> field : baseUserFields) {
      // Base fields with no mapped column are left out of the map.
      Field oldField = HDFieldLocator.getOldDbFieldForNewField(field);
      if (oldField == null) {
        continue;
      }
      String columnName = oldField.getKey();
      Object value = getFieldValue(rs, field, columnName);
      deserializedFields.put(field, value);
    }

    HelpDeskUserDetails details;
    try {
      InputStream inputStream = rs.getBinaryStream("Data");
      // A null Data column comes from the LEFT JOIN when no details row exists.
      if (inputStream == null) {
        //no stored details: the account was deleted or the data are corrupted
        UsersAndGroups.LOGGER.warn("Missing user details of account with ID: " + userUUID);
        details = HelpDeskUserDetails.createReplacementForCorruptedData();
      } else {
        details = new Json().fromJson(inputStream, HelpDeskUserDetails.class);
      }
    } catch (JsonException | IOException ex) {
      UsersAndGroups.LOGGER.error("Could not read user details of account with ID: " + userUUID);
      UsersAndGroups.LOGGER.error(ex);
      details = HelpDeskUserDetails.createReplacementForCorruptedData();
    }

    HashMap<String, String> persistedAdditionalFields = details.getFields();
    List<UserField<Object>> additionalUserFields = getAdditionaluserFields();
    for (UserField<Object> field : additionalUserFields) {
      String fieldKey = field.getKey();
      // Absent keys are left out of the map. A field whose value fails to parse is logged and also
      // left out.
      if (!persistedAdditionalFields.containsKey(fieldKey)) {
        continue;
      }
      String jsonData = persistedAdditionalFields.get(fieldKey);
      try {
        // Both a Java null and the JSON literal "null" mean null.
        Object value = jsonData == null || jsonData.equals("null")
                       ? null
                       : new Json().fromJson(jsonData, field.getValueType());
        deserializedFields.put(field, value);
      } catch (JsonException ex) {
        String msg = String.format("Could not deserialize value of field \"%s\" "
                                   + "defined for user account with ID \"%s\". Default value "
                                   + "will be used instead.", fieldKey, userUUID);
        UsersAndGroups.LOGGER.warn(msg);
        UsersAndGroups.LOGGER.warn(ex);
      }
    }

    List<UserField<Object>> allFields = new ArrayList<>();
    allFields.addAll(baseUserFields);
    allFields.addAll(additionalUserFields);
    MutableUserData userData = MutableUserData.createAndFillWithValidValues(userUUID, allFields, deserializedFields);

    Set<Permission> permissions = new HashSet<>();
    for (String key : details.getPermissions()) {
      // Unknown keys are created rather than rejected, so any permission stored in the blob still
      // loads.
      permissions.add(Permission.valueOfExistingOrCreate(key));
    }

    return UserAccount.create(userUUID,
                              details.getAccountType(),
                              lastModified,
                              details.getLastAccess(),
                              userData,
                              details.getLoginSettings(),
                              permissions,
                              active);
  }

  /**
   * Returns the accounts found for the given IDs.
   *
   * @param accountIDs the IDs for the user accounts to load
   * @param limit the maximum number of entries to be returned
   * @return the {@link UserAccount} objects found for the given IDs
   */
  @Override
  @SuppressFBWarnings(value = "SQL_INJECTION_JDBC", justification = "SQL query is built from GUID-parameters")
  public List<UserAccount> load(List<GUID> accountIDs, int limit) {
    conFactoryHolder.throwIfNoConnection();

    List<UserAccount> plainResult = new ArrayList<>();
    // Sublist tasks add to the list concurrently, so writes go through the synchronized wrapper.
    // The plain list is returned after the executor has finished. Result order follows task
    // completion and database row order, not the order of accountIDs.
    List<UserAccount> result = Collections.synchronizedList(plainResult);

    SubListTaskExecutor.SubListExecutionTask<GUID> task = (List<GUID> subList) -> {
      // Builds the IN list from List.toString, for example [a, b] gives "['a', 'b']", and the next
      // line strips the brackets to "('a', 'b')". Each ID is quoted as its GUID string.
      String ids = subList.stream().map(id -> "'" + String.valueOf(id) + "'").collect(Collectors.toList()).toString();
      ids = "(" + ids.substring(1, ids.length() - 1) + ")";

      String s1 = String.format("SELECT * FROM %s LEFT JOIN %s", TBLUSER, TBLUSERBINARY);
      String s2 = String.format(" ON %s.UserUUID = %s.UserUUID", TBLUSER, TBLUSERBINARY);
      String s3 = String.format(" AND DataKey = '%s' WHERE %s.UserUUID IN %s", KEY_USERDETAILS, TBLUSER, ids);
      String sql = s1 + s2 + s3;

      DatabaseTransactionUtils.executeWithToleranceOfTransientExceptions(() -> {
        try (Connection con = conFactoryHolder.getFactory().getConnection();
             Statement stm = con.createStatement();
             ResultSet rs = stm.executeQuery(sql)) {
          UserAccount userAccount = null;
          // The limit is checked before each row is read, so reading stops once the shared result
          // has reached limit.
          while (result.size() < limit && (userAccount = loadFromResultSet(rs)) != null) {
            result.add(userAccount);
          }
        }
        return null;
      });

    };

    try {
      // Each ID matches at most one row, so cutting the list to limit first bounds the work. With
      // 2,000 IDs and limit 1,500, only the first 1,500 IDs are queried.
      accountIDs = accountIDs.subList(0, Math.min(accountIDs.size(), limit));
      // The IDs are queried in parallel sublists of up to 900, each with its own connection and
      // statement.
      new SubListTaskExecutor().executeParallelForEachSubList(accountIDs, 900, task, 5_000L);
    } catch (Exception ex) {
      throw new PersistenceException(ex);
    }
    return plainResult;
  }

  private Object getFieldValue(ResultSet rs, UserField<Object> field, String columnName)
          throws SQLException {
    if (field instanceof UserFieldOpen) {
      return deserializeOpenFieldValue(field, rs.getString(columnName));
    } else {
      Class<?> valueType = field.getValueType();
      if (valueType.equals(Integer.class)) {
        // getInt and getDouble return 0 for SQL NULL, so empty numeric columns load as 0, not
        // null.
        return rs.getInt(columnName);
      } else if (valueType.equals(String.class)) {
        return rs.getString(columnName);
      } else if (valueType.equals(Double.class)) {
        return rs.getDouble(columnName);
      } else {
        String msg = String.format("Could not handle value of field %s " + "with type %s",
                                   field.getKey(),
                                   valueType.toString());
        // An unsupported value type fails the whole load of the account.
        throw new PersistenceException(msg);
      }
    }
  }

  /**
   * Returns a {@link Iterator iterator} to all UserAccount IDs for accounts stored in the persistence unit.
   * If a key is passed, then the Iterator returns only accounts that have  a binary data entry with the key.
   *
   * @param key the key or null if all UserAccounts should be returned
   * @return the iterator over account IDs
   */
  @Override
  public Iterator<GUID> getUserAccountIdIterator(@Nullable String key) {
    // This waits for the connection instead of throwing, unlike most methods here.
    conFactoryHolder.waitOnConnectionEstablished();
    List<GUID> userIDs = new ArrayList<>();
    try (Connection con = conFactoryHolder.getFactory().getConnection()) {
      Statement stm;
      ResultSet rs;
      // A null key lists every tblUser row. Otherwise only accounts with a tblUserBinary row for
      // the key are listed. The key is lowercased to match the stored keys.
      if(key == null) {
        String sql = String.format("SELECT UserUUID FROM %s", TBLUSER);
        stm = con.createStatement();
        rs = stm.executeQuery(sql);
      } else {
        String sql = String.format("SELECT UserUUID FROM %s WHERE DataKey = ?", TBLUSERBINARY);
        PreparedStatement pr;
        stm = pr = con.prepareStatement(sql);
        pr.setString(1, key.toLowerCase());
        rs = pr.executeQuery();
      }
      while (rs.next()) {
        try {
          GUID userUUID = GUID.valueOf(rs.getString(1));
          userIDs.add(userUUID);
        } catch (IllegalArgumentException ex) {
          HDLogger.error("Found user account with invalid ID:");
          HDLogger.error(ex);
          continue;
        }
      }
      // Closed explicitly because these resources are not in try-with-resources.
      rs.close();
      stm.close();
    } catch (SQLException ex) {
      throw new PersistenceException(ex);
    }

    return userIDs.iterator();
  }

  /**
   * Checks if the persistence layer contains user data for the requested ID.
   *
   * @param accountID the ID of the user account to check
   * @return true, if there is a row in tblUser whose UserUUID value matches the provided ID
   */
  @Override
  public boolean hasUserDataFor(GUID accountID) {
    conFactoryHolder.throwIfNoConnection();
    String sql = String.format("SELECT 1 FROM %s WHERE UserUUID = ?", TBLUSER);
    try (Connection con = conFactoryHolder.getFactory().getConnection();
         PreparedStatement pstm = con.prepareStatement(sql)) {
      pstm.setString(1, accountID.toString());
      try (ResultSet rs = pstm.executeQuery()) {
        return rs.next();
      }
    } catch (SQLException ex) {
      throw new PersistenceException(ex);
    }
  }

  /**
   * Loads binary data related to the given account.
   *
   * @param accountID the ID of the user account
   * @param key the key identifying the binary data
   * @return the {@link InputStream} to the data or null if there is no binary data stored for the given key
   */
  @Override
  public InputStream loadBinaryData(GUID accountID, String key) {
    conFactoryHolder.throwIfNoConnection();
    String sql = String.format("SELECT Data FROM %s WHERE UserUUID = ? AND DataKey = ?", TBLUSERBINARY);
    try (Connection con = conFactoryHolder.getFactory().getConnection();
         PreparedStatement pstm = con.prepareStatement(sql)) {
      pstm.setString(1, accountID.toString());
      // Lowercased to match the stored form, so this lookup ignores the case of the key.
      pstm.setString(2, key.toLowerCase());
      try (ResultSet rs = pstm.executeQuery()) {
        if (rs.next()) {
          byte[] data = rs.getBytes("Data");
          return data == null ? null : new FastBufferedInputStream(new ByteArrayInputStream(data));
        }
        return null;
      }
    } catch (SQLException ex) {
      throw new PersistenceException(ex);
    }
  }

  /**
   * Saves binary data related to the given account.
   *
   * @param accountID the ID of the user account
   * @param key the key identifying the binary data
   * @param in the InputStream to read the data from
   * @param length the number of bytes to read
   */
  @Override
  public void saveBinaryData(GUID accountID, String key, InputStream in, int length) {
    conFactoryHolder.throwIfNoConnection();

    try {
      DatabaseTransactionUtils.executeAsTransaction(conFactoryHolder.getFactory(), (Connection connection) -> {
        saveBinaryData(connection, accountID, key, in, length);
        return null;
      });
    } catch (SQLException ex) {
      String msg = ex.toString();
      // 1024 * 1024 is 1,048,576 bytes. Longer payloads get their size appended to the message.
      if (length >= 1024 * 1024) {
        msg += " (possible to large for DBMS: " + length + ")";
      }
      throw new PersistenceException(msg, ex);
    }
  }

  private void saveBinaryData(Connection connection, GUID accountID, String key, InputStream in, int length)
          throws SQLException {
    // Keys are stored lowercased. Deleting before inserting keeps at most one row per account and
    // key, so saving acts as a replace.
    String keyLowerCase = key.toLowerCase();
    deleteBinaryData(connection, accountID, keyLowerCase);

    String sql = String.format("INSERT INTO %s (UserUUID, DataKey, Data) VALUES (?, ?, ?)", TBLUSERBINARY);
    try (PreparedStatement pstm = connection.prepareStatement(sql)) {
      pstm.setString(1, accountID.toString());
      pstm.setString(2, keyLowerCase);
      // A length of -1 means unknown, and then the stream is bound without a length.
      if (length != -1) {
        pstm.setBinaryStream(3, in, length);
      } else {
        pstm.setBinaryStream(3, in);
      }
      DatabaseTransactionUtils.executeWithToleranceOfTransientExceptions(() -> {
        pstm.executeUpdate();
        return null;
      });
    }

  }

  /**
   * Deletes the binary data for the provided key if such data exists.
   *
   * @param accountID the ID of the user account
   * @param key the key identifying the binary data
   */
  @Override
  public void deleteBinaryData(GUID accountID, String key) {
    conFactoryHolder.throwIfNoConnection();

    try (Connection connection = conFactoryHolder.getFactory().getConnection()) {
      deleteBinaryData(connection, accountID, key.toLowerCase());
    } catch (SQLException ex) {
      throw new PersistenceException(ex);
    }
  }

  private void deleteBinaryData(Connection connection, GUID accountID, String key)
          throws SQLException {
    String sql = String.format("DELETE FROM %s WHERE UserUUID = ? AND DataKey = ?", TBLUSERBINARY);
    try (PreparedStatement pstm = connection.prepareStatement(sql)) {
      pstm.setString(1, accountID.toString());
      pstm.setString(2, key);
      DatabaseTransactionUtils.executeWithToleranceOfTransientExceptions(() -> {
        pstm.executeUpdate();
        return null;
      });
    }
  }

  private void updateFieldValue(ResultSet rs, UserField<?> field, Object value) throws SQLException {
    Field oldField = HDFieldLocator.getOldDbFieldForNewField(field);
    // Fields that are not base fields, or that have no column, are skipped here. Their values go
    // into the JSON blob through the caller.
    if (oldField == null || !getBaseUserFields().contains(field)) {
      //handled in the same way as additional fields
    } else {
      String columnName = oldField.getKey();
      if (field instanceof UserFieldOpen) {
        rs.updateString(columnName, serializeOpenFieldValue(field, value));
      } else {
        Class<?> valueType = field.getValueType();
        if (valueType.equals(Integer.class)) {
          // Integer and Double fields need a non-null value here, because unboxing null throws
          // NullPointerException.
          rs.updateInt(columnName, (int) value);
        } else if (valueType.equals(String.class)) {
          rs.updateString(columnName, (String) value);
        } else if (valueType.equals(Double.class)) {
          rs.updateDouble(columnName, (double) value);
        } else {
          String msg = String.format("Could not handle value of field %s " + "with type %s",
                                     field.getKey(),
                                     valueType.toString());
          throw new PersistenceException(msg);
        }
      }
    }
  }

  /**
   * This method is made visible for testing purposes. It eases some of the tests without impacting the persistence
   * unit.
   */
  static Object deserializeOpenFieldValue(UserField<?> field, String value) {
    // For String fields the raw column value is returned unchanged, including null and the text
    // "null". For other types "null" means null.
    if (field.getValueType().equals(String.class)) {
      return value;
    } else if (value == null || value.equals("null")) {
      return null;
    } else {
      try {
        return new Json().fromJson(value, field.getValueType());
      } catch (RuntimeException ex) {
        UsersAndGroups.LOGGER.warn("Could not deserialize value of predefined user field \"" + field.getKey()
                                   + "\". Default value will be used instead.");
        UsersAndGroups.LOGGER.warn(ex);
        // If the value cannot be parsed, the field's default is used instead of failing the load.
        return field.getDefaultValue();
      }
    }
  }

  /**
   * This method is made visible for testing purposes. It eases some of the tests without impacting the persistence
   * unit.
   */
  static String serializeOpenFieldValue(UserField<?> field, Object value) {
    // Null stays SQL NULL. Strings are stored raw and other types as JSON. For example an Integer
    // 5 becomes "5" and reads back as 5.
    if (value == null) {
      return null;
    } else {
      if (field.getValueType().equals(String.class)) {
        return (String) value;
      } else {
        return new Json().toJson(value);
      }
    }
  }

  /**
   * Sets columns on the current tblUser row. The caller then calls updateRow.
   */
  private interface UserDataRowUpdater {
    void updateRow(ResultSet rs) throws SQLException;
  }

  @SuppressFBWarnings(value = "SQL_INJECTION_JDBC", justification = "SQL query is built from GUID-parameter")
  private void updateTblUser(Connection connection, GUID accountID, long lastModified, UserDataRowUpdater updater)
          throws SQLException {
    // The ID is embedded in the SQL through toSQLString, because the statement is an updatable
    // Statement, not a PreparedStatement.
    String sql = String.format("SELECT * FROM %s WHERE UserUUID = %s", TBLUSER, accountID.toSQLString());

    DatabaseTransactionUtils.executeWithToleranceOfTransientExceptions(() -> {
      try (Statement stm = connection.createStatement(ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_UPDATABLE);
           ResultSet rs = stm.executeQuery(sql)) {
        // A missing row aborts with a PersistenceException before anything is written. Inside a
        // transaction this also stops the later blob save.
        if (!rs.next()) {
          throw new PersistenceException(
                  UsersAndGroups.MSG.getMsg("error.accountDoesNotExist", new Object[] { accountID }));
        }
        // Aenderung is set before the updater runs. updateRow then writes all column changes of
        // the row together.
        rs.updateTimestamp(TBLUSER_AENDERUNG, new Timestamp(lastModified));
        updater.updateRow(rs);
        rs.updateRow();
      }

      return null;
    });
  }

  /**
   * Approximate byte size of the account's rows in tblUser, tblUserBinary and tblUserDictionary.
   * The SQL dialect is chosen from the database configuration under "HDS".
   */
  public long getAccountFileSize(GUID accountId) {
    conFactoryHolder.throwIfNoConnection();
    try (Connection connection = conFactoryHolder.getFactory().getConnection()) {
      long size = 0;

      String string = ConfigurationManager.getInstance().getCurrent().get(HDConfigKeys.DB_CONFIGS);
      DatabaseConfigInfoList dbCList = DatabaseConfigInfoList.valueOf(string);

      DatabaseConfigInfo configInfo = dbCList.get("HDS");

      if(configInfo == null) {
        throw new PersistenceException("No HDS");
      }

      DatabaseConfigInfo.DatabaseType type = configInfo.getDriver();
      size += sumTblUser(connection, accountId, type);
      size += sumTblUserBinary(connection, accountId, type);
      size += sumTblUserDictionary(connection, accountId, type);
      return size;
    } catch (SQLException e) {
      throw new PersistenceException(e);
    }
  }

  @SuppressFBWarnings(value = "SQL_INJECTION_JDBC", justification = "SQL query is fixed")
  private long sumTblUserBinary(Connection connection, GUID accountId, DatabaseConfigInfo.DatabaseType type) throws SQLException {
    long sum = 0;
    String sql;

    switch (type) {
      case inetdae7:
        //mssql
        sql = "select ISNULL(DATALENGTH(UserUUID),0)"
              + " + ISNULL(DATALENGTH(DataKey),0)" + " + ISNULL(DATALENGTH(Data),0)";
        break;

      case mysql:
      case mariadb:
        //mysql
        sql = "select IFNULL(length(UserUUID),0)"
              + " + IFNULL(length(DataKey),0)" + " + IFNULL(length(Data),0)";
        break;

      case inetora:
        //oracle
        sql = "select nvl(vsize(UserUUID),0)" + " + nvl(vsize(DataKey),0)" + " + 12*1024"; //fixed estimate for the Data column
        break;
      default:
        //undefined database
        throw new IllegalArgumentException("Cannot work with database type " + type);
    }
    sql += String.format(" rowlen from %s WHERE UserUUID = ?", TBLUSERBINARY);

    try (PreparedStatement pSt = connection.prepareStatement(sql.toString())) {
      pSt.setString(1, accountId.toString());
      try (ResultSet query = pSt.executeQuery()) {
        while (query.next()) {
          sum += query.getLong("rowlen");
        }
      }
    }
    return sum;
  }

  @SuppressFBWarnings(value = "SQL_INJECTION_JDBC", justification = "SQL query is fixed")
  private long sumTblUserDictionary(Connection connection, GUID accountId, DatabaseConfigInfo.DatabaseType type) throws SQLException {
    long sum = 0;
    String sql;

    switch (type) {
      case inetdae7:
        //mssql
        sql = "select ISNULL(DATALENGTH(UsrID),0)"
              + " + ISNULL(DATALENGTH(SprID),0)" + " + ISNULL(DATALENGTH(DictionaryEntries),0)";
        break;

      case mysql:
      case mariadb:
        //mysql
        sql = "select IFNULL(length(UsrID),0)" + " + IFNULL(length(SprID),0)"
              + " + IFNULL(length(DictionaryEntries),0)";
        break;

      case inetora:
        //oracle
        sql = "select nvl(vsize(UsrID),0)" + " + nvl(vsize(SprID),0)" + " + 50*1024"; //fixed estimate for the DictionaryEntries column
        break;
      default:
        //undefined database
        throw new IllegalArgumentException("Cannot work with database type " + type);
    }
    sql += String.format(" rowlen from %s WHERE UsrID = ?", TBLUSERDICTIONARY);

    try (PreparedStatement pSt = connection.prepareStatement(sql.toString())) {
      // tblUserDictionary is keyed by the numeric user ID, not the UUID.
      pSt.setInt(1, HDUsersAndGroups.getUserID(accountId));
      try (ResultSet query = pSt.executeQuery()) {
        while (query.next()) {
          sum += query.getLong("rowlen");
        }
      }
    }
    return sum;
  }

  /**
   * Columns of tblUser whose sizes are summed up to compute the profile size.
   */
  private static final String[] COLUMNS_FOR_PROFILE_SIZE = new String[] {
          "UsrID", "Nachname", "Vorname", "Telefon", "Email",
          "Zimmer", "Computername", "GebID", "Abteilung", "Kostenstelle", "geloescht",
          "SprID", "Version", "BgrID", "Frei1", "Frei2", "Frei3", "Frei4", "Frei5", "Frei6",
          "Pauschale1", "Pauschale2", "Pauschale3", TBLUSER_AENDERUNG, "ImpName", "UserUUID"
  };

  private long sumTblUser(Connection connection,
                          GUID accountId, DatabaseConfigInfo.DatabaseType type)
          throws SQLException {
    StringBuilder sql = new StringBuilder("select ");
    String column;

    switch (type) {
      case inetdae7:
        //mssql
        column = "ISNULL(DATALENGTH(%s),0)";
        sql.append(String.format(column, "Properties"));
        break;

      case mysql:
      case mariadb:
        //mysql
        column = "IFNULL(length(%s),0)";
        sql.append(String.format(column, "Properties"));
        break;

      case inetora:
        //oracle
        column = "nvl(vsize(%s),0)";
        // The fixed Oracle term is 10 * 1024 = 10,240 bytes. The column template is still used for
        // the listed columns.
        sql.append("10*1024"); //fixed estimate for the Properties column
        break;
      default:
        //undefined database
        throw new IllegalArgumentException("Cannot work with database type " + type);
    }
    //sizes of the listed tblUser columns
    for (String columnName : COLUMNS_FOR_PROFILE_SIZE) {
      // Each listed column adds " + expr" after the first term. For MySQL this gives "select
      // IFNULL(length(Properties),0) + IFNULL(length(UsrID),0) + ... rowlen from tblUser where
      // UserUUID = ?".
      sql.append(" + ");
      sql.append(String.format(column, columnName));
    }
    //alias for the total row length
    sql.append(" rowlen");
    sql.append(String.format(" from %s where %s = ?", TBLUSER, "UserUUID"));

    try (PreparedStatement pSt = connection.prepareStatement(sql.toString())) {
      pSt.setString(1, accountId.toString());
      try (ResultSet query = pSt.executeQuery()) {
        if (query.next()) {
          return query.getLong("rowlen");
        }
      }
    }
    // An account without a tblUser row counts as 0 bytes.
    return 0;
  }

  /**
   * Returns an {@link Iterator} over each key and binary data entry for the given account ID.
   *
   * @param accountID the ID of the user account
   * @return a map.entry iterator over the binary data
   */
  @Override
  public Iterator<Map.Entry<String, InputStream>> getBinaryDataIterator(GUID accountID) {
    conFactoryHolder.waitOnConnectionEstablished();
    String sql = String.format("SELECT DataKey, Data FROM %s WHERE UserUUID = ?", TBLUSERBINARY);
    Map<String, InputStream> binaryDataMap = new HashMap<>();
    try (Connection con = conFactoryHolder.getFactory().getConnection();
         PreparedStatement pstm = con.prepareStatement(sql)) {
      pstm.setQueryTimeout(30);
      // Entries are keyed by DataKey, and each account has at most one row per key.
      pstm.setString(1, accountID.toString());

      try (ResultSet rs = pstm.executeQuery()) {
        while (rs.next()) {
          String key = rs.getString(1);
          // Read fully here, because the result set and connection are closed on return.
          byte[] data = rs.getBytes(2);
          InputStream inputStream = data == null ? null : new ByteArrayInputStream(data);
          binaryDataMap.put(key, inputStream);
        }
      }
    } catch (SQLException e) {
      throw new PersistenceException(e);
    }
    return binaryDataMap.entrySet().iterator();
  }
}
