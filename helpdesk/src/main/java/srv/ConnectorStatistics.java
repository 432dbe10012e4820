package srv;

import java.util.Map;

import com.inet.helpdesk.shared.ConnectorStatisticsProvider;
import com.inet.jj.srv.QueryStatistic;

/**
 * The statistics of the connector (the server of the program's own database driver) for the connector dump of the
 * diagnostics: its start and the queries it ran.
 */
public class ConnectorStatistics implements ConnectorStatisticsProvider {

    private final long startDate = System.currentTimeMillis();

    /**
     * {@inheritDoc}
     */
    @Override
    public long getStartDate() {
        return startDate;
    }

    /**
     * {@inheritDoc}
     */
    @SuppressWarnings( "unchecked" )
    @Override
    public Map<String, QueryStatistic> getQueryStatistics() {
        return ServerUtilities.getJJServer().getQueryStatistics();
    }
}
