package com.inet.helpdesk.plugins.process.server;

import com.inet.helpdesk.plugins.process.server.manager.ProcessManager;
import com.inet.helpdesk.shared.rpc.RPCUtils;
import com.inet.plugin.PluginUpdateCallback;

/**
 * Refresh the process map when one of the process configurations changes
 *
 */
public class UpdateController implements PluginUpdateCallback
{

    /**
     * Starts at 1, so a client reporting 0 always receives an update.
     */
    private volatile long version = 1;


    /**
     * Increase the version and refresh the process map so that active processes will not use old tasks or links
     */
    public void notifyChange()
    {
        // The version is raised before the reload, so clients polling during the reload already
        // see the new number.
        synchronized( this ) {
            version++;
        }
        ProcessManager.getInstance().reloadFromDatabase();
    }

    @Override
    public long getVersion()
    {
        return version;
    }


    @Override
    public String getDataUpdate( long clientVersion )
    {
        // Example: with client version 1 and version 3, the JSON of 3 is returned; an equal or
        // higher client version gets null.
        return clientVersion < version ? RPCUtils.toJson( version ) : null;
    }


    @Override
    public String getRequestKey()
    {
        return "process";
    }

}
