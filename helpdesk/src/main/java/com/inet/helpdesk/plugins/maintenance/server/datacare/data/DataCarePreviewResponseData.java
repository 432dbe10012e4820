/*
 * Preview reply that echoes the requested key next to the preview the task computed.
 */
package com.inet.helpdesk.plugins.maintenance.server.datacare.data;

import com.inet.annotations.JsonData;
import com.inet.helpdesk.plugins.maintenance.server.datacare.api.DataCarePreview;

@JsonData
public class DataCarePreviewResponseData {

	private DataCarePreview preview;
	
	private String key;

	public void setPreview(DataCarePreview preview) {
		this.preview = preview;
	}

	public void setKey(String key) {
		this.key = key;
	}
}
