/*
 * Writes a plain-text report of the connector's runtime and per-query statistics into an HTTP
 * response for a diagnostics dump widget. A statistics provider must be injected through the
 * setter before includeDump runs, otherwise includeDump throws IllegalStateException. generateDump
 * does nothing, so all output is built while streaming the response. The report starts with the
 * dump time, start time and runtime, then lists either a column table built row by row through
 * createTextLineFor or a fixed message when no queries are recorded, and ends with a closing line.
 */
package com.inet.helpdesk.plugins.diagnostics;

import com.inet.helpdesk.shared.ConnectorStatisticsProvider;
import com.inet.jj.srv.QueryStatistic;
import com.inet.shared.diagnostics.shared.DumpWidgetExtension;
import com.inet.shared.servlet.ServletUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.util.Date;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

/**
 * A {@link DumpWidgetExtension} which reports runtime statistics and query diagnostics of the connector
 *
 */
public class ConnectorDumpExtension implements DumpWidgetExtension {

  /**
   * Written in place of the query table when the provider returns an empty statistics map.
   */
  static final String NO_QUERY_STATISTICS_MSG = "No Query Diagnostics";

  private ConnectorStatisticsProvider connectorStatisticsProvider;

  /**
   * Rejecting null here makes a missing provider fail at injection time rather than later during a
   * dump request.
   */
  void setConnectorStatisticsProvider(ConnectorStatisticsProvider connectorStatisticsProvider) {
    if (connectorStatisticsProvider == null) {
      throw new IllegalArgumentException("connectorConnectorStatisticsProvider must not be null");
    }
    this.connectorStatisticsProvider = connectorStatisticsProvider;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getKey() {
    return "connectordump";
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getTitle() {
    return HDDiagnosticsPlugin.MSG.getMsg("connectordump.title");
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getDescription() {
    return HDDiagnosticsPlugin.MSG.getMsg("connectordump.desc");
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getButtonLabel() {
    return HDDiagnosticsPlugin.MSG.getMsg("connectordump.button");
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void generateDump() throws IOException {

  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void includeDump(HttpServletResponse response) throws IOException {

    if (connectorStatisticsProvider == null) {
      throw new IllegalStateException("connectorStatisticsProvider is not set");
    }
    // Encoding, content type, disposition and status are set before the output stream is written,
    // because headers can no longer change once the response is committed.
    response.setCharacterEncoding("UTF-8");
    response.setContentType("text/plain; filename=\"connectordump.txt\"");
    ServletUtils.setContentDisposition(response, "connectordump.txt", false);
    response.setStatus(HttpServletResponse.SC_OK);

    long connectorStart = connectorStatisticsProvider.getStartDate();
    Map<String, QueryStatistic> queryMap = connectorStatisticsProvider.getQueryStatistics();

    OutputStream out = response.getOutputStream();
    String dumpDate = DateFormat.getInstance().format(new Date());
    String startDate = DateFormat.getInstance().format(new Date(connectorStart));
    // Wall-clock milliseconds since the provider's start date: a start of 1000 and a current time
    // of 61000 give 60000.
    long runtime = System.currentTimeMillis() - connectorStart;

    String info = String.format("Connector dump: %s\nConnector started: %s\nRuntime [ms]: %d\n\n", dumpDate,
                                startDate,
                                runtime);
    out.write(info.getBytes(StandardCharsets.UTF_8));
    // The map must not be null; an empty map takes the else branch and prints the fixed message
    // instead of a header row.
    if (!queryMap.isEmpty()) {
      String columns = String.format("%11s %10s %10s %s \r\n", "Invocations", "Time(total)", "Time(max)", "Command");
      out.write(columns.getBytes(StandardCharsets.UTF_8));

      for (Map.Entry<String, QueryStatistic> entry : queryMap.entrySet()) {
        String line = createTextLineFor(entry.getKey(), entry.getValue());
        out.write(line.getBytes(StandardCharsets.UTF_8));
      }
    } else {
      out.write(NO_QUERY_STATISTICS_MSG.getBytes(StandardCharsets.UTF_8));
    }
    // Written in both branches; the stream is not closed here.
    out.write("\n\nEnd of Connector dump".getBytes(StandardCharsets.UTF_8));
  }

  /**
   * Formats one table row with invocations right-aligned to 11 characters, total and max time to
   * 10 each, then the query text, all through %s. For example 5, 120, 40 and "SELECT 1" give "
   * 5        120         40  SELECT 1 \r\n".
   */
  String createTextLineFor(String query, QueryStatistic queryStats) {
    return String.format("%11s %10s %10s  %s \r\n", queryStats.getInvocations(), queryStats.getTotalTime(),
                         queryStats.getMaxTime(), query);
  }

}
