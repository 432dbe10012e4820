/*
 * Base for the data-import service methods of the web page. invoke(req, res, data) stores the
 * request, fetches the DataImportConnector and delegates to the abstract invoke(connector, data).
 * A ServerDataException is logged and turned into a ClientMessageException that carries the
 * message of the innermost cause. Helpers convert between the page model UserImportEntry and the
 * stored UserImportConfigInfo in both directions, turn mapping keys into labelled entries, and
 * check schedules. The stored request is an instance field, shared by every call on the same
 * handler object.
 */
package com.inet.helpdesk.plugins.dataimport.server.handler;

import com.inet.helpdesk.config.FieldMapping;
import com.inet.helpdesk.config.FieldMappingEntry;
import com.inet.helpdesk.config.UserImportConfigInfo;
import com.inet.helpdesk.config.UserImportConfigMigration;
import com.inet.helpdesk.core.data.DataImportConnector;
import com.inet.helpdesk.core.data.ServerDataException;
import com.inet.helpdesk.core.model.dataimport.ConnectionEntry;
import com.inet.helpdesk.core.model.dataimport.DataImportSchedule;
import com.inet.helpdesk.plugins.dataimport.HelpDeskDataImportPlugin;
import com.inet.helpdesk.plugins.dataimport.server.data.DataImportEntry;
import com.inet.helpdesk.plugins.dataimport.server.data.UserImportEntry;
import com.inet.helpdesk.shared.model.Field;
import com.inet.helpdesk.usersandgroups.HDFieldLocator;
import com.inet.http.ClientMessageException;
import com.inet.http.servlet.ClientLocale;
import com.inet.plugin.ServerPluginManager;
import com.inet.remote.gui.angular.ServiceMethod;
import com.inet.usersandgroups.api.UserField;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.UUID;

/**
 * Handler to load a configuration for a data import.
 */
public abstract class AbstractDataImportHandler<INPUT, OUTPUT> extends ServiceMethod<INPUT, OUTPUT> {

    /**
     * Set by each call of the outer invoke and read through getRequest; it holds the last request
     * handled by this instance and is null before the first call.
     */
    private HttpServletRequest request;

    @Override
    public short getMethodType() {
        return 1;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public OUTPUT invoke(HttpServletRequest req, HttpServletResponse res, INPUT data) throws IOException {
        request = req;
        final DataImportConnector importConnector = ServerPluginManager.getInstance().getSingleInstance(DataImportConnector.class);
        try {
            return invoke(importConnector, data);
        } catch (ServerDataException e) {
            HelpDeskDataImportPlugin.LOGGER.error(e);
            // Walks the cause chain to its deepest element, so the client sees the root message
            // rather than that of a wrapper.
            Throwable t;
            for (t = e; t.getCause() != null; t = t.getCause())
                ;
            throw new ClientMessageException(t.getMessage());
        }
    }

    /**
     * Returns the request of the most recent invoke on this instance, or null if there has been
     * none yet.
     */
    public HttpServletRequest getRequest() {
        return request;
    }

    /**
     * Handle request for import configuration.
     *
     * @param importConnector the server data connector
     * @param data            the client request data
     * @return response data or <code>null</code>
     * @throws IOException         in case of error during sending of data
     * @throws ServerDataException in case of invalid read of data
     */
    public abstract OUTPUT invoke(DataImportConnector importConnector, INPUT data) throws IOException, ServerDataException;

    protected UserImportConfigInfo convertUserImport(UserImportEntry data) {
        UserImportConfigInfo uici = new UserImportConfigInfo();
        // not set from client, ensure new IDs
        String id = data.getId();
        // A new import arrives without an id and gets a random UUID; an existing one keeps its id,
        // so later lookups by uid still match.
        if (id == null) {
            id = UUID.randomUUID().toString();
        }
        uici.setUid(id);
        ConnectionEntry connection = data.getConnection();
        // Only a connection with a non-empty name sets the connection name and LDAP flag; the flag
        // is true just for the ldap connection type.
        if (connection != null && !connection.getName().isEmpty()) {
            uici.setConnectionName(connection.getName());
            uici.setLdap(connection.getConnectionType() == DataImportConnector.ConnectionType.ldap);
        }
        uici.setLoeschen(data.isDeletePermission());
        uici.setSupporterLoeschen(data.isDeleteSupporterPermission());
        uici.setReaktivieren(data.isRestorePermission());
        uici.setAlle(data.isCreatePermission());
        uici.setTable(data.getTable());
        uici.setUseHideFromAddresslists(data.useHideFromAddresslists());
        uici.setUseUserSyntax(data.isLdapUserSearch());
        uici.setUserSyntax(data.getLdapUserSearch());
        uici.setSupervisorColumn(data.getSupervisorColumn());
        uici.setPictureImport(data.isPictureImport());

        ArrayList<DataImportEntry.MappingEntry> mapping = data.getMapping();
        ArrayList<FieldMappingEntry> importFieldMapping = new ArrayList<FieldMappingEntry>();
        if (mapping != null) {
            FieldMappingEntry mappingEntry;
            for (DataImportEntry.MappingEntry mEntry : mapping) {
                // Each page mapping is stored as the key of the defined column plus the source
                // column chosen by the user.
                mappingEntry = new FieldMappingEntry(mEntry.getDefinedColumn().getKey(), mEntry.getUserColumn());
                importFieldMapping.add(mappingEntry);
            }
        }
        uici.setFieldMapping(importFieldMapping);
        // stored is the mapping by user fields; the page's list stays for the checks of the handlers
        UserImportConfigMigration.migrateIfNeeded(uici);
        uici.setFieldMapping(importFieldMapping);
        uici.setName(data.getName());
        uici.setSchedule(data.getSchedule());
        return uici;
    }

    /**
     * @param uici a stored user import
     * @return its mapping with the keys that the page offers: the user name columns, then the fields of the user import
     */
    protected static ArrayList<FieldMappingEntry> toPageMapping(UserImportConfigInfo uici) {
        ArrayList<FieldMappingEntry> mapping = new ArrayList<FieldMappingEntry>();
        // Both username entries are always added, even with a null column, while the field entries
        // below are added only when mapped; e.g. with only an email column mapped, the list is
        // USERNAME, ALTERNATIVE_USERNAME, then the email entry.
        mapping.add(new FieldMappingEntry(FieldMapping.USERNAME, uici.getUsernameColumn()));
        mapping.add(new FieldMappingEntry(FieldMapping.ALTERNATIVE_USERNAME, uici.getAlternativeUsernameColumn()));
        for (Field field : DataImportConnector.USER_IMPORT_FIELDS) {
            // Old database fields without a user-field counterpart yield a null column and are
            // skipped.
            UserField<Object> userField = HDFieldLocator.getFieldForOldDbField(field);
            String column = userField == null ? null : uici.getUserFieldMapping().get(userField.getKey());
            if (column != null) {
                mapping.add(new FieldMappingEntry(field.getKey(), column));
            }
        }
        return mapping;
    }

    /**
     * Builds the page model for a stored import under the given name; every stored mapping entry
     * becomes a labelled MappingEntry via getDisplayNameForUserField.
     */
    protected UserImportEntry convertToJsonModel(String name, UserImportConfigInfo uici)
    {
        UserImportEntry userImportEntry = new UserImportEntry(name);
        if (uici.getConnectionName() != null && !uici.getConnectionName().isEmpty()) {
            // The connection type is derived from the isLdap flag, and a connection is set only
            // when a non-empty name is stored.
            DataImportConnector.ConnectionType type = uici.isLdap() ? DataImportConnector.ConnectionType.ldap : DataImportConnector.ConnectionType.database;
            userImportEntry.setConnection(new ConnectionEntry(type, uici.getConnectionName()));
        }
        userImportEntry.setId(uici.getUid());
        userImportEntry.setCreatePermission(uici.isAlle());
        userImportEntry.setDeletePermission(uici.isLoeschen());
        userImportEntry.setDeleteSupporterPermission(uici.isSupporterLoeschen());
        ArrayList<DataImportEntry.MappingEntry> mapping = new ArrayList<>();
        for (FieldMappingEntry field : uici.getFieldMapping()) {
            mapping.add(getDisplayNameForUserField(field));
        }
        userImportEntry.setMapping(mapping);
        userImportEntry.setRestorePermission(uici.isReaktivieren());
        userImportEntry.setSchedule(uici.getSchedule());
        // For LDAP imports the page always shows the table "organizationalPerson", whatever table
        // is stored.
        userImportEntry.setTable(uici.isLdap() ? "organizationalPerson" : uici.getTable());
        userImportEntry.setHideFromAddresslists(uici.isUseHideFromAddresslists());
        userImportEntry.setLdapUserSearch(uici.isUseUserSyntax());
        userImportEntry.setLdapUserSearch(uici.getUserSyntax());
        userImportEntry.setSupervisorColumn(uici.getSupervisorColumn());
        userImportEntry.setPictureImport(uici.isPictureImport());
        return userImportEntry;
    }

    /**
     * Resolves a label in steps, where later steps override earlier ones: the default is
     * "UNKNOWN", "SecondUsername" gets a fixed text, and a key that Field.valueOfKey finds in
     * USERDATA gets the API field's label or, lacking an API field, the key itself.
     */
    private DataImportEntry.MappingEntry getDisplayNameForUserField(FieldMappingEntry fe)
    {
        FieldDescription lk = new FieldDescription(fe.getDefininitionColumn(), "UNKNOWN");
        if ("SecondUsername".equals(fe.getDefininitionColumn()))
        {
            // Only a German client locale gets the German text; every other language gets the
            // English one.
            lk = new FieldDescription(fe.getDefininitionColumn(), "de".equals(ClientLocale.getThreadLocale().getLanguage()) ? "Alternatives Login" : "Alternative login");
        }
        Field valueOfKey = Field.valueOfKey(fe.getDefininitionColumn(), "USERDATA");
        if (valueOfKey != null)
        {
            com.inet.field.Field<?> apiField = HDFieldLocator.getFieldForOldDbField(valueOfKey);
            if (apiField != null)
            {
                lk = new FieldDescription(fe.getDefininitionColumn(), apiField.getLabel());
            }
            else
            {
                lk = new FieldDescription(fe.getDefininitionColumn(), fe.getDefininitionColumn());
            }
        }
        return new DataImportEntry.MappingEntry(lk, fe.getSelectedColumn());
    }

    protected boolean hasInvalidSchedule(DataImportSchedule schedule)
    {
        // For half-hourly or hourly schedules where neither hour is 0, equal start and end hours
        // are invalid; e.g. HOURLY from 8 to 8 gives true, 8 to 17 false and 0 to 0 false, and any
        // other main option always passes.
        if ((schedule.getMainOption() == DataImportSchedule.MainTimeOption.HALFHOUR || schedule.getMainOption() == DataImportSchedule.MainTimeOption.HOURLY) && (schedule.getStartHour() != 0 && schedule.getEndHour() != 0))
        {
            return schedule.getStartHour() == schedule.getEndHour();
        }
        return false;
    }
}
