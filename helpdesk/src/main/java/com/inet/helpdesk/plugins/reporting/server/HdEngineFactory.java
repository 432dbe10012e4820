package com.inet.helpdesk.plugins.reporting.server;

import com.inet.config.Configuration;
import com.inet.config.ConfigurationManager;
import com.inet.helpdesk.core.data.ConnectionFactory;
import com.inet.helpdesk.plugins.reporting.server.valueprovider.ProviderManager;
import com.inet.report.DatabaseReportData;
import com.inet.report.DatabaseTables;
import com.inet.report.Datasource;
import com.inet.report.DynamicValueProvider;
import com.inet.report.Engine;
import com.inet.report.Fields;
import com.inet.report.PromptField;
import com.inet.report.ReportException;
import com.inet.report.ReportExceptionFactory;
import com.inet.report.cache.EngineFactoryImpl;

import java.sql.SQLException;
import java.util.Properties;

/**
 * Enhancements for client side engines.
 */
public class HdEngineFactory extends EngineFactoryImpl {

    private final ConnectionFactory connFactory;

    HdEngineFactory(ConnectionFactory connFactory) {
        this.connFactory = connFactory;
    }

    /**
     * Create the engine in the default way for report plugin.
     *
     * @param props for this engine
     * @return the created engine
     * @throws ReportException
     *             if an error occurs during opening report
     */
    Engine createDefaultEngine(Properties props) throws ReportException {
        return super.createEngine(props);
    }

    @Override
    @SuppressWarnings("resource") // no resource is needed from here
    public Engine createEngine(Properties props) throws ReportException {
        try {
            Engine eng = createDefaultEngine(props);

            Fields fields = eng.getFields();
            // A prompt field gets a provider as its default-value source only if one is registered
            // for its placeholder name; others keep their defaults.
            for(int i = 0; i < fields.getPromptFieldsCount(); i++) {
                PromptField pf = fields.getPromptField(i);
                DynamicValueProvider dvp = ProviderManager.getInstance().getProviderInstanceForName(pf.getPlaceholderName());
                if(dvp != null) {
                    pf.setDefaultValueProvider(dvp);
                }
            }

            // Subreports are wired only when the main report has no HelpDesk datasource; otherwise
            // they stay as loaded.
            boolean mainHasHdConnection = setupDatasource(eng);
            if( !mainHasHdConnection )
            {
                // Set up the data sources of the subreports instead
                final int srCount = eng.getSubReportCount();
                for (int i = 0; i < srCount; i++) {
                    // The result is ignored, so a subreport fails only if it has foreign
                    // non-database datasources and no HelpDesk one.
                    setupDatasource(eng.getSubReport(i));
                }
            }

            return eng;
        } catch (SQLException ex) {
            // SQL failures while getting connections are rethrown as report exceptions carrying
            // the cause.
            throw ReportExceptionFactory.createReportExceptionWithCause(ex);
        }
    }

    /**
     * Setup data sources for main reports and subreports
     *
     * @param eng
     *            engine to process.
     * @return true if HelpDesk DB is set.
     * @throws ReportException
     *             if an error occurs during processing
     * @throws SQLException if the connection to DB not acquired
     */
    public boolean setupDatasource(Engine eng) throws ReportException, SQLException {
        // Returns true when any datasource is named "HelpDesk", "HelpDeskTickets" or the current
        // configuration name, ignoring case.
        DatabaseTables tables = eng.getDatabaseTables();
        int count = tables.getDatasourceCount();
        boolean hasOtherDS = false;
        boolean hasConn = false;
        String detailInfo = null;
        Configuration config = ConfigurationManager.getInstance().getCurrent();
        for (int i = 0; i < count; i++) {
            Datasource ds = tables.getDatasource(i);
            if ("HelpDesk".equalsIgnoreCase(ds.getDataSourceConfigurationName())
                || config.getName().equalsIgnoreCase(ds.getDataSourceConfigurationName())) {
                // Each matching datasource gets its own connection from the factory.
                ds.setConnection(connFactory.getConnection());
                hasConn = true;
            } else if ("HelpDeskTickets".equalsIgnoreCase(ds.getDataSourceConfigurationName())) {
                hasConn = true;
            } else if (!(ds.getDataFactory() instanceof DatabaseReportData)) {
                hasOtherDS = true;
                // With several foreign datasources, only the last one appears in the error
                // message.
                detailInfo = ds.getDataSourceConfigurationName() + " with " + ds.getHost();
            }
        }
        // A report with no datasources, or only database-backed ones, returns false without error.
        if (!hasConn && hasOtherDS) {
            throw new ReportException("Only reports which contain the datasource 'HelpDesk' (or '"
                                      + config.getName() + "') can be executed. Additional data sources are allowed. ("
                                      + detailInfo + ")", 0);
        }
        return hasConn;
    }
}
