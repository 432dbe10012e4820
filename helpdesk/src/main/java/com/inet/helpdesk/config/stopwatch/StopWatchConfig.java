package com.inet.helpdesk.config.stopwatch;

import com.inet.config.structure.model.LocalizedKey;
import com.inet.helpdesk.config.LocalizedKeyListFactory;
import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.plugin.HelpdeskServerPlugin;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.id.GUID;
import com.inet.lib.util.StringFunctions;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Static helper functions to read and write the configuration for stop watch rules
 */
public class StopWatchConfig
{

    /**
     * the list of conditions from the enum
     *
     * @return the list of conditions for the select box
     */
    public static List<LocalizedKey> getConditions()
    {
        // Key is the enum name; label comes from "stopwatch.conditiontype.<name>".
        return Arrays.stream( ConditionType.values() )
                .map( ct -> new LocalizedKey( ct.name(), HelpdeskServerPlugin.MSG_CONFIG.getMsg("stopwatch.conditiontype."+ct.name()) ) ).collect( Collectors.toList() );
    }

    /**
     * The list of resources / groups (for conditions)
     * 
     * @return the list
     */
    public static List<LocalizedKey> getResourcesAndGroups()
    {
        List<LocalizedKey> userGroups = LocalizedKeyListFactory.getUserGroups( false, null );
        // The empty entry at index 0 lets the user pick no parameter, which parses back to null.
        userGroups.add(0, new LocalizedKey("",""));
        return userGroups;
    }
    /**
     * The list of resources (for conditions)
     *
     * @return the list
     */
    public static List<LocalizedKey> getResources()
    {
        // Same as above, limited to resource groups.
        List<LocalizedKey> userGroups = LocalizedKeyListFactory.getUserGroups( false, HDUsersAndGroups.RESOURCE );
        userGroups.add(0, new LocalizedKey("",""));
        return userGroups;
    }

    /**
     * the list of settings from the enum
     * 
     * @return the list of settings for the select box
     */
    public static List<LocalizedKey> getSettings()
    {
        return Arrays.stream( StopWatchSetting.values() )
                     .map( ct -> new LocalizedKey( ct.name(), HelpdeskServerPlugin.MSG_CONFIG.getMsg( "stopwatch.setting." + ct.name() ) ) )
                     .collect( Collectors.toList() );
    }

    /**
     * Parse the stop watch rules from the internal Configuration format (= Map) to format.
     *
     * @param rows the stop watch rules from the config gui list
     * @return the list of stopwatch rules
     */
    public static StopWatchList getStopWatchSettingsFromConfigGUI( List<Map<String, String>> rows )
    {
        // Rules keep the order of the rows.
        StopWatchList list = new StopWatchList();
        for( Map<String, String> row : rows )
        {
            String conditionTypeRaw = row.get( "ConditionType" );
            // A row without a type is logged and skipped; the other rows are still parsed.
            if(conditionTypeRaw == null)
            {
                HDLogger.error( "null value found in config rows -- ignoring..." );
                continue;
            }
            // An unknown name throws IllegalArgumentException and aborts the whole parse; the same
            // applies to Setting below.
            ConditionType conditionType = ConditionType.valueOf( conditionTypeRaw );
            final GUID parameter;
            // group conditions use the group select box, all other conditions the resource select box
            if(conditionType == ConditionType.UserIsInGroup)
            {
                // A missing or empty selection becomes a null parameter.
                parameter = StringFunctions.isEmpty( row.get( "ConditionParameter" )) ? null : GUID.valueOf(row.get( "ConditionParameter" ));
            } else {
                parameter = StringFunctions.isEmpty( row.get( "ConditionParameterRess" )) ? null : GUID.valueOf(row.get( "ConditionParameterRess" ));
            }
            StopWatchRule setting = new StopWatchRule( new StopWatchCondition(conditionType, parameter), StopWatchSetting.valueOf(row.get( "Setting" )) );

            list.add(setting);


        }
        return list;
    }

}
