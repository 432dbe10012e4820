package com.inet.helpdesk.webapi;

import com.inet.plugin.webapi.api.annotation.ApiEndpoint;

/**
 * Endpoint for the help desk root path.
 */
@ApiEndpoint(path = "/helpdesk")
public class HelpDeskRootEndpoint
{

}
