package com.inet.jj.srv;

import java.util.Vector;

/**
 * This class performs the timeout check of a connection pool. 
 */
class Timeout implements Runnable
{
    private PoolManager pm;

    /**
     * Starts a thread each PoolManager for closing unused connections.
     * @param pm The PoolManager that has unused connections.
     */
    Timeout( PoolManager pm )
    {
        // Each instance starts its own daemon thread in the constructor. PoolManager creates it in
        // a field initializer placed after poolTimeout and poolEntryList, which run() reads at
        // once.
        this.pm = pm;
        Thread thread = new Thread( this, "Konnekter pool manager" );
        thread.setPriority( Thread.MIN_PRIORITY );
        thread.setDaemon( true );
        thread.start();
    }

    public void run()
    {
        // The loop ends when poolTimeout becomes 0. setPoolTimeout starts a new Timeout when it
        // becomes non-zero again.
        while( pm.poolTimeout > 0 )
        {
            for( int i = 0; i < pm.poolEntryList.size(); i++ )
            {
                // Close unused Connections by their Pools
                Vector ve = (Vector)pm.poolEntryList.elementAt( i );
                for( int r = 0; r < ve.size(); r++ )
                {
                    PoolEntry pe = (PoolEntry)ve.elementAt( r );

                    // This is optimizing, first check outside the synchronized block
                    // if this entry is in use. Also when it is not in use, it could
                    // be set in use while checking in here.
                    if( !pe.isUsing && pm.poolTimeout > 0
                            && pe.lastUse + pm.poolTimeout < System.currentTimeMillis() )
                    {
                        // checks again and now synchronized
                        boolean close = false;
                        // The recheck uses the PoolManager lock, the same lock searchForFreeCon
                        // claims entries under. An entry therefore cannot be claimed and removed
                        // at the same time.
                        synchronized( pm )
                        {
                            if( !pe.isUsing && pm.poolTimeout > 0
                                    && pe.lastUse + pm.poolTimeout < System.currentTimeMillis() )
                            {
                                // removing the element is the most important part.
                                // so the removing can be inside the synchronized block.
                                close = ve.removeElement( pe );
                            }
                        }
                        // The entry is already out of the vector, so no search can hand it out
                        // while it closes.
                        if( close )
                        {
                            // close does not need to be inside of the synchronized block
                            pe.close();
                        }
                    }
                }
            }
            try
            {
                // Checks every tenth of the timeout. With 600000 ms that is every 60000 ms, so an
                // idle connection lives at most about 1.1 times the timeout.
                Thread.sleep( pm.poolTimeout / 10 ); // we must check more often
            }
            catch( Exception e )
            {
            }
        }
    }
}
