package com.inet.helpdesk.usersandgroups.ui;

import com.inet.annotations.JsonData;
import com.inet.usersandgroups.api.Hash;

/**
 * Request for validating whether a resource has inactive descendants.
 */
@JsonData
public class ResourceHasInactiveDescendantsRequestData {

	/**
	 * Identifies the group to check; the handler accepts only a hash of group type.
	 */
	private Hash hash;

	public Hash getHash() {
		return hash;
	}

	public void setHash(Hash hash) {
		this.hash = hash;
	}
}
