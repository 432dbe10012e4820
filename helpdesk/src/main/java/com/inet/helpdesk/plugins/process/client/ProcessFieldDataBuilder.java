/*
 * Serves the process id/name pairs from ProcessDataHandler as field data and passes the handler's
 * data change notifications on to its own listeners. Registering with the handler in the
 * constructor ties every handler reload to a notification here.
 */
package com.inet.helpdesk.plugins.process.client;

import com.inet.helpdesk.core.control.PluginDataBuilder;
import com.inet.helpdesk.core.control.PluginDataChangeListener;
import com.inet.helpdesk.core.control.PluginDataChangeProvider;
import com.inet.helpdesk.plugin.annotations.Inject;
import com.inet.helpdesk.shared.model.DataObjectDescription;
import com.inet.helpdesk.util.Logging;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Provides the process id/name pairs as field data and forwards data change notifications
 */
public class ProcessFieldDataBuilder implements PluginDataChangeListener, PluginDataBuilder
{

    /**
     * the plugin data handler managing Process data cache
     */
    private final ProcessDataHandler handler;


    /**
     * listener for data change notifications
     */
    private Set<PluginDataChangeListener> listeners = new HashSet<PluginDataChangeListener>();

    /**
     * @param handler
     */
    @Inject
    public ProcessFieldDataBuilder( ProcessDataHandler handler )
    {
        super();
        this.handler = handler;
        // From construction on, each updateData call on the handler reaches notifyDataChange. The
        // handler's listener set also keeps this builder referenced.
        this.handler.addPluginDataChangeListener( this );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void notifyDataChange()
    {
        // Each registered listener is told once. The HashSet ignores repeated registrations, so a
        // listener added twice still gets one call.
        if( listeners.size() > 0 )
        {
            for( PluginDataChangeListener l : listeners )
            {
                l.notifyDataChange();
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<DataObjectDescription> getData()
    {
        // A new list on each call, so callers can change it without touching the handler's cached
        // descriptions.
        List<DataObjectDescription> data = new ArrayList<DataObjectDescription>();
        try
        {
            // This may reload the handler's cache first. Pairs that come from the cache are
            // ordered by key value, because the cache is a TreeMap.
            DataObjectDescription[] pairs = handler.getIdNamePairs();
            if( pairs != null )
            {
                for( DataObjectDescription dod : pairs )
                {
                    data.add( dod );
                }
            }
        }
        catch( IOException e )
        {
            // The exception can only come from getIdNamePairs, before anything is added, so the
            // caller gets an empty list, never null.
            Logging.getStatic().error( e, "Prozess" );
        }
        return data;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void addPluginDataChangeListener( PluginDataChangeListener listener )
    {
        listeners.add( listener );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void removePluginDataChangeListener( PluginDataChangeListener listener )
    {
        listeners.remove( listener );

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public PluginDataChangeProvider[] getTargetProvider()
    {
        // Reports the handler as the only provider this builder listens to.
        return new PluginDataChangeProvider[]{ handler };
    }

}
