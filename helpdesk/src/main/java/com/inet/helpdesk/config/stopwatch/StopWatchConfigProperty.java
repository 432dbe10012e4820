/*
 * Builds the configuration list property for stop watch rules. It holds the current rows, each
 * rule flattened into a string map with a preview text, and one row action that describes the
 * add-rule dialog. Rows come from unsaved GUI changes when there are any, otherwise from the
 * stored JSON value. The dialog field keys ConditionType, ConditionParameter,
 * ConditionParameterRess and Setting must match the keys that convertToHashmap writes and that
 * StopWatchConfig.getStopWatchSettingsFromConfigGUI reads back.
 */
package com.inet.helpdesk.config.stopwatch;

import com.inet.annotations.JsonData;
import com.inet.config.structure.model.ConfigAction;
import com.inet.config.structure.model.ConfigCategory;
import com.inet.config.structure.model.ConfigConditionAction;
import com.inet.config.structure.model.ConfigProperty;
import com.inet.config.structure.model.ConfigPropertyGroup;
import com.inet.config.structure.model.ConfigRowAction;
import com.inet.config.structure.model.ItemListConfigProperty;
import com.inet.config.structure.model.LocalizedKey;
import com.inet.config.structure.model.SelectConfigProperty;
import com.inet.config.structure.provider.ConditionGenerator2;
import com.inet.config.structure.provider.ConfigStructureSettings;
import com.inet.helpdesk.config.HDConfigKeys;
import com.inet.helpdesk.config.Translator;
import com.inet.lib.json.Json;
import com.inet.lib.util.StringFunctions;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.groups.UserGroupManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A config property for list of Stop watch rules in the xconf. A rule consist of a condition and a setting.
 * 
 */
@JsonData
public class StopWatchConfigProperty extends ItemListConfigProperty
{

    /**
     * @param settings the provided settings
     * @param translator the translator
     */
    public StopWatchConfigProperty( ConfigStructureSettings settings, Translator translator )
    {
        // The row list and the row action come from static helpers because nothing on the instance
        // can be used before super() returns.
        super( 0, HDConfigKeys.STOP_WATCH_RULES.getKey(), "StopWatchRules", getObjectListValue( settings, translator ),
               null, new ConfigRowAction[]{ getRowAction( settings, translator ) } );
        // Lets the user reorder the rule rows in the list.
        setManuallySortable( true );
    }

    static Object getObjectListValue( ConfigStructureSettings settings, Translator translator )
    {
        // use the entered values if there are changed values, otherwise the stored value
        @SuppressWarnings("unchecked")
        List<Map<String, String>> cls = settings.getChangedValue( HDConfigKeys.STOP_WATCH_RULES.getKey(), List.class );
        StopWatchList list;
        // A non-null changed value means the user has edited the list but not saved it, so those
        // rows are parsed back into rules. Otherwise the stored JSON under STOP_WATCH_RULES is
        // deserialized.
        if(cls != null)
        {
            // from the gui
            list = StopWatchConfig.getStopWatchSettingsFromConfigGUI( cls );
        } else
        {
            // or from the internal value
            list = new Json().fromJson( settings.getValue( HDConfigKeys.STOP_WATCH_RULES ), StopWatchList.class );
        }

        List<Map<String, String>> result = new ArrayList<>();
        // Rules are converted one by one, so the row order matches the rule order.
        for( StopWatchRule classification : list )
        {
            HashMap<String, String> entry = convertToHashmap( classification, translator );
            result.add( entry );
        }
        return result;
    }

    private static HashMap<String, String> convertToHashmap( StopWatchRule rule, Translator translator )
    {
        HashMap<String, String> result = new HashMap<>();
        result.put( "ConditionType", rule.getCondition().getType().name() );
        // Both parameter fields get the same GUID. The dialog has two parameter selects, and the
        // parser reads ConditionParameter for UserIsInGroup and ConditionParameterRess for all
        // other types, so either field can carry the value back.
        result.put( "ConditionParameter", StringFunctions.stringValueOf( rule.getCondition().getParameter() ) );
        result.put( "ConditionParameterRess", StringFunctions.stringValueOf( rule.getCondition().getParameter() ) );
        result.put( "Setting", rule.getSetting().name() );
        String conditionStr = translator.translate(
                                                    "stopwatch.conditiontype." + rule.getCondition().getType().name() );
        // For both condition types the parameter is resolved through UserGroupManager, because the
        // resource choices also come from the user-group list. For example, a TicketIsInResource
        // rule whose group no longer exists previews as "<condition text> <Deleted Group>".
        if( rule.getCondition().getParameter() != null )
        {
            UserGroupInfo group = UserGroupManager.getInstance().getGroup( rule.getCondition().getParameter() );
            if( group == null )
            {
                conditionStr = conditionStr + " <Deleted Group>";
            } else
            {
                conditionStr = conditionStr + " " + group.getDisplayName();
            }
        }
        String settingStr = translator.translate( "stopwatch.setting." + rule.getSetting().name() );
        // The translated condition text and setting text fill the two arguments of the
        // "stopwatch.rules.preview" message.
        result.put( "previewText", translator.translate( "stopwatch.rules.preview", conditionStr, settingStr ) );
        return result;
    }

    private static ConfigRowAction getRowAction( ConfigStructureSettings settings, Translator translator )
    {
        // The action and the category share the key "stopwatchrule.new".
        ConfigAction action = new ConfigAction( "stopwatchrule.new", translator.translate( "stopwatch.rules.add" ) );
        ConfigCategory category = new ConfigCategory( 0, "stopwatchrule.new",
                                                      translator.translate( "stopwatch.rules.add" ),
                                                      "ticket.settings.stopwatch" );
        ArrayList<ConfigPropertyGroup> propertyGroups = new ArrayList<ConfigPropertyGroup>();
        // The group key must equal the key under which propertyList is placed in the properties
        // map.
        propertyGroups.add( new ConfigPropertyGroup( 0, "classification.new.group", "" ) );

        HashMap<String, List<ConfigProperty>> properties = new HashMap<String, List<ConfigProperty>>();
        List<ConfigProperty> propertyList = new ArrayList<ConfigProperty>();
        properties.put( "classification.new.group", propertyList );
        ArrayList<ConfigConditionAction> conditions = new ArrayList<>();
        ConfigRowAction rowAction = new ConfigRowAction( action, null, category, propertyGroups, properties,
                                                         conditions );
        List<LocalizedKey> conditionTypes = StopWatchConfig.getConditions();
        // The first list offers all user groups and the second only resource groups. Both start
        // with a blank entry, which the parser reads back as a null parameter.
        List<LocalizedKey> ressisAndGroups = StopWatchConfig.getResourcesAndGroups();
        List<LocalizedKey> ressis = StopWatchConfig.getResources();
        List<LocalizedKey> watchSettings = StopWatchConfig.getSettings();
        // The default condition is the key of the first ConditionType constant, TicketIsInquiry.
        propertyList.add( new SelectConfigProperty( 123, "ConditionType", "SimpleText",
                                                    translator.translate( "stopwatch.rules.condition" ),
                                                    conditionTypes.get( 0 ).getKey(),
                                                    translator.translate( "stopwatch.rules.condition.tooltip" ),
                                                    conditionTypes ) );
        // The empty default means no parameter is chosen, and it round-trips as null.
        propertyList.add( new SelectConfigProperty( 123, "ConditionParameter", "SimpleText",
                                                    translator.translate( "stopwatch.rules.parameter" ),
                                                    "",
                                                    translator.translate( "stopwatch.rules.parameter.tooltip" ),
                                                    ressisAndGroups ) );
        propertyList.add(
                          new SelectConfigProperty( 123, "ConditionParameterRess", "SimpleText",
                                                    translator.translate( "stopwatch.rules.parameter" ), "",
                                                    translator.translate( "stopwatch.rules.parameter.tooltip" ),
                                                    ressis ) );
        // The default is passed as the enum constant OFF rather than its name.
        propertyList.add( new SelectConfigProperty( 123, "Setting", "SimpleText",
                                                    translator.translate( "stopwatch.rules.setting" ),
                                                    StopWatchSetting.OFF,
                                                    translator.translate( "stopwatch.rules.setting.tooltip" ),
                                                    watchSettings ) );
        // At most one parameter select is visible. ConditionParameter shows for UserIsInGroup and
        // ConditionParameterRess for TicketIsInResource, and neither shows for TicketIsInquiry.
        conditions.add( ConditionGenerator2.prop( "ConditionParameter" ).visibleIf( ConditionGenerator2.prop( "ConditionType" )
                                                                                       .equalTo( ConditionType.UserIsInGroup.name() ) ) );
        conditions.add( ConditionGenerator2.prop( "ConditionParameterRess" ).visibleIf( ConditionGenerator2.prop( "ConditionType" )
                                                                                           .equalTo( ConditionType.TicketIsInResource.name() ) ) );

        return rowAction;
    }
}
