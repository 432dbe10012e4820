/*
 * Request body for starting a data care task: the key picks the registered task and params hold
 * its string arguments.
 */
package com.inet.helpdesk.plugins.maintenance.server.datacare.data;

import com.inet.annotations.JsonData;

import java.util.HashMap;

@JsonData
public class DataCareExecuteRequestData {
	
	private String key;
	
	private HashMap<String, String> params;
	
	/**
	 * Private, so instances come only from the JSON mapping.
	 */
	private DataCareExecuteRequestData() {
	    
	}

	public String getKey() {
		return key;
	}

	public HashMap<String, String> getParams() {
		return params;
	}

}
