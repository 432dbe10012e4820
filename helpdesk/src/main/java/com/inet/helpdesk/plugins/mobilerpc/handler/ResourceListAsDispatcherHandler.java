/*
 * Lists the top-level resources that the current session may dispatch to, for the
 * mobile_getresourcesasdispatcher command. Unlike the dispatcher group tree, it makes no version
 * check, so the root's children are sent on every successful call.
 */
package com.inet.helpdesk.plugins.mobilerpc.handler;

import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.core.data.ServerDataException;
import com.inet.helpdesk.core.data.ServerValuesConnector;
import com.inet.helpdesk.core.model.resource.Resource;
import com.inet.helpdesk.core.utils.SessionUtils;
import com.inet.helpdesk.plugins.mobilerpc.MobileRPCLocalization;
import com.inet.helpdesk.plugins.mobilerpc.MobileRPCServerPlugin;
import com.inet.helpdesk.plugins.mobilerpc.data.ResourceRequestData;
import com.inet.helpdesk.plugins.mobilerpc.data.ResourcesResponseData;
import com.inet.http.ClientMessageException;

import jakarta.servlet.http.HttpServletRequest;

/**
 * Handler for MobileRPCServerPlugin
 *
 */
public class ResourceListAsDispatcherHandler extends AbstractMobileRPCHandler<ResourceRequestData, ResourcesResponseData> {

	public static final String COMMAND = "mobile_getresourcesasdispatcher";

	public ResourceListAsDispatcherHandler( MobileRPCServerPlugin mobileRPCServerPlugin )
	{
		super( mobileRPCServerPlugin );
	}

	@Override
	public String getCommand()
	{
		return COMMAND;
	}

	@Override
	protected ResourcesResponseData handleRequest( HttpServletRequest request, ResourceRequestData input, MobileRPCLocalization localization ) throws ClientMessageException,
															ServerDataException
	{
		ServerValuesConnector serverValuesConnector = mobileRPCServerPlugin.getServerValuesConnector();

		// the session id is needed to get the dispatcher resource list of the user
		int sessionId = SessionUtils.getIntSessionID( request );

		// now get the tree
		ResourcesResponseData rrd = new ResourcesResponseData();
		try
		{
			// The tree is looked up by integer session ID, and a null root is reported as the
			// localized error.no_user_no_dispatcher message.
			Resource root = serverValuesConnector.getDispatcherResources( sessionId );
			if( root == null )
			{
				throw new ClientMessageException( localization.getTranslation( "error.no_user_no_dispatcher" ) );
			}
			// Only the direct children of the root are returned, not the root itself.
			rrd.setResourceList( root.getChildren() );
		}
		catch( ServerDataException e )
		{
			HDLogger.error(e);
			// After logging, exactly one level of cause is unwrapped. A ServerDataException that
			// wraps another exception sends that inner message, while one without a cause sends
			// its own message.
			Throwable cause = e;
			if(cause.getCause() != null) {
				cause = cause.getCause();
			}
			throw new ClientMessageException(cause.getMessage());
		}
		return rrd;
	}

}
