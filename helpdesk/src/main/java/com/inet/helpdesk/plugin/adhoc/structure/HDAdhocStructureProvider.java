/*
 * Hides two ad hoc settings, the save directory and the save-enabled switch, in the configuration
 * structure. Every other hook of this structure provider adds nothing, so it contributes no
 * groups, categories, property groups, properties or validation messages. Only addConditionsTo
 * acts, and only when it is called for the ad hoc category.
 */
package com.inet.helpdesk.plugin.adhoc.structure;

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
 * This class hides the ad hoc save settings in the configuration structure.
 *
 */
public class HDAdhocStructureProvider extends AbstractStructureProvider
{


    /**
     * The category key that addConditionsTo matches; conditions are added only when it is called
     * with this key.
     */
    private static final String CATEGORY_ADHOC = "category.adHoc";

    /**
     * {@inheritDoc}
     */
    @Override
    public void addGroupsTo( Set<ConfigGroup> groups, boolean advanced, ConfigStructureSettings codeSettings )
    {
        //nothing to add
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void addCategoriesTo( Set<ConfigCategory> categories, String groupKey, boolean advanced, ConfigStructureSettings codeSettings )
    {
        //nothing to add
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public URL getCategoryIcon( String key )
    {
        // Since this provider adds no categories, it has no icon to return for any key.
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void addPropertyGroupsTo( Set<ConfigPropertyGroup> groups, String category, boolean advanced, ConfigStructureSettings codeSettings )
    {
        //nothing to add
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void addPropertiesTo( Set<ConfigProperty> properties, String group, boolean advanced, ConfigStructureSettings codeSettings )
    {
        //nothing to add
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void validate( String propertyKey, ArrayList<ConfigValidationMsg> errors, ArrayList<ConfigConditionAction> addTo, ConfigStructureSettings codeSettings )
    {
        //nothing to add
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void addConditionsTo( List<ConfigConditionAction> conditions, String category, boolean advanced, ConfigStructureSettings codeSettings )
    {
        // A null category makes this string switch throw NullPointerException; any key other than
        // the ad hoc one adds no conditions.
        switch( category )
        {
            case CATEGORY_ADHOC:
                // Both properties get a visibility action tied to the same always-false condition,
                // so neither is shown whatever other settings hold.
                ConditionGenerator factory = new ConditionGenerator();
                // the save settings are never shown
                ConfigCondition alwaysFalse = factory.alwaysFalse();
                conditions.add( factory.visibleActionFor( alwaysFalse, ConfigKey.ADHOC_SAVE_DIRECTORY ) );
                conditions.add( factory.visibleActionFor( alwaysFalse, ConfigKey.ADHOC_SAVE_ENABLED ) );

            // The ad hoc case falls through to here, and the break in default ends the switch,
            // which has the same effect as a break after the two additions.
            default:
                break;
        }

    }


}
