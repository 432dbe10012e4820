package com.inet.helpdesk.plugins.mobilerpc.data;

/**
 * Request data for the helpdesk title of the server
 *
 */
public class HelpDeskTitleGetRequestData extends AbstractRequestData {

}
