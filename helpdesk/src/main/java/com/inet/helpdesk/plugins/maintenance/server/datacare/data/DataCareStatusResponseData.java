/*
 * Progress report for one task run: it starts as RUNNING at 0 percent, and notFound, setError or
 * setCompleted each switch it to a final state with completed set true.
 */
package com.inet.helpdesk.plugins.maintenance.server.datacare.data;

import com.inet.annotations.JsonData;

@JsonData
public class DataCareStatusResponseData {

	private String status = RUNNING;
	
	private int progress = 0; // value between 0 and 100
	
	private String error = null;
	
	private boolean completed = false;

	private static final String RUNNING = "RUNNING";
	
	private static final String ERROR = "ERROR";
	
	private static final String COMPLETED = "COMPLETED";

	private static final String NOT_FOUND = "NOT_FOUND";
	
	/**
	 * completed is true here, so this reads as a final state just like ERROR and COMPLETED.
	 */
	public static DataCareStatusResponseData notFound() {
		DataCareStatusResponseData dcsrd = new DataCareStatusResponseData();
		dcsrd.status = NOT_FOUND;
		dcsrd.error = "Task not found";
		dcsrd.completed = true;
		return dcsrd;
	}
	
	/**
	 * Stores the value as given, with no clamping to the 0 to 100 range.
	 */
	public void updateProgress(int progress) {
		this.progress = progress;
	}
	
	public void setError(String error) {
		status = ERROR;
		this.error = error;
		completed = true;
	}
	
	/**
	 * Forces progress to 100 no matter what updateProgress last stored.
	 */
	public void setCompleted() {
		status = COMPLETED;
		progress = 100;
		completed = true;
	}
}
