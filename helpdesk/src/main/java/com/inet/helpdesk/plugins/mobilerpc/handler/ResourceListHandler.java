/*
 * Answers the mobile RPC resource-list command by fetching a resource tree from the server values
 * connector and returning the direct children of its root. The tree is filtered by the request's
 * primary and secondary type and by whether the plugin limits the calling request to its own
 * resources. A missing root is reported to the client as a localized error instead of an empty
 * list.
 */
package com.inet.helpdesk.plugins.mobilerpc.handler;

import com.inet.helpdesk.core.data.ServerDataException;
import com.inet.helpdesk.core.data.ServerValuesConnector;
import com.inet.helpdesk.core.model.resource.Resource;
import com.inet.helpdesk.plugins.mobilerpc.MobileRPCLocalization;
import com.inet.helpdesk.plugins.mobilerpc.MobileRPCServerPlugin;
import com.inet.helpdesk.plugins.mobilerpc.data.ResourceRequestData;
import com.inet.helpdesk.plugins.mobilerpc.data.ResourcesResponseData;
import com.inet.http.ClientMessageException;

import jakarta.servlet.http.HttpServletRequest;

public class ResourceListHandler extends AbstractMobileRPCHandler<ResourceRequestData, ResourcesResponseData>
{
	/**
	 * The command used in request form <command>=mobile_getresources
	 */
	public static final String COMMAND = "mobile_getresources";

	/**
	 * create a new handler
	 * 
	 * @param mobileRPCServerPlugin the current plugin instance
	 */
	public ResourceListHandler( MobileRPCServerPlugin mobileRPCServerPlugin )
	{
		super( mobileRPCServerPlugin );
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getCommand()
	{
		return COMMAND;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected ResourcesResponseData handleRequest( HttpServletRequest request, ResourceRequestData input, MobileRPCLocalization localization ) throws ClientMessageException, ServerDataException
	{
		ServerValuesConnector serverValuesConnector = mobileRPCServerPlugin.getServerValuesConnector();

		ResourcesResponseData rrd = new ResourcesResponseData();

		// The "only my resources" flag is decided per request by the plugin, so the same types can
		// yield different trees for different callers.
		Resource root = serverValuesConnector.getResources( mobileRPCServerPlugin.isOnlyMyResources( request ), input.getPrimaryType(), input.getSecondaryType() );
		// A null root ends the call with a translated client message, so no response data is
		// returned.
		if( root == null )
			throw new ClientMessageException( localization.getTranslation( "error.no_user_no_dispatcher_and_no_resources" ) );

		// Only the root's direct children go into the list; the root itself is left out.
		rrd.setResourceList( root.getChildren() );

		return rrd;
	}
}
