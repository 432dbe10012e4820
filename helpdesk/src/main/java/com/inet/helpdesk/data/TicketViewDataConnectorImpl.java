/*
 * Stores ticket views in the tblTicketViews table and filters tickets by their conditions. Each
 * view row keeps its conditions as a JSON array. Its localized titles and descriptions live in the
 * translation text store under the "helpdesk" namespace, with keys derived from the view ID, so
 * reading, creating, updating and deleting a view touch both stores with the same ID. Every public
 * method is synchronized on the instance and takes a fresh connection from the factory, which it
 * closes before returning. SQL failures surface as ServerDataException, while null arguments and
 * conditions that cannot become JSON raise IllegalArgumentException.
 */
package com.inet.helpdesk.data;

import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.core.data.ConnectionFactory;
import com.inet.helpdesk.core.data.FilterTicketsResult;
import com.inet.helpdesk.core.data.ServerDataException;
import com.inet.helpdesk.core.data.TicketViewDataConnector;
import com.inet.helpdesk.core.data.TranslationTextConnector;
import com.inet.helpdesk.core.model.ticket.TicketViewCondition;
import com.inet.helpdesk.core.model.ticket.TicketViewInfo;
import com.inet.lib.json.Json;
import com.inet.lib.json.JsonException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Default implementation to read and write ticket view data
 */
public class TicketViewDataConnectorImpl implements TicketViewDataConnector {

  /**
   * Supplies a new connection for each public call, and try-with-resources closes it within that
   * same call.
   */
  private final ConnectionFactory connectionFactory;

  /**
   * Holds the titles and descriptions of views, under the keys built by getTextKeyForTitle and
   * getTextKeyForDescription.
   */
  private final TranslationTextConnector translationTextConnector;

  /**
   * @param connectionFactory the connection factory to get connections to the database
   * @param translationTextConnector the connector to read, write and delete translation texts
   */
  public TicketViewDataConnectorImpl(ConnectionFactory connectionFactory,
                                     TranslationTextConnector translationTextConnector) {
    // Both collaborators are checked once here, so the methods below use them without null tests.
    if (connectionFactory == null) {
      throw new IllegalArgumentException("connection factory must not be null");
    }
    if (translationTextConnector == null) {
      throw new IllegalArgumentException("translation text connector must not be null");
    }

    this.connectionFactory = connectionFactory;
    this.translationTextConnector = translationTextConnector;
  }

  /**
   * Builds one TicketViewInfo per row that passes two checks: its Conditions column parses as a
   * TicketViewCondition array, and every element reports isValid. A row failing either check is
   * logged and skipped without failing the call, so the list can be shorter than the table. An
   * empty table gives an empty list.
   */
  @Override
  public synchronized List<TicketViewInfo> fetchAllTicketViews() throws ServerDataException {
    List<TicketViewInfo> result = new ArrayList<>();

    // fetch raw data from db
    String sql = "SELECT TicketViewID,IsGlobal,OwnerUserID,Conditions FROM tblTicketViews";
    try (Connection con = connectionFactory.getConnection();
         PreparedStatement pstm = con.prepareStatement(sql);
         ResultSet rs = pstm.executeQuery()) {
      while (rs.next()) {
        int ticketViewId = rs.getInt(1);
        boolean isGlobal = rs.getBoolean(2);
        int ownerUserId = rs.getInt(3);
        String conditionsString = rs.getString(4);
        TicketViewCondition[] conditions;

        try {
          Json json = new Json();
          // A parse error is caught below and skips only this row, not the remaining ones.
          conditions = json.fromJson(conditionsString, TicketViewCondition[].class);
        } catch (JsonException ex) {
          //if the conditions could not be deserialized then do not continue with this ticket view
          HDLogger.error(String.format("Ticket view with id %d will not be included in result of request because" +
                                       " its conditions could not be deserialized.", ticketViewId));
          HDLogger.error(ex);
          continue;
        }

        // Collects every invalid condition, not just the first, so the log line below names all of
        // them.
        List<TicketViewCondition> invalidConditions = Arrays.stream(conditions).
          filter(c -> !c.isValid()).
          collect(Collectors.toList());

        //if there is an invalid condition then do not continue with this ticket view
        if (!invalidConditions.isEmpty()) {
          HDLogger.error(String.format("Ticket view with id %d will not be included in result of request because" +
                                       " its following conditions are invalid: %s", ticketViewId, invalidConditions));
          continue;
        }

        // Texts are read with the same keys that createTicketView saves them under; for example,
        // view 42 reads the keys TVT42 and TVD42.
        Map<String, String> titles = translationTextConnector.getTranslationTexts("helpdesk", getTextKeyForTitle(ticketViewId));
        Map<String, String> descriptions = translationTextConnector.getTranslationTexts("helpdesk", getTextKeyForDescription(ticketViewId));

        // The table holds no ticket counts, so both counts are passed as -1.
        int lastKnownNumberOfTickets = -1;
        int lastKnownNumberOfUnreadTickets = -1;

        TicketViewInfo info = new TicketViewInfo(
                ticketViewId,
                isGlobal,
                ownerUserId,
                Arrays.asList(conditions),
                titles,
                descriptions,
                lastKnownNumberOfTickets,
                lastKnownNumberOfUnreadTickets);

        result.add(info);
      }
    } catch (SQLException sqlException) {
      // A database error aborts the whole read, and the views gathered so far are not returned.
      throw new ServerDataException(sqlException);
    }

    return result;
  }

  /**
   * Removes both translation entries of the view and then its row, using the one connection opened
   * for this call. An id that matches no row deletes nothing and raises no error.
   */
  @Override
  public synchronized void deleteTicketView(int ticketViewId) throws ServerDataException {
    String sql = "DELETE from tblTicketViews WHERE TicketViewID = ?";
    try (Connection con = connectionFactory.getConnection();
         PreparedStatement pstm = con.prepareStatement(sql)) {
      pstm.setInt(1, ticketViewId);

      translationTextConnector.deleteTranslationTexts("helpdesk", getTextKeyForTitle(ticketViewId));
      translationTextConnector.deleteTranslationTexts("helpdesk", getTextKeyForDescription(ticketViewId));
      // The row is deleted only after both translation deletions have returned.
      pstm.executeUpdate();
    } catch (SQLException sqlException) {
      throw new ServerDataException(sqlException);
    }
  }

  /**
   * Serializes the conditions first, so a JSON error throws IllegalArgumentException before any
   * connection is opened. It then inserts the row and uses the ID read back from that insert to
   * save the titles and descriptions, and returns that ID. The ticketViewId held in info is not
   * used here.
   */
  @Override
  public synchronized int createTicketView(TicketViewInfo info) throws ServerDataException {
    if (info == null) {
      throw new IllegalArgumentException("ticket view info must not be null");
    }

    String conditionsAsJSON = convertToJsonOrThrowIAE(info.getConditions());

    try (Connection con = connectionFactory.getConnection()) {
      int ticketViewID = createTicketView(con, info.getOwnerUserId(), info.isGlobal(), conditionsAsJSON);
      translationTextConnector.saveTranslationTexts("helpdesk", getTextKeyForTitle(ticketViewID), info.getTitles());
      translationTextConnector.saveTranslationTexts("helpdesk", getTextKeyForDescription(ticketViewID), info.getDescriptions());
      return ticketViewID;
    } catch (SQLException sqlException) {
      throw new ServerDataException(sqlException);
    }
  }

  /**
   * Key for a view's titles in the translation store; for example, view 42 maps to TVT42.
   */
  private String getTextKeyForTitle(int ticketViewID) {
    return "TVT" + ticketViewID;
  }

  /**
   * Uses the same scheme as the title key with a different prefix, so view 42's descriptions sit
   * under TVD42 and never share a key with its titles.
   */
  private String getTextKeyForDescription(int ticketViewID) {
    return "TVD" + ticketViewID;
  }

  /**
   * Wraps JsonException as IllegalArgumentException, so callers see conditions that cannot be
   * serialized as a bad argument rather than as a ServerDataException.
   */
  private String convertToJsonOrThrowIAE(List<TicketViewCondition> conditions) {
    String conditionsAsJSON;
    try {
      Json json = new Json();
      conditionsAsJSON = json.toJson(conditions);
    } catch (JsonException ex) {
      throw new IllegalArgumentException(ex);
    }
    return conditionsAsJSON;
  }

  /**
   * Inserts through an updatable, scrollable result set instead of an INSERT statement. The WHERE
   * 1 = 0 query selects no rows and only provides the column layout. Column 1 is never set; after
   * insertRow the cursor moves to the last row, and column 1 is read as the new view's ID.
   */
  private int createTicketView(Connection con, int ownerUserId, boolean isGlobal, String conditionsAsJSON) throws SQLException {
    // create the auto ID
    String sql = "SELECT TicketViewID,IsGlobal,OwnerUserID,Conditions FROM tblTicketViews WHERE 1 = 0";
    try (Statement stm = con.createStatement(ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_UPDATABLE);
         ResultSet rs = stm.executeQuery(sql)) {
      rs.moveToInsertRow();
      rs.updateBoolean(2, isGlobal);
      rs.updateInt(3, ownerUserId);
      rs.updateString(4, conditionsAsJSON);
      rs.insertRow();

      rs.last();
      return rs.getInt(1);
    }
  }

  /**
   * Rewrites the row's global flag, owner and conditions but leaves the translation texts
   * untouched. A null conditions list is refused before any JSON conversion.
   */
  @Override
  public synchronized void updateTicketView(int ticketViewId, boolean isGlobal, int ownerUserId, List<TicketViewCondition> conditions) throws ServerDataException {
    if (conditions == null) {
      throw new IllegalArgumentException("conditions must not be null");
    }

    String conditionsAsJSON = convertToJsonOrThrowIAE(conditions);

    try (Connection con = connectionFactory.getConnection()) {
      updateTicketViewData(con, ticketViewId, isGlobal, conditionsAsJSON, ownerUserId);
    } catch (SQLException sqlException) {
      throw new ServerDataException(sqlException);
    }
  }

  /**
   * Performs the same row update as updateTicketView, then saves the titles and descriptions under
   * the view's keys. The row is written first, so an SQLException from that write stops the texts
   * from being saved.
   */
  @Override
  public synchronized void updateTicketViewWithTranslations(TicketViewInfo ticketViewInfo) throws ServerDataException {
    if (ticketViewInfo == null) {
      throw new IllegalArgumentException("ticket view info must not be null");
    }

    String conditionsAsJSON = convertToJsonOrThrowIAE(ticketViewInfo.getConditions());
    int ticketViewId = ticketViewInfo.getTicketViewId();

    try (Connection con = connectionFactory.getConnection()) {
      updateTicketViewData(con, ticketViewId, ticketViewInfo.isGlobal(), conditionsAsJSON, ticketViewInfo.getOwnerUserId());
      translationTextConnector.saveTranslationTexts("helpdesk", getTextKeyForTitle(ticketViewId), ticketViewInfo.getTitles());
      translationTextConnector.saveTranslationTexts("helpdesk", getTextKeyForDescription(ticketViewId), ticketViewInfo.getDescriptions());
    } catch (SQLException sqlException) {
      throw new ServerDataException(sqlException);
    }
  }

  /**
   * Shared by both update methods; an id that matches no row updates nothing and raises no error.
   * The caller owns the connection and closes it.
   */
  private void updateTicketViewData(Connection con, int ticketViewId, boolean isGlobal, String conditionsAsJSON, int ownerUserId) throws SQLException {
    String sql = "UPDATE tblTicketViews SET IsGlobal = ?, Conditions = ?, OwnerUserID = ? WHERE TicketViewID = ?";
    try (PreparedStatement pstm = con.prepareStatement(sql)) {
      pstm.setBoolean(1, isGlobal);
      pstm.setString(2, conditionsAsJSON);
      pstm.setInt(3, ownerUserId);
      pstm.setInt(4, ticketViewId);

      pstm.executeUpdate();
    }
  }

  /**
   * Joins each non-null condition's SQL fragment with AND onto a base query limited to Status <
   * 300, then returns the matching IDs split by status. Null entries in the list are skipped, and
   * an empty list runs the base query alone.
   */
  @Override
  public synchronized FilterTicketsResult filterTickets(List<TicketViewCondition> conditions) throws ServerDataException {
    if (conditions == null) {
      throw new IllegalArgumentException("conditions must not be null");
    }

    List<Integer> readTicketIds = new ArrayList<>();
    List<Integer> unreadTicketIds = new ArrayList<>();

    StringBuilder sb = new StringBuilder(
            "SELECT" +
            " tblBuendel.BunID," +
            " tblBuendel.Status" +
            " FROM tblBuendel" +
            " INNER JOIN tblAuftraege ON tblBuendel.BunID=tblAuftraege.BunID" +
            " WHERE Status < 300");

    List<Object> preparedStatementOperands = new ArrayList<>();

    for (TicketViewCondition condition : conditions) {
      if (condition != null) {
        // Operands are collected in the same order as their fragments are appended, and a null
        // operand adds nothing. As a result, parameter index i + 1 below pairs with the i-th
        // non-null operand.
        sb.append(" AND ").append(condition.toSQL());
        Object operand = condition.getPreparedStatementOperand();
        if (operand != null) {
          preparedStatementOperands.add(operand);
        }
      }
    }

    // execute query
    String sql = sb.toString();
    try (Connection con = connectionFactory.getConnection();
         PreparedStatement pstm = con.prepareStatement(sql)) {
      for (int i = 0; i < preparedStatementOperands.size(); i++) {
        // JDBC parameter indexes start at 1, hence i + 1.
        pstm.setObject(i + 1, preparedStatementOperands.get(i));
      }
      try (ResultSet rs = pstm.executeQuery()) {
        // Each row is sorted by status: 100 goes to the unread list, any other value above -217
        // goes to the read list, and lower values go to neither. For example, the statuses 100,
        // 250 and -300 put one ID in the unread list, one in the read list and drop the third.
        while (rs.next()) {
          int id = rs.getInt(1);
          int status = rs.getInt(2);
          if (status == 100) {
            unreadTicketIds.add(id);
          } else if (status > -217) {
            readTicketIds.add(id);
          }
        }
      }
    } catch (SQLException sqlException) {
      throw new ServerDataException(sqlException);
    }

    return new FilterTicketsResult(readTicketIds, unreadTicketIds);
  }
}
