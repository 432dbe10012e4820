/*
 * Runs configured device imports from LDAP connections or databases into the asset store and
 * archives the devices an import no longer delivers. work() creates a job for each due import that
 * is not already running, then runs them one after another on a background thread. runNow() runs a
 * single import on the caller's thread, and the two share one monitor so they never overlap. Each
 * import goes through runImport: it resolves the connection, builds a map from login names to user
 * IDs, finds the next import version and hands the work to an Invoker. The static killed flag lets
 * kill() stop the scheduled loop before its next import.
 */
package srv.automatic;

import com.inet.classloader.I18nMessages;
import com.inet.config.ConfigValue;
import com.inet.helpdesk.config.DatabaseConfigInfo;
import com.inet.helpdesk.config.DatabaseConfigInfoList;
import com.inet.helpdesk.config.DeviceImportConfigInfo;
import com.inet.helpdesk.config.DeviceImportConfigInfoMap;
import com.inet.helpdesk.config.HDConfigKeys;
import com.inet.helpdesk.config.LdapConnectionInfo;
import com.inet.helpdesk.config.LdapConnectionInfoMap;
import com.inet.helpdesk.core.data.ConnectionFactory;
import com.inet.helpdesk.core.data.DataImportConnector;
import com.inet.helpdesk.core.data.DataImportJob;
import com.inet.helpdesk.core.data.ImportedDeviceDeletionListener;
import com.inet.helpdesk.core.utils.SubListTaskExecutor;
import com.inet.helpdesk.data.DataImportFailureNotifier;
import com.inet.helpdesk.plugins.inventory.server.api.AssetManager;
import com.inet.helpdesk.plugins.inventory.server.api.model.AssetFields;
import com.inet.helpdesk.plugins.inventory.server.api.search.SearchTagArchived;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.id.GUID;
import com.inet.logging.LogManager;
import com.inet.logging.Logger;
import com.inet.plugin.ServerPluginManager;
import com.inet.search.command.AndSearchExpression;
import com.inet.search.command.OrSearchExpression;
import com.inet.search.command.SearchCommand;
import com.inet.search.command.SearchCondition;
import com.inet.search.command.SearchExpression;
import com.inet.search.index.IndexSearchEngine;
import com.inet.usersandgroups.api.user.LoginSettings;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserAccountScope;
import com.inet.usersandgroups.api.user.UserManager;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import srv.automatic.deviceimport.AbstractDeviceImporter;
import srv.automatic.deviceimport.DbDeviceImporter;
import srv.automatic.deviceimport.LdapDeviceImporter;
import srv.automatic.deviceimport.MappingHandler;

/**
 * Importiert Geraeteinformationen aus LDAP-Verzeichnissen oder Datenbanken.
 */

public class GeraeteImporter
{
    /**
     * Configuration values are read with get() on each run, so config changes take effect on the
     * next import without rebuilding this class.
     */
    private static final ConfigValue<DeviceImportConfigInfoMap> DEVICE_IMPORT_CONFIGS = new ConfigValue<>(HDConfigKeys.DEVICE_IMPORT_CONFIGS);
    private static final ConfigValue<LdapConnectionInfoMap> LDAP_CONNECTION_INFOS = new ConfigValue<>(HDConfigKeys.LDAP_CONNECTION_INFOS);
    private static final ConfigValue<DatabaseConfigInfoList> DB_INFOS = new ConfigValue<>(HDConfigKeys.DB_CONFIGS);
    
    /**
     * Static, so one kill() affects every instance; the no-arg constructor clears it and the
     * scheduled loop reads it before each import.
     */
    private static boolean killed;
    private final Logger logger = LogManager.getLogger("Data Import");//$NON-NLS-1$
    /**
     * Both the scheduled thread and runNow synchronize on this object, so at most one of those
     * paths imports at a time.
     */
    private static final Object MONITOR_OBJECT = new Object();
    private static final I18nMessages MSG = new I18nMessages("com.inet.helpdesk.data.i18n.LanguageResources", GeraeteImporter.class);


    /**
     * Konstruktor. Ruft den Import der Daten auf.
     * @param importConfig die Konfiguration
     * @param name name
     * @param invoker the invoker
     * @param dataImportJob data import job
     */
    public GeraeteImporter(DeviceImportConfigInfo importConfig, String name, Invoker invoker, DataImportJob dataImportJob)
    {
        // Clears the killed flag through the no-arg constructor before importing; the constructor
        // below does not do this, so a pending kill stays in force for it.
        this();
        runImport(importConfig, name, invoker, dataImportJob);
    }

    /**
     * Konstruktor. Ruft den Import der Daten auf.
     * @param importConfig die Konfiguration
     * @param name the name
     * @param dataImportJob data import job
     */
    public GeraeteImporter(DeviceImportConfigInfo importConfig, String name, DataImportJob dataImportJob)
    {
        // Runs the full import, including the deletion of outdated devices, through the normal
        // invoker, and leaves the killed flag as it is.
        runImport(importConfig, name, new ImportInvoker(), dataImportJob);
    }

    /**
     * Konstruktor zum normalen importieren
     */
    public GeraeteImporter()
    {
        super();
        killed = false;
    }

    /**
     * Interface der tatsächlichen Import durchgeführt wird
     */
    private interface Invoker
    {
        /**
         * Performs the actual row import for one run; runImport calls it once, after the user map
         * and the new version number are ready.
         */
        void run(AbstractDeviceImporter importer, DataImportJob dataImportJob, HashMap<String, Integer> userHm, DeviceImportConfigInfo importConfig, String name, String filter, int newVersID, int gerTyp, MappingHandler columnMapping, String selektionUserMain, boolean indirekt) throws Exception;

        /**
         * When true, runImport returns right after run(), so it neither deletes older devices nor
         * logs statistics.
         */
        boolean isSample();
    }

    /**
     * Implementierung für den normalen Import
     */
    private static class ImportInvoker implements Invoker
    {
        @Override
        public void run(AbstractDeviceImporter importer, DataImportJob dataImportJob, HashMap<String, Integer> userHm, DeviceImportConfigInfo importConfig, String name, String filter, int newVersID, int gerTyp, MappingHandler columnMapping, String selektionUserMain, boolean indirekt) throws Exception
        {
            // A configuration set to ignore users passes a null user reference, so rows are not
            // linked to users.
            String userRef = importConfig.getSelektionUserMain();
            if (importConfig.isIgnoreUser())
            {
                userRef = null;
            }

            // A null row limit means no early stop, so every row of the source is imported.
            importer.doImport(dataImportJob, userHm, importConfig, name, filter, newVersID, gerTyp, columnMapping, userRef, indirekt, null);
        }

        @Override
        public boolean isSample()
        {
            return false;
        }
    }

    /**
     * Implementierung für den Import der ersten 20 Zeilen
     */
    public static class SampleInvoker implements Invoker
    {
        /**
         * Null until run() has finished; holds the rows that doImport returns.
         */
        private List<Map<String, String>> result;

        @Override
        public void run(AbstractDeviceImporter importer, DataImportJob dataImportJob, HashMap<String, Integer> userHm, DeviceImportConfigInfo importConfig, String name, String filter, int newVersID, int gerTyp, MappingHandler columnMapping, String selektionUserMain, boolean indirekt) throws Exception
        {
            String userRef = importConfig.getSelektionUserMain();
            if (importConfig.isIgnoreUser())
            {
                userRef = null;
            }

            // The predicate turns true once the row counter reaches 20 and is passed to doImport
            // as the row limit, which keeps the test import to a small sample.
            result = importer.doImport(dataImportJob, userHm, importConfig, name, filter, newVersID, gerTyp, columnMapping, userRef, indirekt, (currentRow) -> currentRow >= 20);
        }

        @Override
        public boolean isSample()
        {
            return true;
        }

        /**
         * Rückgabe der vorbereiteten ersten 20 Datenzeilen für den Testimport
         *
         * @return Result
         */
        public List<Map<String, String>> getResult()
        {
            return result;
        }
    }

    /**
     * Führt den Import durch
     * @param importConfig the configuration
     * @param name the reference name
     * @param invoker the invoker
     * @param dataImportJob data import job
     */
    private void runImport(DeviceImportConfigInfo importConfig, String name, Invoker invoker, DataImportJob dataImportJob)
    {
        // The connection name selects an LDAP connection or a database configuration, depending on
        // isLdap.
        String connectionName = importConfig.getConnectionName();
        boolean isLdap = importConfig.isLdap();

        AbstractDeviceImporter importer = null;
        // The privileged scope stays open for the whole import and is closed when the try block
        // ends.
        try (UserAccountScope p = UserAccountScope.createPrivileged())
        {

            long startZeit = System.currentTimeMillis();
            dataImportJob.setStartTime(startZeit);

            String filter = "";

            if (isLdap)
            {
                LdapConnectionInfoMap ldapConns = LDAP_CONNECTION_INFOS.get();
                LdapConnectionInfo ldapConn = ldapConns.get(connectionName);

                if (ldapConn == null)
                {
                    // An unknown connection name goes to the catch block below and marks the job
                    // as failed with this message.
                    throw new IllegalArgumentException(MSG.getMsg("dataImport.deviceImport.noSuchConnection", connectionName)); //$NON-NLS-1$
                }

                // For LDAP the search context becomes the filter; database imports keep the empty
                // filter.
                filter = ldapConn.getSearchContext();
                importer = new LdapDeviceImporter(ldapConn);
            }
            else
            {
                DatabaseConfigInfoList list = DB_INFOS.get();
                DatabaseConfigInfo dbConn = list.get(connectionName);
                if (dbConn == null)
                {
                    throw new IllegalArgumentException(MSG.getMsg("dataImport.deviceImport.noSuchConnection", connectionName)); //$NON-NLS-1$
                }

                importer = new DbDeviceImporter(dbConn);
            }

            filter = filter.trim();
            // Indirect user lookup is only used while users are not ignored.
            boolean indirekt = importConfig.isIndirekt() && !importConfig.isIgnoreUser();
            int gerTyp = importConfig.getGerTyp();

            // Alle gültigen User finden
            HashMap<String, Integer> userHm = getAllValidUsers();
            if (indirekt)
            {
                // Replaces the login-name map with the one the importer builds from the indirect
                // user reference settings, using the same filter.
                userHm = importer.replaceOwnKey(userHm, importConfig.getIndirectUserReferenceObject(), importConfig.getIndirectUserKeyReference(), importConfig.getIndirectUsernameReference(), filter);
            }
            // With an empty user map nothing is imported or deleted; only the statistic message
            // and duration are logged.
            if (userHm.size() > 0)
            {
                logger.debug("Users found!");//$NON-NLS-1$
                AssetManager manager = AssetManager.getInstance();
                IndexSearchEngine<GUID> searchEngine = manager.getSearchEngine();
                // Ermittle Import-Version
                AndSearchExpression and = new AndSearchExpression();
                and.add(new SearchCondition(AssetFields.FIELD_IMPORT_NAME.getKey(), SearchCondition.SearchTermOperator.Equals, name));
                // Only non-archived devices with this import name count toward the current
                // version.
                and.add(new SearchCondition("archived", SearchCondition.SearchTermOperator.Equals, SearchTagArchived.FALSE));
                SearchCommand command = new SearchCommand(new SearchExpression[] { and });
                
                Set<GUID> devicesWithImportName = searchEngine.simpleSearch( command );
                
                int newVersID = 0;
                // The new version is one more than the first import version that the iterator
                // yields for these devices, or 0 when none is found; if the first value is 4, this
                // run uses 5.
                Iterator<Integer> it = searchEngine.createValuesIterator(AssetFields.FIELD_IMPORTED.getSearchTag(), false, null, (id)->devicesWithImportName.contains(id));
                if(it.hasNext()) {
                    Integer key = it.next();
                    newVersID = key + 1;
                }

                // Mapping Spalten für Import
                MappingHandler mph = new MappingHandler(importConfig.getUserSelectedMapping());
                String userRef = importConfig.getSelektionUserMain();
                if (importConfig.isIgnoreUser())
                {
                    userRef = null;
                }

                // The invokers read the user reference from importConfig themselves.
                invoker.run(importer, dataImportJob, userHm, importConfig, name, filter, newVersID, gerTyp, mph, userRef, indirekt);
                
                if(invoker.isSample()) {
                    return;
                }

                // Runs only after a complete import, so the devices this run stamped with
                // newVersID are not selected; only those with an older version or none are
                // archived.
                if (importConfig.isDelete()) // Geraete aus frueheren Import-Versionen loeschen
                {
                    logger.debug("Delete Statement");//$NON-NLS-1$
                    List<GUID> deviceIds = readIdsOfDevicesFromImportBeforeVersion(name, newVersID);
                    try (UserAccountScope scope = UserAccountScope.createPrivileged())
                    {
                        deleteDevices(deviceIds);
                        // Integer IDs are read after archiving, and every registered deletion
                        // listener receives the full list in a single call.
                        List<Integer> deleted = deviceIds.stream().map(g -> manager.getAsset(g).getIntID()).collect(Collectors.toList());
                        for(ImportedDeviceDeletionListener listener : ServerPluginManager.getInstance().get(ImportedDeviceDeletionListener.class)) {
                            listener.devicesDeleted(deleted);
                        }

                        dataImportJob.setEntriesDeleted(deviceIds.size());
                    }
                }
            }
            // Example: a start at 1000 and an end at 3500 log "Dauer: 2500ms" after the importer's
            // statistic message.
            long endZeit = System.currentTimeMillis();
            long dauer = endZeit - startZeit;
            String msg = importer.getResultStatisticMessage(dataImportJob);
            msg += "  Dauer: " + dauer + "ms"; //$NON-NLS-1$ //$NON-NLS-2$
            logger.info(msg);
        }
        catch (Exception error)
        {
            // Every failure, including an unknown connection, ends here; a null exception message
            // is replaced by a generic server error text.
            logger.error(error);
            String message = error.getMessage();
            if (message == null)
            {
                message = MSG.getMsg("dataImport.serverError");
            }

            dataImportJob.setError(message);
            dataImportJob.setExecutionFailed(true);
        }
        finally
        {
            // Runs after success, failure and the early sample return alike, so the end time is
            // always set and an importer that was created is always cleaned up.
            dataImportJob.setEndTime(System.currentTimeMillis());
            
            if(importer != null) 
                importer.cleanup();
        }
    }
    
    /**
     * Finds the non-archived devices of the named import whose import version is below versionID
     * or not set, and returns them as a list for archiving.
     */
    private List<GUID>  readIdsOfDevicesFromImportBeforeVersion(String importName, int versionID) throws SQLException
    {
        AssetManager manager = AssetManager.getInstance();
        IndexSearchEngine<GUID> searchEngine = manager.getSearchEngine();

        AndSearchExpression and = new AndSearchExpression();
        OrSearchExpression or = new OrSearchExpression();
        or.add(new SearchCondition(AssetFields.FIELD_IMPORTED.getKey(), SearchCondition.SearchTermOperator.LT, versionID));
        // Devices without any import version count as outdated too.
        or.add(new SearchCondition(AssetFields.FIELD_IMPORTED.getKey(), SearchCondition.SearchTermOperator.Equals, null));
        and.add(or);
        and.add(new SearchCondition(AssetFields.FIELD_IMPORT_NAME.getKey(), SearchCondition.SearchTermOperator.Equals, importName));
        and.add(new SearchCondition("archived", SearchCondition.SearchTermOperator.Equals, SearchTagArchived.FALSE));
        SearchCommand command = new SearchCommand(new SearchExpression[] { and });

        Set<GUID> results = searchEngine.simpleSearch( command );
        
        // Copies the result set into a list, which deleteDevices splits into batches.
        return new ArrayList<>(results);
    }


    /**
     * Archiviert die angegebenen Geraete
     *
     * @param deviceIds die IDs der Geraete
     * @throws SQLException the sql exception
     */
    @SuppressFBWarnings(value="SQL_INJECTION_JDBC",justification="SQL parameter is integer")
    private void  deleteDevices( List<GUID> deviceIds ) throws SQLException
    {
        try
        {
            AssetManager manager = AssetManager.getInstance();
            // Archives in batches of 900 IDs; for example, 2000 IDs become batches of 900, 900 and
            // 200.
            new SubListTaskExecutor().executeForEachSubList(deviceIds, 900, subList->subList.forEach(manager::archiveAsset) );
            
        }
        catch (Exception ex)
        {
            // SQL exceptions are rethrown unchanged, and every other exception is wrapped, so
            // callers only have to handle SQLException.
            if (ex instanceof SQLException)
            {
                throw (SQLException)ex;
            }
            throw new SQLException(ex);
        }

    }

    /**
     * Start den Import
     */
    public void work()
    {
        // The same configuration map is used to create the jobs and, later in the thread, to run
        // them.
        DeviceImportConfigInfoMap map = DEVICE_IMPORT_CONFIGS.get();

        DataImportConnector dataImportConnector = ServerPluginManager.getInstance().getSingleInstance( DataImportConnector.class);

        // create jobs
        HashMap<String, DataImportJob> jobs = new HashMap<>();
        for (Map.Entry<String, DeviceImportConfigInfo> entry : map.entrySet())
        {
            String name = entry.getKey();
            DeviceImportConfigInfo importConfig = entry.getValue();
            // A configuration that still has a running job gets no new job in this round.
            if (dataImportConnector.getJobs(importConfig.getUid()).stream().filter(DataImportJob::isRunning).count() > 0)
            {
                continue;
            }
            if (!dataImportConnector.isTimeForJob(importConfig.getUid(), importConfig.getSchedule(), Calendar.getInstance()))
            {
                continue;
            }

            // Jobs are created on the caller's thread before the background thread starts.
            jobs.put(name, dataImportConnector.createJob(importConfig.getUid()));
        }

        // The thread waits on the monitor while a manual import is running and then runs the due
        // imports one after another.
        Thread thread = new Thread(() ->
        {
            synchronized (MONITOR_OBJECT)
            {

                ConnectionFactory factory = ServerPluginManager.getInstance().getSingleInstance(ConnectionFactory.class);

                try
                {
                    // Start jobs
                    for (Map.Entry<String, DeviceImportConfigInfo> entry : map.entrySet())
                    {
                        String name = entry.getKey();
                        DeviceImportConfigInfo importConfig = entry.getValue();
                        // The schedule is checked again against the current time; configurations
                        // without a job from the first pass are skipped as well.
                        if (!dataImportConnector.isTimeForJob(importConfig.getUid(), importConfig.getSchedule(), Calendar.getInstance()))
                        {
                            continue;
                        }
                        DataImportJob job = jobs.get(name);
                        if (job == null)
                        {
                            continue;
                        }
                        try
                        {
                            // After a kill, the remaining configurations are not run, even though
                            // their jobs were already created.
                            if (killed)
                            {
                                break;
                            }
                            // The constructor runs the whole import synchronously on this thread.
                            new GeraeteImporter(importConfig, name, job);
                        }
                        catch (Exception e)
                        {
                            LogManager.getLogger("Data Import").error(e);
                            // Failures that escape runImport are recorded here; start and end
                            // times are only filled in when runImport did not set them.
                            job.setError(e.getMessage() == null ? MSG.getMsg("dataImport.serverError") : e.getMessage());
                            job.setExecutionFailed(true);
                            if (job.getStartTime() == 0)
                            {
                                job.setStartTime(System.currentTimeMillis());
                            }
                            if (job.getEndTime() == 0)
                            {
                                job.setEndTime(System.currentTimeMillis());
                            }
                        }
                        finally
                        {
                            // Called for every job that reached the try block, whether it
                            // succeeded or failed.
                            DataImportFailureNotifier.updateForDeviceImport(importConfig, name, job);
                        }
                    }
                }
                catch (Exception e)
                {
                    logger.error(e);
                }

            }
        }, "DeviceImport - Scheduled");
        thread.start();
    }

    /**
     * Startet manuell den Import für nur eine Datei
     * @param importConfig the configuration
     * 
     * @param name the reference name
     * @param dataImportJob data import job
     */
    public void runNow(DeviceImportConfigInfo importConfig, String name, DataImportJob dataImportJob)
    {
        // Blocks until a running scheduled batch has released the monitor, and holds the scheduled
        // thread back until this import is done.
        synchronized (MONITOR_OBJECT) // wartet auf laufende Importe
        {
            logger.info("Start manual Device Import");
            new GeraeteImporter(importConfig, name, dataImportJob);
        }
    }

    /**
     * Diese Methode kann von außen ausgelöst werden, um den Importer zu beenden, wenn dies etwa bei shutdown
     * benötigt wird.
     */
    public void kill()
    {
        try
        {
            // Only sets the static flag; an import that is already running finishes, and the
            // scheduled loop stops before its next configuration.
            killed = true;
        }
        catch (Throwable e)
        {
            logger.error(e);
        }
    }

    /**
     * Builds a map from normalized login IDs of active accounts with login source "system" to
     * their helpdesk user IDs, which the importers use to assign devices to users.
     */
    private HashMap<String, Integer> getAllValidUsers() throws SQLException
    {
        HashMap<String, Integer> userHm = new HashMap<>();

        UserManager users = UserManager.getInstance();
        Iterator<GUID> it = users.getIteratorOverUserAccountIDs();
        while (it.hasNext())
        {
            GUID userId = it.next();
            UserAccount userAccount = users.getUserAccount(userId);
            if (userAccount.isActive())
            {
                for(LoginSettings l : userAccount.getLoginSettings())
                {
                    if("system".equals(l.getLoginSource()))
                    {
                        String name = l.getLoginID();
                        if (name != null && name.length() > 0)
                        {
                            String n = normalizeName(name);
                            // On duplicate normalized names, the account iterated later overwrites
                            // the earlier entry.
                            userHm.put(n, HDUsersAndGroups.getUserID(userAccount));
                            if (logger.isDebug())
                            {
                                logger.debug("Add possible user for devices '" + n + "' - '" + name + "'");
                            }

                            int index;
                            // Example: "dom\alice" is normalized to "DOM/ALICE" and is also added
                            // under "ALICE" after the last slash.
                            if ((index = n.lastIndexOf('/')) > -1)
                            {
                                n = n.substring(index + 1);
                                // The short name is skipped when an active "system" account with
                                // exactly that login exists, since the short form would then point
                                // to two users.
                                UserAccount usr = users.findActiveUserAccount("system", n);
                                if (usr != null && usr.isActive())
                                {
                                    // if a username in this form is used from another domain then the username is ambiguous
                                    continue;
                                }
                                if (logger.isDebug())
                                {
                                    logger.debug("Add possible user for devices '" + n + "' - '" + name + "'");
                                }
                                userHm.put(n, HDUsersAndGroups.getUserID(userAccount));
                            }
                        }
                    }
                }
            }
        }
        return userHm;
    }

    /**
     * Replaces backslashes with slashes and converts to upper case.
     *
     * @param name the full name
     * @return the normalized name, or null for an empty name
     */
    public static String normalizeName(String name)
    {
        if (name != null)
        {
            if (name.length() == 0)
                return null;
            name = name.replaceAll("\\\\", "/").toUpperCase();
        }
        return name;
    }
}
