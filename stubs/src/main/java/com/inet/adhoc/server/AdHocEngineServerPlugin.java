// Stand-in for the platform's ad hoc reporting plugin, written from the program's calls; not the maker's code.
package com.inet.adhoc.server;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.inet.plugin.EmptyServerPlugin;
import com.inet.plugin.PluginInfo;
import com.inet.plugin.ServerPluginManager;
import com.inet.remote.gui.angular.PlainServiceMethod;
import com.inet.remote.gui.angular.ServiceMethod;
import com.inet.report.adhoc.server.api.dataview.TemplateDataViewDefaults;

/**
 * The platform plugin "adhoc": it makes the ad hoc reporting count as loaded, so that the program's ad hoc plugin
 * starts and the program's plugins register their data view templates. The engine itself is a plain stand-in
 * ({@link AHRequestHandlerFactory}). A signed-in user lists the registered data view templates through the service
 * method "adhoc.dataviews" ("/api?method=adhoc.dataviews": each template's name, display name and description).
 */
@PluginInfo( id = "adhoc", version = "1.0" )
public class AdHocEngineServerPlugin extends EmptyServerPlugin {

    @Override
    public void registerExtension( ServerPluginManager spm ) {
        spm.register( ServiceMethod.class, new PlainServiceMethod<Void, List<Map<String, Object>>>( "adhoc.dataviews", Void.class, null, input -> {
            List<Map<String, Object>> list = new ArrayList<>();
            for( TemplateDataViewDefaults view : spm.<TemplateDataViewDefaults> get( TemplateDataViewDefaults.class ) ) {
                Map<String, Object> entry = new LinkedHashMap<>();
                entry.put( "extensionName", view.getExtensionName() );
                entry.put( "displayName", view.getDisplayName() );
                entry.put( "description", view.getDescription() );
                list.add( entry );
            }
            return list;
        } ) );
    }
}
