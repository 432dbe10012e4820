/*
 * Returns a resource tree filtered by the primary and secondary types given in the request, for
 * the mobile_getgroupttree command. The plugin decides from the HTTP request whether the tree is
 * limited to the caller's own resources.
 */
package com.inet.helpdesk.plugins.mobilerpc.handler;

import com.inet.helpdesk.core.data.ServerDataException;
import com.inet.helpdesk.core.data.ServerValuesConnector;
import com.inet.helpdesk.core.model.resource.Resource;
import com.inet.helpdesk.plugins.mobilerpc.MobileRPCLocalization;
import com.inet.helpdesk.plugins.mobilerpc.MobileRPCServerPlugin;
import com.inet.helpdesk.plugins.mobilerpc.data.GroupTreeRequestData;
import com.inet.helpdesk.plugins.mobilerpc.data.GroupTreeResponseData;
import com.inet.http.ClientMessageException;

import jakarta.servlet.http.HttpServletRequest;

/**
 * Handler for MobileRPCServerPlugin
 *
 */
public class GroupTreeHandler extends AbstractMobileRPCHandler<GroupTreeRequestData, GroupTreeResponseData> {

	public static final String COMMAND = "mobile_getgroupttree";

	public GroupTreeHandler( MobileRPCServerPlugin mobileRPCServerPlugin )
	{
		super( mobileRPCServerPlugin );
	}

	@Override
	public String getCommand()
	{
		return COMMAND;
	}

	@Override
	protected GroupTreeResponseData handleRequest( HttpServletRequest request, GroupTreeRequestData input, MobileRPCLocalization localization ) throws ClientMessageException,
															ServerDataException
	{
		ServerValuesConnector serverValuesConnector = mobileRPCServerPlugin.getServerValuesConnector();
		GroupTreeResponseData rrd = new GroupTreeResponseData();
		// A null result from the connector is reported as a localized error rather than as an
		// empty list.
		Resource resources = serverValuesConnector.getResources( mobileRPCServerPlugin.isOnlyMyResources( request ), input.getPrimaryType(), input.getSecondaryType() );
		if( resources == null )
		{
			throw new ClientMessageException( localization.getTranslation( "error.no_user_no_dispatcher_and_no_resources" ) );
		}
		int newVersion = resources.getVersion();
		rrd.setVersion( newVersion );
		// Only the root's children are sent, and only when the client's cached version differs. If
		// the versions are equal, just the version is returned so the client keeps its own copy.
		if( newVersion != input.getVersion() )
		{
			rrd.setResourceList( resources.getChildren() );
		}
		return rrd;
	}

}
