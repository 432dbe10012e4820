// Stand-in for the platform's field settings plugin, written from the program's calls; not the maker's code.
package com.inet.fieldsettings;

import java.util.HashSet;
import java.util.Set;

import com.inet.config.structure.provider.ConfigStructureProvider;
import com.inet.fieldsettings.user.UserFieldSettingsManager;
import com.inet.fieldsettings.user.structure.UserFieldSettingsStructureProvider;
import com.inet.plugin.DynamicExtensionManager;
import com.inet.plugin.EmptyServerPlugin;
import com.inet.plugin.PluginInfo;
import com.inet.plugin.ServerPluginManager;
import com.inet.usersandgroups.api.ui.fields.FieldDefinition;
import com.inet.usersandgroups.api.takeout.EmptyTakeoutDataRenderer;
import com.inet.usersandgroups.api.takeout.TakeoutDataRenderer;
import com.inet.usersandgroups.api.takeout.TextTakeoutDataRenderer;

/**
 * The platform plugin "fieldsettings": it makes the field settings stand-in count as a loaded plugin, so that the program's
 * plugins register their parts for it, and serves the configuration's table of the user field settings.
 */
@PluginInfo( id = "fieldsettings", version = "1.0" )
public class FieldSettingsServerPlugin extends EmptyServerPlugin {

    /** Registers the configuration's table of the user field settings. */
    @Override
    public void registerExtension( ServerPluginManager spm ) {
        spm.register( ConfigStructureProvider.class, new UserFieldSettingsStructureProvider() );
    }

    /** Makes the user field settings, and so the custom user fields, once all plugins have registered their parts. */
    @Override
    public void init( ServerPluginManager spm ) {
        UserFieldSettingsManager.getInstance();
        // a renderer for the data export of each field type; hints, rights and memberships are left out
        Set<String> types = new HashSet<>();
        for( FieldDefinition field : DynamicExtensionManager.getInstance().get( FieldDefinition.class ) ) {
            String type = field.getDisplayType();
            if( type != null && types.add( type ) && spm.findByName( TakeoutDataRenderer.class, type ) == null ) {
                boolean empty = type.matches( "fieldtype_(hint|actions|permission|members|logins|parentid).*" );
                spm.register( TakeoutDataRenderer.class, empty ? new EmptyTakeoutDataRenderer( type ) : new TextTakeoutDataRenderer( type ) );
            }
        }
    }
}
