/*
 * Wires the HelpDesk database into a report engine during the engine's property check. The engine
 * overload walks the report's datasources and hands one shared connection from the factory to each
 * datasource named "HelpDesk" or named after the current configuration. It rejects reports whose
 * only datasources are other ones. The properties-only overload does nothing, so all the work
 * depends on the engine overload being called.
 */
package com.inet.helpdesk.plugin.adhoc;

import com.inet.config.Configuration;
import com.inet.config.ConfigurationManager;
import com.inet.helpdesk.core.data.ConnectionFactory;
import com.inet.report.DatabaseTables;
import com.inet.report.Datasource;
import com.inet.report.Engine;
import com.inet.report.PropertiesChecker;
import com.inet.report.ReportException;
import com.inet.report.ReportExceptionFactory;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;

/**
 * Updates the datasource "HelpDesk" in a report to contain the HelpDesk DB connection.
 */
public class DatasourceUpdater implements PropertiesChecker {

    /**
     * Supplies the connection; at most one connection is requested per call of the engine
     * overload.
     */
    private final ConnectionFactory connFactory;

    /**
     * @param connFactory the connection factory for the HelpDesk database
     */
    public DatasourceUpdater(ConnectionFactory connFactory) {
        this.connFactory = connFactory;
    }

    @Override
    public void checkProperties(Properties props, Object req) throws ReportException {
        // nothing to check here
    }


    @Override
    public void checkProperties(Engine eng, Properties props, Object request) throws ReportException {
        // The connection is opened lazily and shared by all matching datasources, so a report with
        // three "HelpDesk" datasources still gets one connection.
        Connection conn = null;
        // Records whether any datasource actually received the connection, which decides whether
        // it is closed at the end.
        boolean connUsed = false;
        try {
            DatabaseTables tables = eng.getDatabaseTables();
            int count = tables.getDatasourceCount();
            boolean hasOtherDS = false;
            Configuration config = ConfigurationManager.getInstance().getCurrent();
            for (int i = 0; i < count; i++) {
                Datasource ds = tables.getDatasource(i);
                // Names are compared case-insensitively, so "helpdesk" or "HELPDESK" match as well
                // as the configuration's own name.
                if ("HelpDesk".equalsIgnoreCase(ds.getDataSourceConfigurationName())
                    || config.getName().equalsIgnoreCase(ds.getDataSourceConfigurationName())) {
                    if (conn == null) {
                        conn = connFactory.getConnection();
                    }
                    ds.setConnection(conn);
                    connUsed = true;
                } else if ("HelpDeskTickets".equalsIgnoreCase(ds.getDataSourceConfigurationName())) {
                    // A "HelpDeskTickets" datasource opens the connection without receiving it;
                    // that still counts as a HelpDesk report for the check below.
                    if (conn == null) {
                        conn = connFactory.getConnection();
                    }
                } else {
                    hasOtherDS = true;
                }
            }
            // A report is rejected only when it has no recognised datasource and at least one
            // other one; a report with zero datasources passes.
            if (conn == null && hasOtherDS) {
                throw new ReportException("Only reports which contain the datasource 'HelpDesk' (or '" + config.getName() + "') can be executed. Additional data sources are allowed.", 0);
           }
            // A connection that no datasource received is closed again.
            if (conn != null && !connUsed) {
                conn.close();
            }
        } catch (SQLException ex) {
            // SQL failures from opening or closing the connection surface as a ReportException
            // with the cause attached.
            throw ReportExceptionFactory.createReportExceptionWithCause(ex);
        }
    }
}
