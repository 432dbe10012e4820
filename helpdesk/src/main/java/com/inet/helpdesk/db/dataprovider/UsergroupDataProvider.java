/*
 * Serves user groups by ID from a map, first waiting for any running load to finish.
 */
package com.inet.helpdesk.db.dataprovider;

import com.inet.helpdesk.dialogs.orderdata.model.UsergroupModel;
import com.inet.helpdesk.shared.util.TypespecificIntMap;

public class UsergroupDataProvider extends AbstractDataProvider<UsergroupModel> {

    static final String DESCRIPTION = "user group";

    private TypespecificIntMap<UsergroupModel> usergroups = new TypespecificIntMap<>();

    /**
     * Never returns null. An unknown ID creates a placeholder group, marks it deleted and caches
     * it, so repeated lookups of that ID share one object.
     */
    public UsergroupModel getUsergroup(int userGroupID) {
        blockGetWhileLoading();

        UsergroupModel usergroup = usergroups.get(userGroupID);
        if (usergroup == null) {
            usergroup = new UsergroupModel(userGroupID);
            usergroups.put(userGroupID, usergroup);
            usergroup.setDeleted(true);

        }

        return usergroup;
    }

    public TypespecificIntMap<UsergroupModel> getMap() {
        return usergroups;
    }

    @Override
    public String getDescription() {
        return DESCRIPTION;
    }
}
