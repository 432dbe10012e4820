/*
 * Reads StatusAll rows into StatusModel objects in a caller-owned map keyed by the Status column,
 * updating an existing model in place when the id is already present. readData(ResultSet) sets the
 * name, image name, intern flag and deleted state, pairs the row with a two-slot DataObject and
 * then passes both the model and that DataObject to checkAccessible. The client variant sets the
 * same fields straight from the columns, skips the DataObject and the access check, and reports
 * errors to the client instead of throwing. States reference no other entries, so the final
 * validation does nothing.
 */
package com.inet.helpdesk.db.databuilder;

import com.inet.helpdesk.core.model.StatusModel;
import com.inet.helpdesk.db.DataObject;
import com.inet.helpdesk.shared.util.TypespecificIntMap;
import com.inet.helpdesk.util.CommandHandler;

import inet.HelpDeskClient;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Data builder take data from a DbConnection and holds it in the cache.
 */
public class StatusDataBuilder extends AbstractDataBuilder {

    private static final String STATUS_QUERY = "StatusAll";
    /**
     * Two slots in the DataObject's array: image name at 0 and intern flag at 1.
     */
    private static final int OLD_INTERN_OBJECTS_COUNT = 2;
    static private final int IMAGENAME_POSITION = 0;
    static private final int INTERN_POSITION = 1;

    private TypespecificIntMap<StatusModel> statusData;

    /**
     * Constructor
     * 
     * @param data
     *            the map that receives the states
     * @param commandHandler
     *            the command handler
     * @param logger
     *            the client used for logging
     */
    public StatusDataBuilder(TypespecificIntMap<StatusModel> data, CommandHandler commandHandler, HelpDeskClient logger) {
        super(STATUS_QUERY, false, commandHandler, logger);
        statusData = data;
    }

    /** {@inheritDoc} */
    @Override
    public DataObject readData(ResultSet rs) throws SQLException {
        int statusId = rs.getInt("Status");
        String name = DataBuilderUtilities.getNotNullString(rs.getString("StatusBezeichnung"));
        // Reusing the existing model keeps one object per status id across repeated reads.
        StatusModel status = statusData.get(statusId);
        if (status == null) {
            status = new StatusModel(statusId);
            statusData.put(statusId, status);
        }
        status.setName(name);
        DataObject otherObject = getDataObject(statusId, name, OLD_INTERN_OBJECTS_COUNT);
        status.setImageName(DataBuilderUtilities.evalString(rs, "StaImage", IMAGENAME_POSITION, otherObject.getObjects()));
        status.setIntern(DataBuilderUtilities.evalbooleanFlag(rs, "intern", INTERN_POSITION, otherObject.getObjects()));
        // Any nonzero geloescht value marks the status as deleted.
        boolean deleted = rs.getInt("geloescht") != 0;
        status.setDeleted(deleted);
        // Validity is set before checkAccessible runs, so that call already sees the deleted
        // state.
        otherObject.setValid(!deleted);
        checkAccessible(status, otherObject);
        return otherObject;
    }

    /** {@inheritDoc} */
    @SuppressWarnings("deprecation")
    @Override
    public void readData(ResultSet rs, HelpDeskClient client) {
        try {
            int statusId = rs.getInt("Status");
            String name = DataBuilderUtilities.getNotNullString(rs.getString("StatusBezeichnung"));
            StatusModel status = statusData.get(statusId);
            if (status == null) {
                status = new StatusModel(statusId);
                statusData.put(statusId, status);
            }
            status.setName(name);
            status.setImageName(DataBuilderUtilities.getNotNullString(rs.getString("StaImage")));
            // Nonzero means intern; a SQL NULL is read as 0 by getInt and so counts as not intern.
            status.setIntern(rs.getInt("intern") != 0);
            status.setDeleted(rs.getInt("geloescht") != 0);
        } catch (Exception ex) {
            // Errors are reported to the given client and not rethrown, so the caller continues.
            HelpDeskClient.stacktraceOut(ex, "StatusDataBuilder", client);
        }
    }

    /** {@inheritDoc} */
    @Override
    public void finalDataValidation() {
        // Nothing to do.
    }

}
