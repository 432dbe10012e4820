/*
 * Turns each row of the PriorAll query result into a PriorityModel kept in a caller-owned map
 * keyed by the PriID column, updating an existing model in place when the id is already present.
 * readData(ResultSet) sets the name, image name, deadline time, escalation time and deleted state,
 * pairs the row with a DataObject from getDataObject whose object array is addressed by the
 * position constants, and marks that DataObject invalid for deleted rows. The client variant only
 * delegates to it and logs failures, and priorities reference no other entries, so no final pass
 * is needed.
 */
package com.inet.helpdesk.db.databuilder;

import com.inet.helpdesk.db.DataObject;
import com.inet.helpdesk.dialogs.orderdata.model.PriorityModel;
import com.inet.helpdesk.shared.util.TypespecificIntMap;
import com.inet.helpdesk.util.CommandHandler;
import com.inet.helpdesk.util.Logging;

import inet.HelpDeskClient;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Data builder take data from a DbConnection and holds it in the cache.
 */
public class PriorityDataBuilder extends AbstractDataBuilder {

    private static final String PRIORITY_QUERY = "PriorAll";
    private static final String PRIORITY_PK = "PriID";

    /**
     * Length of the object array requested from getDataObject; the three position constants use
     * slots 0 to 2, so a new field needs both a new position and a larger count.
     */
    private static final int OLD_INTERN_OBJECTS_COUNT = 3;

    private static final int IMAGENAME_POSITION = 0;
    private static final int DEADLINE_POSITION = 1;
    private static final int ESCALATION_POSITION = 2;

    /**
     * Supplied by the constructor; this builder adds and updates entries but never removes any.
     */
    private TypespecificIntMap<PriorityModel> priorityData;

    /**
     * Constructor
     * @param data the map that receives the priorities
     * @param commandHandler the command handler
     * @param logger the client used for logging
     */
    public PriorityDataBuilder(TypespecificIntMap<PriorityModel> data, CommandHandler commandHandler, HelpDeskClient logger) {
        super(PRIORITY_QUERY, false, commandHandler, logger);
        priorityData = data;
    }
    
    /** {@inheritDoc} */
    @Override
    public DataObject readData(ResultSet rs) throws SQLException {
        int priorityId = rs.getInt(PRIORITY_PK);
        String name = DataBuilderUtilities.getNotNullString(rs.getString("PriBezeichnung"));
        // Looking the id up first keeps one model object per id, so reading the same row again
        // updates that object instead of replacing it.
        PriorityModel priority = priorityData.get(priorityId);
        if (priority == null) {
            priority = new PriorityModel(priorityId);
            priorityData.put(priorityId, priority);
        }
        priority.setName(name);
        DataObject otherObject = getDataObject(priorityId, name, OLD_INTERN_OBJECTS_COUNT);
        priority.setImageName(DataBuilderUtilities.evalString(rs, "PriImage", IMAGENAME_POSITION, otherObject.getObjects()));
        priority.setDeadlineTime(DataBuilderUtilities.evalNumber(rs, "DeadLine", DEADLINE_POSITION, otherObject.getObjects()));
        priority.setEskalationTime(DataBuilderUtilities.evalNumber(rs, "EskaZeit", ESCALATION_POSITION, otherObject.getObjects()));
        // Any nonzero value in geloescht counts as deleted, for example 1 or -1; 0 means the
        // priority is live.
        final boolean deleted = rs.getInt("geloescht") != 0;
        priority.setDeleted(deleted);
        // The DataObject's validity mirrors the deleted flag, while the model itself stays in the
        // map.
        otherObject.setValid(!deleted);
        return otherObject;
    }

    /** {@inheritDoc} */
    @SuppressWarnings("deprecation")
    @Override
    public void readData(ResultSet rs, HelpDeskClient client) {
        try {
            readData(rs);
        } catch (Exception ex) {
            Logging.getStatic().error(ex, "PriorityDataBuilder");
        }
    }

    /** {@inheritDoc} */
    @Override
    public void finalDataValidation() {
        // Diese Methode macht nichts, da die Priorities gleich geparsed werden 
    }
}
