package com.inet.helpdesk.data;

import com.inet.classloader.I18nMessages;
import com.inet.helpdesk.config.DeviceImportConfigInfo;
import com.inet.helpdesk.config.UserImportConfigInfo;
import com.inet.helpdesk.core.data.DataImportJob;
import com.inet.id.GUID;
import com.inet.lib.util.StringFunctions;
import com.inet.notification.NotificationManager;

public final class DataImportFailureNotifier {

    private static final I18nMessages MSG = new I18nMessages("com.inet.helpdesk.data.i18n.LanguageResources",
                                                             DataImportFailureNotifier.class);

    /**
     * Display names are looked up on every call, so they follow the current language.
     */
    enum ImportType {

        USER("dataImport.notification.type.user"),
        DEVICE("dataImport.notification.type.device");

        private final String displayNameKey;

        ImportType(String displayNameKey) {
            this.displayNameKey = displayNameKey;
        }

        String getDisplayName() {
            return MSG.getMsg(this.displayNameKey);
        }
    }

    private DataImportFailureNotifier() {
        // utility class
    }

    /**
     * Updates the failure notification for one user import.
     *
     * @param config configuration that was executed.
     * @param fallbackImportName import name used when the configuration has no name.
     * @param job latest import execution state.
     */
    public static void updateForUserImport(UserImportConfigInfo config, String fallbackImportName, DataImportJob job) {
        // The configured name wins. The fallback is used only without a config or with an empty
        // name.
        String importName = config == null ? fallbackImportName : fallback(config.getName(), fallbackImportName);
        String importId = config == null ? null : config.getUid();
        String connectionName = config == null ? null : config.getConnectionName();
        update(ImportType.USER, importId, importName, connectionName, job);
    }

    /**
     * Updates the failure notification for one device import.
     *
     * @param config configuration that was executed.
     * @param importName import name used for the execution.
     * @param job latest import execution state.
     */
    public static void updateForDeviceImport(DeviceImportConfigInfo config, String importName, DataImportJob job) {
        // Device imports keep the given import name and do not read a name from the config.
        String importId = config == null ? null : config.getUid();
        String connectionName = config == null ? null : config.getConnectionName();
        update(ImportType.DEVICE, importId, importName, connectionName, job);
    }

    /**
     * Registers or unregisters the notification for one import based on the latest execution state.
     *
     * @param importType type of the import.
     * @param importId persistent UID of the import if available.
     * @param importName current import name, used as fallback identifier.
     * @param connectionName name of the used data import connection.
     * @param job latest import execution state.
     */
    static void update(ImportType importType, String importId, String importName, String connectionName,
                       DataImportJob job) {
        // While an import is running, or without a job, any existing notification stays as it is.
        if (job == null || job.isRunning()) {
            return;
        }

        NotificationManager notificationManager = NotificationManager.getInstance();
        // The id is derived from the same raw values as the generator's, so unregistering reaches
        // a generator from an earlier failed run.
        GUID notificationId = DataImportFailureNotification.createId(importType, importId, importName);
        // A failed run registers a generator built from this job; any other finished run removes
        // the import's notification.
        if (job.isExecutionFailed()) {
            notificationManager.registerGenerator(new DataImportFailureNotification(importType,
                                                                                    importId,
                                                                                    importName,
                                                                                    connectionName,
                                                                                    job));
        } else {
            notificationManager.unregisterGenerator(notificationId);
        }
    }

    private static String fallback(String value, String fallback) {
        return StringFunctions.isEmpty(value) ? fallback : value;
    }
}
