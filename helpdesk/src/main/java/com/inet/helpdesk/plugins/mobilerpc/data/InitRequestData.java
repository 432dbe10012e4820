package com.inet.helpdesk.plugins.mobilerpc.data;

/**
 * The request data for the initial request
 *
 */
public class InitRequestData extends AbstractRequestData {

}
