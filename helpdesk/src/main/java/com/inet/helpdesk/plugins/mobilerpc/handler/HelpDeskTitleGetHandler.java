/*
 * Answers mobile_gethelpdesktitle with the configured frame title and a fixed version string.
 */
package com.inet.helpdesk.plugins.mobilerpc.handler;

import com.inet.config.ConfigValue;
import com.inet.helpdesk.config.HDConfigKeys;
import com.inet.helpdesk.core.data.ServerDataException;
import com.inet.helpdesk.plugins.mobilerpc.MobileRPCLocalization;
import com.inet.helpdesk.plugins.mobilerpc.MobileRPCServerPlugin;
import com.inet.helpdesk.plugins.mobilerpc.data.HelpDeskTitleGetRequestData;
import com.inet.helpdesk.plugins.mobilerpc.data.HelpDeskTitleGetResponseData;
import com.inet.http.ClientMessageException;

import jakarta.servlet.http.HttpServletRequest;

/**
 * Returns the configured help desk frame title and the server version to the mobile client.
 *
 */
public class HelpDeskTitleGetHandler extends AbstractMobileRPCHandler<HelpDeskTitleGetRequestData, HelpDeskTitleGetResponseData>
{

	/**
	 * Bound to the FRAME_TITLE key; get() is called on each request rather than cached in this
	 * class.
	 */
	private static ConfigValue<String> TITLE = new ConfigValue<String>( HDConfigKeys.FRAME_TITLE );

	public HelpDeskTitleGetHandler( MobileRPCServerPlugin mobileRPCServerPlugin )
	{
		super( mobileRPCServerPlugin );
	}

	@Override
	public String getCommand()
	{
		return "mobile_gethelpdesktitle";
	}

	/**
	 * The call goes straight to handleRequest with a null request, input and localization, which
	 * handleRequest never reads. A ServerDataException becomes a ClientMessageException with the
	 * same, untranslated message.
	 */
	@Override
	protected HelpDeskTitleGetResponseData handle( HttpServletRequest request, HelpDeskTitleGetRequestData input ) throws ClientMessageException
	{
		try
		{
			return handleRequest( null, null, null );
		}
		catch( ServerDataException e )
		{
			throw new ClientMessageException( e.getMessage() );
		}
	}

	@Override
	protected HelpDeskTitleGetResponseData handleRequest( HttpServletRequest request, HelpDeskTitleGetRequestData input, MobileRPCLocalization localization )
			throws ClientMessageException, ServerDataException
	{
		// The title comes from configuration, while the version is a literal written into this
		// class.
		return new HelpDeskTitleGetResponseData( TITLE.get(), "8.3.498.516" );
	}

}
