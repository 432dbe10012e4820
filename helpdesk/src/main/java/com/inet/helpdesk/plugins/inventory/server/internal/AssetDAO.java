/*
 * Reads and writes inventory assets. Each asset is a row in tblGeraeteBestand; fields without a
 * dedicated column are kept as a JSON map in tblDeviceBinary, and a change log lives in
 * tblDeviceHistory. The write paths (create, update, deleteValueOfDeletedFields) copy the fields
 * present in a MutableAssetData into columns, then merge the remaining fields into the JSON blob.
 * Reads run one joined query per batch and rebuild MutableAssetData from the columns first and the
 * blob second. Most public methods open their own connection from the ConnectionFactory plugin and
 * wrap SQLException in PersistenceException. Both the integer GerID and the GUID GerUUID identify
 * a device, so callers that pass both must pass a matching pair.
 */
package com.inet.helpdesk.plugins.inventory.server.internal;

import com.inet.annotations.JsonData;
import com.inet.error.PersistenceException;
import com.inet.helpdesk.core.data.ConnectionFactory;
import com.inet.helpdesk.core.error.HelpDeskErrorCodes;
import com.inet.helpdesk.core.error.HelpDeskServerException;
import com.inet.helpdesk.core.utils.sql.ResultSetIterator;
import com.inet.helpdesk.plugins.inventory.server.api.model.AssetFields;
import com.inet.helpdesk.plugins.inventory.server.api.model.AssetVO;
import com.inet.helpdesk.plugins.inventory.server.api.model.HistoryStep;
import com.inet.helpdesk.plugins.inventory.server.api.model.MutableAssetData;
import com.inet.helpdesk.plugins.inventory.server.api.model.field.abstracts.AssetField;
import com.inet.helpdesk.plugins.inventory.server.plugin.InventoryServerPlugin;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.id.GUID;
import com.inet.lib.json.Json;
import com.inet.lib.json.JsonException;
import com.inet.plugin.DynamicExtensionManager;
import com.inet.plugin.ServerPluginManager;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;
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
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

/**
 * Accesses the database to read and modify assets
 */
public class AssetDAO {

  /**
   * DataKey under which the JSON blob of extra fields is stored in tblDeviceBinary. loadDevices
   * joins on it, and the blob helpers delete, insert and read rows with it.
   */
  private static final String KEY_BINARYDETAILS = "fielddata";

  /**
   * Marker that loadParentIdInt returns when the parent field is present but null.
   * updateFieldsInColumn compares against it with equals and writes SQL NULL to parentID instead
   * of this value.
   */
  private Integer PARENT_NONE = -1;

  /**
   * Looks up the ConnectionFactory plugin on every call. Each caller closes the returned
   * connection through try-with-resources.
   */
  private Connection getConnection() throws SQLException {
    return ServerPluginManager.getInstance().getSingleInstance(ConnectionFactory.class).getConnection();
  }

  /**
   * Inserts a new row with the given int and UUID ids, writes the column fields and the blob for
   * the rest, records creationStep, then reloads the asset. The parent is resolved before the
   * connection opens, because loadParentIdInt calls get, which opens its own connection.
   */
  public AssetVO create(int deviceIDint, GUID deviceID, MutableAssetData data, HistoryStep creationStep) {

    Integer parentIDInt = loadParentIdInt(data);

    // "WHERE 1=0" matches no rows but still yields an updatable result set carrying the table's
    // columns, which moveToInsertRow needs.
    try (
        Connection c = getConnection();
        PreparedStatement pst = c.prepareStatement(
            "SELECT * from tblGeraeteBestand WHERE 1=0", ResultSet.TYPE_SCROLL_SENSITIVE,
            ResultSet.CONCUR_UPDATABLE);
        ResultSet rs = pst.executeQuery()) {
      rs.moveToInsertRow();
      rs.updateInt("GerID", deviceIDint);
      rs.updateString("GerUUID", deviceID.toString());

      updateFieldsInColumn(data, rs, parentIDInt);
      rs.insertRow();

      updateTblTicketBinary(c, deviceIDint, data);
      // loadDevices derives FIELD_CREATION_DATE as the earliest ChangeDate in tblDeviceHistory, so
      // this step is what gives a new asset its creation date.
      insertHistoryStep(c, creationStep);
    } catch (SQLException e) {
      throw new PersistenceException(e);
    }
    return get(deviceID);
  }

  /**
   * Overwrites only the columns whose fields are present in data, locating the row by UUID, then
   * merges the non-column fields into the blob under the int id. Throws IllegalStateException when
   * no row has the UUID.
   */
  public AssetVO update(GUID deviceID, int deviceIDInt, MutableAssetData data) {

    Integer parentIDInt = loadParentIdInt(data);

    try (
        Connection c = getConnection();
        PreparedStatement pst = c.prepareStatement(
            "SELECT * from tblGeraeteBestand WHERE GerUUID=?",
            ResultSet.TYPE_SCROLL_SENSITIVE,
            ResultSet.CONCUR_UPDATABLE)) {
      pst.setString(1, deviceID.toString());

      try (ResultSet rs = pst.executeQuery()) {

        if (!rs.next()) {
          throw new IllegalStateException("No row exists for id " + deviceID);
        }

        updateFieldsInColumn(data, rs, parentIDInt);
        rs.updateRow();
        updateTblTicketBinary(c, deviceIDInt, data);
      }

    } catch (SQLException e) {
      throw new PersistenceException(e);
    }
    return get(deviceID);
  }

  /**
   * Has three outcomes. Field absent gives null, so parentID stays unwritten. Field present but
   * null gives PARENT_NONE, so the column is cleared. Field set to a GUID gives the parent's
   * FIELD_INT_ID as loaded by get. A GUID that names no stored asset also yields null, so the
   * column keeps its previous value.
   */
  private Integer loadParentIdInt(MutableAssetData data) {
    Integer parentIDInt = null;
    if (data.containsKey(AssetFields.FIELD_PARENT)) {
      if (data.get(AssetFields.FIELD_PARENT) == null) {
        return PARENT_NONE;
      }

      AssetVO parent = get(data.get(AssetFields.FIELD_PARENT));
      if (parent != null) {
        parentIDInt = parent.getValue(AssetFields.FIELD_INT_ID);
      }
    }
    return parentIDInt;
  }

  /**
   * Each helper writes only when data contains the field, so a partial MutableAssetData changes
   * only those columns. The nine custom fields are looked up by the keys custom1 to custom9 and
   * stored in GerFeld1 to GerFeld9.
   */
  private void updateFieldsInColumn(MutableAssetData data, ResultSet rs, Integer parentIDInt) throws SQLException {
    updateStringIfExists("GerBezeichnung", AssetFields.FIELD_NAME, data, rs);
    updateIntIfExists("GTyID", AssetFields.FIELD_TYPE, data, rs);
    updateStringIfExists("Computername", AssetFields.FIELD_COMPUTERNAME, data, rs);
    updateDoubleIfExists("Preis", AssetFields.FIELD_PRICE, data, rs);
    updateStringIfExists("Seriennummer", AssetFields.FIELD_SERIAL_NUMBER, data, rs);
    updateStringIfExists("Anlagennummer", AssetFields.FIELD_ASSET_NUMBER, data, rs);
    updateIntIfExists("GebID", AssetFields.FIELD_LOCATION, data, rs);
    updateStringIfExists("Zimmer", AssetFields.FIELD_ROOM, data, rs);
    updateIntIfExists("SlaID", AssetFields.FIELD_SLA, data, rs);
    updateStringIfExists("Beschreibung", AssetFields.FIELD_DESCRIPTION, data, rs);
    updateIntIfExists("VerkID", AssetFields.FIELD_VENDOR, data, rs);
    updateStringIfExists("Kostenstelle", AssetFields.FIELD_COSTCENTER, data, rs);
    updateStringIfExists("Rechnungsnummer", AssetFields.FIELD_INVOICE_NUMBER, data, rs);
    updateIntIfExists("LizID", AssetFields.FIELD_LICENSE, data, rs);
    updateDateIfExists("KaufDatum", AssetFields.FIELD_PURCHASE_DATE, data, rs);
    updateDateIfExists("Gewaehrleistung", AssetFields.FIELD_WARRANTY, data, rs);

    updateStringIfExists("GerFeld1", AssetFields.getFieldFor("custom1"), data, rs);
    updateStringIfExists("GerFeld2", AssetFields.getFieldFor("custom2"), data, rs);
    updateStringIfExists("GerFeld3", AssetFields.getFieldFor("custom3"), data, rs);
    updateStringIfExists("GerFeld4", AssetFields.getFieldFor("custom4"), data, rs);
    updateStringIfExists("GerFeld5", AssetFields.getFieldFor("custom5"), data, rs);
    updateStringIfExists("GerFeld6", AssetFields.getFieldFor("custom6"), data, rs);
    updateStringIfExists("GerFeld7", AssetFields.getFieldFor("custom7"), data, rs);
    updateStringIfExists("GerFeld8", AssetFields.getFieldFor("custom8"), data, rs);
    updateStringIfExists("GerFeld9", AssetFields.getFieldFor("custom9"), data, rs);

    updateIntIfExists("ImpFlag", AssetFields.FIELD_IMPORTED, data, rs);
    updateStringIfExists("RefID", AssetFields.FIELD_IMPORTED_FROM_COLUMN, data, rs);
    updateStringIfExists("ImpName", AssetFields.FIELD_IMPORT_NAME, data, rs);

    // The owner is stored as the internal user id. A null owner and a GUID for which
    // HDUsersAndGroups.getUserID returns -1 both clear the column.
    if (data.containsKey(AssetFields.FIELD_OWNER)) {
      final GUID user = data.get(AssetFields.FIELD_OWNER);
      if (user != null) {
        int userID = HDUsersAndGroups.getUserID(user);
        if (userID != -1) {
          rs.updateInt("UserID", userID);
        } else {
          rs.updateNull("UserID");
        }
      } else {
        rs.updateNull("UserID");
      }
    }

    // A null parentIDInt leaves parentID unwritten; see loadParentIdInt for the three cases.
    if (parentIDInt != null) {
      if (parentIDInt.equals(PARENT_NONE)) {
        rs.updateNull("parentID");
      } else {
        rs.updateInt("parentID", parentIDInt);
      }

    }
  }

  /**
   * Unlike the numeric helpers, a null string goes through updateString rather than updateNull.
   */
  private void updateStringIfExists(String column, AssetField<String> field, MutableAssetData data, ResultSet rs)
      throws SQLException {
    if (data.containsKey(field)) {
      String value = data.get(field);
      rs.updateString(column, value);
    }
  }

  /**
   * Field present with a null value writes SQL NULL; field absent leaves the column untouched. The
   * Boolean, Double and date helpers below follow the same pattern.
   */
  private void updateIntIfExists(String column, AssetField<Integer> field, MutableAssetData data, ResultSet rs)
      throws SQLException {
    if (data.containsKey(field)) {
      Integer value = data.get(field);
      if (value != null) {
        rs.updateInt(column, value);
      } else {
        rs.updateNull(column);
      }
    }
  }

  private void updateBoolIfExists(String column, AssetField<Boolean> field, MutableAssetData data, ResultSet rs)
      throws SQLException {
    if (data.containsKey(field)) {
      Boolean value = data.get(field);
      if (value != null) {
        rs.updateBoolean(column, value);
      } else {
        rs.updateNull(column);
      }
    }
  }

  private void updateDoubleIfExists(String column, AssetField<Double> field, MutableAssetData data, ResultSet rs)
      throws SQLException {
    if (data.containsKey(field)) {
      Double value = data.get(field);
      if (value != null) {
        rs.updateDouble(column, value);
      } else {
        rs.updateNull(column);
      }
    }
  }

  /**
   * Dates are held as milliseconds since the epoch and converted to Timestamp here.
   * loadFieldsFromColumns converts them back with getTime.
   */
  private void updateDateIfExists(String column, AssetField<Long> field, MutableAssetData data, ResultSet rs)
      throws SQLException {
    if (data.containsKey(field)) {
      Long value = data.get(field);
      if (value != null) {
        rs.updateTimestamp(column, new Timestamp(value));
      } else {
        rs.updateNull(column);
      }
    }
  }

  /**
   * Sets the archived flag to 1 and returns the reloaded asset. If no row has the UUID, the update
   * affects nothing and get returns null.
   */
  public AssetVO archive(GUID deviceID) {

    try (
        Connection c = getConnection();
        PreparedStatement pst = c.prepareStatement("UPDATE tblGeraeteBestand SET archived = 1 WHERE GerUUID = ?")) {
      pst.setString(1, deviceID.toString());
      pst.executeUpdate();
      return get(deviceID);
    } catch (SQLException e) {
      throw new PersistenceException(e);
    }
  }

  /**
   * Returns the first row of a single-id load, or null when nothing matches.
   */
  public AssetVO get(GUID id) {
    List<AssetVO> loadDevices = loadDevices(Collections.singletonList(id));
    if (loadDevices.isEmpty()) {
      return null;
    }

    return loadDevices.get(0);
  }

  /**
   * An empty list returns at once without a query, since loadDevices would otherwise build an
   * empty IN clause. Results come in database order, not toLoad order, and ids without a row are
   * simply missing from the list.
   */
  public List<AssetVO> getAssets(List<GUID> toLoad) {
    if (toLoad.isEmpty()) {
      return Collections.emptyList();
    }
    return loadDevices(toLoad);
  }

  /**
   * One query loads every requested row together with the owner's UUID, the parent's UUID, the
   * JSON blob, and creationDate as the earliest ChangeDate in tblDeviceHistory. The LEFT JOINs
   * keep assets that have no owner, parent, blob or history, with those columns NULL.
   */
  @SuppressFBWarnings(value = "SQL_INJECTION_JDBC", justification = "No User provided strings")
  private List<AssetVO> loadDevices(List<GUID> toLoad) {
    String where;
    // One id uses "=". Several ids use IN with each GUID rendered by toSQLString and comma-joined;
    // for two ids a and b the clause is "IN (a,b)".
    if (toLoad.size() == 1) {
      where = " ger.GerUUID = " + toLoad.get(0).toSQLString();
    } else {
      where = " ger.GerUUID IN (" + toLoad.stream().map(GUID::toSQLString).collect(Collectors.joining(",")) + ")";
    }

    String sql = "SELECT ger.*, userOwner.UserUUID ownerUserUUID, parentDevice.GerUUID parentUUID, bin.Data, (SELECT MIN(hist.ChangeDate) FROM tblDeviceHistory hist WHERE hist.GerID = ger.GerID) creationDate FROM tblGeraeteBestand ger "
        + " LEFT JOIN tblUser userOwner ON userOwner.UsrID = ger.UserID"
        + " LEFT JOIN tblGeraeteBestand parentDevice ON parentDevice.GerID = ger.ParentID"
        + String.format(" LEFT JOIN tblDeviceBinary bin ON ger.GerID = bin.GerID AND DataKey = '%s'", KEY_BINARYDETAILS)
        + " WHERE " + where;

    List<AssetVO> result = new ArrayList<>();

    try (
        Connection c = getConnection();
        PreparedStatement pst = c.prepareStatement(sql);
        ResultSet rs = pst.executeQuery()) {
      while (rs.next()) {
        int deviceId = rs.getInt("GerID");
        GUID guid = GUID.valueOf(rs.getString("GerUUID"));

        MutableAssetData data = new MutableAssetData();
        loadFieldsFromColumns(data, rs);
        loadFieldsFromBinary(data, rs, guid);

        // Children are found with one extra query per asset, run on the same connection while rs
        // is still open.
        List<GUID> childIds = loadChildIDs(c, deviceId);

        // An asset counts as archived only when the column equals exactly 1, matching what archive
        // and unarchive write.
        boolean archived = rs.getInt("archived") == 1;

        result.add(new AssetVOImpl(guid, data, archived, childIds));
      }
    } catch (SQLException e) {
      throw new PersistenceException(e);
    }
    return result;
  }

  /**
   * Collects the UUIDs of rows whose ParentID equals this int id, or returns an empty list when
   * there are none.
   */
  private List<GUID> loadChildIDs(Connection c, int deviceId) throws SQLException {
    List<GUID> ids = new ArrayList<>();

    try (PreparedStatement pst = c.prepareStatement("SELECT GerUUID FROM tblGeraeteBestand WHERE ParentID = ?")) {
      pst.setInt(1, deviceId);

      try (ResultSet rs = pst.executeQuery()) {
        while (rs.next()) {
          ids.add(GUID.valueOf(rs.getString("GerUUID")));
        }
      }
    }

    return ids;
  }

  /**
   * Fields whose column is SQL NULL are left out of data rather than stored as null, so a loaded
   * asset includes only the fields that have stored values.
   */
  private void loadFieldsFromColumns(MutableAssetData data, ResultSet rs) throws SQLException {

    String parentID = rs.getString("parentUUID");
    if (parentID != null) {
      data.put(AssetFields.FIELD_PARENT, GUID.valueOf(parentID));
    }

    // setIfNotNull relies on rs.wasNull, which reflects the most recent getter. Each getter runs
    // as an argument just before its own call, so the check applies to that column. getInt and
    // getDouble return 0 for NULL, which is why wasNull, not the value, decides.
    setIfNotNull(rs.getInt("GerID"), AssetFields.FIELD_INT_ID, data, rs);
    setIfNotNull(rs.getString("GerBezeichnung"), AssetFields.FIELD_NAME, data, rs);
    setIfNotNull(rs.getInt("GTyID"), AssetFields.FIELD_TYPE, data, rs);
    setIfNotNull(rs.getString("Computername"), AssetFields.FIELD_COMPUTERNAME, data, rs);
    setIfNotNull(rs.getDouble("Preis"), AssetFields.FIELD_PRICE, data, rs);
    setIfNotNull(rs.getString("Seriennummer"), AssetFields.FIELD_SERIAL_NUMBER, data, rs);
    setIfNotNull(rs.getString("Anlagennummer"), AssetFields.FIELD_ASSET_NUMBER, data, rs);
    setIfNotNull(rs.getInt("GebID"), AssetFields.FIELD_LOCATION, data, rs);
    setIfNotNull(rs.getString("Zimmer"), AssetFields.FIELD_ROOM, data, rs);
    setIfNotNull(rs.getInt("SlaID"), AssetFields.FIELD_SLA, data, rs);
    setIfNotNull(rs.getString("Beschreibung"), AssetFields.FIELD_DESCRIPTION, data, rs);
    setIfNotNull(rs.getInt("VerkID"), AssetFields.FIELD_VENDOR, data, rs);
    setIfNotNull(rs.getString("Kostenstelle"), AssetFields.FIELD_COSTCENTER, data, rs);
    setIfNotNull(rs.getString("Rechnungsnummer"), AssetFields.FIELD_INVOICE_NUMBER, data, rs);
    setIfNotNull(rs.getInt("LizID"), AssetFields.FIELD_LICENSE, data, rs);

    setIfNotNull(rs.getString("GerFeld1"), AssetFields.getFieldFor("custom1"), data, rs);
    setIfNotNull(rs.getString("GerFeld2"), AssetFields.getFieldFor("custom2"), data, rs);
    setIfNotNull(rs.getString("GerFeld3"), AssetFields.getFieldFor("custom3"), data, rs);
    setIfNotNull(rs.getString("GerFeld4"), AssetFields.getFieldFor("custom4"), data, rs);
    setIfNotNull(rs.getString("GerFeld5"), AssetFields.getFieldFor("custom5"), data, rs);
    setIfNotNull(rs.getString("GerFeld6"), AssetFields.getFieldFor("custom6"), data, rs);
    setIfNotNull(rs.getString("GerFeld7"), AssetFields.getFieldFor("custom7"), data, rs);
    setIfNotNull(rs.getString("GerFeld8"), AssetFields.getFieldFor("custom8"), data, rs);
    setIfNotNull(rs.getString("GerFeld9"), AssetFields.getFieldFor("custom9"), data, rs);

    setIfNotNull(rs.getInt("ImpFlag"), AssetFields.FIELD_IMPORTED, data, rs);
    setIfNotNull(rs.getString("RefID"), AssetFields.FIELD_IMPORTED_FROM_COLUMN, data, rs);
    setIfNotNull(rs.getString("ImpName"), AssetFields.FIELD_IMPORT_NAME, data, rs);

    Timestamp timestamp = rs.getTimestamp("KaufDatum");
    if (timestamp != null) {
      data.put(AssetFields.FIELD_PURCHASE_DATE, timestamp.getTime());
    }

    timestamp = rs.getTimestamp("Gewaehrleistung");
    if (timestamp != null) {
      data.put(AssetFields.FIELD_WARRANTY, timestamp.getTime());
    }

    // creationDate is a MIN over the history and is NULL when the asset has no history rows;
    // wasNull skips the field in that case.
    long creationDate = rs.getLong("creationDate");
    if (!rs.wasNull()) {
      data.put(AssetFields.FIELD_CREATION_DATE, creationDate);
    }


    String userId = rs.getString("ownerUserUUID");
    if (userId != null) {
      data.put(AssetFields.FIELD_OWNER, GUID.valueOf(userId));
    }
  }

  /**
   * Parses the Data blob into a DeviceBinaryUnit. Then, for each registered AssetField extension
   * whose key is in the stored map, it parses that JSON string with the field's generic type and
   * stores it through putValidOrDefaultValue. Stored keys with no registered field are ignored.
   */
  private void loadFieldsFromBinary(MutableAssetData data, ResultSet rs, GUID id) throws SQLException {

    DeviceBinaryUnit details;
    try {
      InputStream inputStream = rs.getBinaryStream("Data");
      // A LEFT JOIN miss gives a null stream, so the asset keeps only its column values.
      if (inputStream == null) {
        return;
      }

      details = new Json().fromJson(
          inputStream, DeviceBinaryUnit.class);

    } catch (JsonException | IOException ex) {
      String msg = "[DAO] Could not read details of device with ID: " + id + ". Default values will be used instead.";
      InventoryServerPlugin.LOGGER.warn(new HelpDeskServerException(msg,
          ex,
          HelpDeskErrorCodes.TICKET_DATA_CORRUPTED_DETAILS));
      return;
    }

    Map<String, String> persistedAdditionalFields = details.getFields();

    for (AssetField<Object> field : DynamicExtensionManager.getInstance().get(AssetField.class)) {

      String fieldKey = field.getKey();

      if (persistedAdditionalFields.containsKey(fieldKey)) {

        String jsonData = persistedAdditionalFields.get(fieldKey);

        try {
          Object value = new Json().fromJson(jsonData, (Type) field.getGenericType());
          data.putValidOrDefaultValue(field, value);
        } catch (JsonException ex) {
          String msg = String.format("[DAO] Could not deserialize value of field \"%s\" defined for "
              + "device with ID \"%s\". Default value will be used instead.", fieldKey, id.toString());
          InventoryServerPlugin.LOGGER.warn(msg);
          InventoryServerPlugin.LOGGER.warn(ex);
        }
      }
    }
  }

  /**
   * Stores the value only when it is non-null and the column last read was not SQL NULL.
   */
  private <T> void setIfNotNull(T value, AssetField<T> f, MutableAssetData data, ResultSet rs) throws SQLException {
    if (value != null && !rs.wasNull()) {
      data.put(f, value);
    }
  }

  /**
   * Passes ResultSetIterator the factory, a query for the lowest and highest GerID, and a range
   * query taking two bounds ordered by GerID. Each row maps column 1 (GerUUID) to a GUID.
   */
  public Iterator<GUID> getAssetIdIterator() {
    String minMaxSQL = "SELECT MIN(GerID), MAX(GerID) FROM tblGeraeteBestand";
    String sql = "SELECT GerUUID FROM tblGeraeteBestand WHERE GerID BETWEEN ? AND ? ORDER BY GerID";

    return ResultSetIterator.create(
            ServerPluginManager.getInstance().getSingleInstance(ConnectionFactory.class),
            minMaxSQL, sql, row -> GUID.valueOf(((ResultSet) row).getString(1)));
  }

  /**
   * MAX over an empty table returns one row holding NULL, which getInt reads as 0, so an empty
   * table yields 0.
   */
  public int getMaxAssetId() {
    try (
        Connection c = getConnection();
        Statement pst = c.createStatement();
        final ResultSet rs = pst.executeQuery("SELECT max(GerID) FROM tblGeraeteBestand")) {

      if (rs.next()) {
        return rs.getInt(1);
      }

      return 0;
    } catch (SQLException e) {
      throw new PersistenceException(e);
    }
  }

  /**
   * Deletes the history rows by int id, then the device row by UUID, on one connection. A
   * mismatched id pair would remove another asset's history.
   */
  public void delete(GUID deviceID, int deviceIDInt) {
    try (
        Connection c = getConnection();
        PreparedStatement history = c.prepareStatement("DELETE FROM tblDeviceHistory WHERE GerID = ?");
        PreparedStatement pst = c.prepareStatement("DELETE FROM tblGeraeteBestand WHERE GerUUID = ?")) {

      history.setInt(1, deviceIDInt);
      history.executeUpdate();

      pst.setString(1, deviceID.toString());
      pst.executeUpdate();
    } catch (SQLException e) {
      throw new PersistenceException(e);
    }
  }

  /**
   * Public entry for a single history insert on its own connection. create instead reuses its
   * connection to write the creation step.
   */
  public void addHistoryStep(HistoryStep step) {
    try (Connection c = getConnection()) {
      insertHistoryStep(c, step);
    } catch (SQLException e) {
      throw new PersistenceException(e);
    }
  }

  /**
   * The INSERT has no column list, so the four values must match the table's column order: asset
   * int id, date as long, user UUID string or null, change text. getHistorySteps reads them back
   * as GerID, ChangeDate, UserUUID and Content.
   */
  private void insertHistoryStep(Connection c, HistoryStep step) throws SQLException {
    try (PreparedStatement pst = c.prepareStatement("INSERT INTO tblDeviceHistory VALUES (?,?,?,?)")) {
      pst.setInt(1, step.getAssetID());
      pst.setLong(2, step.getDate());
      GUID user = step.getUser();
      pst.setString(3, user == null ? null : user.toString());
      pst.setString(4, step.getChange());
      pst.executeUpdate();
    }
  }

  /**
   * Returns steps newest first, with a null user wherever UserUUID is NULL.
   */
  public List<HistoryStep> getHistorySteps(int deviceId) {
    List<HistoryStep> result = new ArrayList<>();

    try (
        Connection c = getConnection();
        PreparedStatement pst = c.prepareStatement("SELECT * FROM tblDeviceHistory WHERE GerID = ? ORDER BY ChangeDate DESC")) {

      pst.setInt(1, deviceId);

      try (ResultSet rs = pst.executeQuery()) {
        while (rs.next()) {
          GUID user = null;
          String userStr = rs.getString("UserUUID");
          if (userStr != null) {
            user = GUID.valueOf(userStr);
          }
          result.add(new HistoryStep(deviceId, rs.getLong("ChangeDate"), user, rs.getString("Content")));
        }
      }

      pst.executeQuery();
    } catch (SQLException e) {
      throw new PersistenceException(e);
    }

    return result;
  }
  
  /**
   * If every included field has its own column, nothing belongs in the blob and no query runs.
   * Otherwise it reads the current map and merges data into it. It rewrites the row by delete then
   * insert only when the merged unit differs by DeviceBinaryUnit.equals.
   */
  private void updateTblTicketBinary(Connection connection, int deviceIDint, MutableAssetData deviceData) throws SQLException {
    
    List<AssetField<?>> fieldsWithOwnColumn = AssetFields.getFieldsWithOwnColumn();
    if (fieldsWithOwnColumn.containsAll(deviceData.getIncludedFields())) {
      return;
    }

    DeviceBinaryUnit currentDetails = loadBinaryDetails(connection, deviceIDint);
    DeviceBinaryUnit updatedDetails = updateDevicePersistenceUnit(currentDetails, deviceData);

    if (currentDetails.equals(updatedDetails)) {
      return;
    }

    deleteDeviceDetails(connection, deviceIDint);
    insertDeviceDetails(connection, deviceIDint, updatedDetails);
  }  

  /**
   * Starts from a copy of the stored map, skips fields that have their own column, removes keys
   * whose value in data is null, and stores every other value as JSON text. Example: stored
   * {a:"1", b:"2"} with a=null and c=3 in data gives {b:"2", c:"3"}.
   */
  private DeviceBinaryUnit updateDevicePersistenceUnit(DeviceBinaryUnit currentDetails,
      MutableAssetData deviceData) {

    HashMap<String, String> jsonizedValues = new HashMap<>(currentDetails.getFields());

    List<AssetField<?>> fieldsWithOwnColumn = AssetFields.getFieldsWithOwnColumn();

    for (AssetField<Object> field : deviceData.getIncludedFields()) {

      if (fieldsWithOwnColumn.contains(field)) {
        continue;
      }

      Object value = deviceData.get(field);

      if (value == null) {
        jsonizedValues.remove(field.getKey());
        continue;
      }

      String jsonData = new Json().toJson(value);
      jsonizedValues.put(field.getKey(), jsonData);
    }

    return new DeviceBinaryUnit(jsonizedValues);
  }

  private void deleteDeviceDetails(Connection connection, int gerIDInt) throws SQLException {

    String sqlDelete = "DELETE FROM tblDeviceBinary WHERE GerID = ? AND DataKey = ?";

    try (PreparedStatement pstm = connection.prepareStatement(sqlDelete)) {
      pstm.setInt(1, gerIDInt);
      pstm.setString(2, KEY_BINARYDETAILS);
      pstm.executeUpdate();
    }
  }

  /**
   * Writes the whole unit as UTF-8 JSON bytes. loadDevices and loadBinaryDetails parse it back
   * into a DeviceBinaryUnit.
   */
  private void insertDeviceDetails(Connection connection, int gerIDInt, DeviceBinaryUnit details)
          throws SQLException {

    String jsonData = new Json().toJson(details);
    final InputStream inputStream = new ByteArrayInputStream(jsonData.getBytes(StandardCharsets.UTF_8));

    String sql = "INSERT INTO tblDeviceBinary (GerID, DataKey, Data) VALUES (?, ?, ?)";

    try (PreparedStatement pstm = connection.prepareStatement(sql)) {
      pstm.setInt(1, gerIDInt);
      pstm.setString(2, KEY_BINARYDETAILS);
      pstm.setBinaryStream(3, inputStream);
      pstm.executeUpdate();
    }
  }

  /**
   * Never returns null. A missing row or unreadable JSON both yield an empty map, so the next
   * write that changes anything replaces a corrupt blob with only the newly merged values.
   */
  private @Nonnull DeviceBinaryUnit loadBinaryDetails(Connection connection, int gerIDInt) throws SQLException {

    String sql = "SELECT Data FROM tblDeviceBinary WHERE GerID = ? AND DataKey = ?";
    try (PreparedStatement pstm = connection.prepareStatement(sql)) {
      pstm.setInt(1, gerIDInt);
      pstm.setString(2, KEY_BINARYDETAILS);
      try (ResultSet rs = pstm.executeQuery()) {

        if (!rs.next()) {
          return new DeviceBinaryUnit(Collections.emptyMap());
        }

        InputStream inputStream = rs.getBinaryStream(1);
        return new Json().fromJson(inputStream, DeviceBinaryUnit.class);

      } catch (JsonException | IOException ex) {
        InventoryServerPlugin.LOGGER.error(
            "[TicketWriteDAO] Could not read details of device with ID: " + gerIDInt);
        InventoryServerPlugin.LOGGER.error(ex);
        return new DeviceBinaryUnit(Collections.emptyMap());
      }
    }
  }

  /**
   * Resolves the int id from the UUID and runs the blob merge with data, so fields set to null in
   * data are removed from the stored map. Column-backed fields in data are not written here. A
   * missing device is only logged.
   */
  public void deleteValueOfDeletedFields(GUID id, MutableAssetData data) {
    try (
        Connection c = getConnection();
        PreparedStatement pst = c.prepareStatement("SELECT GerID from tblGeraeteBestand WHERE GerUUID=?")) {
      pst.setString(1, id.toString());
      try (ResultSet rs = pst.executeQuery()) {
        if (!rs.next()) {
          InventoryServerPlugin.LOGGER.warn("Ignore attempt to remove data from non-existing device: " + id);
          return;
        }
        updateTblTicketBinary(c, rs.getInt("GerID"), data);
      }
    } catch (SQLException e) {
      throw new PersistenceException(e);
    }
  }

  /**
   * Sets the archived flag back to 0 and returns the reloaded asset, or null when no row has the
   * UUID.
   */
  public AssetVO unarchive(GUID id) {
    try (
        Connection c = getConnection();
        PreparedStatement pst = c.prepareStatement("UPDATE tblGeraeteBestand SET archived = 0 WHERE GerUUID = ?")) {
      pst.setString(1, id.toString());
      pst.executeUpdate();
      return get(id);
    } catch (SQLException e) {
      throw new PersistenceException(e);
    }
  }

  /**
   * Serialized form of the blob, mapping each field key to that field's value encoded as a JSON
   * string. Equality and hash depend only on the map contents, and updateTblTicketBinary relies on
   * that to skip unchanged writes.
   */
  @JsonData
  public static class DeviceBinaryUnit {

    private Map<String, String> fields = Collections.emptyMap();

    private DeviceBinaryUnit() {
    }

    public DeviceBinaryUnit(Map<String, String> fields) {
      this.fields = fields;
    }

    /**
     * Returns a read-only view; updateDevicePersistenceUnit copies it into a HashMap before
     * changing it.
     */
    public Map<String, String> getFields() {
      return Collections.unmodifiableMap(fields);
    }

    @Override
    public int hashCode() {
      final int prime = 31;
      int result = 1;
      result = prime * result + ((fields == null) ? 0 : fields.hashCode());
      return result;
    }

    @Override
    public boolean equals(Object obj) {
      if (this == obj) {
        return true;
      }
      if (obj == null) {
        return false;
      }
      if (getClass() != obj.getClass()) {
        return false;
      }
      DeviceBinaryUnit other = (DeviceBinaryUnit) obj;
      if (fields == null) {
        return other.fields == null;
      }
      return fields.equals(other.fields);
    }
  }
}
