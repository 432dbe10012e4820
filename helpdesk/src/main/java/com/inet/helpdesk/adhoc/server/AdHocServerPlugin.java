/*
 * Registers the ad hoc reporting integration with the server plugin manager. Once the veto phase
 * ends with no veto type, a background thread configures the shared AHRequestHandlerFactory: it
 * turns off password checks, sets user storage from the HelpDesk database store, and installs a
 * layout store wrapped so that data views for other database types are hidden. The same thread
 * adds a properties checker that binds report datasources to the HelpDesk connection. init derives
 * the backend DBMS from the "HDS" database configuration, and each new WrapperStore uses it for
 * its DataviewFilter. A configuration listener remembers the ad hoc storage keys and rebuilds the
 * layout store when any of them changes.
 */
package com.inet.helpdesk.adhoc.server;

import com.inet.adhoc.io.IRequestHandlerFactory;
import com.inet.adhoc.server.AHRequestHandlerFactory;
import com.inet.adhoc.server.cache.intf.AdHocFile;
import com.inet.adhoc.server.cache.intf.AdHocFolder;
import com.inet.adhoc.server.cache.intf.IPermissionAccess;
import com.inet.adhoc.server.cache.intf.IStore;
import com.inet.classloader.I18nMessages;
import com.inet.config.ConfigValue;
import com.inet.config.Configuration;
import com.inet.config.ConfigurationChangeEvent;
import com.inet.config.ConfigurationChangeListener;
import com.inet.config.ConfigurationManager;
import com.inet.config.ConfigurationModificationEvent;
import com.inet.config.structure.provider.ConfigStructureProvider;
import com.inet.helpdesk.adhoc.server.setup.AdHocStoreMigrationStep;
import com.inet.helpdesk.adhoc.server.store.HDDatabaseStoreFactory;
import com.inet.helpdesk.adhoc.server.structure.HDAdhocStructureProvider;
import com.inet.helpdesk.config.DatabaseConfigInfo;
import com.inet.helpdesk.config.DatabaseConfigInfoList;
import com.inet.helpdesk.config.HDConfigKeys;
import com.inet.helpdesk.core.data.ConnectionFactory;
import com.inet.helpdesk.core.data.UserDataConnector;
import com.inet.helpdesk.core.servlets.rpc.PacketHandler;
import com.inet.plugin.PluginEntryPoint;
import com.inet.logging.LogManager;
import com.inet.logging.Logger;
import com.inet.plugin.PluginInfo;
import com.inet.plugin.ServerPlugin;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.ServerPluginManagerListener;
import com.inet.plugin.veto.VetoType;
import com.inet.report.DatabaseTables;
import com.inet.report.Datasource;
import com.inet.report.Engine;
import com.inet.report.PropertiesChecker;
import com.inet.report.ReportException;
import com.inet.report.ReportExceptionFactory;
import com.inet.setupwizard.api.SetupStep;

import java.net.URL;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;

/**
 * Integration of the adhoc layout engine.
 */
@PluginInfo(id = "adhocreporting", //
            dependencies = "helpdesk;reporting;adhoc;setupwizard;helpdesksetupwizard", //
            initAfter = "reporting", //
            internal = "adhocClient.jar", //
            flags = "", //
            group = "tickets;reporting", //
            version = "23.10.422")
public class AdHocServerPlugin implements ServerPlugin {

    /**
     * The resource bundle for this plugin.
     */
    public static final I18nMessages MSG                  = new I18nMessages("com.inet.helpdesk.adhoc.server.i18n.LanguageResources",
                                                                                 AdHocServerPlugin.class);

    /**
     * The identifier of the adhoc plugin logger.
     */
    public static final String       LOG_ID               = "Ad-Hoc Plugin";

    /**
     * Shared by the nested classes for debug output about store wrapping and initializer failures.
     */
    private static final Logger      LOG                  = LogManager.getLogger(LOG_ID);

    /**
     * Created in registerExtension and registered at once, but only given the user connector
     * later, in the initializer thread.
     */
    private AdHocPacketHandler       handler;
    /**
     * Assigned in init and passed to the handler by the initializer thread.
     */
    private UserDataConnector        userConnector;
    /**
     * Assigned in init; both HDDatabaseStoreFactory and DatasourceUpdater get their connections
     * from it.
     */
    private ConnectionFactory        conFactory;

    /**
     * The value is read each time a WrapperStore is built, so a later change only takes effect on
     * the next store rebuild.
     */
    private DBMS                     backendType          = DBMS.mssql;                                           // comply a default to increase stability

    /**
     * The constant {@link ConfigValue} object of the storage configuration of HelpDesk (see {@link HDConfigKeys#DB_CONFIGS})
     */
    public static final ConfigValue<DatabaseConfigInfoList> DB_CONFIGS = new ConfigValue<DatabaseConfigInfoList>(
                                                                                 HDConfigKeys.DB_CONFIGS);

    /**
     * Create a new instance.
     */
    public AdHocServerPlugin() {
        try {
            // For example os.name "Linux" lowercases to "linux" and selects mysql, while "Windows
            // 10" keeps mssql; an empty default avoids a null when the property is unset.
            boolean isLinux = System.getProperty("os.name", "").toLowerCase().contains("linux");
            backendType = isLinux ? DBMS.mysql : DBMS.mssql;
        } catch (Throwable e) {
            // the enum is resolved on use !
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void registerExtension(ServerPluginManager serverPluginManager) {
        // Kept in a field so the initializer thread can call init on this same instance after the
        // factory is set up.
        handler = new AdHocPacketHandler();
        serverPluginManager.register(PacketHandler.class, handler);
        serverPluginManager.register(PluginEntryPoint.class, new AdHocEntryPoint());
        serverPluginManager.register(ServerPluginManagerListener.class, new ServerPluginManagerListener() {

            @Override
            public void vetoFinished(VetoType vetoType) {
                // The factory setup only runs for a null veto type and on its own thread, so the
                // listener returns at once and a slow store start does not block it.
                if (vetoType == null) {
                    new Thread(() -> {
                        try {
                            IRequestHandlerFactory instance = AHRequestHandlerFactory.getInstance(false, true);
                            // Any other factory implementation ends the thread through the catch
                            // below, leaving the ad hoc storage unconfigured.
                            if (!(instance instanceof AHRequestHandlerFactory)) {
                                throw new IllegalStateException(
                                        "Incompatible version of plugin 'reporting' detected, plugin 'adhoc' cannot be started.");
                            }
                            AHRequestHandlerFactory factory = (AHRequestHandlerFactory)instance;
                            // Requests coming in are already authenticated by the helpdesk login.
                            factory.setPasswordCheckEnabled(false);

                            HDDatabaseStoreFactory userStore = new HDDatabaseStoreFactory(conFactory);
                            // A store that is not operational is replaced by null, so the factory
                            // gets no HelpDesk user storage at all.
                            if (userStore.operational()) {
                                factory.setUserStorage(userStore);
                            } else {
                                factory.setUserStorage(null);
                            }

                            // The storage is cleared and then read back; if the factory still
                            // reports a WrapperStore, it is shut down and no new wrapper is
                            // installed, otherwise it restarts and gets a fresh wrapper for the
                            // current backendType.
                            factory.setLayoutStorage(null);
                            if (factory.getLayoutStorage() instanceof WrapperStore) {
                                // prevent cyclic initialization of store
                                factory.shutDown();
                            } else {
                                factory.restart();
                                factory.setLayoutStorage(new WrapperStore(factory, backendType));
                            }

                            // Each report run then passes through
                            // DatasourceUpdater.checkProperties, which binds HelpDesk datasources
                            // to conFactory connections.
                            factory.setPropertiesChecker(new DatasourceUpdater(conFactory));
                            // we need to register listener and pass the Adhoc RequestHandler factory here to avoid requiring it any earlier, and needlessly
                            handler.init(userConnector);

                            // init records the current values before registration, so the first
                            // change event compares against the values present at startup.
                            LocalConfigChangeListener listener = new LocalConfigChangeListener();
                            ConfigurationManager manager = ConfigurationManager.getInstance();
                            listener.init(manager.getCurrent());
                            manager.addConfigurationChangeListener(listener);
                        } catch (Throwable th) {
                            // Every failure, including the incompatible-version exception, is
                            // logged only at debug level and the thread ends.
                            LOG.debug(th);
                        }
                    }, "Ad Hoc Cache Initializer").start();

                }

            }

        });
        serverPluginManager.register(SetupStep.class, new AdHocStoreMigrationStep());
        serverPluginManager.register(ConfigStructureProvider.class, new HDAdhocStructureProvider());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void init(ServerPluginManager serverPluginManager) {
        // Both connectors are looked up here and read later by the initializer thread started from
        // vetoFinished.
        userConnector = serverPluginManager.getSingleInstance(UserDataConnector.class);
        conFactory = serverPluginManager.getSingleInstance(ConnectionFactory.class);
        DatabaseConfigInfo.DatabaseType driver;
        try {
            // A missing "HDS" entry gives a null hds, and the resulting exception lands in the
            // catch like any other failure.
            DatabaseConfigInfo hds = DB_CONFIGS.get().get("HDS");
            driver = hds.getDriver();
        } catch (Throwable th) { // we need to comply a safe type in any case to avoid unnecessary breaks of running installations !
            driver = DatabaseConfigInfo.DatabaseType.other;
        }
        // The driver name is matched against each DBMS hdDriver; for example "mysql" yields
        // DBMS.mysql, while "other" matches nothing and returns null, so backendType keeps its
        // earlier value.
        DBMS newType = DBMS.getDBMSforType(driver.name());
        if (newType != null) {
            backendType = newType;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void reset() {

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void restart() {

    }

    /**
     * Called by the configuration listener; repeats the layout part of the initializer without
     * touching user storage or the properties checker, and the IllegalStateException reaches the
     * listener's caller.
     */
    private void reloadLayoutStore() {
        IRequestHandlerFactory instance = AHRequestHandlerFactory.getInstance(false, true);
        if (!(instance instanceof AHRequestHandlerFactory)) {
            throw new IllegalStateException("Incompatible version of plugin 'reporting' detected, plugin 'adhoc' cannot be started.");
        }
        AHRequestHandlerFactory factory = (AHRequestHandlerFactory)instance;

        factory.setLayoutStorage(null);
        if (factory.getLayoutStorage() instanceof WrapperStore) {
            // prevent cyclic initialization of store
            factory.shutDown();
        } else {
            factory.restart();
            factory.setLayoutStorage(new WrapperStore(factory, backendType));
        }
    }

    /**
     * Wrapper store to delay evaluation of layout store until it should be used. So we avuid store initializiation error when
     * the helpdesk configuration is not ready.
     */
    private static class WrapperStore implements IStore {

        /**
         * The factory is asked on every access, so the wrapper follows storage replacements made
         * after construction.
         */
        private final AHRequestHandlerFactory factory;
        /**
         * Built once from the constructor's backend type; a store rebuild is needed to pick up a
         * different DBMS.
         */
        private final DataviewFilter          filter;
        /**
         * The real store being delegated to, never a WrapperStore once setActualStore has run; may
         * be null.
         */
        private IStore                        store;
        private DBMS                          backendType;

        public WrapperStore(AHRequestHandlerFactory factory, DBMS backendType) {
            this.factory = factory;
            this.backendType = backendType;
            this.filter = new DataviewFilter(this.backendType);
            // Read before the new wrapper is installed, so this holds whatever storage the factory
            // had at that moment.
            this.store = factory.getLayoutStorage();
        }

        /**
         * Synchronized so that concurrent callers do not each install a replacement wrapper.
         */
        private synchronized IStore getStore() {
            IStore currentStore = factory.getLayoutStorage();
            // If the factory's storage was replaced by a non-wrapper store, a new wrapper is
            // installed again so later lookups are filtered, and this instance adopts the new
            // store.
            if (!(currentStore instanceof WrapperStore)) {
                if (LOG.isDebug()) {
                    LOG.debug("Current store is " + currentStore + (currentStore != null ? "(" + currentStore.getClass().toString() + ")" : "")
                            + ", setting wrapper object.");
                    // The exception is never thrown; it only records the call stack in the debug
                    // log.
                    LOG.debug(new RuntimeException("Stack of wrapper generation, not an error"));
                }
                factory.setLayoutStorage(new WrapperStore(factory, backendType));
            }
            setActualStore(currentStore);
            return store;
        }

        /**
         * Follows nested wrappers down to the innermost real store, so delegation never goes
         * through a wrapper layer more than once.
         */
        private void setActualStore(IStore store) {
            while (store instanceof WrapperStore) {
                store = ((WrapperStore)store).store;
            }
            this.store = store;
        }


        /**
         * {@inheritDoc}
         */
        @Override
        public AdHocFolder getRootFolder() {
            // Without an underlying store there is no root, and null is returned instead of a
            // wrapped folder.
            IStore rootStore = getStore();
            if (rootStore == null) {
                return null;
            }
            AdHocFolder root = rootStore.getRootFolder();
            // A root that is already wrapped is returned as is, so the filter is not applied
            // twice.
            if (root instanceof WrapperFolder) {
                return root;
            }
            return new WrapperFolder(root, filter);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public String toString() {
            return "Wrapper Store for '" + factory.getLayoutStorage() + "'";
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public URL getRootURL() {
            // Only the folder tree is filtered; the root URL comes unchanged from the underlying
            // store.
            IStore storeInstance = getStore();
            if (storeInstance == null) {
                return null;
            }
            return storeInstance.getRootURL();
        }
    }

    /**
     * Wrapper class for a folder which limits the access to data view which fit to the dbms.
     */
    private static class WrapperFolder implements AdHocFolder {

        /**
         * All navigation is delegated to this folder, and only file lookups and listings are
         * filtered.
         */
        private final AdHocFolder    baseFolder;
        private final DataviewFilter filter;

        WrapperFolder(AdHocFolder baseFolder, DataviewFilter filter) {
            this.baseFolder = baseFolder;
            this.filter = filter;
        }

        @Override
        public String getName() {
            return baseFolder.getName();
        }

        @Override
        public AdHocFolder getParent() {
            AdHocFolder parent = baseFolder.getParent();
            // The parent gets the same filter, so walking up the tree keeps hiding data views of
            // other database types.
            return parent != null ? new WrapperFolder(parent, filter) : null;
        }

        @Override
        public long lastModified() {
            return baseFolder.lastModified();
        }

        @Override
        public void done() {
            baseFolder.done();

        }

        @Override
        public AdHocFile getFile(String name) {
            // A filtered name returns null without asking the base folder, so a hidden data view
            // looks absent.
            if (!filter.allowes(name)) {
                return null;
            } else {
                return baseFolder.getFile(name);
            }
        }

        @Override
        public List<? extends AdHocFile> getFiles() {
            // A null listing stays null; otherwise a new list holds only the allowed files and the
            // base folder's list is left unchanged.
            List<? extends AdHocFile> files = baseFolder.getFiles();
            if (files == null) {
                return null;
            }
            List<AdHocFile> allowedFiles = new ArrayList<>(files.size());
            for (AdHocFile file : files) {
                if (filter.allowes(file.getName())) {
                    allowedFiles.add(file);
                }
            }
            return allowedFiles;
        }

        @Override
        public List<? extends AdHocFolder> getFolders() {
            // Subfolders are wrapped too, so their files pass through the filter.
            List<? extends AdHocFolder> folders = baseFolder.getFolders();
            if (folders == null) {
                return null;
            }
            List<AdHocFolder> wrappedFolders = new ArrayList<>(folders.size());
            for (AdHocFolder folder : folders) {
                // Null entries are kept as null, so positions match the base listing.
                wrappedFolders.add(folder != null ? new WrapperFolder(folder, filter) : null);
            }
            return wrappedFolders;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public IPermissionAccess getPermissionsAccess() {
            // Permissions come straight from the base folder and are not filtered.
            return baseFolder.getPermissionsAccess();
        }

    }

    /**
     * Filter over .dataview suffixes
     */
    private static class DataviewFilter {
        private static final String DATAVIEW_SUFFIX = ".dataview";
        private List<String>        notAllowed;

        /**
         * @param type the database type whose data views are allowed
         */
        public DataviewFilter(DBMS type) {
            // Holds one suffix per other DBMS value, hence the capacity of values minus one; for a
            // mysql backend the entries are "_mssql.dataview" and "_oracle.dataview".
            notAllowed = new ArrayList<>(DBMS.values().length - 1);
            for (DBMS db : DBMS.values()) {
                if (db != type) {
                    notAllowed.add("_" + db.name() + DATAVIEW_SUFFIX);
                }
            }
        }

        /**
         * A null name is rejected. For a mysql backend, "Tickets_Oracle.dataview" lowercases to a
         * name ending in "_oracle.dataview" and is rejected, while "Tickets.dataview" and
         * "report.rpt" are accepted. The suffixes are lowercase because the enum names are
         * lowercase.
         */
        private boolean allowes(String name) {
            if (name == null) {
                return false;
            }
            name = name.toLowerCase();
            // only data views are filtered, all other objects are accepted
            if (!name.endsWith(DATAVIEW_SUFFIX)) {
                return true;
            }
            for (String forbidden : notAllowed) {
                if (name.endsWith(forbidden)) {
                    return false;
                }
            }
            return true;
        }

    }

    /**
     * Inner class whose connection factory is handed over at construction rather than read from
     * the plugin field.
     */
    private class DatasourceUpdater implements PropertiesChecker {

        private final ConnectionFactory connFactory;

        DatasourceUpdater(ConnectionFactory connFactory) {
            this.connFactory = connFactory;
        }


        /**
         * Page properties pass unchecked; only the Engine overload below changes anything.
         */
        public void checkHtmlPageProperties(Properties properties) throws ReportException {
            // no checks needed
        }

        public void checkProperties(Properties properties, Object request) throws ReportException {
            // no checks needed
        }

        /**
         * Checks and changes datasource settings
         * 
         * @param eng {@link Engine}
         * @param props {@link Properties}
         * @param request the request
         * @throws ReportException If an API error in report generation occurs.
         */
        public void checkProperties(Engine eng, Properties props, Object request) throws ReportException {

            // One connection is opened lazily and shared by every matching datasource of the
            // report.
            Connection conn = null;
            try {
                DatabaseTables tables = eng.getDatabaseTables();
                int count = tables.getDatasourceCount();
                boolean hasOtherDS = false;

                Configuration config = ConfigurationManager.getInstance().getCurrent();
                for (int i = 0; i < count; i++) {
                    Datasource ds = tables.getDatasource(i);
                    // A datasource matches by configuration name, compared case-insensitively with
                    // "HelpDesk" or with the current configuration's name.
                    if ("HelpDesk".equalsIgnoreCase(ds.getDataSourceConfigurationName())
                            || config.getName().equalsIgnoreCase(ds.getDataSourceConfigurationName())) {
                        if (conn == null) {
                            conn = connFactory.getConnection();
                        }
                        ds.setConnection(conn);
                    } else {
                        hasOtherDS = true;
                    }
                }
                // With datasources "HelpDesk" and "Sales" the check passes because a connection
                // was set, but with only "Sales" it throws; a report with no datasources passes.
                if (conn == null && hasOtherDS) {
                    // Only reports which contain the datasource 'HelpDesk' can be executed
                    throw new ReportException(
                            "Only reports which contain the datasource 'HelpDesk' (or '" + config.getName() + "') can be executed. Additional data sources are allowed.", 0);
                }
            } catch (SQLException ex) {
                // A failure to obtain the connection is rethrown as a ReportException with the
                // SQLException as its cause.
                throw ReportExceptionFactory.createReportExceptionWithCause(ex);
            }
        }

    }

    private class LocalConfigChangeListener implements ConfigurationChangeListener {

        /**
         * Only changes to these keys trigger a layout store rebuild.
         */
        private Set<String>       CHECK_KEYS = new HashSet<>(Arrays.asList(
                                                                           "adhoc.enabled",
                                                                           "adhoc.dataLocation.type",
                                                                           "adhoc.dataLocation.directory",
                                                                           "adhoc.dataLocation.root",
                                                                           "ccrepository.pathlist"));
        /**
         * Last seen value per key; configurationChanged updates it under its own lock.
         */
        private Map<String, String> recent     = new HashMap<>();

        public void init(Configuration config) {
            for (String key : CHECK_KEYS) {
                recent.put(key, config.get(key));
            }
        }

        @Override
        public void configurationChanged(ConfigurationChangeEvent e) {
            // Events for configurations other than the current one are ignored.
            if (!e.isCurrentConfiguration()) {
                return;
            }

            // it is a performance enhancement to analyze the type before reading the current value
            int type = e.getType();
            // For a type 2 modification event the changed keys are scanned first, returning early
            // when none is watched; type 0 and type 2 events of other classes go straight to the
            // full comparison, and every other type is ignored.
            if (type == 2) {
                if (e.getType() == 2 && e instanceof ConfigurationModificationEvent) {
                    ConfigurationModificationEvent cm = (ConfigurationModificationEvent)e;
                    boolean hasData = false;
                    for (String key : cm.getChangedKeys()) {
                        if (CHECK_KEYS.contains(key)) {
                            hasData = true;
                            break;
                        }
                    }
                    if (!hasData) {
                        return;
                    }
                }
            } else if (type != 0) {
                return;
            }

            // Values are compared with Objects.equals so that a null and a set value differ, and
            // recent is updated so repeating the same values does not trigger another reload.
            boolean isChange = false;
            synchronized (recent) {
                Configuration config = e.getChangedConfiguration();
                for (String key : CHECK_KEYS) {
                    String current = config.get(key);
                    if (!Objects.equals(current, recent.get(key))) {
                        recent.put(key, current);
                        isChange = true;
                    }
                }
            }
            if (isChange) {
                // The reload runs outside the lock and at most once per event, however many keys
                // changed.
                reloadLayoutStore();
            }
        }

    }

}
