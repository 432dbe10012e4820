// Stand-in for the platform's users and groups manager plugin, written from the program's calls; not the maker's code.
package com.inet.usersandgroupsmanager;

import java.util.Arrays;

import com.inet.http.PluginServlet;
import com.inet.plugin.DynamicExtensionManager;
import com.inet.plugin.EmptyServerPlugin;
import com.inet.plugin.PluginInfo;
import com.inet.plugin.ServerPluginManager;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.groups.GroupTypeDef;
import com.inet.usersandgroups.api.ui.fields.FieldDefinition;

/**
 * The platform plugin "usersandgroupsmanager": registers the users and groups application at "/usersandgroups",
 * through which the program's service methods and its handlers of users and groups are reached, and the definitions of
 * the platform's own group types, by which the program orders the groups that it lists, and the form fields of the
 * platform's own user fields, by which the program finds the user fields that are shown.
 */
@PluginInfo( id = "usersandgroupsmanager", version = "1.0", dependencies = "remotegui" )
public class UsersAndGroupsManagerServerPlugin extends EmptyServerPlugin {

    @Override
    public void registerExtension( ServerPluginManager spm ) {
        spm.register( PluginServlet.class, new UsersAndGroupsManagerServlet() );
        UsersAndGroups.getBuiltInGroupTypes().forEach( def -> spm.register( GroupTypeDef.class, def ) );
        Arrays.asList( UsersAndGroups.FIELD_DEF_FIRSTNAME, UsersAndGroups.FIELD_DEF_LASTNAME, UsersAndGroups.FIELD_DEF_EMAIL, UsersAndGroups.FIELD_DEF_TELEPHONE,
                       UsersAndGroups.FIELD_DEF_NOTE ).forEach( def -> DynamicExtensionManager.getInstance().register( FieldDefinition.class, def ) );
    }
}
