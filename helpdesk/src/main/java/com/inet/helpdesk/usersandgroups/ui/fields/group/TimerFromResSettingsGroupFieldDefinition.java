/*
 * Exposes the timer part of the group resource settings bitmask as a single-choice field. The
 * available options and their labels come from the map of timer bit values to display names in the
 * shared resource settings field. Reading reports the highest timer bit set in the stored mask.
 * Saving clears that highest bit and adds the chosen one, so bits that are not timer options stay
 * as they were.
 */
package com.inet.helpdesk.usersandgroups.ui.fields.group;

import com.inet.field.FieldUtils;
import com.inet.field.SelectOption;
import com.inet.field.SelectOptionResult;
import com.inet.helpdesk.usersandgroups.HDFieldDisplayNameProvider;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.helpdesk.usersandgroups.groups.fields.ResourceFieldSettings;
import com.inet.http.ClientMessageException;
import com.inet.lib.json.Json;
import com.inet.lib.util.StringFunctions;
import com.inet.usersandgroups.api.groups.MutableUserGroupData;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.ui.fields.UserGroupUpdateData;
import com.inet.usersandgroups.api.ui.fields.group.SelectGroupFieldDefinition;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Definition of a timer bit value field (see {@link ResourceFieldSettings} getTimerBitValuesToDisplayNames) for groups.
 */
public class TimerFromResSettingsGroupFieldDefinition extends SelectGroupFieldDefinition<Integer>
{

    /**
     * Holds both the stored bitmask and the map of timer bit values to labels; this definition
     * never stores a value of its own.
     */
    private static final ResourceFieldSettings FIELD = HDUsersAndGroups.RES_FIELD_SETTINGS;

    /**
     * Create GroupFieldDefinition.
     *
     * @param groupKey the key of the group for which this field is created
     * @param prio     the priority of the field
     */
    public TimerFromResSettingsGroupFieldDefinition( String groupKey, int prio )
    {
        // The field key is the resource field key plus "Timer", while reads and writes go to the
        // resource field's value.
        super( groupKey, FIELD.getKey() + "Timer", prio );
    }

    @Override
    public SelectOption getValue( UserGroupInfo groupInfo )
    {
        Integer bitMask = null;
        if( groupInfo != null )
        {
            bitMask = groupInfo.getValue( FIELD );
        }

        // A null group or an unset value counts as mask 0, so only a key of 0 can match.
        if( bitMask == null )
        {
            bitMask = 0;
        }

        List<Integer> allRelevantBitValues = new ArrayList<>( FIELD.getTimerBitValuesToDisplayNames().keySet() );
        // Checking keys from highest to lowest makes the first match the highest one. With keys 1,
        // 2 and 4 and mask 6, the match is 4.
        Collections.sort( allRelevantBitValues, Collections.reverseOrder() );
        // Stays 0 if none of the key bits are set in the mask.
        Integer relevantBitValue = 0;
        for( int bitValue : allRelevantBitValues )
        {
            if( isSet( bitMask, bitValue ) )
            {
                // if more bit values of timer from resource settings are set, then only the highest bit value has to count
                relevantBitValue = bitValue;
                break;
            }
        }

        return new SelectOption( relevantBitValue.toString(), FIELD.getTimerBitValuesToDisplayNames().get( relevantBitValue ) );
    }

    @Override
    public SelectOptionResult getOptions( UserGroupInfo groupInfo, String searchTerm, int currentSize, int chunkSize )
    {
        return FieldUtils.getOptions( searchTerm, currentSize, chunkSize, FIELD.getTimerBitValuesToDisplayNames() );
    }

    @Override
    public Integer convertFromString( String value )
    {
        if( !StringFunctions.isEmpty( value ) )
        {
            // The incoming string is a JSON SelectOption, and its value part holds the bit value
            // as text.
            SelectOption option = new Json().fromJson( value, SelectOption.class );
            try
            {
                return Integer.parseInt( option.getValue() );
            }
            catch( NumberFormatException e )
            {
                // not a number, fall back to 0
            }
        }
        // Reached for an empty string and for a value that is not a number.
        return 0;
    }

    @Override
    public String getLabel()
    {
        return HDFieldDisplayNameProvider.MSG.getMsg( "usersandgroupsmanager.groupFieldDefinition.resource.resourcesettingstimer" );
    }

    @Override
    public void validate( Object value ) throws ClientMessageException
    {
        Integer bitValue = (Integer) value;
        // Only bit values present in the timer map are accepted as a selection.
        if( !FIELD.getTimerBitValuesToDisplayNames().containsKey( bitValue ) )
        {
            throw new ClientMessageException( "Unknown option of resource timer settings: " + bitValue );
        }
    }

    @Override
    public void save( UserGroupInfo userGroup, UserGroupUpdateData userGroupUpdateData, Object value )
    {
        Integer bitValueOfSelectedOption = (Integer) value;

        MutableUserGroupData mutableData = userGroupUpdateData.getUserGroupData();
        // Prefers a value already changed in this update, then the stored group value, then the
        // field default.
        Integer bitmask = mutableData.get( FIELD );
        if( bitmask == null && userGroup != null )
        {
            bitmask = userGroup.getValue( FIELD );
        }
        if( bitmask == null )
        {
            // if bitmask not set, external values may exist
            // activate default
            bitmask = FIELD.getDefaultValue();
        }

        List<Integer> allRelevantBitValues = new ArrayList<>( FIELD.getTimerBitValuesToDisplayNames().keySet() );
        Collections.sort( allRelevantBitValues, Collections.reverseOrder() );
        // Only the highest set key bit is removed. With keys 2 and 4, mask 5 becomes 1, and
        // selecting 2 stores 3.
        for( int bitValue : allRelevantBitValues )
        {
            if( isSet( bitmask, bitValue ) )
            {
                // remove the currently set highest timer bit value before the selected one is added
                bitmask = bitmask - bitValue;
                break;
            }
        }
        mutableData.put( FIELD, bitmask + bitValueOfSelectedOption );
    }

    /**
     * True when every bit of expectedBitValue is set in valueToCheck: isSet(6, 4) is true and
     * isSet(6, 1) is false. An expected value of 0 always counts as set.
     */
    private boolean isSet( int valueToCheck, int expectedBitValue )
    {
        return ( valueToCheck & expectedBitValue ) == expectedBitValue;
    }
}
