/*
 * Adds to the configuration UI structure only through visibility conditions: the group, category,
 * property-group, property and validation hooks add nothing, and addConditionsTo acts only when
 * asked about the Ad Hoc category. For that category it appends two visibility actions bound to a
 * condition that never holds, so both targeted save properties stay hidden while all other
 * properties are untouched.
 */
package com.inet.helpdesk.adhoc.server.structure;

import com.inet.config.ConfigKey;
import com.inet.config.structure.model.ConfigCategory;
import com.inet.config.structure.model.ConfigCondition;
import com.inet.config.structure.model.ConfigConditionAction;
import com.inet.config.structure.model.ConfigGroup;
import com.inet.config.structure.model.ConfigProperty;
import com.inet.config.structure.model.ConfigPropertyGroup;
import com.inet.config.structure.model.ConfigValidationMsg;
import com.inet.config.structure.provider.AbstractStructureProvider;
import com.inet.config.structure.provider.ConditionGenerator;
import com.inet.config.structure.provider.ConfigStructureSettings;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * The {@link HDAdhocStructureProvider} dynamically creates the groups and fields of the configuration UI.
 */
public class HDAdhocStructureProvider extends AbstractStructureProvider
{
    /**
     * Category key matched in addConditionsTo; being a compile-time constant lets it serve as a
     * case label.
     */
    private static final String CATEGORY_ADHOC = "category.adHoc";

    @Override
    public void addGroupsTo( Set<ConfigGroup> groups, boolean advanced, ConfigStructureSettings settings )
    {
    }

    @Override
    public void addCategoriesTo( Set<ConfigCategory> categories,
                                 String groupKey,
                                 boolean advanced,
                                 ConfigStructureSettings settings )
    {
    }

    @Override
    public URL getCategoryIcon( String categoryKey )
    {
        // No icon is supplied for any category key.
        return null;
    }

    @Override
    public void addPropertyGroupsTo( Set<ConfigPropertyGroup> configPropertyGroups,
                                     String categoryKey,
                                     boolean advanced,
                                     ConfigStructureSettings settings )
    {
    }

    @Override
    public void addPropertiesTo( Set<ConfigProperty> configProperties,
                                 String propertyGroupKey,
                                 boolean advanced,
                                 ConfigStructureSettings settings )
    {
    }

    @Override
    public void validate( String categoryKey,
                          ArrayList<ConfigValidationMsg> messages,
                          ArrayList<ConfigConditionAction> conditions,
                          ConfigStructureSettings settings )
    {
    }

    @Override
    public void addConditionsTo( List<ConfigConditionAction> conditionActions,
                                 String categoryKey,
                                 boolean advanced,
                                 ConfigStructureSettings settings )
    {
        // categoryKey must not be null, because switching on a null String throws
        // NullPointerException; keys other than the Ad Hoc one match no case and add nothing.
        switch( categoryKey )
        {
            case CATEGORY_ADHOC:
                // hide the save settings of Ad Hoc in the configuration UI
                ConditionGenerator gen = new ConditionGenerator();
                // One condition object is shared by both actions; since it always evaluates false,
                // each visible action keeps its property hidden.
                ConfigCondition alwaysFalse = gen.alwaysFalse();
                conditionActions.add( gen.visibleActionFor( alwaysFalse, ConfigKey.ADHOC_SAVE_DIRECTORY ) );
                // Actions are appended to the caller's list, so entries already in it stay in
                // place.
                conditionActions.add( gen.visibleActionFor( alwaysFalse, ConfigKey.ADHOC_SAVE_ENABLED ) );
                break;
        }
    }
}
