// Stand-in for the platform's configuration structure, written from the program's calls; not the maker's code.
package com.inet.config.structure;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import com.inet.config.structure.model.ConfigCategory;
import com.inet.config.structure.model.ConfigConditionAction;
import com.inet.config.structure.model.ConfigGroup;
import com.inet.config.structure.model.ConfigProperty;
import com.inet.config.structure.model.ConfigPropertyGroup;
import com.inet.config.structure.model.ConfigValidationMsg;
import com.inet.config.structure.model.LocalizedKey;
import com.inet.config.structure.provider.ConfigStructureProvider;
import com.inet.config.structure.provider.ConfigStructureSettings;
import com.inet.lib.list.PairList;
import com.inet.permissions.Permission;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.plugin.ServerPluginManager;

/**
 * The structure of the configuration, as the registered {@link ConfigStructureProvider}s make it: groups, their
 * categories, the property groups and properties of a category; and the validation, saving and actions of the values
 * that the dialog changed. Only the providers whose permissions the current user has take part.
 */
public class ConfigStructure {

    /** What a provider did with a value to save. */
    public enum SaveState {
        /** the key is not of this provider */
        NONE,
        /** the value was saved */
        SAVE
    }

    private final ConfigStructureSettings settings;

    private final boolean                 advanced;

    /**
     * @param settings the values of the dialog
     * @param advanced whether the advanced view is shown
     */
    public ConfigStructure( ConfigStructureSettings settings, boolean advanced ) {
        this.settings = settings;
        this.advanced = advanced;
    }

    /** @return the registered providers whose permissions (by default the configuration's) the current user has */
    private List<ConfigStructureProvider> providers() {
        List<ConfigStructureProvider> result = new ArrayList<>();
        for( ConfigStructureProvider provider : ServerPluginManager.getInstance().get( ConfigStructureProvider.class ) ) {
            Permission[] permissions = provider.getRequiredPermissions();
            if( SystemPermissionChecker.checkAccess( permissions == null ? new Permission[] { Permission.CONFIGURATION } : permissions ) ) {
                result.add( provider );
            }
        }
        return result;
    }

    /** @return the groups of all providers, in their order */
    public List<ConfigGroup> getGroups() {
        Set<ConfigGroup> groups = new TreeSet<>();
        for( ConfigStructureProvider provider : providers() ) {
            provider.addGroupsTo( groups, advanced, settings );
        }
        return new ArrayList<>( groups );
    }

    /**
     * @param groupKey a group
     * @return the categories of the group, without those that a provider vetoes
     */
    public List<ConfigCategory> getCategories( String groupKey ) {
        Set<ConfigCategory> categories = new LinkedHashSet<>();
        List<ConfigStructureProvider> providers = providers();
        for( ConfigStructureProvider provider : providers ) {
            provider.addCategoriesTo( categories, groupKey, advanced, settings );
        }
        for( ConfigStructureProvider provider : providers ) {
            PairList<String, String> vetoes = provider.getCategoryVetoes( advanced, settings );
            if( vetoes != null ) {
                vetoes.forEach( veto -> categories.removeIf( c -> groupKey.equals( veto.getFirst() ) && c.getKey().equals( veto.getSecond() ) ) );
            }
        }
        return new ArrayList<>( categories );
    }

    /**
     * @param categoryKey a category
     * @return its property groups, each with its properties
     */
    public Map<ConfigPropertyGroup, List<ConfigProperty>> getPropertyGroups( String categoryKey ) {
        Set<ConfigPropertyGroup> groups = new LinkedHashSet<>();
        List<ConfigStructureProvider> providers = providers();
        for( ConfigStructureProvider provider : providers ) {
            provider.addPropertyGroupsTo( groups, categoryKey, advanced, settings );
        }
        Map<ConfigPropertyGroup, List<ConfigProperty>> result = new LinkedHashMap<>();
        for( ConfigPropertyGroup group : groups ) {
            Set<ConfigProperty> properties = new LinkedHashSet<>();
            for( ConfigStructureProvider provider : providers ) {
                provider.addPropertiesTo( properties, group.getKey(), advanced, settings );
            }
            result.put( group, new ArrayList<>( properties ) );
        }
        return result;
    }

    /**
     * @param categoryKey a category
     * @return the conditions of its properties
     */
    public List<ConfigConditionAction> getConditions( String categoryKey ) {
        List<ConfigConditionAction> conditions = new ArrayList<>();
        for( ConfigStructureProvider provider : providers() ) {
            provider.addConditionsTo( conditions, categoryKey, advanced, settings );
        }
        return conditions;
    }

    /**
     * Validates the changed values of a category.
     * @param categoryKey the category
     * @param messages the messages to add to
     * @param conditions the conditions to add to
     */
    public void validate( String categoryKey, ArrayList<ConfigValidationMsg> messages, ArrayList<ConfigConditionAction> conditions ) {
        for( ConfigStructureProvider provider : providers() ) {
            provider.validate( categoryKey, messages, conditions, settings );
        }
    }

    /**
     * Validates the changed values of a category and, if no message says they are invalid, saves each through the first
     * provider that takes its key, the providers of the category before the others.
     * @param categoryKey the category
     * @param messages the messages to add to
     * @return the keys that no provider took; empty if all were saved, null if nothing was saved since a value is invalid
     */
    public List<String> save( String categoryKey, ArrayList<ConfigValidationMsg> messages ) {
        validate( categoryKey, messages, new ArrayList<>() );
        if( messages.stream().anyMatch( msg -> msg.getType() == ConfigValidationMsg.Type.Invalid ) ) {
            return null;
        }
        List<String> notSaved = new ArrayList<>();
        // the providers of the category first: they save its values in their own form (e.g. a table as a list)
        List<ConfigStructureProvider> providers = new ArrayList<>();
        List<ConfigStructureProvider> others = new ArrayList<>();
        for( ConfigStructureProvider provider : providers() ) {
            Set<ConfigPropertyGroup> groups = new LinkedHashSet<>();
            provider.addPropertyGroupsTo( groups, categoryKey, advanced, settings );
            ( groups.isEmpty() ? others : providers ).add( provider );
        }
        providers.addAll( others );
        for( String key : settings.keySet() ) {
            String value = settings.getChangedValue( key );
            if( value == null ) {
                continue; // saved already together with another key
            }
            if( providers.stream().noneMatch( provider -> provider.save( key, value, settings ) == SaveState.SAVE ) ) {
                notSaved.add( key );
            }
        }
        return notSaved;
    }

    /**
     * Runs an action of the providers, such as a connection test.
     * @param actionKey the action
     * @param messages the messages to add to
     */
    public void action( String actionKey, ArrayList<ConfigValidationMsg> messages ) {
        for( ConfigStructureProvider provider : providers() ) {
            provider.action( actionKey, messages, settings );
        }
    }

    /**
     * @param key the key of a select property
     * @param filter the filter text
     * @return the entries of the first provider that knows the key, or null
     */
    public List<LocalizedKey> getSelectValues( String key, String filter ) {
        for( ConfigStructureProvider provider : providers() ) {
            List<LocalizedKey> values = provider.getSelectValues( key, filter, settings );
            if( values != null ) {
                return values;
            }
        }
        return null;
    }
}
