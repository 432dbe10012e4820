// Stand-in for the platform's field settings plugin, written from the program's calls; not the maker's code.
package com.inet.fieldsettings;

import com.inet.fieldsettings.user.UserFieldSettingsManager;
import com.inet.plugin.PluginInfo;
import com.inet.plugin.ServerPlugin;
import com.inet.plugin.ServerPluginManager;

/**
 * The platform plugin "fieldsettings": it makes the field settings stand-in count as a loaded plugin, so that the program's
 * plugins register their parts for it.
 */
@PluginInfo( id = "fieldsettings", version = "1.0" )
public class FieldSettingsServerPlugin implements ServerPlugin {

    @Override
    public void registerExtension( ServerPluginManager spm ) {
    }

    /** Makes the user field settings, and so the custom user fields, once all plugins have registered their parts. */
    @Override
    public void init( ServerPluginManager spm ) {
        UserFieldSettingsManager.getInstance();
    }

    @Override
    public void reset() {
    }

    @Override
    public void restart() {
    }
}
