package com.inet.helpdesk;

import com.inet.annotations.InternalApi;
import com.inet.config.ConfigurationManager;
import com.inet.config.ConfigurationManagerImpl;
import com.inet.helpdesk.config.HelpDeskInstanceName;
import com.inet.process.ProcessStarter;

import srv.ServerInterface;

/**
 * Class used as GUI start for the HelpDesk in process start
 * 
 * @see ProcessStarter
 */
@InternalApi
public class HelpDeskServer
{
    /**
     * Start the {@link ServerInterface}
     * 
     * @param args starting parameter
     */
    public static void main( String[] args )
    {
        // The system property, when set, overrides the computed configuration name completely.
        String config = System.getProperty( "clearreports.config" );
        if( config == null )
        {
            // use scope 1 if it is readable, otherwise scope 2
            int scope = ConfigurationManagerImpl.isReadable( 1 ) ? 1 : 2;
            // Gives "<scope name>/<instance name>", the same instance name later used as
            // NAME_DEFAULT.
            config = ConfigurationManager.getScopeName( scope ) + '/' + HelpDeskInstanceName.get();
        }

        // Only when ProcessStarter.start returns false does the server run in this JVM.
        // NAME_DEFAULT must be set before ServerInterface.main reads the configuration.
        if( !ProcessStarter.start( HelpDeskServer.class, args, config ) )
        {
            ConfigurationManager.NAME_DEFAULT = HelpDeskInstanceName.get();
            ServerInterface.main( args );
        }
    }
}
