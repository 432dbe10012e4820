package com.inet.helpdesk.plugins.ticketlist.server.data;

import com.inet.annotations.JsonData;

/**
 * bundle ticket class for the response body of a bundle ticket response
 */
@JsonData
public class BundleTicketsResponseData
{

}
