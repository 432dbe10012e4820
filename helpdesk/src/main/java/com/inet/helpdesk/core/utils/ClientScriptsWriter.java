package com.inet.helpdesk.core.utils;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import com.inet.helpdesk.core.HDLogger;
import com.inet.persistence.Persistence;

/**
 * Writes the settings that the start scripts of the desktop client read: the port of the server that the
 * clients connect to, in "Client/clientports.properties" of the persistence.
 */
public class ClientScriptsWriter
{
    /** The path of the settings file in the persistence */
    public static final String CLIENT_PORTS_FILE = "Client/clientports.properties";

    private ClientScriptsWriter()
    {
    }

    /**
     * @param port the port of the server for the clients, as configured
     */
    public static void setClientPorts( String port )
    {
        if( port == null || port.trim().isEmpty() )
        {
            return;
        }
        try( OutputStream out = Persistence.getInstance().resolve( CLIENT_PORTS_FILE ).getOutputStream() )
        {
            out.write( ("port=" + port.trim() + "\n").getBytes( StandardCharsets.ISO_8859_1 ) );
        }
        catch( IOException | RuntimeException ex )
        {
            HDLogger.warn( "Could not write the client port: " + ex );
        }
    }
}
