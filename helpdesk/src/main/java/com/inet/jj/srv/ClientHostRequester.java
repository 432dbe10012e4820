package com.inet.jj.srv;

import java.net.Socket;

/**
 * Simple Runnable class to fetch the Hostname of a client in a separate Thread.
 */

public class ClientHostRequester implements Runnable
{

    private final Session session;
    private final Socket socket;

    ClientHostRequester( Socket socket, Session session )
    {
        this.session = session;
        this.socket = socket;
    }

    public void run()
    {
        try {
            // getHostName may do a slow reverse DNS lookup; any failure stores a fixed placeholder
            // name instead of leaving none.
            session.setClientHostName( socket.getInetAddress().getHostName());
        } catch( Throwable t ) {
            session.setClientHostName( "Unkown Client" );
        }
    }
}
