package com.inet.helpdesk.data;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.IntConsumer;

import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.core.data.ActionCreationNotificator;

/**
 * Tells its listeners about each newly created action. A failing listener is logged and the others still get
 * the notice.
 */
public class ActionCreationNotificatorImpl implements ActionCreationNotificator
{
    private final List<IntConsumer> listeners = new CopyOnWriteArrayList<>();

    @Override
    public void registerListener( IntConsumer listener )
    {
        listeners.add( listener );
    }

    @Override
    public void notifyAboutNewlyCreatedAction( int actionID )
    {
        for( IntConsumer listener : listeners )
        {
            try
            {
                listener.accept( actionID );
            }
            catch( RuntimeException ex )
            {
                HDLogger.error( ex );
            }
        }
    }
}
