/*
 * Stores help desk user accounts in two tables: each account has a tblUser row holding its base
 * field columns, a deletion flag and a modification time, plus tblUserBinary rows keyed by a
 * lowercased DataKey, one of which holds a JSON record with the account type, last access,
 * JSON-encoded additional field values, login settings and permissions. init must run once before
 * accounts are read or written, because it splits the registered fields into column-backed base
 * fields and JSON-backed additional fields. The data, login-settings and permission updates each
 * run in one transaction: read the JSON record, update the tblUser row through updateTblUser,
 * write a replaced record through saveBinaryData, then reload the account on a new connection.
 * Reads join both tables and rebuild one UserAccount per row in loadFromResultSet, and batch loads
 * split the IDs into sublists that are queried in parallel.
 */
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
import com.inet.helpdesk.usersandgroups.user.HelpDeskUserManager;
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

import javax.activation.UnsupportedDataTypeException;
import javax.annotation.Nullable;

/**
 * Persistence API implementation for the HelpDesk user storage.
 */
public class HelpDeskUserPersistence implements UserPersistence {

  /**
   * Main account table: one row per account, addressed by UserUUID for most statements and by the
   * numeric UsrID for deletion checks and dictionary sizing.
   */
  private static String TBLUSER = "tblUser";
  
  /**
   * Key-value table of per-account blobs, addressed by UserUUID plus DataKey; it also holds the
   * JSON details record stored under KEY_USERDETAILS.
   */
  private static String TBLUSERBINARY = "tblUserBinary";
  
  /**
   * Table only read when estimating an account's stored size; its rows are matched by the numeric
   * user ID, not the UUID.
   */
  private static String TBLUSERDICTIONARY = "tblUserDictionary";

  /**
   * Checked before deletion: an account whose UsrID appears here cannot be deleted.
   */
  private static String TBLSERIENAUFGABEN = "tblSerienaufgaben";

  /**
   * Checked before deletion as well, but matched on its UserID column rather than UsrID.
   */
  private static String TBLGERAETEBESTAND = "tblGeraeteBestand";

  /**
   * Inverted activity flag in tblUser: writers store 0 for active and 1 for inactive, and readers
   * treat any value of 0 or less as active.
   */
  private static final String TBLUSER_GELOESCHT = "geloescht";

  /**
   * Modification timestamp column; updateTblUser writes it on every row update, and a NULL read
   * back is replaced by the current time.
   */
  private static final String TBLUSER_AENDERUNG = "Aenderung";

  /**
   * DataKey of the JSON details record; it is already lowercase, so the literal used in the load
   * joins matches the key that saveBinaryData writes after lowercasing.
   */
  private static final String KEY_USERDETAILS = "useraccountdetails";

  /**
   * Registered fields that have a tblUser column, in the order first name, last name, email, then
   * the help desk column fields; null until init runs.
   */
  private List<UserField<Object>> baseUserFields;

  /**
   * Registered fields with no tblUser column, persisted as JSON strings inside the details record;
   * a non-null value also marks init as done.
   */
  private List<UserField<Object>> additionalUserFields;

  /**
   * Holds the connection factory that connectionCreated delivers; every public method checks it
   * (or waits for it) before opening connections.
   */
  private final ConnectionFactoryHolder conFactoryHolder = new ConnectionFactoryHolder();

  @Override
  public void connectionCreated(ConnectionFactory connectionFactory) {
    conFactoryHolder.setConnectionFactory(connectionFactory);
  }

  @Override
  public void init(List<UserField<Object>> userFields) {
    if (userFields == null) {
      throw new IllegalArgumentException("list of fields must not be null");
    }

    if (additionalUserFields != null) {
      throw new IllegalStateException("list of fields is already set");
    }

    // initialize the base fields (fields stored in tblUser)
    List<UserField<Object>> fieldsTblUser = new ArrayList<>();
    fieldsTblUser.add(UsersAndGroups.FIELD_FIRSTNAME);
    fieldsTblUser.add(UsersAndGroups.FIELD_LASTNAME);
    fieldsTblUser.add(UsersAndGroups.FIELD_EMAIL);
    fieldsTblUser.addAll(HDUsersAndGroups.getFieldsWithValuesInTblUser());
    // Keeps only fields the caller registered, so tblUser columns whose fields are not registered
    // are neither read nor written by this class.
    fieldsTblUser.retainAll(userFields);
    baseUserFields = Collections.unmodifiableList(fieldsTblUser);

    // initialize the additional fields (fields not in tblUser and thus stored
    // in tblUserBinary)
    List<UserField<Object>> fields = new ArrayList<>(userFields);
    // Whatever the registered list contains beyond the base fields goes to the JSON record,
    // including fields with no column mapping.
    fields.removeAll(baseUserFields);
    additionalUserFields = Collections.unmodifiableList(fields);
  }

  @Override
  public UserAccount saveNew(GUID accountID, UserAccountType type, long lastModified, long lastAccess, boolean active,
                             MutableUserData userData) {
    // Fails fast when no connection factory has been delivered yet.
    conFactoryHolder.throwIfNoConnection();

    try {
      DatabaseTransactionUtils.executeAsTransaction(conFactoryHolder.getFactory(), (final Connection connection) -> {
        insertIntoTblUser(connection, accountID, lastModified, active, userData);
        HelpDeskUserDetails details
          = createDetailsFrom(type, lastAccess, userData, Collections.emptyList(), Collections.emptySet());
        saveUserDetails(connection, accountID, details);
        return null;
      });
    } catch (JsonException | SQLException ex) {
      throw new PersistenceException(ex);
    }

    // Reloads outside the transaction on a fresh connection, so the returned account reflects what
    // was committed, normalised by loadFromResultSet.
    return load(accountID);
  }

  /**
   * Builds a details record whose field map holds only the additional fields present in userData,
   * each encoded as its own JSON string under the field key so it can later be decoded with that
   * field's value type.
   */
  private HelpDeskUserDetails createDetailsFrom(UserAccountType type, long lastAccess, MutableUserData userData,
                                                List<LoginSettings> loginSettings, Set<String> permissions) {
    Set<UserField<Object>> includedAdditionalFields = userData.getIncludedFields();
    // Base fields are dropped here because they were written to tblUser columns and must not be
    // duplicated in the JSON record.
    includedAdditionalFields.retainAll(additionalUserFields);
    HashMap<String, String> jsonizedValues = new HashMap<>(includedAdditionalFields.size());

    for (UserField<Object> field : includedAdditionalFields) {
      Object value = userData.get(field);
      String jsonData = new Json().toJson(value);
      jsonizedValues.put(field.getKey(), jsonData);
    }

    return new HelpDeskUserDetails(type, lastAccess, jsonizedValues, loginSettings, permissions);
  }

  /**
   * Inserts a new tblUser row through an updatable result set instead of an INSERT statement,
   * setting UUID, modification time, the inverted active flag and every column-backed field
   * included in userData.
   */
  private void insertIntoTblUser(final Connection connection, final GUID accountID, final long lastModified,
                                 final boolean active, final MutableUserData userData) throws SQLException {
    // The always-false condition yields an empty result that still carries the table's columns,
    // which is all moveToInsertRow needs.
    String sql = "SELECT * FROM " + TBLUSER + " WHERE 1 = 0";

    try (Statement stm = connection.createStatement(ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_UPDATABLE)) {
      try (ResultSet rs = stm.executeQuery(sql)) {
        rs.moveToInsertRow();
        rs.updateString("UserUUID", accountID.toString());
        rs.updateTimestamp(TBLUSER_AENDERUNG, new Timestamp(lastModified));
        rs.updateInt(TBLUSER_GELOESCHT, active ? 0 : 1);

        // Iterates over all included fields; updateFieldValue silently skips those without a
        // tblUser column or not among the base fields.
        for (UserField<Object> field : userData.getIncludedFields()) {
          updateFieldValue(rs, field, userData.get(field));
        }

        rs.insertRow();
      }
    }
  }

  /**
   * Serializes the whole details record as UTF-8 JSON and replaces the stored record through
   * saveBinaryData, which deletes the old row before inserting.
   */
  private void saveUserDetails(Connection connection, GUID accountID, HelpDeskUserDetails details) throws SQLException {
    String jsonData = new Json().toJson(details);
    InputStream inputStream = new ByteArrayInputStream(jsonData.getBytes(StandardCharsets.UTF_8));
    saveBinaryData(connection, accountID, KEY_USERDETAILS, inputStream);
  }

  /**
   * Reads the details record on the caller's connection. A missing row or unreadable JSON is
   * logged and replaced by HelpDeskUserDetails.createReplacementForCorruptedData(), so update
   * methods continue and then write the replacement's values back together with their own changes.
   */
  private HelpDeskUserDetails loadUserDetails(Connection connection, GUID accountID) throws SQLException {
    String sql = String.format("SELECT Data FROM %s WHERE UserUUID = ? AND DataKey = ?", TBLUSERBINARY);

    try (PreparedStatement pstm = connection.prepareStatement(sql)) {
      pstm.setString(1, accountID.toString());
      pstm.setString(2, KEY_USERDETAILS);

      try (ResultSet rs = pstm.executeQuery()) {
        try {
          if (rs.next()) {
            InputStream inputStream = rs.getBinaryStream(1);
            return new Json().fromJson(inputStream, HelpDeskUserDetails.class);
          } else {
            UsersAndGroups.LOGGER.warn("Missing user details of account with ID: " + accountID);
            return HelpDeskUserDetails.createReplacementForCorruptedData();
          }
        } catch (JsonException | IOException ex) {
          UsersAndGroups.LOGGER.error("Could not read user details of account with ID: " + accountID);
          UsersAndGroups.LOGGER.error(ex);
          return HelpDeskUserDetails.createReplacementForCorruptedData();
        }
      }
    }
  }

  @Override
  public UserAccount updateData(GUID accountID, long lastModified, MutableUserData userData) {
    conFactoryHolder.throwIfNoConnection();

    try {
      DatabaseTransactionUtils.executeAsTransaction(conFactoryHolder.getFactory(), connection -> {
        // The details are read before tblUser is touched so that the rewritten record can carry
        // over account type, last access, login settings and permissions unchanged.
        HelpDeskUserDetails details = loadUserDetails(connection, accountID);

        updateTblUser(connection, accountID, lastModified, (ResultSet rs) -> {
          for (UserField<Object> field : userData.getIncludedFields()) {
            updateFieldValue(rs, field, userData.get(field));
          }
        });

        Set<UserField<Object>> includedAdditionalFields = userData.getIncludedFields();
        includedAdditionalFields.retainAll(additionalUserFields);
        // Starts from a copy of the stored values so additional fields not included in userData
        // keep their previous JSON; included fields overwrite their entries by key.
        HashMap<String, String> jsonizedValues = new HashMap<>(details.getFields());

        for (UserField<Object> field : includedAdditionalFields) {
          Object value = userData.get(field);
          String jsonData = new Json().toJson(value);
          jsonizedValues.put(field.getKey(), jsonData);
        }

        HelpDeskUserDetails updatedDetails = new HelpDeskUserDetails(details.getAccountType(), details.getLastAccess(),
                                                                     jsonizedValues, details.getLoginSettings(), details.getPermissions());
        saveUserDetails(connection, accountID, updatedDetails);
        return null;
      });
    } catch (JsonException | SQLException ex) {
      throw new PersistenceException(ex);
    }

    return load(accountID);
  }

  @Override
  public UserAccount updateLoginSettings(GUID accountID, long lastModified, List<LoginSettings> settingsToAdd,
                                         List<LoginSettings> settingsToRemove) {
    conFactoryHolder.throwIfNoConnection();

    try {
      DatabaseTransactionUtils.executeAsTransaction(conFactoryHolder.getFactory(), connection -> {
        HelpDeskUserDetails details = loadUserDetails(connection, accountID);
        // The empty updater still makes updateTblUser write Aenderung and throw for an unknown
        // account.
        updateTblUser(connection, accountID, lastModified, rs -> {});
        List<LoginSettings> updatedLoginSettings
          = UserPersistenceUnit.updateLoginSettings(details.getLoginSettings(), settingsToAdd, settingsToRemove);
        HelpDeskUserDetails updatedDetails = new HelpDeskUserDetails(details.getAccountType(), details.getLastAccess(),
                                                                     details.getFields(), updatedLoginSettings, details.getPermissions());
        saveUserDetails(connection, accountID, updatedDetails);
        return null;
      });
    } catch (JsonException | SQLException ex) {
      throw new PersistenceException(ex);
    }

    return load(accountID);
  }

  @Override
  public UserAccount updatePermissions(GUID accountID, long lastModified, Set<String> permissionsToAdd,
                                       Set<String> permissionsToRemove) {
    conFactoryHolder.throwIfNoConnection();

    try {
      DatabaseTransactionUtils.executeAsTransaction(conFactoryHolder.getFactory(), connection -> {
        HelpDeskUserDetails details = loadUserDetails(connection, accountID);
        updateTblUser(connection, accountID, lastModified, rs -> {});
        Set<String> updatedPermissions = new HashSet<>(details.getPermissions());
        // Additions run before removals, so a name present in both sets ends up removed; for
        // example stored {A}, add {B, C}, remove {C} gives {A, B}.
        updatedPermissions.addAll(permissionsToAdd);
        updatedPermissions.removeAll(permissionsToRemove);
        HelpDeskUserDetails updatedDetails = new HelpDeskUserDetails(details.getAccountType(), details.getLastAccess(),
                                                                     details.getFields(), details.getLoginSettings(), updatedPermissions);
        saveUserDetails(connection, accountID, updatedDetails);
        return null;
      });
    } catch (JsonException | SQLException ex) {
      throw new PersistenceException(ex);
    }

    return load(accountID);
  }

  @Override
  public UserAccount setAccountActive(GUID accountID, long lastModified, boolean active) {
    conFactoryHolder.throwIfNoConnection();

    try (Connection connection = conFactoryHolder.getFactory().getConnection()) {
      updateTblUser(connection, accountID, lastModified, rs -> rs.updateInt(TBLUSER_GELOESCHT, active ? 0 : 1));
      return load(connection, accountID);
    } catch (JsonException | SQLException ex) {
      throw new PersistenceException(ex);
    }
  }

  @Override
  public UserAccount setLastModified(GUID accountID, long lastModified) {
    conFactoryHolder.throwIfNoConnection();

    try (Connection connection = conFactoryHolder.getFactory().getConnection()) {
      updateTblUser(connection, accountID, lastModified, rs -> {});
      return load(connection, accountID);
    } catch (JsonException | SQLException ex) {
      throw new PersistenceException(ex);
    }
  }

  @Override
  public UserAccount setLastAccess(GUID accountID, long lastAccess) {
    conFactoryHolder.throwIfNoConnection();

    try {
      DatabaseTransactionUtils.executeAsTransaction(conFactoryHolder.getFactory(), connection -> {
        HelpDeskUserDetails details = loadUserDetails(connection, accountID);
        HelpDeskUserDetails updatedDetails = new HelpDeskUserDetails(details.getAccountType(), lastAccess,
                                                                     details.getFields(), details.getLoginSettings(), details.getPermissions());
        saveUserDetails(connection, accountID, updatedDetails);
        return null;
      });
    } catch (JsonException | SQLException ex) {
      throw new PersistenceException(ex);
    }

    return load(accountID);
  }

  @Override
  public void delete(GUID accountID) {
    conFactoryHolder.throwIfNoConnection();

    try {
      DatabaseTransactionUtils.executeAsTransaction(conFactoryHolder.getFactory(), connection -> {
        // The reference tables are keyed by the numeric ID, so the UUID is resolved first; null
        // means no tblUser row exists.
        Integer userID = getUserID(connection, accountID);
        if (userID == null) {
          return null;
        }
        throwIfCanNotBeDeleted(connection, userID);
        String sql = String.format("DELETE FROM %s WHERE UserUUID = ?", TBLUSER);
        try (final PreparedStatement pstm = connection.prepareStatement(sql)) {
          pstm.setString(1, accountID.toString());
          pstm.executeUpdate();
        }
        return null;
      });
    } catch (SQLException ex) {
      throw new PersistenceException(ex);
    }
  }

  /**
   * Runs both reference checks and chooses one of three messages depending on which references
   * exist; with neither it returns normally and the delete proceeds.
   */
  private void throwIfCanNotBeDeleted(Connection con, int userID) throws SQLException {
    boolean hasAssociatedScheduledTasks = hasAssociatedScheduledTasks(con, userID);
    boolean hasAssociatedDevices = hasAssociatedDevices(con, userID);
    String errorMsg = null;

    if (hasAssociatedScheduledTasks && hasAssociatedDevices) {
      errorMsg = HelpDeskUserManager.MSG.getMsg("error.accountdeletion.refToDeviceAndScheduledTask");
    } else if (hasAssociatedScheduledTasks) {
      errorMsg = HelpDeskUserManager.MSG.getMsg("error.accountdeletion.refToScheduledTask");
    } else if (hasAssociatedDevices) {
      errorMsg = HelpDeskUserManager.MSG.getMsg("error.accountdeletion.refToDevice");
    }

    if (errorMsg != null) {
      throw new PersistenceException(errorMsg);
    }
  }

  /**
   * Returns the numeric UsrID for a UUID, or null when no row matches; with duplicate UUIDs only
   * the first returned row counts.
   */
  private Integer getUserID(Connection con, GUID accountID) throws SQLException {
    final String sql = String.format("SELECT UsrID FROM %s WHERE UserUUID = ?", TBLUSER);

    try (PreparedStatement pstm = con.prepareStatement(sql)) {
      pstm.setString(1, accountID.toString());

      try (ResultSet rs = pstm.executeQuery()) {
        if (rs.next()) {
          return rs.getInt(1);
        }
      }
    }

    return null;
  }

  /**
   * True when at least one row in tblSerienaufgaben refers to the numeric user ID; only existence
   * is checked, not the row count.
   */
  private boolean hasAssociatedScheduledTasks(Connection con, int userID) throws SQLException {
    final String sql = "SELECT 1 FROM " + TBLSERIENAUFGABEN + " WHERE UsrID = ?";

    try (PreparedStatement pstm = con.prepareStatement(sql)) {
      pstm.setInt(1, userID);

      try (ResultSet rs = pstm.executeQuery()) {
        return rs.next();
      }
    }
  }

  /**
   * Same existence check against tblGeraeteBestand, whose column is named UserID.
   */
  private boolean hasAssociatedDevices(Connection con, int userID) throws SQLException {
    final String sql = "SELECT 1 FROM " + TBLGERAETEBESTAND + " WHERE UserID = ?";

    try (PreparedStatement pstm = con.prepareStatement(sql)) {
      pstm.setInt(1, userID);

      try (ResultSet rs = pstm.executeQuery()) {
        return rs.next();
      }
    }
  }

  @Override
  public void deleteAll() {
    conFactoryHolder.throwIfNoConnection();

    try {
      String sql = String.format("DELETE FROM %s WHERE UsrID > -1", TBLUSER);
      try (Connection con = conFactoryHolder.getFactory().getConnection();
           Statement stm = con.createStatement()) {
        stm.executeUpdate(sql);
      }
    } catch (SQLException ex) {
      throw new PersistenceException(ex);
    }
  }

  @Override
  public UserAccount load(GUID accountID) {
    conFactoryHolder.throwIfNoConnection();

    try (Connection connection = conFactoryHolder.getFactory().getConnection()) {
      return load(connection, accountID);
    } catch (JsonException | SQLException ex) {
      throw new PersistenceException(ex);
    }
  }

  /**
   * Selects one account row joined with its details record on the caller's connection.
   */
  private UserAccount load(Connection connection, GUID accountID) throws SQLException {
    String s1 = String.format("SELECT * FROM %s LEFT JOIN %s", TBLUSER, TBLUSERBINARY);
    String s2 = String.format(" ON %s.UserUUID = %s.UserUUID", TBLUSER, TBLUSERBINARY);
    // The DataKey condition is part of the ON clause rather than WHERE, so an account without a
    // details row still returns its tblUser row, with a NULL Data column.
    String s3 = String.format(" AND DataKey = '%s' WHERE %s.UserUUID = ?", KEY_USERDETAILS, TBLUSER);
    String sql = s1 + s2 + s3;

    try (PreparedStatement pstm = connection.prepareStatement(sql)) {
      pstm.setString(1, accountID.toString());

      try (ResultSet rs = pstm.executeQuery()) {
        return loadFromResultSet(rs);
      }
    }
  }

  /**
   * Advances the cursor by one row and builds one account from it, returning null once rows run
   * out; batch loading relies on this by calling it repeatedly on the same result set. An
   * unparsable UUID throws PersistenceException.
   */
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
    // A NULL timestamp falls back to the current time rather than failing.
    long lastModified = timestamp != null ? timestamp.getTime() : System.currentTimeMillis();
    boolean active = rs.getInt(TBLUSER_GELOESCHT) <= 0;

    // deserialize fields in tblUser
    Map<UserField<Object>, Object> deserializedFields = new HashMap<>();
    // The numeric user ID comes straight from the UsrID column when that field is registered.
    if (baseUserFields.contains(HDUsersAndGroups.FIELD_USER_ID)) {
      deserializedFields.put(HDUsersAndGroups.FIELD_USER_ID, userIntID);
    }
    // Each base field is read from the legacy column that HDFieldLocator maps it to; fields
    // without a mapping are left out and filled later by createAndFillWithValidValues.
    for (UserField<Object> field : baseUserFields) {
      Field oldField = HDFieldLocator.getOldDbFieldForNewField(field);
      if (oldField == null) {
        continue;
      }
      String columnName = oldField.getKey();
      Object value = getFieldValue(rs, field, columnName);
      deserializedFields.put(field, value);
    }

    // create HelpDeskUserDetails
    HelpDeskUserDetails details;
    try {
      // NULL here means the LEFT JOIN found no details row, which is handled like corrupted data.
      InputStream inputStream = rs.getBinaryStream("Data");
      if (inputStream == null) {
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

    // Additional fields are decoded one by one with their own value type; a field missing from the
    // record or failing to decode is left out so the fill step supplies a valid value, and a
    // failure is logged as a warning.
    HashMap<String, String> persistedAdditionalFields = details.getFields();
    for (UserField<Object> field : additionalUserFields) {
      String fieldKey = field.getKey();
      if (persistedAdditionalFields.containsKey(fieldKey)) {
        String jsonData = persistedAdditionalFields.get(fieldKey);
        try {
          Object value = new Json().fromJson(jsonData, field.getValueType());
          deserializedFields.put(field, value);
        } catch (JsonException ex) {
          String msg = String.format("Could not deserialize value of field \"%s\" defined for user account with ID \"%s\". "
                                     + "Default value will be used instead.", fieldKey, userUUID);
          UsersAndGroups.LOGGER.warn(msg);
          UsersAndGroups.LOGGER.warn(ex);
        }
      }
    }

    List<UserField<Object>> allFields = new ArrayList<>();
    allFields.addAll(baseUserFields);
    allFields.addAll(additionalUserFields);
    // Base fields come first and additional fields after; fields absent from deserializedFields
    // are filled by MutableUserData.createAndFillWithValidValues.
    MutableUserData userData
      = MutableUserData.createAndFillWithValidValues(userUUID, allFields, deserializedFields);

    // Permission names stored in the record that Permission.valueOf does not know are silently
    // dropped, so the returned account holds only known permissions.
    Set<Permission> permissions = new HashSet<>();
    for (String key : details.getPermissions()) {
      try {
        permissions.add(Permission.valueOf(key));
      } catch (IllegalArgumentException ex) {
        // unknown permission => ignore it
      }
    }

    // return the user account
    return UserAccount.create(
      userUUID, details.getAccountType(), lastModified, details.getLastAccess(),
      userData, details.getLoginSettings(), permissions, active
    );
  }

  @Override
  public List<UserAccount> load(List<GUID> accountIDs) {
    return load(accountIDs, Integer.MAX_VALUE);
  }

  @Override
  public List<UserAccount> load(List<GUID> accountIDs, int limit) {
    conFactoryHolder.throwIfNoConnection();

    final List<UserAccount> plainResult = new ArrayList<>();
    // Tasks add concurrently, so they write through a synchronized wrapper; the plain list is
    // returned after the executor has run.
    final List<UserAccount> result = Collections.synchronizedList(plainResult);
    SubListTaskExecutor.SubListExecutionTask<GUID> task = (List<GUID> subList) -> {
      // Builds the IN list from List.toString: IDs a and b become "['a', 'b']", and stripping the
      // brackets gives "('a', 'b')".
      String ids = subList.stream().map(id -> "'" + id + "'").collect(Collectors.toList()).toString();
      ids = "(" + ids.substring(1, ids.length() - 1) + ")";

      String s1 = String.format("SELECT * FROM %s LEFT JOIN %s", TBLUSER, TBLUSERBINARY);
      String s2 = String.format(" ON %s.UserUUID = %s.UserUUID", TBLUSER, TBLUSERBINARY);
      String s3 = String.format(" AND DataKey = '%s' WHERE %s.UserUUID IN %s", KEY_USERDETAILS, TBLUSER, ids);
      String sql = s1 + s2 + s3;

      try (Connection con = conFactoryHolder.getFactory().getConnection();
           Statement stm = con.createStatement();
           ResultSet rs = stm.executeQuery(sql)) {
        UserAccount userAccount = null;
        // Both the size check and the add use the shared result, so reading stops once all
        // sublists together reach limit.
        while (result.size() < limit && (userAccount = loadFromResultSet(rs)) != null) {
          result.add(userAccount);
        }
      }
    };

    try {
      // Truncating before splitting means at most limit IDs are ever queried.
      accountIDs = accountIDs.subList(0, Math.min(accountIDs.size(), limit));
      new SubListTaskExecutor().executeParallelForEachSubList(accountIDs, 900, task, 5_000L);
      return plainResult;
    } catch (Exception ex) {
      throw new PersistenceException(ex);
    }
  }

  /**
   * Reads a base field column by the field's value type; per JDBC, SQL NULL yields 0 for Integer
   * and 0.0 for Double but null for String. Any other type throws PersistenceException wrapping
   * UnsupportedDataTypeException.
   */
  private Object getFieldValue(ResultSet rs, UserField<Object> field, String columnName) throws SQLException {
    Class<Object> valueType = field.getValueType();
    if (valueType.equals(Integer.class)) {
      return rs.getInt(columnName);
    } else if (valueType.equals(String.class)) {
      return rs.getString(columnName);
    } else if (valueType.equals(Double.class)) {
      return rs.getDouble(columnName);
    }

    String msg = String.format("Could not handle value of field %s with type %s", field.getKey(), valueType.toString());
    throw new PersistenceException(new UnsupportedDataTypeException(msg));
  }

  @Override
  public Iterator<GUID> getUserAccountIdIterator(@Nullable String key) {
    conFactoryHolder.waitOnConnectionEstablished();

    List<GUID> userIDs = new ArrayList<>();

    try (Connection con = conFactoryHolder.getFactory().getConnection()) {
      Statement stm;
      ResultSet rs;
      if (key == null) {
        String sql = String.format("SELECT UserUUID FROM %s", TBLUSER);
        stm = con.createStatement();
        rs = stm.executeQuery(sql);
      } else {
        String sql = String.format("SELECT UserUUID FROM %s WHERE DataKey = ?", TBLUSERBINARY);
        PreparedStatement pr;
        stm = pr = con.prepareStatement(sql);
        pr.setString(1, key);
        rs = pr.executeQuery();
      }
      // Unparsable UUIDs are logged and skipped so one bad row does not stop the listing.
      while (rs.next()) {
        try {
          GUID userUUID = GUID.valueOf(rs.getString(1));
          userIDs.add(userUUID);
        } catch (IllegalArgumentException ex) {
          HDLogger.error("Found user account with invalid ID:");
          HDLogger.error(ex);
        }
      }
      // The result set and statement are closed explicitly because they were not opened in the try
      // header; the connection is closed by the try-with-resources.
      rs.close();
      stm.close();
    } catch (SQLException ex) {
      throw new PersistenceException(ex);
    }

    return userIDs.iterator();
  }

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

  @Override
  public InputStream loadBinaryData(GUID accountID, String key) {
    conFactoryHolder.throwIfNoConnection();

    String sql = String.format("SELECT Data FROM %s WHERE UserUUID = ? AND DataKey = ?", TBLUSERBINARY);

    try (Connection con = conFactoryHolder.getFactory().getConnection();
         PreparedStatement pstm = con.prepareStatement(sql)) {
      pstm.setString(1, accountID.toString());
      pstm.setString(2, key.toLowerCase());

      try (ResultSet rs = pstm.executeQuery()) {
        if (rs.next()) {
          byte[] data = rs.getBytes("Data");
          return data == null ? null : new FastBufferedInputStream(new ByteArrayInputStream(data));
        }
      }
    } catch (SQLException ex) {
      throw new PersistenceException(ex);
    }

    return null;
  }

  @Override
  public void saveBinaryData(GUID accountID, String key, InputStream in) {
    conFactoryHolder.throwIfNoConnection();

    try {
      DatabaseTransactionUtils.executeAsTransaction(conFactoryHolder.getFactory(), connection -> {
        saveBinaryData(connection, accountID, key, in);
        return null;
      });
    } catch (SQLException ex) {
      throw new PersistenceException(ex);
    }
  }

  /**
   * Replaces the entry for the lowercased key: "Avatar" and "avatar" address the same row. The old
   * row is deleted first, so at most one row per UUID and key is produced by this path.
   */
  private void saveBinaryData(Connection connection, GUID accountID, String key, InputStream in) throws SQLException {
    String keyLowerCase = key.toLowerCase();
    deleteBinaryData(connection, accountID, keyLowerCase);

    String sql = String.format("INSERT INTO %s (UserUUID, DataKey, Data) VALUES (?, ?, ?)", TBLUSERBINARY);
    try (PreparedStatement pstm = connection.prepareStatement(sql)) {
      pstm.setString(1, accountID.toString());
      pstm.setString(2, keyLowerCase);
      pstm.setBinaryStream(3, in);
      pstm.executeUpdate();
    }
  }

  @Override
  public void deleteBinaryData(GUID accountID, String key) {
    conFactoryHolder.throwIfNoConnection();

    try (Connection connection = conFactoryHolder.getFactory().getConnection()) {
      deleteBinaryData(connection, accountID, key.toLowerCase());
    } catch (SQLException ex) {
      throw new PersistenceException(ex);
    }
  }

  /**
   * Takes the key as given; both callers pass it already lowercased.
   */
  private void deleteBinaryData(Connection connection, GUID accountID, String key) throws SQLException {
    String sql = String.format("DELETE FROM %s WHERE UserUUID = ? AND DataKey = ?", TBLUSERBINARY);
    try (PreparedStatement pstm = connection.prepareStatement(sql)) {
      pstm.setString(1, accountID.toString());
      pstm.setString(2, key);
      pstm.executeUpdate();
    }
  }

  /**
   * Writes one field into the current row of an updatable tblUser result set, skipping fields that
   * have no column mapping or are not base fields. Integer and Double values are unboxed by the
   * casts, so they must not be null; unsupported types throw PersistenceException.
   */
  private void updateFieldValue(ResultSet rs, UserField<?> field, Object value) throws SQLException {
    Field oldField = HDFieldLocator.getOldDbFieldForNewField(field);
    if (oldField == null) {
      // fields without a corresponding column in tblUser are not written here
      return;
    }

    if (!baseUserFields.contains(field)) {
      // the field must be stored in tblUserBinary
      return;
    }

    String columnName = oldField.getKey();
    Class<?> valueType = field.getValueType();
    if (valueType.equals(Integer.class)) {
      rs.updateInt(columnName, (int)value);
    } else if (valueType.equals(String.class)) {
      rs.updateString(columnName, (String)value);
    } else if (valueType.equals(Double.class)) {
      rs.updateDouble(columnName, (double)value);
    } else {
      String msg = String.format("Could not handle value of field %s with type %s",
                                 field.getKey(), valueType.toString());
      throw new PersistenceException(new UnsupportedDataTypeException(msg));
    }
  }

  /**
   * Callback that changes columns of the positioned tblUser row; updateTblUser commits the changes
   * with updateRow after it returns.
   */
  private interface UserDataRowUpdater {

    void updateRow(ResultSet resultSet) throws SQLException;
  }

  /**
   * Loads the account row into an updatable result set, stamps Aenderung, lets the updater change
   * further columns and writes the row back. A missing row throws PersistenceException with a
   * localized message, which also makes the surrounding transaction fail.
   */
  private void updateTblUser(Connection connection, GUID accountID, long lastModified,
                             UserDataRowUpdater updater) throws SQLException {
    // The UUID is inlined in its SQL literal form from toSQLString instead of being bound as a
    // parameter.
    String sql = String.format("SELECT * FROM %s WHERE UserUUID = %s", TBLUSER, accountID.toSQLString());
    try (Statement stm = connection.createStatement(ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_UPDATABLE)) {
      try (ResultSet rs = stm.executeQuery(sql)) {
        if (rs.next()) {
          // The timestamp is set before the updater runs, so an updater could still override it.
          rs.updateTimestamp(TBLUSER_AENDERUNG, new Timestamp(lastModified));
          updater.updateRow(rs);
          rs.updateRow();
        } else {
          String msg = UsersAndGroups.MSG.getMsg("error.accountDoesNotExist", accountID);
          throw new PersistenceException(msg);
        }
      }
    }
  }

  @Override
  public long getAccountFileSize(GUID accountId) {
    conFactoryHolder.throwIfNoConnection();
    try (Connection connection = conFactoryHolder.getFactory().getConnection()) {
      long size = 0;
      String string = ConfigurationManager.getInstance().getCurrent().get(HDConfigKeys.DB_CONFIGS);
      DatabaseConfigInfo databaseConfigInfo = DatabaseConfigInfoList.valueOf(string).get("HDS");
      DatabaseConfigInfo.DatabaseType type = databaseConfigInfo.getDriver();
      // The three sums are independent queries on one connection; an unsupported driver type
      // throws IllegalArgumentException before any query runs.
      size += sumTblUser(connection, accountId, type);
      size += sumTblUserBinary(connection, accountId, type);
      size += sumTblUserDictionary(connection, accountId, type);
      return size;
    } catch (SQLException ex) {
      throw new PersistenceException(ex);
    }
  }

  /**
   * Sums, over all tblUserBinary rows of the account, the byte lengths of UserUUID, DataKey and
   * Data, counting NULL as 0; for inetora a fixed 12*1024 is added in place of measuring Data.
   * Example: lengths 36, 18 and 500 give a rowlen of 554 for that row.
   */
  private long sumTblUserBinary(Connection connection, GUID accountId, DatabaseConfigInfo.DatabaseType type) throws SQLException {
    long sum = 0L;
    StringBuilder sql = new StringBuilder("select ");
    String column;
    switch (type) {
      case inetdae7:
        column = "ISNULL(DATALENGTH(%s),0)";
        sql.append(String.format(column, "UserUUID"));
        sql.append(" + ");
        sql.append(String.format(column, "DataKey"));
        sql.append(" + ");
        sql.append(String.format(column, "Data"));
        break;
      case mysql:
        column = "IFNULL(length(%s),0)";
        sql.append(String.format(column, "UserUUID"));
        sql.append(" + ");
        sql.append(String.format(column, "DataKey"));
        sql.append(" + ");
        sql.append(String.format(column, "Data"));
        break;
      case inetora:
        column = "nvl(vsize(%s),0)";
        sql.append(String.format(column, "UserUUID"));
        sql.append(" + ");
        sql.append(String.format(column, "DataKey"));
        sql.append(" + ");
        sql.append("12*1024");
        break;
      default:
        throw new IllegalArgumentException("Cannot work with database type " + type);
    }
    sql.append(" rowlen");
    sql.append(String.format(" from %s WHERE UserUUID = ?", TBLUSERBINARY));
    try (PreparedStatement pSt = connection.prepareStatement(sql.toString());) {
      pSt.setString(1, accountId.toString());
      try (ResultSet query = pSt.executeQuery()) {
        while (query.next()) {
          sum += query.getLong("rowlen");
        }
      }
    }
    return sum;
  }

  /**
   * Sums tblUserDictionary rows of the account, found by the numeric ID from
   * HDUsersAndGroups.getUserID; for inetora a fixed 50*1024 replaces the DictionaryEntries length.
   */
  private long sumTblUserDictionary(Connection connection, GUID accountId, DatabaseConfigInfo.DatabaseType type) throws SQLException {
    long sum = 0L;
    StringBuilder sql = new StringBuilder("select ");
    String column;
    switch (type) {
      case inetdae7:
        column = "ISNULL(DATALENGTH(%s),0)";
        sql.append(String.format(column, "UsrID"));
        sql.append(" + ");
        sql.append(String.format(column, "SprID"));
        sql.append(" + ");
        sql.append(String.format(column, "DictionaryEntries"));
        break;
      case mysql:
        column = "IFNULL(length(%s),0)";
        sql.append(String.format(column, "UsrID"));
        sql.append(" + ");
        sql.append(String.format(column, "SprID"));
        sql.append(" + ");
        sql.append(String.format(column, "DictionaryEntries"));
        break;
      case inetora:
        column = "nvl(vsize(%s),0)";
        sql.append(String.format(column, "UsrID"));
        sql.append(" + ");
        sql.append(String.format(column, "SprID"));
        sql.append(" + ");
        sql.append("50*1024");
        break;
      default:
        throw new IllegalArgumentException("Cannot work with database type " + type);
    }
    sql.append(" rowlen");
    sql.append(String.format(" from %s WHERE UsrID = ?", TBLUSERDICTIONARY));
    try (PreparedStatement pSt = connection.prepareStatement(sql.toString());) {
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
   * Columns whose lengths sumTblUser adds on top of Properties; each entry adds one term to the
   * generated expression.
   */
  private static final String[] COLUMNS_FOR_PROFILE_SIZE = new String[] { "UsrID", "Nachname", "Vorname", "Nachname",
                                                                          "Telefon", "Email", "Zimmer", "Computername", "GebID", "Abteilung", "Kostenstelle", "geloescht",
                                                                          "SprID", "DisID", "Version", "BgrID", "Frei1", "Frei2", "Frei3", "Frei4", "Frei5", "Frei6", "Pauschale1",
                                                                          "Pauschale2", "Pauschale3", "Aenderung", "ImpName", "UserUUID" };

  /**
   * Builds one expression per database type, such as "select IFNULL(length(Properties),0) +
   * IFNULL(length(UsrID),0) + ... rowlen from tblUser where UserUUID = ?" for mysql, and returns
   * that single row's rowlen or 0 when the account has no row.
   */
  private long sumTblUser(Connection connection, GUID accountId, DatabaseConfigInfo.DatabaseType type) throws SQLException {
    StringBuilder sql = new StringBuilder("select ");
    String column;
    switch (type) {
      case inetdae7:
        column = "ISNULL(DATALENGTH(%s),0)";
        sql.append(String.format(column, "Properties"));
        break;
      case mysql:
        column = "IFNULL(length(%s),0)";
        sql.append(String.format(column, "Properties"));
        break;
      case inetora:
        column = "nvl(vsize(%s),0)";
        // For inetora the Properties term is a fixed 10*1024, while the listed columns are still
        // measured with the vsize template kept in column.
        sql.append("10*1024");
        break;
      default:
        throw new IllegalArgumentException("Cannot work with database type " + type);
    }

    for (String columnName : COLUMNS_FOR_PROFILE_SIZE) {
      sql.append(" + ");
      sql.append(String.format(column, columnName));
    }
    sql.append(" rowlen");
    sql.append(String.format(" from %s where UserUUID = ?", TBLUSER));
    try (PreparedStatement pSt = connection.prepareStatement(sql.toString());) {
      pSt.setString(1, accountId.toString());
      try (ResultSet query = pSt.executeQuery()) {
        if (query.next()) {
          return query.getLong("rowlen");
        }
      }
    }
    return 0L;
  }

}
