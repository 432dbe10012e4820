// Stand-in for the platform's task planner plugin, written from the program's calls; not the maker's code.
package com.inet.taskplanner.server;

import com.inet.plugin.EmptyServerPlugin;
import com.inet.plugin.PluginInfo;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.ServerPluginManagerListener;
import com.inet.taskplanner.server.api.TaskPlanner;

/**
 * The platform plugin "taskplanner": the program's plugins register their triggers, series, jobs and result actions
 * for it; the planner starts with the stored tasks when the plugins have started. Its user reaches it through the
 * service methods of {@link TaskPlannerServiceMethods}.
 */
@PluginInfo( id = "taskplanner", version = "1.0" )
public class TaskPlannerServerPlugin extends EmptyServerPlugin {

    @Override
    public void registerExtension( ServerPluginManager spm ) {
        TaskPlannerServiceMethods.register( spm );
    }

    @Override
    public void init( ServerPluginManager spm ) {
        spm.register( ServerPluginManagerListener.class, type -> {
            if( type == null ) {
                TaskPlanner.getInstance();
            }
        } );
    }
}
