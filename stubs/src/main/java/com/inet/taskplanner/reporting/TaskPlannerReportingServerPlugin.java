// Stand-in for the platform's task planner reporting plugin, written from the program's calls; not the maker's code.
package com.inet.taskplanner.reporting;

import com.inet.plugin.EmptyServerPlugin;
import com.inet.plugin.PluginInfo;
import com.inet.plugin.ServerPluginManager;
import com.inet.taskplanner.server.api.job.JobFactory;

/**
 * The platform plugin "taskplanner.reporting": the task planner's job "report" that runs reports, so that the
 * program's task templates and result actions (e.g. sending a report as attachment) work with it.
 */
@PluginInfo( id = "taskplanner.reporting", version = "1.0", dependencies = "taskplanner;reporting" )
public class TaskPlannerReportingServerPlugin extends EmptyServerPlugin {

    @Override
    public void registerExtension( ServerPluginManager spm ) {
        spm.register( JobFactory.class, new ReportJobFactory() );
    }
}
