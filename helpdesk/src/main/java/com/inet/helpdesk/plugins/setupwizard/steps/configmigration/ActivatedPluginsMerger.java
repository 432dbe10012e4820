/*
 * Merges two JSON objects that map plugin ids to activation flags, so that migration never
 * switches off a plugin the old configuration had switched on. The result starts from the current
 * map: old entries missing from it are added, and a current false is overwritten by an old true.
 * For example, old {a:true, b:false, c:true} and current {a:false, b:true} give {a:true, b:true,
 * c:true}.
 */
package com.inet.helpdesk.plugins.setupwizard.steps.configmigration;

import com.inet.lib.json.Json;
import com.inet.setupwizard.api.SetupLogger;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

public class ActivatedPluginsMerger
{
  public static String mergeActivatedPlugins(String oldPluginJson, String currentPluginJson)
  {
    // A RuntimeException while parsing yields an empty map, so unparsable old JSON returns the
    // current plugins unchanged, and unparsable current JSON returns only the old entries.
    Function<String, Map> pluginJsonToMap = (String val)->
    {
      try
      {
        return new Json().fromJson( val, Map.class );
      }
      catch ( RuntimeException e )
      {
        SetupLogger.LOGGER.debug( e );
        return new HashMap<>();
      }
    };

    Map oldPlugins = pluginJsonToMap.apply(oldPluginJson);
    Map currentPlugins = pluginJsonToMap.apply(currentPluginJson);

    Set<Map.Entry<String, Boolean>> entries = oldPlugins.entrySet();

    for(Map.Entry<String, Boolean> entry : entries) {
      String pluginId = entry.getKey();
      boolean oldActive = entry.getValue();

      if(currentPlugins.containsKey(pluginId)) {
        boolean currentActive = (Boolean) currentPlugins.get(pluginId);

        if(!currentActive && oldActive) {
          //Old was active, current not, so we keep old
          currentPlugins.put(pluginId, oldActive);
        }
      } else {
        //Plugin is not in current config, so we add it using old active state
        currentPlugins.put(pluginId, oldActive);
      }
    }

    return new Json().toJson(currentPlugins);
  }

}
