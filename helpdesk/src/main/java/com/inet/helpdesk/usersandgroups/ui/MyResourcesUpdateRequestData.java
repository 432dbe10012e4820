package com.inet.helpdesk.usersandgroups.ui;

import com.inet.annotations.JsonData;

import java.util.HashMap;
import java.util.Map;

/**
 * Data for updating several resource status texts in one request.
 */
@JsonData
public class MyResourcesUpdateRequestData {

	/**
	 * Initialized, so an instance whose status texts are never set holds an empty map.
	 */
	private Map<String, String> statusTexts = new HashMap<>();

	public Map<String, String> getStatusTexts() {
		return statusTexts;
	}
}
