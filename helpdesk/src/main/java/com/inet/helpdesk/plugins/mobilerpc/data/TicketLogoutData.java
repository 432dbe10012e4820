package com.inet.helpdesk.plugins.mobilerpc.data;

/**
 * The data for the TicketLogout.
 */
public class TicketLogoutData extends AbstractRequestData
{

}
