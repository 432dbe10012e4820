/*
 * Manages data imports for the helpdesk server: it reads and writes the stored device and user
 * import configurations, lists the configured LDAP and database connections with their tables and
 * columns, builds sample records, and decides when scheduled import jobs are due. Configuration is
 * read through static config values on each call, while job execution and job history go through
 * one DataImportRunner held per instance, so the start methods, createJob, getJobs and
 * isTimeForJob all share the same jobs. In getTables, getColumns and getDatabaseConnection a
 * connection name with no configuration becomes a ServerDataException before any connection is
 * opened. The remaining methods query the helpdesk's own database through the plugin manager's
 * ConnectionFactory to list import names, preview imported devices, or delete every device of one
 * import and notify deletion listeners.
 */
package com.inet.helpdesk.data;

import com.inet.classloader.I18nMessages;
import com.inet.config.ConfigValue;
import com.inet.config.ConfigurationManager;
import com.inet.config.RecoveryConfigValue;
import com.inet.helpdesk.config.DatabaseConfigInfo;
import com.inet.helpdesk.config.DatabaseConfigInfoList;
import com.inet.helpdesk.config.DeviceImportConfigInfo;
import com.inet.helpdesk.config.DeviceImportConfigInfoMap;
import com.inet.helpdesk.config.HDConfigKeys;
import com.inet.helpdesk.config.LdapConnectionInfo;
import com.inet.helpdesk.config.LdapConnectionInfoMap;
import com.inet.helpdesk.config.UserImportConfigInfo;
import com.inet.helpdesk.config.UserImportConfigInfoMap;
import com.inet.helpdesk.core.data.ConnectionFactory;
import com.inet.helpdesk.core.data.DataImportConnector;
import com.inet.helpdesk.core.data.DataImportJob;
import com.inet.helpdesk.core.data.ImportedDeviceDeletionListener;
import com.inet.helpdesk.core.data.ServerDataConnector;
import com.inet.helpdesk.core.data.ServerDataException;
import com.inet.helpdesk.core.model.dataimport.ConnectionEntry;
import com.inet.helpdesk.core.model.dataimport.DataImportSchedule;
import com.inet.helpdesk.core.model.general.Entry;
import com.inet.helpdesk.core.model.inventory.DeviceType;
import com.inet.helpdesk.core.utils.SubListTaskExecutor;
import com.inet.helpdesk.shared.model.DataField;
import com.inet.helpdesk.shared.model.Field;
import com.inet.logging.LogManager;
import com.inet.logging.Logger;
import com.inet.plugin.ServerPluginManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.naming.NamingException;

import srv.ServerUtilities;
import srv.automatic.GeraeteImporter;
import srv.automatic.UserImporter;
import srv.controller.ticket.attributes.Customer;

/**
 * {@link DataImportConnector} for managing of importing connections in the HDS
 */
public class DataImportConnectorImpl implements DataImportConnector {

    /**
     * Width of the window after a schedule slot begins in which isTimeForJob reports a job as due:
     * 30 * 60 * 1000 = 1,800,000 ms, i.e. 30 minutes.
     */
    private static final long JOB_SCHEDULE_INTERVAL_IN_MS = 30 * 60 * 1000L; 
    
    /**
     * Device import configurations, read through this value on each getDeviceImports call;
     * saveDeviceImports writes the key this value is bound to directly through the
     * ConfigurationManager.
     */
    private static final RecoveryConfigValue<DeviceImportConfigInfoMap> DEVICE_IMPORT_CONFIG_INFO_MAP = new RecoveryConfigValue<>(
            HDConfigKeys.DEVICE_IMPORT_CONFIGS);

    /**
     * User import configurations; same read path and write path as the device map, under the user
     * import key.
     */
    private static final RecoveryConfigValue<UserImportConfigInfoMap> USER_IMPORT_CONFIG_INFO_MAP = new RecoveryConfigValue<>(
            HDConfigKeys.USER_IMPORT_CONFIGS);
    
    /**
     * Configured LDAP connections, looked up by connection name in getConnections, getTables,
     * getColumns and the LDAP branch of the user sample reader.
     */
    private static final ConfigValue<LdapConnectionInfoMap> LDAP_CONNECTION_INFOS = new ConfigValue<>(
            HDConfigKeys.LDAP_CONNECTION_INFOS);

    /**
     * Configured database connections; a null result from get(name) is treated as an unknown
     * connection by getTables' helper getDatabaseConnection.
     */
    private static final ConfigValue<DatabaseConfigInfoList> DATABASE_CONNECTION_INFOS = new ConfigValue<>(
            HDConfigKeys.DB_CONFIGS);
    
    /**
     * Lists each distinct import name found on user rows; null and empty names are filtered
     * afterwards in Java.
     */
    private static final String SQL_GETUSERIMPORTNAMES = "SELECT DISTINCT ImpName from tblUser";

    private static final String SQL_GETDEVICEIMPORTNAMES = "SELECT DISTINCT ImpName from tblGeraeteBestand";

    /**
     * Full device rows of one import, bound by ImpName; getDevicesFromImport reads the columns it
     * needs by name.
     */
    private static final String SQL_GETDEVICESFORIMPORTNAME = "SELECT * from tblGeraeteBestand WHERE ImpName=?";

    /**
     * Fetches only the ids of one import's devices, which are collected before the devices are
     * deleted in batches.
     */
    private static final String SQL_IDS_OF_DEVICES_FOR_IMPORT_NAME = "SELECT GerID from tblGeraeteBestand WHERE ImpName=?";
    /**
      * The Messages Object
      */
     public static final I18nMessages MSG = new I18nMessages( "com.inet.helpdesk.data.i18n.LanguageResources", DataImportConnectorImpl.class);
     
    /**
     * One runner per connector instance; it both executes started imports and keeps the job list
     * that getJobs and isTimeForJob read.
     */
    private DataImportRunner runner = new DataImportRunner();
    
    private static final Logger logger = LogManager.getLogger("Data Import");

    @Override
    public DeviceImportConfigInfoMap getDeviceImports() {
        return DEVICE_IMPORT_CONFIG_INFO_MAP.get();
    }

    @Override
    public UserImportConfigInfoMap getUserImports() {
        return USER_IMPORT_CONFIG_INFO_MAP.get();
    }

    @Override
    public void saveDeviceImports(DeviceImportConfigInfoMap deviceImports) {
        // Stores the map's string form under the same key that DEVICE_IMPORT_CONFIG_INFO_MAP is
        // bound to, in the current configuration.
        ConfigurationManager.getInstance().getCurrent().put(HDConfigKeys.DEVICE_IMPORT_CONFIGS.getKey(),
                deviceImports.toString());
    }

    @Override
    public void saveUserImports(UserImportConfigInfoMap userImports) {
        ConfigurationManager.getInstance().getCurrent().put(HDConfigKeys.USER_IMPORT_CONFIGS.getKey(),
                userImports.toString());

    }

    @Override
    public ArrayList<ConnectionEntry> getConnections() {
        // Built fresh on each call: LDAP connections first, in the map's iteration order, then
        // database connections.
        ArrayList<ConnectionEntry> entries = new ArrayList<>();
        // ldap connections
        LdapConnectionInfoMap ldapConns = LDAP_CONNECTION_INFOS.get();
        for (Map.Entry<String, LdapConnectionInfo> entry : ldapConns.entrySet()) {
            // Each LDAP entry is named by its info's getName, not by the map key.
            entries.add(new ConnectionEntry(ConnectionType.ldap, entry.getValue().getName()));
        }
        
        DatabaseConfigInfoList dbConns = DATABASE_CONNECTION_INFOS.get();
        for (DatabaseConfigInfo dbConnection : dbConns) {
            // The database configuration named "HDS" is skipped, so it is never offered as an
            // import source.
            if ("HDS".equals(dbConnection.getDbName())) {
                continue;
            }
            entries.add(new ConnectionEntry(ConnectionType.database, dbConnection.getDbName()));
        }
        
        return entries;
    }

    @Override
    public ArrayList<String> getTables(ConnectionEntry connection) throws ServerDataException {
        ArrayList<String> list = new ArrayList<>();
        try {
            // The importer helpers fill this Vector with raw objects that are converted with
            // toString below; a connection type that is neither ldap nor database leaves it empty
            // and an empty list is returned.
            Vector<Object> vec = new Vector<>();
            if( connection.getConnectionType() == ConnectionType.ldap ) {
                LdapConnectionInfo ldapConnectionInfo = LDAP_CONNECTION_INFOS.get().get(connection.getName());
                if (ldapConnectionInfo == null) {
                    throw new ServerDataException(new Exception(MSG.getMsg("dataImport.noConnectionFound", connection.getName())));
                }
                UserImporter.getObjectClasses(vec, ldapConnectionInfo);
            } else if( connection.getConnectionType() == ConnectionType.database ) {
                // try-with-resources closes the database connection after the table listing, even
                // when the listing throws.
                try (Connection dbConnection = getDatabaseConnection(connection)) {
                    // The config is looked up again by name; getDatabaseConnection has already
                    // thrown if it was missing.
                    DatabaseConfigInfo dbInfo = DATABASE_CONNECTION_INFOS.get().get(connection.getName());
                    UserImporter.getTables(dbConnection, dbInfo, vec);
                }
            }
            
            for (Object table : vec) {
                list.add(table.toString());
            }
            return list;
        } catch (SQLException | NamingException e) {
            throw new ServerDataException(e);
        }
    }

    /**
     * creates a new {@link Connection} with the connection configuration identified by {@link ConnectionEntry#getName() connection.getName()}
     * @param connection the ConnectionEntry
     * @return the created Connection
     * @throws SQLException in case of SQLException
     * @throws ServerDataException if no {@link DatabaseConfigInfo} was found with connection.getName()
     */
    private Connection getDatabaseConnection(ConnectionEntry connection) throws SQLException, ServerDataException {
        DatabaseConfigInfo dbInfo = DATABASE_CONNECTION_INFOS.get().get(connection.getName());
        if (dbInfo == null) {
            throw new ServerDataException(new Exception(MSG.getMsg("dataImport.noConnectionFound", connection.getName())));
        }
        // Opening is delegated to UserImporter; the caller owns the returned connection, and
        // getTables and getColumns close it with try-with-resources.
        Connection dbConnection = UserImporter.getConnection(dbInfo);
        return dbConnection;
    }

    /**
     * synchronized lets only one column request run at a time on this instance.
     */
    @Override
    public synchronized ArrayList<String> getColumns(ConnectionEntry connection, String tableName, boolean useUserSyntax, String userSyntax) throws ServerDataException {
        long start = System.currentTimeMillis();
        ArrayList<String> columns = new ArrayList<>();
        try {
            Vector<Object> vec = new Vector<>();
            // A null connection skips every lookup and returns an empty list instead of throwing.
            if (connection != null) {
                if (connection.getConnectionType() == ConnectionType.ldap) {
                    LdapConnectionInfo ldapConnectionInfo = LDAP_CONNECTION_INFOS.get().get(connection.getName());
                    if (ldapConnectionInfo == null) {
                        throw new ServerDataException(new Exception(MSG.getMsg("dataImport.noConnectionFound", connection.getName())));
                    }
                    // For LDAP, tableName is one of the names getTables returned, which came from
                    // getObjectClasses; useUserSyntax and userSyntax are handed on to the
                    // attribute lookup.
                    UserImporter.getLdapAttributs(vec, ldapConnectionInfo, tableName, useUserSyntax, userSyntax);
                } else if (connection.getConnectionType() == ConnectionType.database) {
                    try (Connection dbConnection = getDatabaseConnection(connection)) {
                        UserImporter.getColumns(dbConnection, vec, tableName);
                    }
                }

                for (Object table : vec) {
                    columns.add(table.toString());
                }
            }
        } catch (SQLException | NamingException e) {
            throw new ServerDataException(e);
        }
        // The elapsed time is logged only on success, since any exception leaves the method before
        // this line.
        logger.debug("Column request: " + (System.currentTimeMillis() - start) + "ms");
        return columns;
    }

    @Override
    public void startDeviceImport(DeviceImportConfigInfo deviceConfig, String importName, ConnectionEntry connection) {
        // Hands the job to the shared runner, which decides how it runs.
        runner.executeJob(deviceConfig, importName, connection);
    }

    @Override
    public void startUserImport(UserImportConfigInfo userConfig, String importName, ConnectionEntry connection) {
        runner.executeJob(userConfig, importName, connection);
    }
    
    /* (non-Javadoc)
     * @see com.inet.helpdesk.core.data.DataImportConnector#createJob(java.lang.String)
     */
    @Override
    public DataImportJob createJob(String uid) {
        return runner.createJob(uid);
    }
    
    /* (non-Javadoc)
     * @see com.inet.helpdesk.core.data.DataImportConnector#getJobs(java.lang.String)
     */
    @Override
    public ArrayList<DataImportJob> getJobs(String uid) {
        return runner.getJobs(uid);
    }

    @Override
    public List<Map<String, String>> getExamples(DeviceImportConfigInfo dici, String importName) throws ServerDataException {
        try {
            // The helpdesk database connection comes from the plugin manager's single
            // ConnectionFactory and is closed by try-with-resources.
            ConnectionFactory connectionFactory = (ConnectionFactory)ServerPluginManager.getInstance().getSingleInstance(ConnectionFactory.class);
            
            try( Connection hdsConnection = connectionFactory.getConnection()) {
                GeraeteImporter.SampleInvoker sampleInvoker = new GeraeteImporter.SampleInvoker();
                DataImportJob job = new DataImportJob();
                // The importer is constructed only for its effects: it reports rows through
                // sampleInvoker and problems through job, and the object itself is discarded.
                new GeraeteImporter(hdsConnection, dici, importName, sampleInvoker, job);
                // A non-empty error text on the job fails the preview; null or empty counts as
                // success and the invoker's collected rows are returned.
                if (job.getError() != null && !job.getError().isEmpty()) {
                    throw new ServerDataException(new Exception(job.getError()));
                }
                return sampleInvoker.getResult();
            }
        } catch (Exception e) {
            throw new ServerDataException(e);
        }
    }

    @Override
    public List<Map<String, String>> getExamples(UserImportConfigInfo uici) throws ServerDataException {
        try {
            DatabaseConfigInfoList list = DATABASE_CONNECTION_INFOS.get();
            // These flags are read up front because runForSqlDb takes them as separate arguments;
            // the LDAP branch receives uici instead.
            boolean inserten = uici.isAlle();
            boolean reaktivieren = uici.isReaktivieren();
            boolean loeschen = uici.isLoeschen();
            
            ConnectionFactory connectionFactory = (ConnectionFactory)ServerPluginManager.getInstance().getSingleInstance(ConnectionFactory.class);
            
            try( Connection hdsConnection = connectionFactory.getConnection()) {
                DataImportJob job = new DataImportJob();
                
                UserImporter.ReadRecordStateWithSamples readRecordStateWithSamples;
                // isLdap picks the reader: LDAP uses the connection info found under uici's
                // connection name, otherwise the database config of that name and uici's table;
                // both use a ReadSampleRecordStateFactory, and the result is cast to reach its
                // samples.
                if (uici.isLdap()) {
                    LdapConnectionInfo ldapConnectionInfo = LDAP_CONNECTION_INFOS.get().get(uici.getConnectionName());
                    readRecordStateWithSamples = (UserImporter.ReadRecordStateWithSamples)new UserImporter(uici).runForLdap(job, new UserImporter.ReadSampleRecordStateFactory(), hdsConnection, false, uici, uici.getUid(), ldapConnectionInfo);
                } else {
                    DatabaseConfigInfo dbConn = list.get(uici.getConnectionName());
                    readRecordStateWithSamples = (UserImporter.ReadRecordStateWithSamples)new UserImporter(uici).runForSqlDb(job, new UserImporter.ReadSampleRecordStateFactory(), hdsConnection, dbConn, uici.getTable(), inserten, loeschen, uici.isSupporterLoeschen(), false, reaktivieren, uici.getUid());
                }
                // Per-entry errors only produce a warning; the samples are still returned.
                if (job.getEntriesError() > 0) {
                    logger.warn("had " + job.getEntriesError() + " issues while importing!");
                }
                if (job.getError() != null && !job.getError().isEmpty()) {
                    throw new ServerDataException(new Exception(job.getError()));
                }
                // A null state from the importer yields a null result rather than an empty list.
                return readRecordStateWithSamples == null ? null : readRecordStateWithSamples.getSamples();
            }
        } catch (SQLException e) {
            throw new ServerDataException(e);
        }
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isTimeForJob(String uid, DataImportSchedule schedule, Calendar currentCal) {
        // The last run is the latest start time among this uid's jobs; with no jobs it stays 0, so
        // nothing blocks the first slot.
        ArrayList<DataImportJob> jobs = getJobs(uid);
        long timeLastRun = 0;
        for (DataImportJob job : jobs) {
            timeLastRun = Math.max(timeLastRun, job.getStartTime());
        }
        
        int endHour = schedule.getEndHour();
        int hourOfDay = schedule.getHourOfDay();
        int startHour = schedule.getStartHour();
        DataImportSchedule.MainTimeOption mainOption = schedule.getMainOption();
        DataImportSchedule.SubTimeOption subOption = schedule.getSubOption();
        // startCal begins as a copy of currentCal and the switch moves it to the start of the
        // current schedule slot.
        Calendar startCal = Calendar.getInstance();
        startCal.setTimeInMillis(currentCal.getTimeInMillis());
        switch (mainOption) {
            case MANUAL:
                //manual jobs only get executed manually
                return false;
            case WEEKLY:
                // Monday gives ((1 + 0) % 7) + 1 = 2 = MONDAY and Sunday (ordinal 6) gives ((1 +
                // 6) % 7) + 1 = 1 = SUNDAY; the day is set within currentCal's week, so a weekday
                // still ahead lies in the future and the final check rejects it.
                startCal.set(Calendar.DAY_OF_WEEK, ((1 + subOption.ordinal()) % 7) + 1);//map Monday = 0 to the Calendar day of week (Sunday = 1)
                startCal.set(Calendar.HOUR_OF_DAY, hourOfDay);
                startCal.set(Calendar.MINUTE, 0);
                startCal.set(Calendar.SECOND, 0);
                break;
            case DAILY:
                // Daily slots start at hourOfDay:00 of the current day, e.g. 03:00 for hourOfDay
                // 3.
                startCal.set(Calendar.HOUR_OF_DAY, hourOfDay);
                startCal.set(Calendar.MINUTE, 0);
                startCal.set(Calendar.SECOND, 0);
                break;
            case HOURLY:
                // startHour and endHour limit the hours in which runs may happen, and a value of 0
                // switches that bound off; with start 8 and end 18, hours 0 to 7 and 18 to 23
                // return false.
                if (startHour <= endHour) {
                    if (startCal.get(Calendar.HOUR_OF_DAY) < startHour && startHour > 0) {
                        return false;
                    } else if (startCal.get(Calendar.HOUR_OF_DAY) >= endHour && endHour > 0) {
                        return false;
                    }
                } else {
                    // When startHour is greater than endHour the window wraps past midnight: with
                    // start 22 and end 6, hour 10 meets the second test (10 < 22 and 10 >= 6) and
                    // returns false, while hours 22, 23 and 3 pass.
                    if (startCal.get(Calendar.HOUR_OF_DAY) > startHour && startHour > 0 && startCal.get(Calendar.HOUR_OF_DAY) < endHour && endHour > 0) {
                        return false;
                    } else if (startCal.get(Calendar.HOUR_OF_DAY) < startHour && startHour > 0 && startCal.get(Calendar.HOUR_OF_DAY) >= endHour && endHour > 0)  {
                        return false;
                    }
                }
                // Hourly slots start at minute 0 of the current hour.
                startCal.set(Calendar.MINUTE, 0);
                startCal.set(Calendar.SECOND, 0);
                break;
            case HALFHOUR:
                // Same hour window as HOURLY, applied before picking the half-hour slot.
                if (startHour <= endHour) {
                    if (startCal.get(Calendar.HOUR_OF_DAY) < startHour && startHour > 0) {
                        return false;
                    } else if (startCal.get(Calendar.HOUR_OF_DAY) >= endHour && endHour > 0) {
                        return false;
                    }
                } else {
                    if (startCal.get(Calendar.HOUR_OF_DAY) > startHour && startHour > 0 && startCal.get(Calendar.HOUR_OF_DAY) < endHour && endHour > 0) {
                        return false;
                    } else if (startCal.get(Calendar.HOUR_OF_DAY) < startHour && startHour > 0 && startCal.get(Calendar.HOUR_OF_DAY) >= endHour && endHour > 0)  {
                        return false;
                    }
                }
                // Half-hour slots start at :00 or :30; at 14:47 the slot starts at 14:30, so 17
                // minutes have passed.
                startCal.set(Calendar.MINUTE, startCal.get(Calendar.MINUTE) >= 30 ? 30 : 0);
                startCal.set(Calendar.SECOND, 0);
                break;
        }
        
        // A job that started after the slot began already covers this slot, which prevents a
        // second run in the same window.
        if (timeLastRun > startCal.getTimeInMillis()) {
            return false;
        }
        // Due only strictly after the slot start and within 30 minutes of it: DAILY at hour 3
        // checked at 03:10 gives 600,000 ms, inside 1,800,000, so true; at 03:40 it gives
        // 2,400,000 and false, and a time before the slot gives a negative value and false.
        long timeSinceStart = currentCal.getTimeInMillis() - startCal.getTimeInMillis();
        return timeSinceStart > 0 && timeSinceStart < JOB_SCHEDULE_INTERVAL_IN_MS;
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public HashSet<String> getUserImportNamesFromDatabase() throws ServerDataException {
        // These names come from the helpdesk database itself, not from any import source.
        HashSet<String> importNames = new HashSet<>();
        ConnectionFactory connectionFactory = (ConnectionFactory)ServerPluginManager.getInstance().getSingleInstance(ConnectionFactory.class);
        Connection con = null;
        Statement st = null;
        ResultSet rs = null;
        try {
            con = connectionFactory.getConnection();
            st = con.createStatement();
            rs = st.executeQuery(SQL_GETUSERIMPORTNAMES);
            while (rs.next()) {
                String impName = rs.getString(1);
                // NULL and empty import names are left out, and the set drops duplicates.
                if (impName != null && impName.length() > 0) {
                    importNames.add(impName);
                }
            }
        } catch (SQLException e) {
            throw new ServerDataException(e);
        } finally {
            // closeAll runs whether the query succeeded or failed.
            ServerDataConnectorImpl.closeAll(con, st, rs);
        }
        return importNames;
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public HashSet<String> getDeviceImportNamesFromDatabase() throws ServerDataException {
        HashSet<String> importNames = new HashSet<>();
        ConnectionFactory connectionFactory = (ConnectionFactory)ServerPluginManager.getInstance().getSingleInstance(ConnectionFactory.class);
        Connection con = null;
        Statement st = null;
        ResultSet rs = null;
        try {
            con = connectionFactory.getConnection();
            st = con.createStatement();
            rs = st.executeQuery(SQL_GETDEVICEIMPORTNAMES);
            while (rs.next()) {
                String impName = rs.getString(1);
                // Same filtering as for user import names: NULL and empty names are skipped.
                if (impName != null && impName.length() > 0) {
                    importNames.add(impName);
                }
            }
        } catch (SQLException e) {
            throw new ServerDataException(e);
        } finally {
            ServerDataConnectorImpl.closeAll(con, st, rs);
        }
        return importNames;
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public DevicesFromImport getDevicesFromImport(String importName, int count) throws ServerDataException {
        DevicesFromImport result = new DevicesFromImport();
        ConnectionFactory connectionFactory = (ConnectionFactory)ServerPluginManager.getInstance().getSingleInstance(ConnectionFactory.class);
        ServerDataConnector serverDataConnector = (ServerDataConnector)ServerPluginManager.getInstance().getSingleInstance(ServerDataConnector.class);
        // Device types are loaded once and scanned for each row to find the type's display name.
        ArrayList<DeviceType> deviceTypes = serverDataConnector.getDeviceTypes();
        Connection con = null;
        PreparedStatement pst = null;
        ResultSet rs = null;
        int resultCount = 0;
        ArrayList<Entry> examples = new ArrayList<>();
        try {
            con = connectionFactory.getConnection();
            pst = con.prepareStatement(SQL_GETDEVICESFORIMPORTNAME);
            pst.setString(1, importName);
            rs = pst.executeQuery();
            while (rs.next()) {
                // Every row is counted, but only the first count rows become example entries; with
                // count 0 the result holds the total and no examples.
                if (++resultCount <= count) {
                    int id = rs.getInt("GerID");
                    String displayName = rs.getString("GerBezeichnung");
                    int type = rs.getInt("GTyID");
                    int location = rs.getInt("GebID");
                    String room = rs.getString("Zimmer");
                    String serial = rs.getString("Seriennummer");
                    String plant = rs.getString("Anlagennummer");
                    String costcenter = rs.getString("Kostenstelle");
                    Timestamp purchaseDate = rs.getTimestamp("KaufDatum");
                    double price = rs.getDouble("Preis");
                    // Each example carries the device id and display name, and the optional data
                    // fields are added below.
                    Entry device = new Entry(-1, id, displayName);
                    device.getDataFields().add(new DataField(Field.DEVICEDATA_TYPE, type));
                    if (deviceTypes != null) {
                        // Each type whose id matches adds a display-name field, so an unknown type
                        // id adds none.
                        for (DeviceType dType : deviceTypes) {
                            if (dType.getGerTypeId() == type) {
                                device.getDataFields().add(new DataField(Field.DEVICEDATA_TYPE_DISPLAYNAME, dType.getDisplayName()));
                            }
                        }
                    }
                    // The location id is resolved to a Customer attribute, and its display value
                    // is added only when one is found.
                    Customer customer = ServerUtilities.getOpenOrderController().getAttribute(Customer.class, location);
                    if (customer != null) {
                        device.getDataFields().add(new DataField(Field.DEVICEDATA_LOCATION_DISPLAYNAME, customer.getDisplayValue()));
                    }
                    // Text fields are added only when they are non-null and non-empty.
                    if (room != null && !room.isEmpty()) {
                        device.getDataFields().add(new DataField(Field.DEVICEDATA_ROOM, room));
                    }
                    if (serial != null && !serial.isEmpty()) {
                        device.getDataFields().add(new DataField(Field.DEVICEDATA_SERIALNUMBER, serial));
                    }
                    if (plant != null && !plant.isEmpty()) {
                        device.getDataFields().add(new DataField(Field.DEVICEDATA_PLANTNUMBER, plant));
                    }
                    if (costcenter != null && !costcenter.isEmpty()) {
                        device.getDataFields().add(new DataField(Field.DEVICEDATA_COSTCENTRE, costcenter));
                    }
                    if (purchaseDate != null) {
                        // The Timestamp is converted to a plain Date holding the same millisecond
                        // value.
                        device.getDataFields().add(new DataField(Field.DEVICEDATA_PURCHASEDATE, new Date(purchaseDate.getTime())));
                    }
                    // A price of 0, which getDouble also returns for SQL NULL, or less is left
                    // out.
                    if (price > 0) {
                        device.getDataFields().add(new DataField(Field.DEVICEDATA_PRICE, price));
                    }
                    examples.add(device);
                }
            }
        } catch (SQLException e) {
            throw new ServerDataException(e);
        } finally {
            ServerDataConnectorImpl.closeAll(con, pst, rs);
        }
        // count is the total number of rows for the import and may be larger than the number of
        // examples.
        result.setCount(resultCount);
        result.setExamples(examples);
        return result;
    }
    
    /**
    * {@inheritDoc}
    */
   @Override
   public void deleteDevicesFromImport(String importName) throws ServerDataException {
       ServerPluginManager spm = ServerPluginManager.getInstance();
       ConnectionFactory connectionFactory = (ConnectionFactory)spm.getSingleInstance(ConnectionFactory.class);
       try (Connection con = connectionFactory.getConnection()) {
           // The ids are read first on the same connection; an import with no devices returns
           // without deleting anything or notifying listeners.
           List<Integer> deviceIds = readIdsOfDevicesFromImport(importName, con);
           if (deviceIds.isEmpty()) {
               return;
           }
           SubListTaskExecutor executor = new SubListTaskExecutor();
           // SubListTaskExecutor splits the ids into sub-lists with the size 900, and each
           // sub-list gets its own DELETE on the shared connection.
           executor.executeForEachSubList(deviceIds, 900,  subList -> {
               String ids = subList.toString();
               // List.toString gives "[1, 2, 3]"; removing the brackets and wrapping the rest in
               // parentheses yields "(1, 2, 3)" for the IN clause.
               ids = '(' + ids.substring(1, ids.length() - 1) + ')';
               try (PreparedStatement pstm = con.prepareStatement("DELETE from tblGeraeteBestand WHERE GerID IN " + ids)) {
                   pstm.execute();
               }
           });
           // Each listener registered with the plugin manager gets the full id list once, after
           // all sub-list deletes have run.
           for (ImportedDeviceDeletionListener listener : spm.get(ImportedDeviceDeletionListener.class)) {
               listener.devicesDeleted(deviceIds);
           }
           ServerUtilities.conti.setChanged(15, true);
       } catch (Exception e) {
           throw new ServerDataException(e);
       }
   }
   
   /**
    * Uses the caller's connection and leaves it open, closing only its own statement and result
    * set; returns an empty list when the import has no devices.
    */
   private List<Integer> readIdsOfDevicesFromImport(String importName, Connection con) throws SQLException {
       List<Integer> deviceIds = new ArrayList<Integer>();
       try (PreparedStatement pstm = con.prepareStatement(SQL_IDS_OF_DEVICES_FOR_IMPORT_NAME)) {
           pstm.setString(1, importName);
           try (ResultSet rs = pstm.executeQuery()) {
               while (rs.next()) {
                   deviceIds.add(rs.getInt(1));
               }
           }
       }
       return deviceIds;
   }
}
