package com.inet.helpdesk.usersandgroups.ui;

import com.inet.helpdesk.usersandgroups.HDFieldDisplayNameProvider;
import com.inet.usersandgroups.api.ui.details.StatisticalUserDetails;

import srv.HdLicenseObserver;

/**
 * Provides statistical user details about the licensed count of active users.
 */
public class MaxUserDetails implements StatisticalUserDetails {

    @Override
    public int getMaximumNumber() {
        // the licensed count of users, 0 without a licence
        return HdLicenseObserver.getMaxUsers();
    }

    @Override
    public String getAdditionalCategoryTitle() {
        return HDFieldDisplayNameProvider.MSG.getMsg( "usersandgroupsmanager.maxUserDetails.title" );
    }

    @Override
    public String getAdditionalCategoryTooltip() {
        return HDFieldDisplayNameProvider.MSG.getMsg( "usersandgroupsmanager.maxUserDetails.tooltip" );
    }

    @Override
    public int getMaxCategoryNumber() {
        return HdLicenseObserver.getMaxUsers();
    }

    @Override
    public int getCategoryCount() {
        return HdLicenseObserver.getCurrentActiveUserCount();
    }

    @Override
    public boolean isActive() {
        // a named user licence counts named users instead (NamedUserDetails)
        return HdLicenseObserver.getNamedUserLicenseCount() <= 0;
    }
}
