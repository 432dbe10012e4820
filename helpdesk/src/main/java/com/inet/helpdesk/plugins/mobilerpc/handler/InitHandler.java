/*
 * Answers the mobile_init request that a mobile client sends when it starts. handleRequest stops
 * with a translated ClientMessageException in two cases: when the server settings report zero
 * users, or when neither the resource tree nor the dispatcher resources can be loaded. It stops
 * with a ServerDataException when no user account is current. Otherwise it fills one
 * InitResponseData with the current user, that user's permission info, a fixed server version,
 * field information and the priority and state lists. Clients that report a high enough version
 * also receive classifications and four organization entry lists in the same response.
 */
package com.inet.helpdesk.plugins.mobilerpc.handler;

import com.inet.helpdesk.core.data.ServerDataConnector;
import com.inet.helpdesk.core.data.ServerDataException;
import com.inet.helpdesk.core.data.ServerValuesConnector;
import com.inet.helpdesk.core.model.general.Entry;
import com.inet.helpdesk.core.model.resource.Resource;
import com.inet.helpdesk.core.model.ticket.Classification;
import com.inet.helpdesk.core.model.ticket.Priority;
import com.inet.helpdesk.core.model.ticket.State;
import com.inet.helpdesk.core.permissions.HdPermissionsMapper;
import com.inet.helpdesk.plugins.mobilerpc.MobileRPCLocalization;
import com.inet.helpdesk.plugins.mobilerpc.MobileRPCServerPlugin;
import com.inet.helpdesk.plugins.mobilerpc.data.InitRequestData;
import com.inet.helpdesk.plugins.mobilerpc.data.InitResponseData;
import com.inet.helpdesk.shared.communication.ServerDataAccess;
import com.inet.helpdesk.shared.model.general.ContextType;
import com.inet.helpdesk.shared.model.user.User;
import com.inet.helpdesk.shared.model.user.UserPermissionsInfo;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.helpdesk.usersandgroups.UserModelConverter;
import com.inet.http.ClientMessageException;
import com.inet.http.servlet.ClientLocale;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import java.util.ArrayList;
import java.util.Properties;

import jakarta.servlet.http.HttpServletRequest;

/**
 * Handler for MobileRPCServerPlugin
 *
 */
public class InitHandler extends AbstractMobileRPCHandler<InitRequestData, InitResponseData> {

	/**
	 * Command string that getCommand returns to identify this handler.
	 */
	private static final String COMMAND = "mobile_init";

	/**
	 * Type selectors passed to the values connector: RESOURCE and ORT for the resource check at
	 * the start, and all four for the organization lists sent to newer clients.
	 */
	private static final int RESOURCE = 1;

	private static final int CATEGORY = 4;

	private static final int ORT = 5;

	private static final int ITIL = 7;

	/**
	 * Clients whose reported version is at least this value get classifications and organization
	 * lists as well. A client reporting 2 receives only priorities and states, while one reporting
	 * 3 receives everything.
	 */
	private static final int MINIMUM_VERSION_FOR_EXTRA_DATA_UP_FRONT = 3;

	public InitHandler( MobileRPCServerPlugin mobileRPCServerPlugin )
	{
		super( mobileRPCServerPlugin );
	}

	@Override
	public String getCommand()
	{
		return COMMAND;
	}

	@Override
	protected InitResponseData handleRequest( HttpServletRequest request, InitRequestData input, MobileRPCLocalization localization ) throws ClientMessageException,
														ServerDataException
	{
		ServerDataConnector serverDataConnector = mobileRPCServerPlugin.getServerDataConnector();
		ServerDataAccess serverDataAccess = mobileRPCServerPlugin.getServerDataAccess();
		ServerValuesConnector serverValuesConnector = mobileRPCServerPlugin.getServerValuesConnector();

		// Basic initialization
		// check the server settings to see if the test version has been ended
		Properties serverSettings = serverDataAccess.getServerSettings();
		// getProperty falls back to "0", so a missing MaxUsers entry ends the request just like an
		// explicit "0". A null settings object skips the check entirely.
		if( serverSettings != null && "0".equals( serverSettings.getProperty( "MaxUsers", "0" ) ) )
		{
			throw new ClientMessageException( localization.getTranslation( "error.testversion_ended" ) );
		}

		// check if we can find the resources, specified in the initial setting:
		// Currently we look for resources of the type RESOURCE
		Resource root = serverValuesConnector.getResources( false, RESOURCE, ORT );
		// The request fails only when both lookups return null. Having either the resource tree or
		// dispatcher resources is enough to continue.
		if( root == null && serverValuesConnector.getDispatcherResources( -1 ) == null )
		{
			throw new ClientMessageException( localization.getTranslation( "error.no_user_no_dispatcher_and_no_resources" ) );
		}

		String userAgent = request.getHeader( "User-Agent" );
		if( userAgent == null )
		{
			userAgent = "HelpDesk Mobile";
		}

		// checking the userpermissionsinfo and create the response. Make sure we grab the user account info having the current user name
		UserAccount currentUserAccount = UserManager.getInstance().getCurrentUserAccount();
		// With no logged-in account there is no user to describe, so the request ends with a
		// ServerDataException instead of a translated client message.
		if(currentUserAccount == null) {
			throw new ServerDataException(new IllegalStateException("No user is logged in."));
		}

		User currentUser = UserModelConverter.convertUserAccount( currentUserAccount );

		// Permission info combines resource membership from the users-and-groups layer with
		// dispatcher status and the permission set from HdPermissionsMapper, all derived from the
		// same account.
		UserPermissionsInfo permissions = new UserPermissionsInfo();
		permissions.setResourceMember( HDUsersAndGroups.isResourceMember( currentUserAccount ) );
		HdPermissionsMapper hdPermissionsMapper = new HdPermissionsMapper( currentUserAccount );
		permissions.setDispatcher( hdPermissionsMapper.isDispatcher() );
		permissions.setPermissions( hdPermissionsMapper.userPermissions() );

		InitResponseData responseData = new InitResponseData();
		responseData.setCurrentUser( currentUser );
		responseData.setUserPermissionsInfo( permissions );
		// The server version sent is a fixed value and does not depend on the client version in
		// the request.
		responseData.setServerVersion( 2 );

		// Field information is localized with the language of the locale bound to the current
		// thread.
		responseData.setFieldInformation( serverDataConnector.getFieldInformation( ClientLocale.getThreadLocale().getLanguage() ) );

		// Priorities
		ArrayList<Priority> prios = new ArrayList<>();
		// A null result from getData leaves the priority list empty rather than null, so the
		// client always receives a list. States and classifications follow the same pattern.
		ArrayList<Entry> data = serverValuesConnector.getData( ContextType.supporter, 2, true );
		if( data != null )
		{
			for( Entry res : data )
			{
				prios.add( Priority.fromResource( res ) );
			}
		}
		responseData.setPriorities( prios );

		// States
		ArrayList<State> states = new ArrayList<>();
		ArrayList<Entry> stateData = serverValuesConnector.getData( ContextType.supporter, 0, true );
		if( stateData != null )
		{
			for( Entry res : stateData )
			{
				states.add( State.fromResource( res ) );
			}
		}
		responseData.setStateList( states );

		// Include extra data up-front for newer clients
		if( input.getClientVersion() >= MINIMUM_VERSION_FOR_EXTRA_DATA_UP_FRONT )
		{
			// Classifications
			ArrayList<Classification> classifications = new ArrayList<>();
			ArrayList<Entry> classificationData = serverValuesConnector.getData( ContextType.supporter, 3, true );
			if( classificationData != null )
			{
				for( Entry res : classificationData )
				{
					classifications.add( Classification.fromResource( res ) );
				}
			}
			responseData.setClassifications( classifications );

			// ORGANIZATION START - get the special groups: customers, ITIL, resources, and
			//                           Areas of Activity
			ServerValuesConnector values = mobileRPCServerPlugin.getServerValuesConnector();

			// customers
			ArrayList<Entry> customers = values.getData( ContextType.supporter, ORT, false );
			// Unlike priorities, states and classifications, these organization lists are passed
			// through as raw Entry lists without a null check. The client may therefore receive
			// null for any of them.
			responseData.setCustomers( customers );

			// Itils
			ArrayList<Entry> itils = values.getData( ContextType.supporter, ITIL, false );
			responseData.setItils( itils );

			// Resources
			ArrayList<Entry> resources = values.getData( ContextType.supporter, RESOURCE, false );
			responseData.setResources( resources );

			// Catergories
			ArrayList<Entry> categories = values.getData( ContextType.supporter, CATEGORY, false );
			responseData.setCategories( categories );

			// ORGANIZATION END
		}

		return responseData;
	}

}
