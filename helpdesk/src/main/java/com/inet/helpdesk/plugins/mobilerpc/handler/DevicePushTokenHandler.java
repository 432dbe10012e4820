/*
 * Registers or removes a mobile device's push notification token for the calling user and answers
 * mobile_setpushtoken with no payload. It does work only when the push.helpdesk plugin is loaded
 * and the token is not blank. Otherwise the request succeeds without any effect. Failures from the
 * token connector are logged and turned into a localized client error.
 */
package com.inet.helpdesk.plugins.mobilerpc.handler;

import com.inet.helpdesk.core.data.ServerDataException;
import com.inet.helpdesk.plugins.mobilerpc.MobileRPCLocalization;
import com.inet.helpdesk.plugins.mobilerpc.MobileRPCServerPlugin;
import com.inet.helpdesk.plugins.mobilerpc.data.DevicePushTokenRequestData;
import com.inet.helpdesk.plugins.push.server.UserDeviceTokenConnector;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.http.ClientMessageException;
import com.inet.logging.LogManager;
import com.inet.plugin.ServerPluginManager;
import com.inet.usersandgroups.api.user.UserManager;

import jakarta.servlet.http.HttpServletRequest;

/**
 * Handler for MobileRPCServerPlugin
 *
 */
public class DevicePushTokenHandler extends AbstractMobileRPCHandler<DevicePushTokenRequestData, Void> {

	public DevicePushTokenHandler( MobileRPCServerPlugin mobileRPCServerPlugin )
	{
		super( mobileRPCServerPlugin );
	}
	
	@Override
	public String getCommand()
	{
		return "mobile_setpushtoken";
	}
	
	@Override
	protected Void handleRequest( HttpServletRequest request, DevicePushTokenRequestData input, MobileRPCLocalization localization ) throws ClientMessageException, ServerDataException
	{
		// If the push plugin is not loaded, the command returns null at once and reports no error.
		if(ServerPluginManager.getInstance().isPluginLoaded("push.helpdesk") )
		{
			final String deviceToken = input.getDeviceToken();
			final String language = input.getClientLanguage();
			// A null, empty or whitespace-only token is ignored rather than rejected.
			if( deviceToken != null && !deviceToken.trim().isEmpty() )
			{
				UserDeviceTokenConnector tokenConnector = ServerPluginManager.getInstance().getSingleInstance( UserDeviceTokenConnector.class );
				try
				{
					// Removal matches on the token alone, while adding binds the token to the
					// current account's help desk user ID and to the language the client reported.
					if( input.isDelete() )
					{
						tokenConnector.removeDeviceToken( deviceToken );
					}
					else
					{
						int usrID = HDUsersAndGroups.getUserID( UserManager.getInstance().getCurrentUserAccount() );
						tokenConnector.addDeviceToken( deviceToken, usrID, language );
					}
				}
				catch( Exception e )
				{
					// Any exception in the block, including one from the user ID lookup, is logged
					// and then re-raised as the translated DeviceTokenError text, which carries
					// the original message.
					LogManager.getApplicationLogger().error( e );
					throw new ClientMessageException( localization.getTranslation( "DeviceTokenError", e.getMessage() ) );
				}
			}
		}
		return null;
	}
	
}
