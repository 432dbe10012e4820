/*
 * Contributes the live support category to the "ticketsettings" group, one property group inside
 * it, and that group's properties. Each add method only acts on the key that the level above
 * registered: addCategoriesTo adds CATEGORY_LIVE_SUPPORT, addPropertyGroupsTo answers that key
 * with GROUP_LIVE_SUPPORT, and addPropertiesTo answers GROUP_LIVE_SUPPORT with the inputs. Those
 * inputs are two plain settings, name and email visibility selects, a dispatch target select and
 * an attachment size select. The class keeps no state beyond constants, so the methods can be
 * called in any order.
 */
package com.inet.helpdesk.plugins.livesupport.structure;

import com.inet.config.structure.model.ConfigCategory;
import com.inet.config.structure.model.ConfigConditionAction;
import com.inet.config.structure.model.ConfigGroup;
import com.inet.config.structure.model.ConfigProperty;
import com.inet.config.structure.model.ConfigPropertyGroup;
import com.inet.config.structure.model.ConfigValidationMsg;
import com.inet.config.structure.model.LocalizedKey;
import com.inet.config.structure.provider.AbstractStructureProvider;
import com.inet.config.structure.provider.ConfigStructureSettings;
import com.inet.helpdesk.plugins.livesupport.LiveSupportServerPlugin;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Structure provider for live support properties ui
 */
public class LiveSupportStructureProvider extends AbstractStructureProvider {

    /**
     * Sizes are in bytes, for example 2 * 1024 * 1024 = 2097152. They become option keys as
     * decimal strings, and this one is package visible while the others stay private.
     */
    static final int SIZE_2MB = 2 * 1024 * 1024;

    private static final int SIZE_5MB = 5 * 1024 * 1024;

    private static final int SIZE_10MB = 10 * 1024 * 1024;

    private static final int SIZE_20MB = 20 * 1024 * 1024;

    /**
     * Livesupport category
     */
    public static final String CATEGORY_LIVE_SUPPORT = "category.livesupport";

    /**
     * Key of the only property group this provider fills; addPropertyGroupsTo registers it and
     * addPropertiesTo matches it.
     */
    private static final String GROUP_LIVE_SUPPORT = "group.livesupport";

    /**
     * {@inheritDoc}
     */
    @Override
    public void addGroupsTo( @Nonnull Set<ConfigGroup> groups, boolean advanced,
            @Nonnull ConfigStructureSettings settings )
    {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void addCategoriesTo( @Nonnull Set<ConfigCategory> categories, @Nonnull String groupKey, boolean advanced,
            @Nonnull ConfigStructureSettings settings )
    {
        // Any group key other than "ticketsettings" adds nothing. That case is the last one, so it
        // needs no break.
        switch( groupKey )
        {
            case "ticketsettings":
                // The category gets sort order 200 and a label translated from its own key.
                categories.add( new ConfigCategory( 200, CATEGORY_LIVE_SUPPORT,
                        translate( settings, CATEGORY_LIVE_SUPPORT ), "components-live-support" ) );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public URL getCategoryIcon( @Nonnull String categoryKey )
    {
        // The icon is resolved relative to this class's package. Unknown keys, or a missing
        // resource, yield null.
        switch( categoryKey )
        {
            case CATEGORY_LIVE_SUPPORT:
                return getClass().getResource( "livesupport_48.png" );
        }
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void addPropertyGroupsTo( @Nonnull Set<ConfigPropertyGroup> configPropertyGroups,
            @Nonnull String categoryKey, boolean advanced, @Nonnull ConfigStructureSettings settings )
    {
        switch( categoryKey )
        {
            case CATEGORY_LIVE_SUPPORT:
            {
                // Order 100 places the general settings group ahead of the design group, which is
                // added elsewhere with order 300.
                configPropertyGroups.add( new ConfigPropertyGroup( 100, GROUP_LIVE_SUPPORT ) );
            }
            break;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void addPropertiesTo( @Nonnull Set<ConfigProperty> configProperties, @Nonnull String propertyGroupKey,
            boolean advanced, @Nonnull ConfigStructureSettings settings )
    {
        switch( propertyGroupKey )
        {
            case GROUP_LIVE_SUPPORT:
            {
                addTo( configProperties, LiveSupportConfigUtils.LIVE_SUPPORT_CAN_BE_PROVIDED, settings );
                addTo( configProperties, LiveSupportConfigUtils.LIVE_SUPPORT_SHOW_TIME, settings );

                // Option keys are the enum names "required", "visible" and "hidden", with labels
                // from "config.visibility.<name>". The same list serves both the name and the
                // email select.
                List<LocalizedKey> visibilityOptions = new ArrayList<>();
                visibilityOptions.add( new LocalizedKey( VISIBILITY.required.toString(),
                        LiveSupportServerPlugin.MSG.getMsg( "config.visibility." + VISIBILITY.required.toString() ) ) );
                visibilityOptions.add( new LocalizedKey( VISIBILITY.visible.toString(),
                        LiveSupportServerPlugin.MSG.getMsg( "config.visibility." + VISIBILITY.visible.toString() ) ) );
                visibilityOptions.add( new LocalizedKey( VISIBILITY.hidden.toString(),
                        LiveSupportServerPlugin.MSG.getMsg( "config.visibility." + VISIBILITY.hidden.toString() ) ) );
                addSelectTo( configProperties, LiveSupportConfigUtils.LIVE_SUPPORT_USER_NAME_REQUIRED.getKey(),
                        settings.getValue( LiveSupportConfigUtils.LIVE_SUPPORT_USER_NAME_REQUIRED ), "SimpleText", settings,
                        visibilityOptions );

                addSelectTo( configProperties, LiveSupportConfigUtils.LIVE_SUPPORT_EMAIL_REQUIRED.getKey(),
                        settings.getValue( LiveSupportConfigUtils.LIVE_SUPPORT_EMAIL_REQUIRED ), "SimpleText", settings,
                        visibilityOptions );

                // A stored dispatch target that no longer matches an available resource is shown
                // as "". A null stored value also ends up as "", because equals(null) never
                // matches.
                String resourceValue = settings.getValue( LiveSupportConfigUtils.LIVE_SUPPORT_DISPATCH_TO );
                // if the config has a old or now invalid resource, show empty config
                String testValue = resourceValue;
                List<LocalizedKey> options = LiveSupportConfigUtils.getAvailableResources();
                Optional<@Nonnull LocalizedKey> first =
                        options.stream().filter( o -> o.getKey().equals( testValue ) ).findFirst();
                if( first.isEmpty() )
                {
                    resourceValue = "";
                }
                addSelectTo( configProperties, LiveSupportConfigUtils.LIVE_SUPPORT_DISPATCH_TO.getKey(), resourceValue,
                        "SimpleText", settings, options );

                // Option keys are "0" (no upload), "2097152", "5242880", "10485760" and
                // "20971520". The stored attachment size is passed unchanged as the selected
                // value.
                List<LocalizedKey> sizes = new ArrayList<>();
                sizes.add( new LocalizedKey( "0", LiveSupportServerPlugin.MSG.getMsg( "config.upload.noUpload" ) ) );
                sizes.add( new LocalizedKey( SIZE_2MB + "", LiveSupportServerPlugin.MSG.getMsg( "config.upload.2MB" ) ) );
                sizes.add( new LocalizedKey( SIZE_5MB + "", LiveSupportServerPlugin.MSG.getMsg( "config.upload.5MB" ) ) );
                sizes.add( new LocalizedKey( SIZE_10MB + "", LiveSupportServerPlugin.MSG.getMsg( "config.upload.10MB" ) ) );
                sizes.add( new LocalizedKey( SIZE_20MB + "", LiveSupportServerPlugin.MSG.getMsg( "config.upload.20MB" ) ) );
                addSelectTo( configProperties, LiveSupportConfigUtils.LIVE_SUPPORT_MAX_ATTACHMENT_SIZE.getKey(),
                        settings.getValue( LiveSupportConfigUtils.LIVE_SUPPORT_MAX_ATTACHMENT_SIZE ), "SimpleText", settings,
                        sizes );
            }
            break;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void validate( @Nullable String categoryKey, @Nonnull ArrayList<ConfigValidationMsg> messages,
            @Nonnull ArrayList<ConfigConditionAction> conditions, @Nonnull ConfigStructureSettings settings )
    {
    }

    /**
     * Possible setting for visibility under livesupport
     */
    public enum VISIBILITY
    {
        /**
         * getValue returns 'r', 'v' or 'h'; the three first letters are distinct, so one character
         * identifies a constant.
         */
        required, visible, hidden;

        /**
         * Give the character of the setting
         * @return the character
         */
        public Character getValue()
        {
            return toString().charAt( 0 );
        }
    }
}
