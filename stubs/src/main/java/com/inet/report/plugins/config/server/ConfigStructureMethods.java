// Part of the stand-in for the platform's configuration application: its service methods for the settings pages; not the maker's code.
package com.inet.report.plugins.config.server;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import jakarta.servlet.http.HttpServletRequest;

import com.inet.config.ConfigurationManager;
import com.inet.config.structure.ConfigStructure;
import com.inet.config.structure.model.ConfigCategory;
import com.inet.config.structure.model.ConfigConditionAction;
import com.inet.config.structure.model.ConfigGroup;
import com.inet.config.structure.model.ConfigPage;
import com.inet.config.structure.model.ConfigProperty;
import com.inet.config.structure.model.ConfigPropertyGroup;
import com.inet.config.structure.model.ConfigValidationMsg;
import com.inet.config.structure.provider.ConfigStructureSettings;
import com.inet.plugin.ServerPluginManager;
import com.inet.remote.gui.angular.PlainServiceMethod;

/**
 * The service methods of the configuration application's settings pages, at "/config?method=...": the pages that the
 * plugins register, and the structure, validation, saving and actions of the registered structure providers. Each
 * takes a {@link ConfigRequest} as JSON.
 */
public final class ConfigStructureMethods {

    private ConfigStructureMethods() {
    }

    /**
     * The input of the methods: the category, the values that the dialog changed, an action or a select key.
     */
    public static class ConfigRequest {

        private String                  category;

        private HashMap<String, String> values;

        private boolean                 advanced;

        private String                  action;

        private String                  key;

        private String                  filter;
    }

    /**
     * A method of the settings pages on a structure made of the request's changed values over the current configuration.
     */
    private abstract static class StructureMethod extends PlainServiceMethod<ConfigRequest, Object> {

        StructureMethod( String name ) {
            super( name, ConfigRequest.class, null, null );
        }

        @Override
        protected Object run( HttpServletRequest request, ConfigRequest input ) {
            ConfigRequest in = input == null ? new ConfigRequest() : input;
            Properties changed = new Properties();
            if( in.values != null ) {
                in.values.forEach( ( k, v ) -> changed.setProperty( k, v == null ? "" : v ) );
            }
            ConfigStructureSettings settings = new ConfigStructureSettings( ConfigurationManager.getInstance().getCurrent(), changed, request.getLocale(), false );
            return invoke( new ConfigStructure( settings, in.advanced ), settings, in );
        }

        abstract Object invoke( ConfigStructure structure, ConfigStructureSettings settings, ConfigRequest in );
    }

    /**
     * Adds the methods to the application.
     * @param servlet the configuration application
     */
    static void addTo( ConfigAngularApplicationServlet servlet ) {
        servlet.addServiceMethod( new StructureMethod( "config.pages" ) {
            @Override
            Object invoke( ConfigStructure structure, ConfigStructureSettings settings, ConfigRequest in ) {
                List<Map<String, Object>> pages = new ArrayList<>();
                for( ConfigPage page : ServerPluginManager.getInstance().get( ConfigPage.class ) ) {
                    if( page.isAccessAllowed() ) {
                        pages.add( page( page, structure ) );
                    }
                }
                return pages;
            }
        } );
        servlet.addServiceMethod( new StructureMethod( "config.structure" ) {
            @Override
            Object invoke( ConfigStructure structure, ConfigStructureSettings settings, ConfigRequest in ) {
                Map<String, Object> result = new LinkedHashMap<>();
                if( in.category == null ) {
                    List<Map<String, Object>> groups = new ArrayList<>();
                    for( ConfigGroup group : structure.getGroups() ) {
                        Map<String, Object> entry = new LinkedHashMap<>();
                        entry.put( "group", group );
                        entry.put( "categories", structure.getCategories( group.getKey() ) );
                        groups.add( entry );
                    }
                    result.put( "groups", groups );
                    return result;
                }
                List<Map<String, Object>> groups = new ArrayList<>();
                for( Map.Entry<ConfigPropertyGroup, List<ConfigProperty>> group : structure.getPropertyGroups( in.category ).entrySet() ) {
                    Map<String, Object> entry = new LinkedHashMap<>();
                    entry.put( "propertyGroup", group.getKey() );
                    entry.put( "properties", group.getValue() );
                    groups.add( entry );
                }
                result.put( "propertyGroups", groups );
                result.put( "conditions", structure.getConditions( in.category ) );
                return result;
            }
        } );
        servlet.addServiceMethod( new StructureMethod( "config.validate" ) {
            @Override
            Object invoke( ConfigStructure structure, ConfigStructureSettings settings, ConfigRequest in ) {
                ArrayList<ConfigValidationMsg> messages = new ArrayList<>();
                ArrayList<ConfigConditionAction> conditions = new ArrayList<>();
                structure.validate( in.category, messages, conditions );
                Map<String, Object> result = new LinkedHashMap<>();
                result.put( "messages", messages );
                result.put( "conditions", conditions );
                return result;
            }
        } );
        servlet.addServiceMethod( new StructureMethod( "config.save" ) {
            @Override
            Object invoke( ConfigStructure structure, ConfigStructureSettings settings, ConfigRequest in ) {
                ArrayList<ConfigValidationMsg> messages = new ArrayList<>();
                List<String> notSaved = structure.save( in.category, messages );
                Map<String, Object> result = new LinkedHashMap<>();
                result.put( "saved", Boolean.valueOf( notSaved != null && notSaved.isEmpty() ) );
                result.put( "notSaved", notSaved );
                result.put( "messages", messages );
                return result;
            }
        } );
        servlet.addServiceMethod( new StructureMethod( "config.action" ) {
            @Override
            Object invoke( ConfigStructure structure, ConfigStructureSettings settings, ConfigRequest in ) {
                ArrayList<ConfigValidationMsg> messages = new ArrayList<>();
                structure.action( in.action, messages );
                Map<String, Object> result = new LinkedHashMap<>();
                result.put( "messages", messages );
                result.put( "values", settings.getValues() );
                return result;
            }
        } );
        servlet.addServiceMethod( new StructureMethod( "config.selectvalues" ) {
            @Override
            Object invoke( ConfigStructure structure, ConfigStructureSettings settings, ConfigRequest in ) {
                return structure.getSelectValues( in.key, in.filter );
            }
        } );
    }

    /**
     * @param page a page
     * @param structure the structure
     * @return the page's key, names, template, the configuration groups it shows and its child pages
     */
    private static Map<String, Object> page( ConfigPage page, ConfigStructure structure ) {
        Map<String, Object> result = new LinkedHashMap<>();
        result.put( "key", page.getPageKey() );
        result.put( "parent", page.getParentKey() );
        result.put( "displayName", page.getFullDisplayName() );
        result.put( "description", page.getDescription() );
        result.put( "template", page.getRelativeTemplateUrl() );
        result.put( "groups", page.getIncludedConfigGroups( structure ) );
        List<Map<String, Object>> children = new ArrayList<>();
        for( ConfigPage child : page.getChildren( structure ) ) {
            if( child.isAccessAllowed() ) {
                children.add( page( child, structure ) );
            }
        }
        result.put( "children", children );
        return result;
    }
}
