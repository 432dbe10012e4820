/*
 * Broadcasts one request datagram, then collects replies until WAIT_MILLIS has passed, turning
 * each reply's text into database connection entries. generateList owns the socket and the time
 * loop, and parse turns one reply into entries. An I/O failure is logged at debug level and ends
 * the search, keeping the entries already gathered.
 */
package com.inet.helpdesk.core.utils;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import com.inet.helpdesk.config.DatabaseConfigInfo;
import com.inet.helpdesk.config.DatabaseConfigInfoList;
import com.inet.helpdesk.core.HDLogger;

/**
 * Finds the MS SQL Server instances of the local network through the SQL Server Browser service (a broadcast to
 * UDP port 1434).
 */
public class SqlServerSearcher
{
    private static final int BROWSER_PORT = 1434;

    private static final int WAIT_MILLIS  = 2000;

    private SqlServerSearcher()
    {
    }

    /**
     * @return the instances that answered, with host and TCP port; empty if none answered
     */
    public static DatabaseConfigInfoList generateList()
    {
        DatabaseConfigInfoList result = new DatabaseConfigInfoList();
        try( DatagramSocket socket = new DatagramSocket() )
        {
            socket.setBroadcast( true );
            // The short receive timeout lets the loop recheck the deadline every 200 ms, so a
            // quiet network still ends the search after about WAIT_MILLIS.
            socket.setSoTimeout( 200 );
            byte[] request = { 0x02 };
            socket.send( new DatagramPacket( request, request.length, InetAddress.getByName( "255.255.255.255" ), BROWSER_PORT ) );
            long end = System.currentTimeMillis() + WAIT_MILLIS;
            // One buffer is reused, and each reply is decoded before the next receive overwrites
            // it.
            byte[] buffer = new byte[65535];
            while( System.currentTimeMillis() < end )
            {
                DatagramPacket answer = new DatagramPacket( buffer, buffer.length );
                try
                {
                    socket.receive( answer );
                }
                catch( SocketTimeoutException ex )
                {
                    continue;
                }
                // 3 bytes header, then "ServerName;X;InstanceName;Y;IsClustered;No;Version;V;tcp;1433;;" for each instance
                if( answer.getLength() > 3 )
                {
                    // Skips the 3 header bytes, and getLength limits decoding to this reply rather
                    // than the whole buffer.
                    String text = new String( answer.getData(), 3, answer.getLength() - 3, StandardCharsets.US_ASCII );
                    result.addAll( parse( text, answer.getAddress().getHostAddress() ) );
                }
            }
        }
        catch( IOException ex )
        {
            HDLogger.debug( ex );
        }
        return result;
    }

    private static List<DatabaseConfigInfo> parse( String text, String address )
    {
        List<DatabaseConfigInfo> result = new ArrayList<>();
        // Records are split at ";;" and fields at ";", read as name/value pairs. The i + 1 bound
        // ignores an odd trailing field. For example, "ServerName;DB1;tcp;1450" gives host DB1 and
        // port 1450.
        for( String instance : text.split( ";;" ) )
        {
            String[] parts = instance.split( ";" );
            String serverName = null;
            String port = null;
            for( int i = 0; i + 1 < parts.length; i += 2 )
            {
                if( "ServerName".equalsIgnoreCase( parts[i] ) )
                {
                    serverName = parts[i + 1];
                }
                else if( "tcp".equalsIgnoreCase( parts[i] ) )
                {
                    port = parts[i + 1];
                }
            }
            // A record with neither field adds nothing. A missing name falls back to the sender's
            // address, and a missing port falls back to "1433".
            if( serverName != null || port != null )
            {
                DatabaseConfigInfo info = new DatabaseConfigInfo();
                info.setDriver( DatabaseConfigInfo.DatabaseType.inetdae7 );
                info.setHost( serverName != null ? serverName : address );
                info.setPort( port != null ? port : "1433" );
                result.add( info );
            }
        }
        return result;
    }
}
