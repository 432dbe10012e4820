/*
 * Reply to an execute request, holding the id of the started run, which a status request later
 * carries back.
 */
package com.inet.helpdesk.plugins.maintenance.server.datacare.data;

import com.inet.annotations.JsonData;
import com.inet.id.GUID;

import javax.annotation.Nullable;

@JsonData
public class DataCareExecuteResponseData {

  @Nullable
	private GUID taskId;
	
	private DataCareExecuteResponseData() {
		
	}
	
	public static DataCareExecuteResponseData of(@Nullable GUID taskId) {
		DataCareExecuteResponseData dcerd = new DataCareExecuteResponseData();
		dcerd.taskId = taskId;
		return dcerd;
	}
}
