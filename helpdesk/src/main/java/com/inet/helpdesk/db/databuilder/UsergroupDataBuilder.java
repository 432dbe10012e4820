/*
 * Reads AlleBenutzerGruppen rows into UsergroupModel objects held in the map of a
 * UsergroupDataProvider, so the builder fills the provider's own map. Each row sets the group
 * name, the SLA priority id and the default authorisation resource id, pairs the row with a
 * two-slot DataObject and marks that DataObject invalid when the group counts as deleted. The
 * loading state is forwarded to the provider rather than handled by this builder. The client
 * variant only delegates to readData(ResultSet) and logs failures.
 */
package com.inet.helpdesk.db.databuilder;

import com.inet.helpdesk.db.DataObject;
import com.inet.helpdesk.db.dataprovider.UsergroupDataProvider;
import com.inet.helpdesk.dialogs.orderdata.model.UsergroupModel;
import com.inet.helpdesk.shared.util.TypespecificIntMap;
import com.inet.helpdesk.util.CommandHandler;
import com.inet.helpdesk.util.Logging;

import inet.HelpDeskClient;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Provides a Builder for the data of the Usergroups
 */
public class UsergroupDataBuilder extends AbstractDataBuilder {
    private static final String USERGROUP_QUERY = "AlleBenutzerGruppen";
    private static final String USERGROUP_CAPTION = "GroupName";
    private static final int OLD_INTERN_OBJECTS_COUNT = 2;

    private static final int SLA_PRIORITY_POSITION = 0;
    private static final int DEFAULT_RESOURCE_POSITION = 1;

    /**
     * Source of the map and the receiver of the loading state.
     */
    private UsergroupDataProvider usergroupData;
    /**
     * Fetched once from the provider in the constructor and reused for every row.
     */
    private TypespecificIntMap<UsergroupModel> usergroups;

    /**
     * Provides a new instance
     * 
     * @param usergroupData
     *            the provider of the usergroups
     * @param commandHandler
     *            the command handler
     * @param logger
     *            the client used for logging
     */
    public UsergroupDataBuilder(UsergroupDataProvider usergroupData, CommandHandler commandHandler, HelpDeskClient logger) {
        super(USERGROUP_QUERY, false, commandHandler, logger);
        this.usergroupData = usergroupData;
        this.usergroups = usergroupData.getMap();
    }

    /** {@inheritDoc} */
    @Override
    protected void setLoadingState(boolean state) {
        // Overridden so that the provider, not this builder, holds the loading state.
        usergroupData.setLoadingState(state);
    }

    /** {@inheritDoc} */
    @Override
    public DataObject readData(ResultSet rs) throws SQLException {
        int bgrId = rs.getInt("BgrID");
        String name = DataBuilderUtilities.getNotNullString(rs.getString("GroupName"));
        // An existing group is updated in place, so one model object exists per BgrID.
        UsergroupModel group = usergroups.get(bgrId);
        if (group == null) {
            group = new UsergroupModel(bgrId);
            usergroups.put(bgrId, group);
        }
        group.setName(name);
        DataObject otherObject = getDataObject(bgrId, name, OLD_INTERN_OBJECTS_COUNT);
        // Both values are ids only; no priority or resource object is looked up here.
        group.setSlaPriority(DataBuilderUtilities.evalInt(rs, "SLA_PriID", SLA_PRIORITY_POSITION, otherObject.getObjects()));
        group.setDefaultAuthorisationResource(DataBuilderUtilities.evalInt(rs, "ResID",
                DEFAULT_RESOURCE_POSITION, otherObject.getObjects()));
        // Only groups with a positive id can be deleted: BgrID 0 with geloescht 1 stays not
        // deleted and its DataObject stays valid, while BgrID 4 with geloescht 1 is deleted.
        boolean deleted = (rs.getInt("geloescht") != 0) && (bgrId > 0);
        group.setDeleted(deleted);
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
            // Any exception is logged and not passed on to the caller.
            Logging.getStatic().error(ex, "UsergroupDataBuilder");
        }
    }

    /** {@inheritDoc} */
    @Override
    public void finalDataValidation() {
        // nothing to do
    }

}
