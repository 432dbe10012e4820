/*
 * Empty JSON data type with no fields or methods.
 */
package com.inet.helpdesk.plugins.ticketlist.server.data;

import com.inet.annotations.JsonData;

@JsonData
public class ApplyTicketActionResponseData
{

}
