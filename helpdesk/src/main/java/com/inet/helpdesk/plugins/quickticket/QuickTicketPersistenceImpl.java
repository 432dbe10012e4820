/*
 * Stores quick-tickets and their folders in the SQL tables tblQuickTickets and
 * tblQuickTicketFolders, using JDBC connections from the factory set in init. On save, a
 * quick-ticket's ticket field values, extension arguments and actions become a persistence unit of
 * key-to-JSON-string maps, which is written as one JSON document into the Data column. On load,
 * each key is looked up among the currently registered fields and extension arguments to rebuild
 * the value objects. Loading tolerates bad data: rows whose ID, data or value object cannot be
 * built are logged and skipped, while unknown keys or bad values are dropped and mark the
 * quick-ticket as needing repair. init must run before any public method, since every one of them
 * asks conFactory for a connection, and each query or write closes its connection after one
 * statement.
 */
package com.inet.helpdesk.plugins.quickticket;

import com.inet.error.PersistenceException;
import com.inet.field.Field;
import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.core.data.ConnectionFactory;
import com.inet.helpdesk.core.error.HelpDeskErrorCodes;
import com.inet.helpdesk.core.ticketmanager.ExtensionArguments;
import com.inet.helpdesk.core.ticketmanager.ExtensionArguments.ExtArg;
import com.inet.helpdesk.core.ticketmanager.model.MutableReaStepData;
import com.inet.helpdesk.core.ticketmanager.model.MutableTicketData;
import com.inet.helpdesk.core.ticketmanager.model.ReaStepTextVO;
import com.inet.helpdesk.core.ticketmanager.model.reasteps.ReaStepField;
import com.inet.helpdesk.core.ticketmanager.model.tickets.TicketField;
import com.inet.helpdesk.core.utils.DatabaseTransactionUtils;
import com.inet.helpdesk.plugins.quickticket.api.ApplicableActionDataVO;
import com.inet.helpdesk.plugins.quickticket.api.MutableApplicableActionData;
import com.inet.helpdesk.plugins.quickticket.api.QuickTicketException;
import com.inet.helpdesk.plugins.quickticket.api.QuickTicketFolderStructureVO;
import com.inet.helpdesk.plugins.quickticket.api.QuickTicketFolderVO;
import com.inet.helpdesk.plugins.quickticket.api.QuickTicketVO;
import com.inet.id.GUID;
import com.inet.lib.io.FastByteArrayInputStream;
import com.inet.lib.json.Json;
import com.inet.lib.json.JsonException;
import com.inet.plugin.DynamicExtensionManager;
import com.inet.remote.gui.angular.usersorgroupsselection.UsersOrGroupsSelection.SelectedMember;
import com.inet.usersandgroups.api.FieldValidationException;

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
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

/**
 * Implementation of {@link QuickTicketPersistence} for persistence with SQL database.
 */
public class QuickTicketPersistenceImpl implements QuickTicketPersistence {

  /**
   * Source of every JDBC connection used here; it stays null until init is called.
   */
  private ConnectionFactory conFactory;
  /**
   * Step fields indexed by their key, used to resolve the field keys stored for each action;
   * unmodifiable once init builds it.
   */
  private Map<String, ReaStepField> reaStepFieldsMap;
  /**
   * Extension arguments indexed by their key, used both for the quick-ticket's own arguments and
   * for each action's arguments when data is restored.
   */
  private Map<String, ExtArg> extArgsMap;

  /**
   * Stores the connection factory and builds the two lookup maps; Collectors.toMap throws
   * IllegalStateException if two entries share a key, so duplicate keys make init fail.
   */
  public void init(@Nonnull ConnectionFactory connectionFactory, @Nonnull List<ReaStepField> reaStepFields,
                   @Nonnull List<ExtArg> extensionArguments) {
    this.conFactory = connectionFactory;
    // Wrapped as unmodifiable so the lookup built here cannot be changed afterwards.
    this.reaStepFieldsMap = Collections.unmodifiableMap(
        reaStepFields.stream().collect(Collectors.toMap(Field::getKey, f -> f)));
    this.extArgsMap = Collections.unmodifiableMap(extensionArguments.stream()
                                                                    .collect(
                                                                        Collectors.toMap(ExtArg::getKey, ea -> ea)));
  }

  /**
   * Returns the first quick-ticket matching the GUID, or null when no row matches or the matching
   * row was skipped by the loader as unreadable.
   */
  @Override
  public QuickTicketVO load(GUID quickTicketID) {
    // The GUID's string form is placed in quotes in a WHERE clause that begins with a space,
    // because the private loader appends it directly after the table name.
    List<QuickTicketVO> result = load(" WHERE QuickTicketUUID = '" + quickTicketID.toString() + "'");
    return result.isEmpty() ? null : result.get(0);
  }

  /**
   * An empty WHERE part selects every row, so this returns the IDs of all stored quick-tickets
   * whose ID can be parsed.
   */
  @Override
  public List<GUID> listAll() {
    return list("");
  }

  /**
   * Returns the IDs of matching quick-tickets in result-set order, reading only the UUID column;
   * any SQLException becomes a PersistenceException with SQL_EXECUTION_ERROR.
   */
  @SuppressFBWarnings(value = "SQL_INJECTION_JDBC", justification = "SQL does not add user input arguments")
  private List<GUID> list(String wherePartOfSqlStatement) {
    List<GUID> result = new ArrayList<>();
    // The WHERE part must start with a space or be empty, e.g. " WHERE FolderUUID IS NULL" gives
    // "SELECT QuickTicketUUID FROM tblQuickTickets WHERE FolderUUID IS NULL".
    String sql = "SELECT QuickTicketUUID FROM tblQuickTickets" + wherePartOfSqlStatement;

    try (Connection con = conFactory.getConnection(); Statement stm = con.createStatement();
         ResultSet rs = stm.executeQuery(sql)) {
      while (rs.next()) {
        // Column 1 is the only selected column, QuickTicketUUID.
        String idValue = rs.getString(1);
        GUID quickTicketID;
        try {
          quickTicketID = GUID.valueOf(idValue);
        }
        catch (IllegalArgumentException ex) {
          HDLogger.error("Could not parse ID of quick-ticket stored in database: "
                             + idValue + ". This ID will be ignored.");
          HDLogger.error(ex);
          // A row with an unparsable ID is logged and left out, so the rest of the list is still
          // returned.
          continue;
        }
        result.add(quickTicketID);
      }
    }
    catch (SQLException ex) {
      throw PersistenceException.createWithCode(ex, HelpDeskErrorCodes.SQL_EXECUTION_ERROR);
    }

    return result;
  }

  /**
   * Builds one QuickTicketVO per matching row in three steps: parse the UUID, parse the JSON in
   * Data, then convert. A failure at any step logs the row and skips it, so one corrupt row never
   * breaks the whole load.
   */
  @SuppressFBWarnings(value = "SQL_INJECTION_JDBC", justification = "only GUID can be set as argument")
  private List<QuickTicketVO> load(String wherePartOfSqlStatement) {
    List<QuickTicketVO> result = new ArrayList<>();
    String sql = "SELECT * FROM tblQuickTickets" + wherePartOfSqlStatement;

    try (Connection con = conFactory.getConnection(); Statement stm = con.createStatement();
         ResultSet rs = stm.executeQuery(sql)) {
      while (rs.next()) {
        String idValue = rs.getString("QuickTicketUUID");
        GUID quickTicketID;
        try {
          quickTicketID = GUID.valueOf(idValue);
        }
        catch (IllegalArgumentException ex) {
          HDLogger.error("Could not parse ID of quick-ticket stored in database: "
                             + idValue + ". This quick-ticket will be ignored and treated as non-existing.");
          HDLogger.error(ex);
          continue;
        }

        String name = rs.getString("Name");

        QuickTicketPersistenceUnit settings;
        try {
          // Data is read as a binary stream and parsed straight into QuickTicketPersistenceUnit,
          // the same shape that saveNew and save serialize.
          InputStream inputStream = rs.getBinaryStream("Data");
          settings = new Json().fromJson(inputStream, QuickTicketPersistenceUnit.class);
        }
        catch (JsonException | IOException ex) {
          HDLogger.error("Could not parse data stored in database for quick-ticket with ID: "
                             + quickTicketID.toString() + ". This quick-ticket will be ignored and treated as non-existing.");
          HDLogger.error(ex);
          continue;
        }

        QuickTicketVO quickTicket;
        try {
          // The integer QuickTicketID column is passed along for the constrained form; any
          // exception from conversion drops only this row.
          quickTicket = convertToQuickTicketVO(quickTicketID, rs.getInt("QuickTicketID"), name, settings);
        }
        catch (Exception ex) {
          HDLogger.error("Could not create valid instance of QuickTicketVO from data stored in database for quick-ticket with ID: "
                             + quickTicketID.toString() + ". This quick-ticket will be ignored and treated as non-existing.");
          HDLogger.error(ex);
          continue;
        }

        result.add(quickTicket);
      }
    }
    catch (SQLException ex) {
      throw PersistenceException.createWithCode(ex, HelpDeskErrorCodes.SQL_EXECUTION_ERROR);
    }

    return result;
  }

  /**
   * Creates {@link QuickTicketVO} from persisted data.
   * <p>
   * If something in persisted data is corrupted, then this part of data is ignored and a warning is printed
   * to the log. If no valid instance of {@link QuickTicketVO} can be created, an exception is thrown and the
   * caller ignores this quick-ticket.
   * </p>
   */
  private QuickTicketVO convertToQuickTicketVO(GUID id, int intID, String name, QuickTicketPersistenceUnit settings) {
    // ticketData collects the restored field values; needsRepair turns true as soon as any stored
    // entry is dropped or replaced, and it decides which kind of QuickTicketVO is built at the
    // end.
    MutableTicketData ticketData = new MutableTicketData();
    boolean needsRepair = false;

    // restore ticket fields using its keys:
    HashMap<String, String> persistedTicketFields = settings.getFields();
    // The ticket fields are fetched from the extension manager on each conversion rather than
    // cached in init, and each stored key is found by a linear search over them.
    List<TicketField> ticketFields = DynamicExtensionManager.getInstance().get(TicketField.class);
    for (String fieldKey : persistedTicketFields.keySet()) {
      // find proper TicketField instance using persisted key:
      TicketField<Object> field = ticketFields.stream()
                                              .filter(f -> f.getKey().equals(fieldKey))
                                              .findFirst()
                                              .orElse(null);
      // A stored key with no registered field is skipped and marks the quick-ticket for repair.
      if (field == null) {
        // This means that field is not available anymore
        needsRepair = true;
        continue;
      }
      String jsonData = persistedTicketFields.get(fieldKey);

      try {
        // Both a missing value and the JSON text null restore as a null value, so a field saved
        // without a value stays included with null instead of being dropped.
        Object value = (jsonData != null && !jsonData.equals("null")) ? new Json().fromJson(jsonData, field.getValueType()) : null;
        // put may reject the decoded value with FieldValidationException, handled by the second
        // catch below.
        ticketData.put(field, value);
      }
      catch (JsonException jex) {
        // This means that JSON string probably doesn't match to used java data type of this field's value.
        needsRepair = true;
        String msg = String.format("[Quick-Tickets] Could not deserialize value of field \"%s\" defined "
                                       + "for quick-ticket \"%s\" with ID \"%s\". "
                                       + "This field will be ignored. Its value can be corrected by defining new value "
                                       + "in quick-ticket.",
                                   field.getKey(), name, id.toString());
        HDLogger.warn(msg);
        HDLogger.warn(jex);
        continue;
      }
      catch (FieldValidationException fve) {
        // value could be still successfully parsed from JSON string, but not allowed or
        // corrupted:
        needsRepair = true;
        String msg = String.format("[Quick-Tickets] Value of field \"%s\" defined for quick-ticket \"%s\" with ID \"%s\" "
                                       + "is corrupted or invalid. "
                                       + "This field will be ignored. Its value can be corrected by defining new value "
                                       + "in quick-ticket.",
                                   field.getKey(), name, id.toString());
        HDLogger.warn(msg);
        HDLogger.warn(fve);
        continue;
      }
    }

    // restore extension arguments of creation action using their keys:
    ExtensionArguments applyQtActionExtArgs = ExtensionArguments.create();
    // The quick-ticket's own extension arguments are restored with the same rules as the fields,
    // but each value is decoded by the argument's own fromJson, matching its toJson on save.
    Map<String, String> persistedApplyQtActionExtArgs = settings.getExtArgs();
    for (String extArgKey : persistedApplyQtActionExtArgs.keySet()) {
      ExtArg<Object> extArg = extArgsMap.get(extArgKey);
      if (extArg == null) {
        // This means that ExtArg is not available anymore
        needsRepair = true;
        continue;
      }
      String jsonData = persistedApplyQtActionExtArgs.get(extArgKey);

      try {
        Object value = extArg.fromJson(jsonData);
        applyQtActionExtArgs.put(extArg, value);
      }
      catch (JsonException jex) {
        // This means that JSON string probably doesn't match to used java data type of this ExtArg's value.
        needsRepair = true;
        String msg = String.format("[Quick-Tickets] Could not deserialize value of ext-arg \"%s\" defined "
                                       + "for quick-ticket \"%s\"with ID \"%s\". "
                                       + "This ext-arg will be ignored. Its data can be corrected by defining new data "
                                       + "in quick-ticket.",
                                   extArg.getKey(), name, id.toString());
        HDLogger.warn(msg);
        HDLogger.warn(jex);
        continue;
      }
      catch (FieldValidationException fve) {
        // value could be still successfully parsed from JSON string, but not allowed or
        // corrupted:
        needsRepair = true;
        String msg = String.format("[Quick-Tickets] Value of ext-arg \"%s\" defined for quick-ticket \"%s\" "
                                       + "with ID \"%s\" is corrupted or invalid. "
                                       + "This ext-arg will be ignored. "
                                       + "Its data can be corrected by defining new data in quick-ticket.",
                                   extArg.getKey(), name, id.toString());
        HDLogger.warn(msg);
        HDLogger.warn(fve);
        continue;
      }
    }

    List<ApplicableActionDataVO> actionsData = new ArrayList<>();
    // Each stored action is restored on its own; a bad field or argument removes only that entry,
    // and the action itself is still added.
    for (ApplicableActionDataPersistenceUnit actionUnit : settings.getActions()) {
      // restore fields of ReaStep using their keys:
      MutableReaStepData reaStepData = new MutableReaStepData();
      Map<String, String> persistedStepFields = actionUnit.getFields();
      for (String fieldKey : persistedStepFields.keySet()) {
        // find proper ReaStepField instance using persisted key:
        ReaStepField<Object> field = reaStepFieldsMap.get(fieldKey);
        if (field == null) {
          // This means that field is not available anymore
          needsRepair = true;
          continue;
        }
        String jsonData = persistedStepFields.get(fieldKey);

        try {
          // The JSON string is decoded into the field's declared value type before put validates
          // it.
          Object value = new Json().fromJson(jsonData, field.getValueType());
          reaStepData.put(field, value);
        }
        catch (JsonException jex) {
          // This means that JSON string probably doesn't match to used java data type of this field's value.
          needsRepair = true;
          String msg = String.format("[Quick-Tickets] Could not deserialize value "
                                         + "of rea-step field \"%s\" defined for one of actions from quick-ticket "
                                         + "with ID \"%s\". "
                                         + "This field will be ignored. Its value can be corrected by defining new value "
                                         + "in quick-ticket.",
                                     field.getKey(), id.toString());
          HDLogger.warn(msg);
          HDLogger.warn(jex);
          continue;
        }
        catch (FieldValidationException fve) {
          // value could be still successfully parsed from JSON string, but not allowed or
          // corrupted:
          needsRepair = true;
          String msg = String.format("[Quick-Tickets] Value of rea-step field \"%s\" defined for one of actions from "
                                         + "quick-ticket with ID \"%s\" is corrupted or invalid. "
                                         + "This field will be ignored. Its value can be corrected by defining new value "
                                         + "in quick-ticket.",
                                     field.getKey(), id.toString());
          HDLogger.warn(msg);
          HDLogger.warn(fve);
          continue;
        }
      }

      // restore extension arguments of action using their keys:
      ExtensionArguments extArgs = ExtensionArguments.create();
      Map<String, String> persistedExtArgs = actionUnit.getExtArgs();
      for (String extArgKey : persistedExtArgs.keySet()) {
        // Action arguments share the same lookup map as the quick-ticket-level arguments.
        ExtArg<Object> extArg = extArgsMap.get(extArgKey);
        if (extArg == null) {
          // This means that ExtArg is not available anymore
          needsRepair = true;
          continue;
        }
        String jsonData = persistedExtArgs.get(extArgKey);

        try {
          Object value = extArg.fromJson(jsonData);
          extArgs.put(extArg, value);
        }
        catch (JsonException jex) {
          // This means that JSON string probably doesn't match to used java data type of this ExtArg's value.
          needsRepair = true;
          String msg = String.format("[Quick-Tickets] Could not deserialize value of ext-arg \"%s\" " +
                                         "defined for one of actions from quick-ticket " +
                                         "with ID \"%s\". " +
                                         "This ext-arg will be ignored. " +
                                         "Its data can be corrected by defining new data " +
                                         "in quick-ticket.",
                                     extArg.getKey(), id.toString());
          HDLogger.warn(msg);
          HDLogger.warn(jex);
          continue;
        }
        catch (FieldValidationException fve) {
          // value could be still successfully parsed from JSON string, but not allowed or
          // corrupted:
          needsRepair = true;
          String msg = String.format("[Quick-Tickets] Value of ext-arg \"%s\" defined for one of actions " +
                                         "from quick-ticket " +
                                         "with ID \"%s\" is corrupted or invalid. " +
                                         "This ext-arg will be ignored. " +
                                         "Its data can be corrected by defining new data in quick-ticket.",
                                     extArg.getKey(), id.toString());
          HDLogger.warn(msg);
          HDLogger.warn(fve);
          continue;
        }
      }


      // If the action's unique ID does not allow an undefined step text, the check throws, and the
      // text is replaced by an empty one so the action can still be created, marking the
      // quick-ticket for repair.
      ReaStepTextVO stepText = actionUnit.getReaStepText();
      try {
        ApplicableActionDataVO.throwIfUndefinedStepTextIsNotAllowed(actionUnit.getUniqueID(), stepText);
      }
      catch (IllegalArgumentException ex) {
        needsRepair = true;
        stepText = ReaStepTextVO.empty();
        String msg = String.format("[Quick-Tickets] There is persisted data with undefined "
                                       + "rea-step text for one of actions from quick-ticket "
                                       + "with ID \"%s\". "
                                       + "Since undefined rea-step text is not allowed for action with ID \"%s\", "
                                       + "it will be treated as empty text instead. "
                                       + "Undefined rea-step text can be corrected by defining new data "
                                       + "in quick-ticket.",
                                   id.toString(), actionUnit.getUniqueID());
        HDLogger.warn(msg);
        HDLogger.warn(ex);
      }

      // The VO is built from the stored action ID plus whatever step fields and arguments
      // survived.
      ApplicableActionDataVO vo = ApplicableActionDataVO.create(actionUnit.getUniqueID(),
                                                                reaStepData,
                                                                stepText,
                                                                extArgs);
      actionsData.add(vo);
    }

    // Reached when no ticket field and no action was restored, whether none were stored or all
    // were dropped; only the name, ID and quick-ticket-level arguments are kept, and needsRepair
    // is not passed on.
    if (ticketData.isEmpty() && actionsData.isEmpty()) {
      // There is no restored data at all, so a replacement is created instead of an empty quick-ticket.
      return QuickTicketVO.createReplacementForQtWithNoDataFromPersistence(id, name, applyQtActionExtArgs);
    }
    // Only intact data is tried as the constrained form; createConstrained signals a mismatch with
    // QuickTicketException, and control falls through to the general form.
    if (!needsRepair) {
      try {
        // data of the desktop client's fixed form gives a constrained quick-ticket, which it can show and edit
        return QuickTicketVO.createConstrained(id, name, ticketData, actionsData, intID, applyQtActionExtArgs);
      }
      catch (QuickTicketException notConstrained) {
        // any other quick-ticket
      }
    }
    // The general form carries the needsRepair flag; the integer ID is passed only to the
    // constrained form above.
    return QuickTicketVO.createFromPersistence(id, name, ticketData, applyQtActionExtArgs, actionsData, needsRepair);
  }

  /**
   * Serializes the data to JSON, encodes it as UTF-8 and inserts a new row with UUID, name and
   * Data; FolderUUID and QuickTicketID are not written here, and setFolder sets the folder
   * separately.
   */
  @Override
  public void saveNew(GUID quickTicketID, String quickTicketName, MutableTicketData ticketData,
                      ExtensionArguments extArgs, List<MutableApplicableActionData> actionsData) {

    QuickTicketPersistenceUnit persistenceUnit = convertToQuickTicketPersistenceUnit
        (ticketData, extArgs, actionsData);

    // The whole persistence unit becomes one JSON text, whose values are themselves JSON strings
    // per field and argument.
    String jsonData = new Json().toJson(persistenceUnit);
    InputStream inputStream = new ByteArrayInputStream(jsonData.getBytes(StandardCharsets.UTF_8));

    String sql = "INSERT INTO tblQuickTickets (QuickTicketUUID, Name, Data) VALUES (?,?,?)";
    try (Connection con = conFactory.getConnection(); PreparedStatement pstm = con.prepareStatement(sql)) {
      pstm.setString(1, quickTicketID.toString());
      pstm.setString(2, quickTicketName);
      pstm.setBinaryStream(3, inputStream);

      pstm.executeUpdate();
    }
    catch (SQLException ex) {
      throw PersistenceException.createWithCode(ex, HelpDeskErrorCodes.SQL_EXECUTION_ERROR);
    }

  }

  /**
   * Same serialization as saveNew, but it updates the row with this UUID; if no row matches,
   * executeUpdate changes zero rows and nothing is reported.
   */
  @Override
  public void save(GUID quickTicketID, String quickTicketName, MutableTicketData ticketData,
                   ExtensionArguments extArgs, List<MutableApplicableActionData> actionsData) {

    QuickTicketPersistenceUnit persistenceUnit = convertToQuickTicketPersistenceUnit
        (ticketData, extArgs, actionsData);

    String jsonData = new Json().toJson(persistenceUnit);
    InputStream inputStream = new ByteArrayInputStream(jsonData.getBytes(StandardCharsets.UTF_8));

    // The folder assignment is not part of this update, so saving keeps the quick-ticket in its
    // folder.
    String sql = "UPDATE tblQuickTickets SET Name = ?, Data = ? WHERE QuickTicketUUID = ?";
    try (Connection con = conFactory.getConnection(); PreparedStatement pstm = con.prepareStatement(sql)) {
      pstm.setString(1, quickTicketName);
      pstm.setBinaryStream(2, inputStream);
      pstm.setString(3, quickTicketID.toString());

      pstm.executeUpdate();
    }
    catch (SQLException ex) {
      throw PersistenceException.createWithCode(ex, HelpDeskErrorCodes.SQL_EXECUTION_ERROR);
    }

  }

  /**
   * Turns the live data into three key-to-JSON maps, keyed by each field's or argument's getKey,
   * which convertToQuickTicketVO later uses to look the entries up again.
   */
  private QuickTicketPersistenceUnit convertToQuickTicketPersistenceUnit(MutableTicketData ticketData,
                                                                         ExtensionArguments extArgs,
                                                                         List<MutableApplicableActionData>
                                                                             actionsData) {
    // converting fields to JSON:
    HashMap<String, String> jsonizedValues = new HashMap<>();
    // Only included fields are written; a field that was never set is absent from the map rather
    // than stored as null.
    for (TicketField<Object> field : ticketData.getIncludedFields()) {
      Object value = ticketData.get(field);
      // A null value is stored as a null map entry instead of JSON text, which the loader turns
      // back into a null value.
      String jsonData = (value == null) ? null : new Json().toJson(value);
      jsonizedValues.put(field.getKey(), jsonData);
    }

    // converting extension arguments to JSON:
    HashMap<String, String> applyQtActionExtArgs = new HashMap<>();
    for (ExtArg<Object> arg : extArgs.getIncludedExtArgs()) {
      Object value = extArgs.get(arg);
      // Extension arguments serialize through their own toJson so that fromJson on load can read
      // the same format back.
      String jsonData = arg.toJson(value);
      applyQtActionExtArgs.put(arg.getKey(), jsonData);
    }


    ArrayList<ApplicableActionDataPersistenceUnit> actionUnits = new ArrayList<>();
    for (MutableApplicableActionData action : actionsData) {
      HashMap<String, String> fields = new HashMap<>();
      MutableReaStepData reaStepData = action.getReaStepData();
      // Each included step field of the action is stored under its key as a JSON string.
      for (ReaStepField<Object> reaStepField : reaStepData.getIncludedFields()) {
        Object value = reaStepData.get(reaStepField);

        String jsonData = new Json().toJson(value);
        fields.put(reaStepField.getKey(), jsonData);
      }

      HashMap<String, String> actionExtArgs = new HashMap<>();
      ExtensionArguments arguments = action.getExtensionArguments();
      for (ExtArg<Object> arg : arguments.getIncludedExtArgs()) {
        Object value = arguments.get(arg);
        String jsonData = arg.toJson(value);
        actionExtArgs.put(arg.getKey(), jsonData);
      }

      // The action's unique ID and step text are stored next to its fields and arguments; on load
      // the ID decides whether an undefined step text is accepted.
      ApplicableActionDataPersistenceUnit unit = new ApplicableActionDataPersistenceUnit(
          action.getUniqueActionID(), fields, action.getReaStepText(), actionExtArgs);
      actionUnits.add(unit);
    }

    // The three parts match the getters read by convertToQuickTicketVO: fields, quick-ticket-level
    // arguments and actions.
    return new QuickTicketPersistenceUnit(jsonizedValues, applyQtActionExtArgs, actionUnits);
  }

  /**
   * Removes only the quick-ticket row with this UUID; if no row matches, nothing happens and no
   * error is raised.
   */
  @Override
  public void delete(GUID quickTicketID) {
    String sql = "DELETE FROM tblQuickTickets WHERE QuickTicketUUID = ?";
    try (Connection con = conFactory.getConnection(); PreparedStatement pstm = con.prepareStatement(sql)) {
      pstm.setString(1, quickTicketID.toString());

      pstm.executeUpdate();
    }
    catch (SQLException ex) {
      throw PersistenceException.createWithCode(ex, HelpDeskErrorCodes.SQL_EXECUTION_ERROR);
    }
  }

  /**
   * Returns the QuickTicketID column of the row with this UUID, or null if no row exists; a SQL
   * NULL in that column comes back as 0 because getInt maps NULL to 0.
   */
  @Override
  public Integer getIntID(GUID quickTicketID) {
    String sql = "SELECT QuickTicketID FROM tblQuickTickets WHERE QuickTicketUUID = ?";
    try (Connection con = conFactory.getConnection(); PreparedStatement pstm = con.prepareStatement(sql)) {
      pstm.setString(1, quickTicketID.toString());
      try (ResultSet rs = pstm.executeQuery()) {
        if (rs.next()) {
          return rs.getInt(1);
        } else {
          return null;
        }
      }
    }
    catch (SQLException ex) {
      throw PersistenceException.createWithCode(ex, HelpDeskErrorCodes.SQL_EXECUTION_ERROR);
    }
  }

  /**
   * Executes the given operation within a database transaction.
   * <p>
   * A {@link PersistenceException} thrown by the operation is passed through, any other exception
   * is wrapped into a {@link PersistenceException}.
   * </p>
   */
  @Override
  public <R> R inTransaction(Callable<R> operation) {
    // executeAsTransaction runs the lambda inside a transaction on a connection from conFactory;
    // SQLException from that handling is wrapped here, while exceptions from the operation are
    // translated inside the lambda.
    try {
      return DatabaseTransactionUtils.executeAsTransaction(conFactory, (con) -> {
        try {
          return operation.call();
        }
        catch (PersistenceException pe) {
          // Rethrown unchanged so that a PersistenceException keeps its own error code instead of
          // being rewrapped.
          throw pe;
        }
        catch (Exception e) {
          // Any other exception, checked or not, is wrapped with SQL_EXECUTION_ERROR so callers
          // handle a single exception type.
          throw PersistenceException.createWithCode(e, HelpDeskErrorCodes.SQL_EXECUTION_ERROR);
        }
      });
    }
    catch (SQLException e) {
      throw PersistenceException.createWithCode(e, HelpDeskErrorCodes.SQL_EXECUTION_ERROR);
    }
  }


  /**
   * Returns the folder with this GUID, or null when no row matches or the row was skipped as
   * unreadable.
   */
  @Override
  public QuickTicketFolderVO loadFolder(GUID folderID) {
    List<QuickTicketFolderVO> result = loadFolders(" WHERE FolderUUID = '" + folderID.toString() + "'");
    return result.isEmpty() ? null : result.get(0);
  }

  /**
   * Reads all folders that can be built and lets QuickTicketFolderStructureVO.create assemble the
   * structure; skipped rows are simply absent from it.
   */
  @Override
  public QuickTicketFolderStructureVO loadFolderStructure(){
    List<QuickTicketFolderVO> allFolders = loadFolders("");
    return QuickTicketFolderStructureVO.create(allFolders);
  }

  /**
   * A null folder selects quick-tickets that have no folder with IS NULL, since a comparison with
   * NULL in SQL matches no row; otherwise the GUID's SQL string form is appended as the comparison
   * value.
   */
  @Override
  public List<GUID> listQuickTicketsInFolder(@Nullable GUID folderID) {
    if (folderID == null) {
      return list(" WHERE FolderUUID IS NULL");
    }
    else {
      return list(" WHERE FolderUUID = " + folderID.toSQLString());
    }
  }

  /**
   * Builds one QuickTicketFolderVO per row. An unparsable folder ID or a failed create skips the
   * row, while a bad parent ID, name or memberships value is replaced so the folder is still
   * loaded.
   */
  @SuppressFBWarnings(value = "SQL_INJECTION_JDBC", justification = "Only <empty> or condition with given GUID is " +
                          "passed in")
  private List<QuickTicketFolderVO> loadFolders(String wherePartOfSqlStatement) {
    List<QuickTicketFolderVO> result = new ArrayList<>();
    String sql = "SELECT * FROM tblQuickTicketFolders" + wherePartOfSqlStatement;

    try (Connection con = conFactory.getConnection(); Statement stm = con.createStatement();
         ResultSet rs = stm.executeQuery(sql)) {
      while (rs.next()) {
        String folderIDString = rs.getString("FolderUUID");
        GUID folderID;
        try {
          folderID = GUID.valueOf(folderIDString);
        }
        catch (IllegalArgumentException ex) {
          HDLogger.error("Could not parse ID of quick-ticket folder stored in database: "
                             + folderIDString + ". This folder will be ignored and treated as non-existing.");
          HDLogger.error(ex);
          continue;
        }

        // A null ParentUUID means a top-level folder and is kept as a null parent.
        String parentIDString = rs.getString("ParentUUID");
        GUID parentID;
        try {
          parentID = (parentIDString == null) ? null : GUID.valueOf(parentIDString);
        }
        catch (IllegalArgumentException ex) {
          HDLogger.error("Could not parse parentID of quick-ticket folder stored in database: "
                             + parentIDString + ". There will be no parent set for folder with ID: " + folderID.toString());
          HDLogger.error(ex);
          parentID = null;
        }

        // An invalid stored name does not drop the folder; it is kept under the name unknown, and
        // the original value is logged.
        String folderName = rs.getString("Name");
        try {
          QuickTicketFolderVO.throwIfNameIsInvalid(folderName);
        }
        catch (IllegalArgumentException ex) {
          String nameReplacement = "unknown";
          HDLogger.error("Name \"" + folderName + "\" is stored in database for quick-ticket folder with ID: "
                             + folderID.toString() + ". This name is invalid and  will be replaced with: " + nameReplacement);
          HDLogger.error(ex);
          folderName = nameReplacement;
        }

        // Memberships holds a JSON array of SelectedMember; when the stream is null or reports no
        // available bytes, permissions stays null.
        InputStream memberships = rs.getBinaryStream("Memberships");
       ArrayList<SelectedMember> permissions = null;
       try {
         if (memberships != null && memberships.available() > 0) {
            // The element type is given separately so the JSON array is read as SelectedMember
            // objects rather than untyped values.
            permissions = new Json().fromJson(memberships, ArrayList.class, new Type[] { SelectedMember.class });
         }
       } catch (Throwable ex) {
         HDLogger.error("Memberships \"are stored in database for quick-ticket folder with ID: "
                        + folderID.toString() + ". This memberships are invalid and  will be replaced with null");
         HDLogger.error(ex);
         memberships = null;
       }

       // A folder naming itself as parent gets no parent; Objects.equals also covers a null
       // parent, which never equals a parsed folder ID.
       if (Objects.equals(parentID, folderID)) {
         HDLogger.error("Found that quick-ticket folder, which is stored in database, references itself as own parent. There will be no parent set for folder with ID: " + folderID.toString());
         parentID = null;
       }


        QuickTicketFolderVO folder;
        try {
          // create may still reject the combined values, in which case only this folder is
          // skipped.
          folder  = QuickTicketFolderVO.create(parentID, folderID, folderName, permissions);
        }
        catch (Exception ex) {
          HDLogger.error("Could not create valid instance of QuickTicketFolderVO from data stored in database for folder with ID: "
                             + folderID.toString() + ". This folder will be ignored and treated as non-existing.");
          HDLogger.error(ex);
          continue;
        }

        result.add(folder);
      }
    }
    catch (SQLException ex) {
      throw PersistenceException.createWithCode(ex, HelpDeskErrorCodes.SQL_EXECUTION_ERROR);
    }

    return result;
  }

  /**
   * Moves a quick-ticket into a folder; a null folder is written as SQL NULL, which
   * listQuickTicketsInFolder(null) finds with IS NULL.
   */
  @Override
  public void setFolder(GUID quickTicketID, @Nullable GUID folderID) {
    String sql = "UPDATE tblQuickTickets SET FolderUUID = ? WHERE QuickTicketUUID = ?";
    try (Connection con = conFactory.getConnection(); PreparedStatement pstm = con.prepareStatement(sql)) {
      pstm.setString(1, (folderID == null) ? null : folderID.toString());
      pstm.setString(2, quickTicketID.toString());

      pstm.executeUpdate();
    }
    catch (SQLException ex) {
      throw PersistenceException.createWithCode(ex, HelpDeskErrorCodes.SQL_EXECUTION_ERROR);
    }
  }

  /**
   * Inserts a folder row; a null parent becomes SQL NULL, and permissions are stored as UTF-8 JSON
   * bytes, or NULL when none are given, which loadFolders reads back as null permissions.
   */
  @Override
  public void saveNewFolder(@Nullable GUID parentID, GUID folderID, String folderName,
                            @Nullable List<SelectedMember> folderPermission) {
    String sql = "INSERT INTO tblQuickTicketFolders (FolderUUID, ParentUUID, Name, Memberships) VALUES (?,?,?,?)";
    try (Connection con = conFactory.getConnection(); PreparedStatement pstm = con.prepareStatement(sql)) {
      pstm.setString(1, folderID.toString());
      pstm.setString(2, (parentID == null) ? null : parentID.toString());
      pstm.setString(3, folderName);
      pstm.setBinaryStream(4, folderPermission == null ? null : new FastByteArrayInputStream(new Json()
          .toJson(folderPermission).getBytes(StandardCharsets.UTF_8)));
      pstm.executeUpdate();
    }
    catch (SQLException ex) {
      throw PersistenceException.createWithCode(ex, HelpDeskErrorCodes.SQL_EXECUTION_ERROR);
    }
  }

  /**
   * Overwrites parent, name and memberships of the folder with this UUID; null permissions clear
   * the Memberships column, and zero matching rows are not reported.
   */
  @Override
  public void saveFolder(@Nullable GUID parentID, GUID folderID, String folderName,
                         List<SelectedMember> folderPermission) {
    String sql = "UPDATE tblQuickTicketFolders SET ParentUUID = ?, Name = ?, Memberships = ? WHERE FolderUUID = ?";
    try (Connection con = conFactory.getConnection(); PreparedStatement pstm = con.prepareStatement(sql)) {
      pstm.setString(1, (parentID == null) ? null : parentID.toString());
      pstm.setString(2, folderName);
      pstm.setBinaryStream(3, folderPermission == null ? null : new FastByteArrayInputStream(new Json()
          .toJson(folderPermission).getBytes(StandardCharsets.UTF_8)));
      pstm.setString(4, folderID.toString());

      pstm.executeUpdate();
    }
    catch (SQLException ex) {
      throw PersistenceException.createWithCode(ex, HelpDeskErrorCodes.SQL_EXECUTION_ERROR);
    }
  }

  /**
   * Deletes only the folder row; quick-tickets and child folders that reference this UUID are not
   * changed here.
   */
  @Override
  public void deleteFolder(GUID folderID) {
    String sql = "DELETE FROM tblQuickTicketFolders WHERE FolderUUID = ?";
    try (Connection con = conFactory.getConnection(); PreparedStatement pstm = con.prepareStatement(sql)) {
      pstm.setString(1, folderID.toString());

      pstm.executeUpdate();
    }
    catch (SQLException ex) {
      throw PersistenceException.createWithCode(ex, HelpDeskErrorCodes.SQL_EXECUTION_ERROR);
    }
  }
}
