/*
 * Status query naming the task by key and the run by the GUID that the execute call returned.
 */
package com.inet.helpdesk.plugins.maintenance.server.datacare.data;

import com.inet.annotations.JsonData;
import com.inet.id.GUID;

@JsonData
public class DataCareStatusRequestData {

	private String key;
	
	private GUID taskId;
	
	private DataCareStatusRequestData() {
	}

	public String getKey() {
		return key;
	}

	public GUID getTaskId() {
		return taskId;
	}
}
