/*
 * Collects what the end-user ticket list needs on its first load and returns it as one
 * InitResponseData. handleRequest looks up the user, server and values connectors from the plugin
 * manager, then fills the response in turn: the end-user context, the caller's permission flags,
 * field descriptions in the request thread's language, four value lists, the caller's saved view
 * configuration, the supervisor groups and the HTML content flag. The view configuration is read
 * from the same user field that SaveViewConfigHandler writes, so a layout saved there comes back
 * here on the next load.
 */
package com.inet.helpdesk.plugins.ticketlist.server.handler;

import com.inet.helpdesk.core.data.ServerDataConnector;
import com.inet.helpdesk.core.data.ServerDataException;
import com.inet.helpdesk.core.data.ServerValuesConnector;
import com.inet.helpdesk.core.data.UserDataConnector;
import com.inet.helpdesk.core.permissions.HdPermissions;
import com.inet.helpdesk.plugins.ticketlist.TicketListServerPlugin;
import com.inet.helpdesk.plugins.ticketlist.server.data.InitResponseData;
import com.inet.helpdesk.plugins.ticketlist.server.data.UserPermissions;
import com.inet.helpdesk.shared.model.general.ContextType;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.http.ClientMessageException;
import com.inet.http.servlet.ClientLocale;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.plugin.ServerPluginManager;
import com.inet.usersandgroups.api.user.UserAccount;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

/**
 * Init the ticket list
 *
 */
public class InitHandler extends
		AbstractTicketListHandler<Void, InitResponseData>
{

	/**
	 * Command name that getMethodName reports for this handler.
	 */
	private static final String COMMAND = "web_initticketlist";

	@Override
	public String getMethodName()
	{
		return COMMAND;
	}

	@Override
	protected InitResponseData handleRequest( HttpServletRequest request,
			HttpServletResponse response, Void input, UserAccount currentUser )
			throws ClientMessageException, ServerDataException
	{
		ServerPluginManager spm = ServerPluginManager.getInstance();
		UserDataConnector userDataConnector = spm
				.getSingleInstance( UserDataConnector.class );
		ServerDataConnector serverDataConnector = spm
				.getSingleInstance( ServerDataConnector.class );
		ServerValuesConnector serverValuesConnector = spm
				.getSingleInstance( ServerValuesConnector.class );

		InitResponseData responseData = new InitResponseData();
		// Each value-list lookup below also passes ContextType.enduser, so the data sent matches
		// the context set here.
		responseData.setContextType( ContextType.enduser );

		// The first flag is true when the user holds the dispatcher permission, the second when
		// the user is a resource member.
		responseData.setUserPermissions( new UserPermissions(
				SystemPermissionChecker
						.hasAnyPermission( currentUser, HdPermissions.DISPATCHER ),
				HDUsersAndGroups.isResourceMember( currentUser ) ) );

		// Field labels follow the language of the locale bound to the current request thread, not
		// a per-user setting read here.
		responseData.setFieldInformation( serverDataConnector
				.getFieldInformation( ClientLocale.getThreadLocale()
						.getLanguage() ) );
		// value list types: 2 = priorities, 0 = states, 7 = ITIL categories, 3 = classifications
		responseData.setPriorities( serverValuesConnector.getData(
				ContextType.enduser, currentUser, 2,
				true ) );
		responseData
				.setStates( serverValuesConnector.getData( ContextType.enduser,
						currentUser, 0, true ) );
		responseData
				.setItils( serverValuesConnector.getData( ContextType.enduser,
						currentUser, 7, true ) );
		responseData.setClassifications( serverValuesConnector.getData(
				ContextType.enduser, currentUser, 3,
				true ) );

		// Taken directly from the user account; the cast expects the stored value to be a String.
		responseData.setViewConfig(
				(String)currentUser.getValue( TicketListServerPlugin.USERFIELD_TICKETLISTVIEWCONFIG ) );
		// Supervisor groups come from the user connector and do not depend on the current user in
		// this call.
		responseData.setSupervisorGroups( userDataConnector.getSupervisorGroups() );
		responseData.setHtmlContent( serverValuesConnector.isHtmlContent() );

		return responseData;
	}

}
