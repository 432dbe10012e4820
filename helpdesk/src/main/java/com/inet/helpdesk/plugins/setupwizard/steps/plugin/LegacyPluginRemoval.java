/*
 * Lists plugins for the wizard's plugin handling to remove and none to activate, whatever the
 * activation map contains.
 */
package com.inet.helpdesk.plugins.setupwizard.steps.plugin;

import com.inet.setupwizard.basicsteps.plugins.PluginActivationInformation;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

public class LegacyPluginRemoval implements PluginActivationInformation
{
  @Nullable
  @Override
  public List<String> getPluginsToActivate( Map<String, Boolean> activationMap )
  {
    return null;
  }

  @Nullable
  @Override
  public List<String> getPluginsToRemove( Map<String, Boolean> activationMap )
  {
    // A new list of ten plugin ids is built on each call, through an anonymous ArrayList subclass
    // with an initializer block; the activation map is ignored.
    List<String> pluginsToRemove = new ArrayList<String>()
    {
      {
        add( "push" );
        add( "push.helpdesk" );
        add( "diagnostics.helpdesk" );
        add( "swingclient" );
        add( "mobilerpc" );
        add( "pgp" );
        add( "addrecipientstocc" );
        add( "grabaccess" );
        add( "reporttree" );
        add( "adhocreporting" );
      }
    };
    return pluginsToRemove;
  }
}
