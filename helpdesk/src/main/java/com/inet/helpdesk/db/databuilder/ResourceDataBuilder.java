/*
 * Loads the RessourcenAll rows into ResourceModel objects in a caller-owned id map and then links
 * each resource to its parent and escalation resource objects. Both readData variants store only
 * the raw parent and escalation ids; finalDataValidation turns those ids into object references,
 * so it must run after the rows are read, since a referenced resource may come from a later row.
 * readData(ResultSet) also pairs each row with a DataObject addressed through nine array slots,
 * while the client variant reads the columns directly and runs the linking pass after every single
 * row.
 */
package com.inet.helpdesk.db.databuilder;

import com.inet.helpdesk.db.DataObject;
import com.inet.helpdesk.dialogs.orderdata.model.ResourceModel;
import com.inet.helpdesk.shared.util.TypespecificIntMap;
import com.inet.helpdesk.util.CommandHandler;

import inet.HelpDeskClient;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Data builder take data from a DbConnection and holds it in the cache.
 */
public class ResourceDataBuilder extends AbstractDataBuilder {
    private static final String RESOURCE_QUERY = "RessourcenAll";

    /**
     * Nine slots, one per position constant 0 to 8; adding a field needs both a new position and a
     * larger count.
     */
    private static final int OLD_INTERN_OBJECTS_COUNT = 9;

    private static final int PARENTID_POSITION = 0;
    private static final int HOURLY_RATE_POSITION = 1;
    private static final int RIGHTS_POSITION = 2;
    private static final int EMAIL_POSITION = 3;
    private static final int DELIVER_MSGS_POSITION = 4;
    private static final int MESSAGE_POSITION = 5;
    private static final int MESSAGE_START_POSITION = 6;
    private static final int MESSAGE_END_POSITION = 7;
    private static final int ESCALATION_POSITION = 8;

    private TypespecificIntMap<ResourceModel> resourceData;

    /**
     * Constructor
     * @param data the map that receives the resources
     * @param commandHandler the command handler
     * @param logger the client used for logging
     */
    public ResourceDataBuilder(TypespecificIntMap<ResourceModel> data, CommandHandler commandHandler, HelpDeskClient logger) {
        super(RESOURCE_QUERY, false, commandHandler, logger);
        resourceData = data;
    }

    /** {@inheritDoc} */
    @Override
    public DataObject readData(ResultSet rs) throws SQLException {
        int resourceId = rs.getInt("ResID");
        String name = DataBuilderUtilities.getNotNullString(rs.getString("ResBezeichnung"));
        // Reusing the existing model for an id keeps references held by other resources pointing
        // at the same object after a re-read.
        ResourceModel resource = resourceData.get(resourceId);
        if (resource == null) {
            resource = new ResourceModel(resourceId);
            resourceData.put(resourceId, resource);
        }
        resource.setName(name);
        DataObject otherObject = getDataObject(resourceId, name, OLD_INTERN_OBJECTS_COUNT);
        // Only ids are stored here; the matching model objects are set later in
        // finalDataValidation.
        resource.setParentResourceId(DataBuilderUtilities.evalInt(rs, "ParentRes", PARENTID_POSITION, otherObject.getObjects()));
        resource.setRights(DataBuilderUtilities.evalInt(rs, "Rechte", RIGHTS_POSITION, otherObject.getObjects()));
        resource.setMessagesToDeliver(DataBuilderUtilities.evalInt(rs, "Msg", DELIVER_MSGS_POSITION, otherObject.getObjects()));
        resource.setEscalationResourceId(DataBuilderUtilities.evalInt(rs, "Eskalation", ESCALATION_POSITION, otherObject.getObjects()));
        resource.setHourlyRate(DataBuilderUtilities.evalNumber(rs, "Stundensatz", HOURLY_RATE_POSITION, otherObject.getObjects()));
        resource.setEmailAddresse(DataBuilderUtilities.evalString(rs, "Email", EMAIL_POSITION, otherObject.getObjects()));
        resource.setResourceMessageText(DataBuilderUtilities.evalString(rs, "MsgText", MESSAGE_POSITION, otherObject.getObjects()));
        resource.setResourceMessageStartTime(DataBuilderUtilities.evalTimestamp(rs, "MsgVon", MESSAGE_START_POSITION, otherObject.getObjects()));
        resource.setResourceMessageEndTime(DataBuilderUtilities.evalTimestamp(rs, "MsgBis", MESSAGE_END_POSITION, otherObject.getObjects()));
        final boolean deleted = rs.getInt("geloescht") != 0;
        resource.setDeleted(deleted);
        // A deleted resource's DataObject is marked invalid, but its model stays in the map, so it
        // can still be found as a parent.
        otherObject.setValid(!deleted);
        return otherObject;
    }

    /** {@inheritDoc} */
    @Override
    public void readData(ResultSet rs, HelpDeskClient client) {
        try {
            int resourceId = rs.getInt("ResID");
            String name = DataBuilderUtilities.getNotNullString(rs.getString("ResBezeichnung"));
            ResourceModel resource = resourceData.get(resourceId);
            if (resource == null) {
                resource = new ResourceModel(resourceId);
                resourceData.put(resourceId, resource);
            }
            resource.setName(name);
            resource.setParentResourceId(rs.getInt("ParentRes"));
            resource.setRights(rs.getInt("Rechte"));
            resource.setMessagesToDeliver(rs.getInt("Msg"));
            resource.setEscalationResourceId(rs.getInt("Eskalation"));
            // The column value is cast to Number, so a column type that is not numeric throws
            // ClassCastException, which the catch below reports.
            resource.setHourlyRate((Number)rs.getObject("Stundensatz"));
            resource.setEmailAddresse(DataBuilderUtilities.getNotNullString(rs.getString("Email")));
            resource.setResourceMessageText(DataBuilderUtilities.getNotNullString(rs.getString("MsgText")));
            resource.setResourceMessageStartTime((rs.getTimestamp("MsgVon")));
            resource.setResourceMessageEndTime((rs.getTimestamp("MsgBis")));
            final boolean deleted = rs.getInt("geloescht") != 0;
            resource.setDeleted(deleted);
            // This pass walks every key in the map after each row, so a reference to a resource
            // not yet read stays null until a later row triggers the pass again.
            finalDataValidation();
        } catch (Exception ex) {
            // Failures are written to the client's stack trace output rather than thrown to the
            // caller.
            HelpDeskClient.stacktraceOut(ex, "ResourceDataBuilder", client);
        }
    }
    
    /**
     * Once all the entries in the {@link TypespecificIntMap} of resources have been generated, the parent and
     * escalation resources are resolved. Escalation references to deleted resources are set to null.
     */
    @Override
    public void finalDataValidation() {
        // The keys are taken once; the loop only changes references on the models and does not add
        // or remove map entries.
        int[] allResources = resourceData.getAllKeys();
        for (int i = 0; i < allResources.length; i++) {
            ResourceModel resource = resourceData.get(allResources[i]);
            ResourceModel escalationResource = null;
            int parentId = resource.getParentResourceId();
            // A parent id of 0 or below means no parent, and a positive id not in the map also
            // yields null; unlike escalation targets, a deleted parent is still linked.
            ResourceModel parentResource = (parentId > 0) ? resourceData.get(parentId) : null;
            // A deleted resource gets no escalation resource, whatever escalation id it stores.
            if (!resource.isDeleted())
                escalationResource = getValidResource(resource.getEscalationResourceId());
            // Both references are reassigned on every pass, so a link set earlier is cleared when
            // its target is now missing or, for escalation, deleted.
            resource.setEscalationResource(escalationResource);
            resource.setParentResource(parentResource);
        }
    }

    /**
     * Provides the {@link ResourceModel} with the given ID if it isn't deleted. Returns null for the ID 0,
     * for a deleted resource and if the ID doesn't refer to an existing resource.
     * @param key the id
     * @return the {@link ResourceModel} or null
     */
    private ResourceModel getValidResource(int key) {
        ResourceModel searchedResource = resourceData.get(key);
        // Example: key 0 gives null; key 7 with a deleted model gives null; key 7 absent from the
        // map gives null from the lookup itself; key 7 present and not deleted gives that model.
        return (key != 0 && (searchedResource == null || !searchedResource.isDeleted())) ? searchedResource : null;
    }
}
