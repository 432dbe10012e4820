package com.inet.helpdesk.data;

import com.inet.classloader.I18nMessages;
import com.inet.helpdesk.core.data.DataImportJob;
import com.inet.helpdesk.data.DataImportFailureNotifier.ImportType;
import com.inet.id.GUID;
import com.inet.lib.util.StringFunctions;
import com.inet.notification.Notification;
import com.inet.notification.NotificationGenerator;
import com.inet.permissions.Permission;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.search.command.ApiSearchCommandBuilder;
import com.inet.search.command.PrefilteredSearchExpression;
import com.inet.search.command.SearchCommand;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.groups.UserGroupManager;
import com.inet.usersandgroups.api.user.UserManager;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import javax.annotation.Nonnull;

/**
 * Administrator notification instance for one failed import.
 */
class DataImportFailureNotification extends NotificationGenerator {

    private static final I18nMessages MSG = new I18nMessages("com.inet.helpdesk.data.i18n.LanguageResources",
                                                             DataImportFailureNotification.class);

    private final ImportType importType;

    private final String importId;

    private final String importName;

    private final String connectionName;

    private final String errorMessage;

    private final GUID id;

    /**
     * Creates a notification instance for a failed user or device import.
     *
     * @param importType type of the import.
     * @param importId persistent UID of the import if available.
     * @param importName current import name, used as fallback identifier.
     * @param connectionName name of the used data import connection.
     * @param job latest failed import execution.
     */
    DataImportFailureNotification(ImportType importType, String importId, String importName, String connectionName,
                                  DataImportJob job) {
        this.importType = importType;
        // This field holds the stable id rather than the raw UID, so the target URL and period key
        // keep working without a UID.
        this.importId = stableImportId(importType, importId, importName);
        this.importName = normalizeDisplayValue(importName, MSG.getMsg("dataImport.notification.import.unknown"));
        this.connectionName = normalizeDisplayValue(connectionName, MSG.getMsg("dataImport.notification.connection.unknown"));
        this.errorMessage = sanitizeErrorMessage(job == null ? null : job.getError());
        // The raw values are passed so the id matches the one DataImportFailureNotifier computes
        // to unregister this import.
        this.id = createId(importType, importId, importName);
    }

    /**
     * Creates a stable notification id for one import.
     *
     * @param importType type of the import.
     * @param importId persistent UID of the import if available.
     * @param importName current import name, used as fallback identifier.
     * @return stable notification id.
     */
    static GUID createId(ImportType importType, String importId, String importName) {
        // Only the hash code of the stable id enters the GUID, so the same import always gets the
        // same GUID across runs.
        return GUID.generateFor(stableImportId(importType, importId, importName).hashCode());
    }

    /**
     * Returns the stable id part for one import. Import names are only used as fallback if no UID is available.
     *
     * @param importType type of the import.
     * @param importId persistent UID of the import if available.
     * @param importName current import name, used as fallback identifier.
     * @return stable import identifier.
     */
    static String stableImportId(ImportType importType, String importId, String importName) {
        if (!StringFunctions.isEmpty(importId)) {
            return importId;
        }
        // The literal "unknown" keeps the id independent of the UI language. Example: USER, no
        // UID, name " Nightly " gives "USER.Nightly".
        return importType.name() + "." + normalizeDisplayValue(importName, "unknown");
    }

    /** {@inheritDoc} */
    @Override
    public @Nonnull GUID getId() {
        return id;
    }

    /** {@inheritDoc} */
    @Override
    public String getGroupingKey() {
        return "system";
    }

    /** {@inheritDoc} */
    @Override
    public boolean isForCurrentUser() {
        GUID currentUserId = UserManager.getInstance().getCurrentUserAccountID();
        // Without a logged-in account the notification is never shown.
        if (currentUserId == null) {
            return false;
        }
        // Passing only the current user as filter limits the admin lookup to that one id.
        return getAdministratorIds(Collections.singleton(currentUserId)).contains(currentUserId);
    }

    /** {@inheritDoc} */
    @Override
    public @Nonnull Notification createNotification() {
        String importTypeLabel = importType.getDisplayName();
        Notification notification = new Notification(
                MSG.getMsg("dataImport.notification.failure.title", importName),
                MSG.getMsg("dataImport.notification.failure.message",
                           importTypeLabel,
                           importName,
                           connectionName,
                           errorMessage));
        notification.setCritical(true);
        notification.setTargetUrl("dataimport/import/" + encodePathSegment(importId));
        return notification;
    }

    /** {@inheritDoc} */
    @Override
    public Set<GUID> getTargetUserIds(@Nonnull Set<GUID> preFilteredUserIds) {
        return getAdministratorIds(preFilteredUserIds);
    }

    /** {@inheritDoc} */
    @Override
    public String getPeriodKey() {
        // All shown values are joined, so the key changes whenever any of them changes, for
        // example a new error message.
        return importType.name() +
               '\n' +
               importId +
               '\n' +
               importName +
               '\n' +
               connectionName +
               '\n' +
               errorMessage;
    }

    /**
     * Returns all user ids that are administrators and also part of the given target set.
     *
     * @param preFilteredUserIds user ids that may potentially receive a notification.
     * @return the administrator user ids from the given filter.
     */
    Set<GUID> getAdministratorIds(@Nonnull Set<GUID> preFilteredUserIds) {
        UserGroupManager groupManager = UserGroupManager.getInstance();

        UserGroupInfo allUsersGroup = groupManager.getGroup(UsersAndGroups.GROUP_ALLUSERS);
        // In this case every prefiltered user is an administrator, so all of them are returned.
        boolean isAdminPermissionGrantedToAll = !SystemPermissionChecker.SYSTEMPERMISSION_ENABLED.get() ||
                                                (allUsersGroup != null && allUsersGroup.getPermissions().contains(Permission.CONFIGURATION));

        if (isAdminPermissionGrantedToAll) {
            return new HashSet<>(preFilteredUserIds);
        }

        Set<GUID> userIDs = new HashSet<>();

        Set<GUID> groupResult = groupManager.getSearchEngine().simpleSearch(createSearchCommandForConfigurationPermission());
        for (GUID groupID: groupResult) {
            UserGroupInfo groupInfo = groupManager.getGroup(groupID);
            // Inactive groups do not pass their members on.
            if (groupInfo != null && groupInfo.isActive()) {
                userIDs.addAll(groupInfo.getMemberIDs());
            }
        }
        // Group members are filtered here, because the user search below is already restricted to
        // the given ids.
        userIDs.retainAll(preFilteredUserIds);

        UserManager userManager = UserManager.getInstance();
        SearchCommand command = createSearchCommandForConfigurationPermission();
        // A fresh command is built, so the prefilter added at index 0 does not affect the group
        // search.
        command.getSearchExpression().add(0, new PrefilteredSearchExpression(preFilteredUserIds));
        Set<GUID> userResult = userManager.getSearchEngine().simpleSearch(command);
        userIDs.addAll(userResult);
        return userIDs;
    }

    /**
     * Creates a search command to find all groups or users that have the configuration permission.
     *
     * @return {@link SearchCommand}
     */
    private SearchCommand createSearchCommandForConfigurationPermission() {
        return new ApiSearchCommandBuilder().equals("permissions",
                                                    Permission.CONFIGURATION.getKey()).build();
    }

    /**
     * Normalizes optional display values.
     *
     * @param value value to normalize.
     * @param fallback fallback for empty values.
     * @return normalized value.
     */
    private static String normalizeDisplayValue(String value, String fallback) {
        if (StringFunctions.isEmpty(value)) {
            return fallback;
        }
        return value.trim();
    }

    /**
     * Replaces control characters other than line feeds and tabs with spaces.
     *
     * @param errorMessage raw error message.
     * @return sanitized error message.
     */
    private static String sanitizeErrorMessage(String errorMessage) {
        String normalized = normalizeDisplayValue(errorMessage, MSG.getMsg("dataImport.userImport.importFailed"));
        StringBuilder builder = new StringBuilder(normalized.length());
        for (int i = 0; i < normalized.length(); i++) {
            char c = normalized.charAt(i);
            // Example: "a\rb" becomes "a b". Line feeds and tabs stay, and spaces left at either
            // end are trimmed afterwards.
            if (Character.isISOControl(c) && c != '\n' && c != '\t') {
                builder.append(' ');
            } else {
                builder.append(c);
            }
        }
        return builder.toString().trim();
    }

    /**
     * Encodes an id for use as one URL path segment.
     *
     * @param value raw id.
     * @return encoded id.
     */
    private static String encodePathSegment(String value) {
        // URLEncoder produces form encoding, turning spaces into '+'. A literal '+' is already
        // "%2B", so only spaces change: "a b" becomes "a%20b".
        return URLEncoder.encode(value, StandardCharsets.UTF_8).replace("+", "%20");
    }
}
