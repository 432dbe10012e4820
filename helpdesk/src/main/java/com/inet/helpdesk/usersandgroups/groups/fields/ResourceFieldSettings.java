package com.inet.helpdesk.usersandgroups.groups.fields;

import com.inet.field.fieldtypes.FieldTypeFactory;
import com.inet.helpdesk.usersandgroups.HDFieldDisplayNameProvider;
import com.inet.usersandgroups.api.BasicFieldValidation;
import com.inet.usersandgroups.api.UserGroupField;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Resource settings for a resource
 *
 */
public class ResourceFieldSettings extends UserGroupField<Integer>
{

  /**
   * Flag for delete tickets in the resource flag
   */
  public static final int IN_RESOURCE_LOESCHEN = 1;

  /**
   * Flag for change resource in tickets by users flag
   */
  public static final int IN_RESOURCE_USER_AENDERN = 2;

  /**
   * Flag for add attachments to ticket by resource users flag
   */
  public static final int IN_RESOURCE_ATTACHMENTS = 4;

  public static final String KEY = "resourcesettings";

  /**
   * 3 = IN_RESOURCE_LOESCHEN | IN_RESOURCE_USER_AENDERN (1 | 2). IN_RESOURCE_ATTACHMENTS (4) is
   * off by default.
   */
  private static final int DEFAULT_VALUE = 3;

  /**
   * Create a new instance
   */
  public ResourceFieldSettings()
  {
    super( KEY, DEFAULT_VALUE, FieldTypeFactory.auto().withoutSearchTag() );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void validate( Integer value )
  {
    super.validate( value );
    BasicFieldValidation.throwIfNull( value );
    BasicFieldValidation.throwIfNegative( value.intValue() );
  }

  /**
   * The timer settings that the desktop client reads from a resource's settings: 0 = no timer, 8 = always,
   * 16 = prompt before saving, each of the two with the bit 32 = a minimum of one minute.
   *
   * @return the timer bit values with their display names, in display order
   */
  public Map<Integer, String> getTimerBitValuesToDisplayNames()
  {
    Map<Integer, String> values = new LinkedHashMap<>();
    for( int bitValue : new int[] { 0, 8, 40, 16, 48 } )
    {
      values.put( bitValue, HDFieldDisplayNameProvider.MSG.getMsg( "usersandgroupsmanager.groupFieldDefinition.resource.resourcesettingstimer." + bitValue ) );
    }
    return values;
  }

  /**
   * Checks if the given {@code expectedBitValue} is set in the given {@code valueToCheck}
   *
   * @param valueToCheck {@link Integer} that should be checked
   * @param expectedBitValue bit value that should be present in {@code valueToCheck}
   * @return true, if the bits are present
   */
  public static boolean isSet( int valueToCheck, int expectedBitValue )
  {
    // Every bit of expectedBitValue must be set. For example, isSet(3, 1) is true, isSet(3, 4) is
    // false, and isSet(3, 5) is false because only bit 1 of 5 is present. An expectedBitValue of 0
    // is always true.
    return ( valueToCheck & expectedBitValue ) == expectedBitValue;
  }

}
