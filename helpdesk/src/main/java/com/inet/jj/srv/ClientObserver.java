/*
 * A daemon thread started by the constructor repeatedly scans every session in
 * JJServer.session_table and closes those whose last request is older than the server's inactive
 * timeout, then sleeps DELAY (one minute) before the next scan. A timeout of zero skips the scan.
 * stop() sets the flag and interrupts the sleeping thread so the loop can end.
 */
package com.inet.jj.srv;

import java.util.Enumeration;

/**
 * This class is used check if there are any inactive client connections by the server.
 */

class ClientObserver implements Runnable
{
    private static final int DELAY = 60*1000;// in milliseconds - 1min
    private JJServer srv;
    private boolean stopped;
    private Thread thread;

    ClientObserver( JJServer srv )
    {
        this.srv = srv;
        thread = new Thread( this, "Konnekter client observer" );
        thread.setPriority( Thread.MIN_PRIORITY);
        thread.setDaemon( true );
        thread.start();
    }

    public void run()
    {
        while( !stopped ) {
            try {

                long now = System.currentTimeMillis();
                // check of timeout is disabled
                int timeout = srv.getInactiveTimeout()*1000;
                if( timeout != 0 ) {
                    for( Enumeration sessions = JJServer.session_table.elements();sessions.hasMoreElements();) {
                        Session s = (Session)sessions.nextElement();
                        // The timeout is read in seconds and converted, so 300 seconds becomes
                        // 300000 ms and a session idle for 300001 ms is closed.
                        if( now - s.lastRequestTime > timeout ) {
                            if( srv.isDebug() ) srv.debug( "Closing connection to '" + s.getClientHostNameDebug() + "' after timeout expired. Current inactive timeout " +  timeout/1000+ " sec.");
                            s.close( "Timeout" );
                        }
                        // Pauses 10 ms per session, so a scan of 100 sessions takes at least one
                        // second.
                        Thread.sleep(10);
                    }
                }
                Thread.sleep(DELAY);
            } catch( Exception e ) {
                // Every exception, including the InterruptedException caused by stop(), is only
                // logged; the loop continues until the stopped flag is seen.
                srv.warning( e );
            }
        }
    }

    void stop()
    {
        stopped = true;
        thread.interrupt();
    }
}
