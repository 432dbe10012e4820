// Stand-in for the platform's reporting engine, written from the program's calls; not the maker's code.
package com.inet.report.plugins;

import com.inet.plugin.EmptyServerPlugin;
import com.inet.plugin.ServerPluginManager;
import com.inet.report.adhoc.server.api.dataview.TemplateDataViewDefaults;
import com.inet.report.adhoc.server.api.dataview.user.DataView_GroupMembers;

/**
 * The base of the reporting plugin: it registers the data view template of the users and groups; the core plugin
 * registers the program's parts.
 */
public abstract class AbstractReportingServerPlugin extends EmptyServerPlugin {

    /**
     * Registers the data view templates of the platform's own data.
     * @param spm the plugin manager
     */
    @Override
    public void registerExtension( ServerPluginManager spm ) {
        spm.register( TemplateDataViewDefaults.class, new DataView_GroupMembers() );
    }
}
