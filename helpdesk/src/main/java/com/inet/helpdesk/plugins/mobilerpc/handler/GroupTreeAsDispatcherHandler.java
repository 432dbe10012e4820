/*
 * Returns the resource tree that the current session may dispatch to, for the
 * mobile_getgrouptreeasdispatcher command. The tree comes from the server values connector, keyed
 * by the integer session ID. Its version number lets the client skip downloading a tree it already
 * holds.
 */
package com.inet.helpdesk.plugins.mobilerpc.handler;

import com.inet.helpdesk.core.data.ServerDataException;
import com.inet.helpdesk.core.data.ServerValuesConnector;
import com.inet.helpdesk.core.model.resource.Resource;
import com.inet.helpdesk.core.utils.SessionUtils;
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
public class GroupTreeAsDispatcherHandler extends AbstractMobileRPCHandler<GroupTreeRequestData, GroupTreeResponseData> {

	public static final String COMMAND = "mobile_getgrouptreeasdispatcher";

	public GroupTreeAsDispatcherHandler( MobileRPCServerPlugin mobileRPCServerPlugin )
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

		// the session id is needed to get the dispatcher resource list of the user
		int sessionId = SessionUtils.getIntSessionID( request );

		// now get the tree
		GroupTreeResponseData rrd = new GroupTreeResponseData();
		// A null root is reported with the localized error.no_user_no_dispatcher message instead
		// of an empty tree.
		Resource root = serverValuesConnector.getDispatcherResources( sessionId );
		if( root == null )
		{
			throw new ClientMessageException( localization.getTranslation( "error.no_user_no_dispatcher" ) );
		}
		int newVersion = root.getVersion();
		rrd.setVersion( newVersion );
		// The version is always returned, but the children only when that version differs from the
		// client's. If the client sends 5 and the server tree is at 5, the response carries
		// version 5 and no list. If the server is at 6, the full child list is sent.
		if( newVersion != input.getVersion() )
		{
			rrd.setResourceList( root.getChildren() );
		}
		return rrd;
	}

}
