package com.inet.helpdesk.dashboard.widgets;

import com.inet.dashboard.api.AbstractSingleValueDashboardWidget;
import com.inet.dashboard.api.ClientWidgetKey;
import com.inet.dashboard.api.model.DashboardWidgetDefinition;
import com.inet.helpdesk.config.DatabaseConfigInfo.DatabaseType;
import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.core.data.ConnectionFactory;
import com.inet.helpdesk.core.data.ServerDataException;
import com.inet.helpdesk.core.data.TicketDeletionMaintenanceListener;
import com.inet.helpdesk.core.ticketmanager.TicketManager;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionManager;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionVO;
import com.inet.helpdesk.core.ticketmanager.model.ReaStepVO;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.core.ticketmanager.model.events.domain.ChangedTicketVO;
import com.inet.helpdesk.core.ticketmanager.model.events.domain.TicketEvent;
import com.inet.helpdesk.core.ticketmanager.model.events.domain.TicketEventListener;
import com.inet.helpdesk.dashboard.WidgetDataDelegate;
import com.inet.helpdesk.dashboard.widgets.util.HDWidgetUtils;
import com.inet.helpdesk.dashboard.widgets.util.TicketFilterUIBuilder;
import com.inet.helpdesk.shared.model.Status;
import com.inet.http.servlet.ClientLocale;
import com.inet.id.GUID;
import com.inet.lib.ui.UIBuilder;
import com.inet.lib.ui.UIGroup;
import com.inet.permissions.AccessDeniedException;
import com.inet.plugin.ServerPluginManager;
import com.inet.search.command.AndSearchExpression;
import com.inet.search.command.SearchCommand;
import com.inet.search.command.SearchExpression;
import com.inet.usersandgroups.api.user.UserManager;

import java.net.URL;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

/**
 * Shows the average number of received emails per ticket with status 300 or higher, counting only
 * tickets with at least one email. The computed value -1 means no value is rendered.
 */
public class AverageCountOfEmailsReceivedWidget extends AbstractSingleValueDashboardWidget implements AbstractTicketWidget, TicketDeletionMaintenanceListener {

  private WidgetDataDelegate<Double, TicketEventListener> delegate = new WidgetDataDelegate<>(true) {

    @Override
    protected TicketEventListener createAndRegisterListener(WidgetUser user, @Nonnull Map<String, Object> settings) {
      TicketEventListener result = new TicketEventListener() {

        @Override
        public void handleEvent(TicketEvent event) {
          // Each event triggers at most one requery, no matter how many of its tickets are
          // relevant.
          for (ChangedTicketVO ticket : event.getChangedTickets()) {
            if (shouldRecalculate(ticket)) {
              queryAndSendIfHasChanged(user, settings);
              break;
            }
          }
        }
      };
      TicketManager.getManipulator().addTicketChangeListener(result);
      return result;
    }

    @Override
    protected void unregisterListener(TicketEventListener listener) {
      TicketManager.getManipulator().removeTicketChangeListener(listener);
    }

    @Override
    protected Object queryData(WidgetUser user, @Nonnull Map<String, Object> settings) {
      return calculateAverageEmailCount(settings);
    }

    @Override
    protected Double convertToValue(Object o, @Nonnull Map<String, Object> settings) {
      // Safe cast, because calculateAverageEmailCount never returns null and maps every missing
      // value to -1.
      return (Double)o;
    }

    @Override
    protected void onDataChanged(@Nonnull Double value, @Nonnull ClientWidgetKey t, @Nonnull Map<String, Object> settings) {
      sendAverageValue(value, t, settings);
    }

    @Override
    protected Set<String> dataRelevantKeys() {
      // Only the ticket filter changes the queried value. Decimal places affect formatting only,
      // so changing them needs no new query.
      Set<String> keys = new HashSet<>();
      keys.add("ticketFilter");
      return keys;
    }
  };

  public AverageCountOfEmailsReceivedWidget() {
    super("helpdesk.averageemailreceivedcount", null, null);
  }

  @Override
  public URL getIcon() {
    return getClass().getResource("tickets_email.svg");
  }

  @Override
  public @Nonnull UIBuilder getUIBuilder() {
    return new TicketFilterUIBuilder(MSG, getExtensionName() + ".");
  }

  @Override
  protected void appendSetting(@Nonnull UIBuilder ui) {
    UIGroup group = ui.group("settings.group", MSG.getMsg("data.options"));
    HDWidgetUtils.appendTicketFilterOption(ui, MSG, group);
    HDWidgetUtils.appendDecimalPlacesOption(ui, 2, MSG);
  }

  @Override
  public void register(@Nonnull String client, @Nonnull DashboardWidgetDefinition widget) {
    delegate.register(client, widget);
  }

  @Override
  public void unregister(@Nonnull String client, @Nonnull DashboardWidgetDefinition widget) {
    delegate.unregister(client, widget);
  }



  @Override
  public @Nonnull String getDefaultLabel(@Nonnull Map<String, Object> settings) {
    return MSG.getMsg("helpdesk.averageemailreceivedcount.label");
  }

  /**
   * Sends the updated average email received count to the client
   * @param avgCount the new average count
   * @param t the client widget
   * @param settings the widget settings
   */
  protected void sendAverageValue(@Nonnull Double avgCount, @Nonnull ClientWidgetKey t, @Nonnull Map<String, Object> settings) {
    // -1 cannot collide with a real average, because only tickets with at least one email are
    // averaged, so real values are at least 1.
    if (avgCount.intValue() == -1) {
      sendValue(t, null, (String)null, settings);
    } else {
      sendValue(t, avgCount, HDWidgetUtils.getFormat(settings), settings);
    }
  }

  /**
   * Determines if a ticket change should trigger a recalculation
   * Returns true if the ticket's emails were relevant for the average calculation
   * or if the ticket was added or removed from the average calculation
   *
   * @param ticket the changed ticket
   * @return true if the average email received count should be recalculated
   */
  protected boolean shouldRecalculate(@Nonnull ChangedTicketVO ticket) {
    if (hasTicketBeenAddedOrRemovedFromAverage(ticket)) {
      return true;
    }
    Set<Integer> reaStepIds = ticket.getReaStepIDs();
    // Without step information, any change to a ticket that is or was included triggers a requery.
    // An empty set means no steps changed, and inclusion is already known to be unchanged.
    if (reaStepIds == null) {
      return isTicketIncludedInAverage(ticket.getNewTicket()) || isTicketIncludedInAverage(ticket.getOldTicket());
    } else if (reaStepIds.isEmpty()) {
      return false;
    }
    // a ticket event can contain many ReaSteps; only the latest one is checked
    Integer latestReaStep = reaStepIds.stream().max(Integer::compareTo).orElse(null);
    if (latestReaStep == null) {
      return false; // No ReaSteps, no change
    }
    try {
      ReaStepVO reaStep = TicketManager.getReader().getReaStep(latestReaStep);
      // An unknown step or action never triggers a recalculation.
      ActionVO action = reaStep != null ? ActionManager.getInstance().get(reaStep.getActionID()) : null;
      return action != null && isRecalcAction(action.getId());
    } catch (AccessDeniedException e) {
      return false;
    }
  }

  /**
   * Checks if the action of a realisation should trigger a recalculation.
   *
   * @param aktID the action ID of the realisation
   * @return true if the action is relevant for recalculation
   */
  private boolean isRecalcAction(int aktID) {
    return aktID == 2 || aktID == -2;
  }

  /**
   * Checks whether a ticket has been added to or removed from the average calculation.
   *
   * @param ticket the changed ticket
   * @return true if the ticket's inclusion in the average calculation changed
   */
  private boolean hasTicketBeenAddedOrRemovedFromAverage(@Nonnull ChangedTicketVO ticket) {
    // Catches both directions, e.g. a ticket being closed as well as a closed ticket being
    // reopened.
    return isTicketIncludedInAverage(ticket.getOldTicket()) != isTicketIncludedInAverage(ticket.getNewTicket());
  }

  /**
   * Determines whether a ticket should be included in the average calculation.
   * Only closed or deleted tickets are included
   *
   * @param ticket the ticket to check
   * @return true if the ticket is included in the average calculation
   */
  private boolean isTicketIncludedInAverage(@Nullable TicketVO ticket) {
    // A missing ticket version, such as the old side of a new ticket, counts as not included.
    return ticket != null && Status.isClosedOrDeletedStatus(ticket.getStatusID());
  }

  /**
   * Get filtered ticket IDs if a filter is configured.
   * @param settings Widget configuration contains the filterId.
   * @return empty set if the current user is unknown or the search failed; null if no filter is configured;
   *         otherwise set containing filtered ticket IDs.
   */
  public static @Nullable Set<Integer> getFilteredTicketIDs(@Nonnull Map<String, Object> settings) {
    String filterId = (String)settings.get("ticketFilter");
    GUID userId = UserManager.getInstance().getCurrentUserAccountID();
    // This check comes before the filter check. An unknown user therefore gets an empty set even
    // without a filter, which ends up as -1 and renders no value.
    if (userId == null) {
      return new HashSet<>();
    }
    if (filterId == null || filterId.trim().isEmpty()) {
      // No filter configured
      return null;
    }
    try {
      AndSearchExpression exp = new AndSearchExpression();
      // ANDed with the filter so that only tickets visible to the user are counted. If it is null,
      // only the filter restricts the result.
      SearchExpression globalSearchExpressionForAllVisibleTickets = TicketManager.getReader().getGlobalSearchExpressionForAllVisibleTickets(userId, ClientLocale.getThreadLocale());

      HDWidgetUtils.addTicketFilterToExpression(exp, settings);
      if (globalSearchExpressionForAllVisibleTickets != null) {
        exp.add(globalSearchExpressionForAllVisibleTickets);
      }
      SearchCommand searchCommand = new SearchCommand(exp);
      return TicketManager.getReader().getSearchEngine().simpleSearch(searchCommand);
    } catch (Exception e) {
      HDLogger.error("Failed to get filtered ticket IDs", e);
      // On failure an empty set is returned, so no value is rendered.
      return new HashSet<>();
    }
  }

  /**
   * Builds SQL query for individual email count when filtering is required
   * For closed/deleted tickets but still using ServerInit realisations 4
   * @return SQL query string to get ticketID and email count for each ticket
   */
  private @Nonnull String buildIndividualEmailCountQuery() {
    // Unlike the average query, this one returns every ticket with status 300 or higher, including
    // those without emails. Zero counts are dropped in calculateAverageFromFilteredResults. The
    // count is the number of action -9 rows plus 1 when the action 4 row has an EmailAn value.
    DatabaseType dbType = HDWidgetUtils.DB_TYPE.get();
    String sql;
    if (dbType == DatabaseType.mysql || dbType == DatabaseType.mariadb) {
      sql = """
          SELECT b.BunID,
                 IFNULL(rc.email_count,0)
               + (CASE WHEN init.EmailAn IS NOT NULL THEN 1 ELSE 0 END)
               AS email_count
          FROM tblBuendel b
          LEFT JOIN (
              SELECT BunID, COUNT(*) AS email_count
              FROM tblRealisierung
              WHERE AktID = -9
              GROUP BY BunID
          ) rc ON rc.BunID = b.BunID
          LEFT JOIN (
              SELECT BunID, EmailAn
              FROM tblRealisierung
              WHERE AktID = 4
          ) init ON init.BunID = b.BunID
          WHERE b.Status >= 300
          """;
    } else if (dbType == DatabaseType.inetdae7) {
      sql = """
          SELECT b.BunID,
                 ISNULL(rc.email_count,0)
               + CASE WHEN init.EmailAn IS NOT NULL THEN 1 ELSE 0 END
               AS email_count
          FROM tblBuendel b
          LEFT JOIN (
              SELECT BunID, COUNT(*) AS email_count
              FROM tblRealisierung
              WHERE AktID = -9
              GROUP BY BunID
          ) rc ON rc.BunID = b.BunID
          LEFT JOIN (
              SELECT BunID, EmailAn
              FROM tblRealisierung
              WHERE AktID = 4
          ) init ON init.BunID = b.BunID
          WHERE b.Status >= 300
          """;
    } else if (dbType == DatabaseType.inetora) {
      sql = """
          SELECT b.BunID,
                 NVL(rc.email_count,0)
               + CASE WHEN init.EmailAn IS NOT NULL THEN 1 ELSE 0 END
               AS email_count
          FROM tblBuendel b
          LEFT JOIN (
              SELECT BunID, COUNT(*) AS email_count
              FROM tblRealisierung
              WHERE AktID = -9
              GROUP BY BunID
          ) rc ON rc.BunID = b.BunID
          LEFT JOIN (
              SELECT BunID, EmailAn
              FROM tblRealisierung
              WHERE AktID = 4
          ) init ON init.BunID = b.BunID
          WHERE b.Status >= 300
          """;
    } else {
      // This exception is not caught here or in calculateAverageEmailCount, whereas the unfiltered
      // path returns null for an unknown type.
      throw new IllegalStateException("unknown db type "+dbType);
    }

    return sql;
  }

  /**
   * Calculate average from filtered ticket results
   *
   * @param query SQL query to execute
   * @param filteredTicketIDs Set of ticket IDs to filter
   * @return Average email count, -1 if no filtered tickets have emails, or null if no tickets match or on error
   */
  @SuppressFBWarnings(value = "SQL_INJECTION_JDBC", justification = "we provide the sql")
  private @Nullable Double calculateAverageFromFilteredResults(@Nonnull String query,
                                                               @Nonnull Set<Integer> filteredTicketIDs) {
    // An empty set, e.g. for an unknown user, yields no value instead of an average over zero
    // tickets.
    if (filteredTicketIDs.isEmpty()) {
      return null;  // no tickets match the filter
    }
    ConnectionFactory factory = ServerPluginManager.getInstance().getSingleInstance(ConnectionFactory.class);
    double totalEmailCount = 0;
    int ticketCount = 0;
    // The whole per-ticket result is read and filtered in memory, so the cost grows with all
    // qualifying tickets, not with the filter size.
    try (Connection c = factory.getConnection();
         PreparedStatement pstm = c.prepareStatement(query);
         ResultSet rs = pstm.executeQuery()) {
      while (rs.next()) {
        int ticketID = rs.getInt(1);
        double emailCount = rs.getDouble(2);
        // wasNull refers to the last column read, so it must follow getDouble(2).
        if (filteredTicketIDs.contains(ticketID) && !rs.wasNull() && emailCount >= 1) {
          // consider only tickets with 1 or more emails
          totalEmailCount += emailCount;
          ticketCount++;
        }
      }
    } catch (SQLException e) {
      HDLogger.error("Failed to calculate average email received count from filtered results", e);
      return null;
    }

    // E.g. filtered tickets with 2, 3 and 0 emails give (2 + 3) / 2 = 2.5. If none has an email,
    // the result is -1.
    return ticketCount == 0 ? -1 : totalEmailCount / ticketCount;
  }

  /**
   * Counts emails from action -9 realisations plus initial email if ServerInit -> Sent email was performed
   * We filter by ticket IDs if a filter is configured.
   * Returns -1 if no qualifying tickets are found, so an empty value is rendered
   *
   * @param settings Widget configuration
   * @return Average number of emails received per ticket, or -1 if no tickets
   */
  private @Nonnull Double calculateAverageEmailCount(@Nonnull Map<String, Object> settings) {
    // If a filter is configured, we manually filter the data
    Set<Integer> filteredTicketIDs = getFilteredTicketIDs(settings);
    Double result;
    // No filter configured: the database computes the average
    // directly.
    if (filteredTicketIDs == null) {
      result = calculateAverageEmailCountOriginal();
    } else {
      // Filter applied - query the count per ticket and filter the rows here
      String sql = buildIndividualEmailCountQuery();
      result = calculateAverageFromFilteredResults(sql, filteredTicketIDs);
    }
    // replace null with -1 representing empty rendering for sendValue
    return result == null ? Double.valueOf(-1) : result;
  }

  /**
   * Counts emails from action -9 realisations plus initial email if ServerInit -> Sent email was performed
   * Returns null for an unknown database type or if the query fails
   *
   * @return Average number of emails received per ticket or null
   */
  private @Nullable Double calculateAverageEmailCountOriginal() {
    DatabaseType dbType = HDWidgetUtils.DB_TYPE.get();
    String sql;
    if (dbType == DatabaseType.mysql || dbType == DatabaseType.mariadb) {
      // The final condition excludes tickets without emails, so they do not pull the average down.
      // This keeps the result in line with the emailCount >= 1 check on the filtered path.
      sql = """
          SELECT AVG(
                   IFNULL(rc.email_count,0)
                 + (CASE WHEN init.EmailAn IS NOT NULL THEN 1 ELSE 0 END)
                 ) AS avg_count
          FROM tblBuendel b
          LEFT JOIN (
              SELECT BunID, COUNT(*) AS email_count
              FROM tblRealisierung
              WHERE AktID = -9
              GROUP BY BunID
          ) rc ON rc.BunID = b.BunID
          LEFT JOIN (
              SELECT BunID, EmailAn
              FROM tblRealisierung
              WHERE AktID = 4
          ) init ON init.BunID = b.BunID
          WHERE b.Status >= 300
                                AND (
                    IFNULL(rc.email_count, 0)
                  + (CASE WHEN init.EmailAn IS NOT NULL THEN 1 ELSE 0 END)
                  ) > 0
          """;
    } else if (dbType == DatabaseType.inetdae7) {
      // The sum is cast to float so that AVG is not computed in integer arithmetic, where counts 1
      // and 2 would average to 1 instead of 1.5.
      sql = """
          SELECT AVG(cast(
                   ISNULL(rc.email_count,0)
                 + CASE WHEN init.EmailAn IS NOT NULL THEN 1 ELSE 0 END
                 as float)) AS avg_count
          FROM tblBuendel b
          LEFT JOIN (
              SELECT BunID, COUNT(*) AS email_count
              FROM tblRealisierung
              WHERE AktID = -9
              GROUP BY BunID
          ) rc ON rc.BunID = b.BunID
          LEFT JOIN (
              SELECT BunID, EmailAn
              FROM tblRealisierung
              WHERE AktID = 4
          ) init ON init.BunID = b.BunID
          WHERE b.Status >= 300
                                AND (
                    ISNULL(rc.email_count, 0)
                  + (CASE WHEN init.EmailAn IS NOT NULL THEN 1 ELSE 0 END)
                  ) > 0
          """;
    } else if (dbType == DatabaseType.inetora) {
      sql = """
          SELECT AVG(
                   NVL(rc.email_count,0)
                 + CASE WHEN init.EmailAn IS NOT NULL THEN 1 ELSE 0 END
                 ) AS avg_count
          FROM tblBuendel b
          LEFT JOIN (
              SELECT BunID, COUNT(*) AS email_count
              FROM tblRealisierung
              WHERE AktID = -9
              GROUP BY BunID
          ) rc ON rc.BunID = b.BunID
          LEFT JOIN (
              SELECT BunID, EmailAn
              FROM tblRealisierung
              WHERE AktID = 4
          ) init ON init.BunID = b.BunID
          WHERE b.Status >= 300
                                AND (
                            NVL(rc.email_count, 0)
                  + (CASE WHEN init.EmailAn IS NOT NULL THEN 1 ELSE 0 END)
                  ) > 0
          """;
    } else {
      // unknown db type
      return null;
    }

    try {
      return HDWidgetUtils.executeQueryAndGetDouble(sql);
    } catch (SQLException e) {
      HDLogger.error("Failed to calculate average email received count", e);
      return null;
    }
  }

  @Override
  public void ticketsDeleted(List<Integer> deletedIds) throws ServerDataException {
    // A null or empty list triggers no refresh.
    if (deletedIds != null && !deletedIds.isEmpty()) {
      refreshAllClientsAfterTicketDeletion();
    }
  }

  /**
   * Refreshes all clients when tickets are deleted.
   */
  protected void refreshAllClientsAfterTicketDeletion() {
    // Deleted tickets may have been part of the average, so every registered client is requeried.
    delegate.queryAndSendAllIfHasChanged();
  }
}
