package com.inet.helpdesk.shared;

import java.util.Map;

import com.inet.jj.srv.QueryStatistic;

/**
 * Statistics of the queries that the desktop clients ran through the connector of the server.
 */
public interface ConnectorStatisticsProvider {

    /**
     * @return the time in milliseconds when the connector started
     */
    long getStartDate();

    /**
     * @return the statistics by query
     */
    Map<String, QueryStatistic> getQueryStatistics();
}
