/*
 * Request body for a preview: the key selects the registered task and params carry its string
 * arguments, filled only through the JSON mapping.
 */
package com.inet.helpdesk.plugins.maintenance.server.datacare.data;

import com.inet.annotations.JsonData;

import java.util.HashMap;

@JsonData
public class DataCarePreviewRequestData {
	
	private String key;
	
	private HashMap<String, String> params;
	
	private DataCarePreviewRequestData() {
		
	}

	public String getKey() {
		return key;
	}

	public HashMap<String, String> getParams() {
		return params;
	}

}
