/*
 * Supplies named-user statistics for the user overview. The title and tooltip are localized
 * messages. The category maximum and current count come from the license observer's named-user
 * license count and its count of named users, and the detail always reports itself active.
 */
package com.inet.helpdesk.usersandgroups.ui;

import com.inet.helpdesk.usersandgroups.HDFieldDisplayNameProvider;
import com.inet.usersandgroups.api.ui.details.StatisticalUserDetails;

import srv.HdLicenseObserver;

/**
 * Provides statistical user details about named users.
 *
 */
public class NamedUserDetails implements StatisticalUserDetails {

	@Override
	public int getMaximumNumber() {
		return -1;
	}

	@Override
	public String getAdditionalCategoryTitle() {
		return HDFieldDisplayNameProvider.MSG.getMsg("usersandgroupsmanager.namedUserDetails.title");
	}
	
	@Override
	public String getAdditionalCategoryTooltip() {
		return HDFieldDisplayNameProvider.MSG.getMsg("usersandgroupsmanager.namedUserDetails.tooltip");
	}

	@Override
	public int getMaxCategoryNumber() {
		return HdLicenseObserver.getNamedUserLicenseCount();
	}

	@Override
	public int getCategoryCount() {
		return HdLicenseObserver.getCountOfNamedUsers();
	}
	
	@Override
	public boolean isActive() {
		return true;
	}
}
