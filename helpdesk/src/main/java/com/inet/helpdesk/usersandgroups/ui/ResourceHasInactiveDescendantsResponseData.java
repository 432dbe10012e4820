/*
 * JSON result holding one flag for whether the checked resource has inactive descendants. It is
 * also false for groups that are not resources.
 */
package com.inet.helpdesk.usersandgroups.ui;

import com.inet.annotations.JsonData;

/**
 * Result for validating whether a resource has inactive descendants.
 */
@JsonData
public class ResourceHasInactiveDescendantsResponseData {

	private boolean hasInactiveDescendants;

	public ResourceHasInactiveDescendantsResponseData(boolean hasInactiveDescendants) {
		this.hasInactiveDescendants = hasInactiveDescendants;
	}

	public boolean getHasInactiveDescendants() {
		return hasInactiveDescendants;
	}
}
