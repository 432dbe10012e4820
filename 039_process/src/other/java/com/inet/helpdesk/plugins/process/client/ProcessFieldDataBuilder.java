/*
 * Supplies the process id/name descriptions for the process field, read through
 * ProcessDataHandler, and relays the handler's data-change notifications to its own listeners.
 * Because it registers with the handler in its constructor, every handler reload reaches the
 * listeners added here, which can then call getData again for the fresh list.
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

public class ProcessFieldDataBuilder implements PluginDataChangeListener,
        PluginDataBuilder
{

    /**
     * The process data handler that holds process data on the client side
     */
    private final ProcessDataHandler handler;

    private Set<PluginDataChangeListener> listeners = new HashSet<>();

    @Inject
    public ProcessFieldDataBuilder( ProcessDataHandler handler )
    {
        this.handler = handler;
        // Registering here is what makes handler.updateData reach notifyDataChange below.
        this.handler.addPluginDataChangeListener(this);
    }

    @Override
    public void notifyDataChange()
    {
        if ( listeners.size() > 0 ) {
            for ( PluginDataChangeListener l : listeners ) {
                l.notifyDataChange();
            }
        }
    }

    @Override
    public List<DataObjectDescription> getData()
    {
        List<DataObjectDescription> data = new ArrayList<>();
        // The result is never null: a null array or an IOException yields an empty list, the
        // exception only being logged.
        try {
            DataObjectDescription[] pairs = handler.getIdNamePairs();
            if ( pairs != null ) {
                for (DataObjectDescription dod: pairs) {
                    data.add(dod);
                }
            }
        } catch ( IOException e ) {
            Logging.getStatic().error(e, "Prozess");
        }
        return data;
    }

    @Override
    public void addPluginDataChangeListener(PluginDataChangeListener listener)
    {
        listeners.add(listener);
    }

    @Override
    public void removePluginDataChangeListener(PluginDataChangeListener listener)
    {
        listeners.remove(listener);
    }

    @Override
    public PluginDataChangeProvider[] getTargetProvider()
    {
        // Names the handler as the provider whose changes this builder follows.
        return new PluginDataChangeProvider[] { handler };
    }
}
