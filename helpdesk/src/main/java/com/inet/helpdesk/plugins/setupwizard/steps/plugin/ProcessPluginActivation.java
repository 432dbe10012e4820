/*
 * Replaces the process plugin with ticketprocess: removal of process is requested on every call,
 * while ticketprocess is activated only when the map marks process as active.
 */
package com.inet.helpdesk.plugins.setupwizard.steps.plugin;

import com.inet.setupwizard.basicsteps.plugins.PluginActivationInformation;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

/**
 * Handles the ticket processing plugin switch
 *
 */
public class ProcessPluginActivation implements PluginActivationInformation
{
  @Nullable
  @Override
  public List<String> getPluginsToActivate( Map<String, Boolean> activationMap )
  {
    // Boolean.TRUE.equals treats a missing key or a null value like false, and that case returns
    // null.
    if (Boolean.TRUE.equals( activationMap.get("process")))
    {
      return Collections.singletonList( "ticketprocess" );
    }
    return null;
  }

  @Nullable
  @Override
  public List<String> getPluginsToRemove( Map<String, Boolean> activationMap )
  {
    return Collections.singletonList( "process" );
  }
}
