/*
 * Holds the list of form fields sent back for a create or edit ticket request, filled once through
 * the public constructor and read through its getter.
 */
package com.inet.helpdesk.plugins.mobilerpc.data;

import com.inet.annotations.JsonData;
import com.inet.helpdesk.core.model.ticket.FormField;

import java.util.ArrayList;

/**
 * The response data to create or edit a ticket
 */
@JsonData
public class CreateOrEditTicketResponseData {

	private ArrayList<FormField> fields;

	@SuppressWarnings("unused")
	private CreateOrEditTicketResponseData(){}

	public CreateOrEditTicketResponseData(ArrayList<FormField> fields){
		this.fields = fields;
	}
	
	/**
	 * Returns the stored list itself, so changes a caller makes to it also change this response.
	 */
	public ArrayList<FormField> getFields() {
		return fields;
	}
}
