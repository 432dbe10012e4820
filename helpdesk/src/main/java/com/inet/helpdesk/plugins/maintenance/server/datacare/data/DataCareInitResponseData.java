/*
 * Reply to the init call: the client's date pattern and the sorted list of task definitions it may
 * show.
 */
package com.inet.helpdesk.plugins.maintenance.server.datacare.data;

import com.inet.annotations.JsonData;

import java.util.List;

@JsonData
public class DataCareInitResponseData {

	private String dateFormat;

	private List<DataCareTaskDefinition> taskDefinitions;

	public void setDateFormat(String dateFormat) {
		this.dateFormat = dateFormat;
	}

	public void setTasks(List<DataCareTaskDefinition> taskDefinitions) {
		this.taskDefinitions = taskDefinitions;
	}
}
