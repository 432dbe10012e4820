package srv.automatic.trigger;

import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.core.ticketmanager.fields.priority.PriorityManager;
import com.inet.helpdesk.core.ticketmanager.fields.priority.PriorityVO;
import com.inet.helpdesk.core.ticketmanager.model.MutableTicketData;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.core.ticketmanager.model.tickets.TicketField;
import com.inet.helpdesk.core.ticketmanager.ui.model.TicketFieldDefinition;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.plugin.DynamicExtensionManager;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.UserField;
import com.inet.usersandgroups.api.ui.Type;
import com.inet.usersandgroups.api.ui.fields.FieldDefinition;
import com.inet.usersandgroups.api.ui.fields.user.UserFieldDefinition;
import com.inet.usersandgroups.api.user.MutableUserData;
import com.inet.usersandgroups.api.user.UserAccount;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Handles reading and writing of ticket and user fields between trigger maps and data objects.
 * 
 */
public class TriggerFieldsHelper
{

  /**
   * Prefix for ticket fields in trigger data maps.
   */
  public static final String TICKET_PREFIX = "ticket.";

  /**
   * Prefix for user fields in trigger data maps.
   */
  public static final String USER_PREFIX = "user.";

  /**
   * Maps legacy trigger keys (without prefix) to ticket field keys.
   */
  private static final Map<String, String> LEGACY_TO_TICKET_FIELD = new HashMap<>();

  /**
   * Reverse map: ticket field key to legacy trigger key.
   */
  private static final Map<String, String> TICKET_FIELD_TO_LEGACY = new HashMap<>();

  /**
   * Maps legacy trigger keys (without prefix) to user field keys.
   */
  private static final Map<String, String> LEGACY_TO_USER_FIELD = new HashMap<>();

  /**
   * Reverse map: user field key to legacy trigger key.
   */
  private static final Map<String, String> USER_FIELD_TO_LEGACY = new HashMap<>();

  /**
   * Ticket and user aliases are kept in separate maps, so "custom1" can be the target of both
   * auftragfrei1 and benutzerfrei1 without a clash. A reverse map keeps only the last legacy key
   * registered for a field key.
   */
  static
  {
    // Ticket alias mappings (legacy key -> field key)

    //auftragfrei1 -> custom1 for backward compatibility
    addTicketAlias( "auftragfrei1", "custom1" );
    //auftragfrei2 -> custom2 for backward compatibility
    addTicketAlias( "auftragfrei2", "custom2" );
    //auftragfrei3 -> custom3 for backward compatibility
    addTicketAlias( "auftragfrei3", "custom3" );
    //auftragfrei4 -> custom4 for backward compatibility
    addTicketAlias( "auftragfrei4", "custom4" );
    //auftragfrei5 -> custom5 for backward compatibility
    addTicketAlias( "auftragfrei5", "custom5" );
    //auftragfrei6 -> custom6 for backward compatibility
    addTicketAlias( "auftragfrei6", "custom6" );
    //auftragfrei7 -> custom7 for backward compatibility
    addTicketAlias( "auftragfrei7", "custom7" );

    addTicketAlias( "kennung", Tickets.FIELD_IDENTIFIER.getKey() );
    addTicketAlias( "klassifizierung", Tickets.FIELD_CLASSIFICATION_ID.getKey() );
    addTicketAlias( "resbezeichnung", Tickets.FIELD_RESOURCE_GUID.getKey() );
    addTicketAlias( "pribezeichnung", Tickets.FIELD_PRIORITY_ID.getKey() );
    addTicketAlias( "itilbezeichnung", Tickets.FIELD_ITIL_ID.getKey() );
    addTicketAlias( "betreff", Tickets.FIELD_CATEGORY_ID.getKey() );
    addTicketAlias( "deadlinezeit", Tickets.FIELD_DEADLINE.getKey() );

    // User alias mappings (legacy key -> field key)

    addUserAlias( "nachname", UsersAndGroups.FIELD_LASTNAME.getKey() );
    addUserAlias( "vorname", UsersAndGroups.FIELD_FIRSTNAME.getKey() );
    addUserAlias( "telefon", UsersAndGroups.FIELD_TELEPHONE.getKey() );
    addUserAlias( "notiz", UsersAndGroups.FIELD_NOTE.getKey() );
    addUserAlias( "useremail", UsersAndGroups.FIELD_EMAIL.getKey() );
    addUserAlias( "zimmer", HDUsersAndGroups.FIELD_ROOM.getKey() );
    addUserAlias( "computername", HDUsersAndGroups.FIELD_COMPUTER_NAME.getKey() );
    addUserAlias( "abteilung", "department" );
    addUserAlias( "kostenstelle", HDUsersAndGroups.FIELD_COST_CENTRE.getKey() );

    // User custom fields: benutzerfrei1-6 -> custom1-6
    addUserAlias( "benutzerfrei1", "custom1" );
    addUserAlias( "benutzerfrei2", "custom2" );
    addUserAlias( "benutzerfrei3", "custom3" );
    addUserAlias( "benutzerfrei4", "custom4" );
    addUserAlias( "benutzerfrei5", "custom5" );
    addUserAlias( "benutzerfrei6", "custom6" );
  }

  /**
   * Adds a bidirectional ticket field alias mapping.
   */
  private static void addTicketAlias( String legacyKey, String fieldKey )
  {
    LEGACY_TO_TICKET_FIELD.put( legacyKey, fieldKey );
    TICKET_FIELD_TO_LEGACY.put( fieldKey, legacyKey );
  }

  /**
   * Adds a bidirectional user field alias mapping.
   */
  private static void addUserAlias( String legacyKey, String fieldKey )
  {
    LEGACY_TO_USER_FIELD.put( legacyKey, fieldKey );
    USER_FIELD_TO_LEGACY.put( fieldKey, legacyKey );
  }

  /**
   * Gets all supported keys that checkData() must validate (all original and rewritten fields).
   * 
   * @return set of valid keys.
   */
  @Nonnull
  public static Set<String> getAllValidationKeys()
  {
    // Insertion order is kept: ticket keys, then user keys, then legacy keys. A key that appears
    // twice is listed once.
    Set<String> keys = new LinkedHashSet<>();

    // add ticket field keys (with prefix)
    for( TicketFieldDefinition def : DynamicExtensionManager.getInstance().get( TicketFieldDefinition.class ) )
    {
      keys.add( TICKET_PREFIX + def.getKey() );
    }

    // add user field keys (with prefix)
    for( FieldDefinition def : DynamicExtensionManager.getInstance().get( FieldDefinition.class ) )
    {
      if( def.getGroupingType() == Type.user )
      {
        // This includes user-grouped definitions that are not UserFieldDefinition. Those are
        // listed here but never written or read by the helpers below.
        keys.add( USER_PREFIX + def.getFieldKey() );
      }
    }

    // add legacy keys for backward compatibility checks
    keys.addAll( LEGACY_TO_TICKET_FIELD.keySet() );
    keys.addAll( LEGACY_TO_USER_FIELD.keySet() );

    return keys;
  }

  /**
   * Writes ticket field values from a ticket map into the data map.
   * 
   * @param data the data map for the trigger.
   * @param fieldProvider function to get field values from the ticket.
   */
  @SuppressWarnings( "resource" )
  public static void writeTicketFieldsIntoMap( @Nonnull Map<String, String> data, @Nullable Function<String, Object> fieldProvider )
  {
    List<TicketFieldDefinition> allDefs = DynamicExtensionManager.getInstance().get( TicketFieldDefinition.class );

    for( TicketFieldDefinition def : allDefs )
    {
      String key = def.getKey();
      if( key == null )
      {
        continue;
      }

      String prefixedKey = TICKET_PREFIX + key;

      // skip if prefixed key is already set
      if( data.containsKey( prefixedKey ) )
      {
        continue;
      }

      TicketField<Object> field = Tickets.getFieldByKey( key );
      if( field == null )
      {
        continue;
      }

      // get the display value of the field for the trigger
      String resolved = getTicketFieldValueAsString( field, fieldProvider );
      // Null becomes "" because the map is later copied into a Hashtable, which rejects nulls. The
      // read side also treats a missing value as "".
      String value = resolved != null ? resolved : "";

      // write under prefixed key
      data.put( prefixedKey, value );

      // also write under legacy key if available (for old trigger scripts)
      String legacyKey = TICKET_FIELD_TO_LEGACY.get( key );
      if( legacyKey != null && !data.containsKey( legacyKey ) )
      {
        data.put( legacyKey, value );
      }
    }
  }

  /**
   * Writes ticket field values from a TicketVO into the data map.
   * 
   * @param data the data map
   * @param ticketVo the ticket to read values from
   */
  public static void writeTicketFieldsIntoMap( @Nonnull Map<String, String> data, @Nullable TicketVO ticketVo )
  {
    // A null ticket passes a null provider, so every ticket field is written blank.
    writeTicketFieldsIntoMap( data, ticketVo != null ? key -> {
      TicketField<?> field = Tickets.getFieldByKey( key );
      return field != null ? ticketVo.getFieldOrAttributeValue( field ) : null;
    } : null );
  }

  /**
   * Writes user field values from a user map into the data map.
   * 
   * @param data the data map for the trigger
   * @param fieldProvider function to get field values from user
   */
  @SuppressWarnings( { "unchecked", "rawtypes" } )
  public static void writeUserFieldsIntoMap( @Nonnull Map<String, String> data, @Nullable Function<String, Object> fieldProvider )
  {
    List<UserFieldDefinition<?>> userDefs = getUserFieldDefinitions();

    for( UserFieldDefinition<?> def : userDefs )
    {
      String fieldKey = def.getFieldKey();
      if( fieldKey == null )
      {
        continue;
      }

      String prefixedKey = USER_PREFIX + fieldKey;

      // skip if prefixed key is already set
      if( data.containsKey( prefixedKey ) )
      {
        continue;
      }

      // get the raw value from user
      String value = "";
      if( fieldProvider != null )
      {
        Object rawValue = fieldProvider.apply( fieldKey );
        if( rawValue != null )
        {
          // get display value for string conversion
          UserField<Object> field = UsersAndGroups.getFieldByKey( fieldKey );
          if( field != null && field.getFieldType() != null )
          {
            String displayValue = field.getFieldType().getDisplayValue( rawValue );
            // Prefers the field type's display value, so the script sees the same text that the
            // read side compares against.
            value = displayValue != null && !displayValue.isEmpty() ? displayValue : rawValue.toString();
          }
          else
          {
            value = rawValue.toString();
          }
        }
      }

      // write under prefixed key
      data.put( prefixedKey, value );

      // also write under legacy key if available
      String legacyKey = USER_FIELD_TO_LEGACY.get( fieldKey );
      if( legacyKey != null && !data.containsKey( legacyKey ) )
      {
        data.put( legacyKey, value );
      }
    }
  }

  /**
   * Writes user field values from a UserAccount into the data map.
   * 
   * @param data the data map
   * @param userAccount the user to read values from
   */
  public static void writeUserFieldsIntoMap( @Nonnull Map<String, String> data, @Nullable UserAccount userAccount )
  {
    writeUserFieldsIntoMap( data, userAccount != null ? key -> {
      @SuppressWarnings( "unchecked" )
      UserField<Object> field = UsersAndGroups.getFieldByKey( key );
      return field != null ? userAccount.getValue( field ) : null;
    } : null );
  }

  /**
   * Reads ticket field changes from the data map after checkData() was called.
   * 
   * @param data the data map after checkData()
   * @param fieldProvider function to get original field values
   * @return a map of field keys to their new string values that should be applied to the ticket
   */
  @SuppressWarnings( "resource" )
  @Nonnull
  public static Map<String, String> readTicketFieldChangesFromMap( @Nonnull Map<String, String> data, @Nullable Function<String, Object> fieldProvider )
  {
    Map<String, String> changes = new HashMap<>();

    List<TicketFieldDefinition> allDefs = DynamicExtensionManager.getInstance().get( TicketFieldDefinition.class );

    @SuppressWarnings( "unchecked" )
    Map<String, Object> rawData = (Map<String, Object>)(Map<?, ?>)data;

    for( TicketFieldDefinition def : allDefs )
    {
      String key = def.getKey();
      if( key == null )
      {
        continue;
      }

      TicketField<Object> field = Tickets.getFieldByKey( key );
      if( field == null )
      {
        continue;
      }

      // check both prefixed and legacy keys
      String prefixedKey = TICKET_PREFIX + key;
      String legacyKey = TICKET_FIELD_TO_LEGACY.get( key );
      if( legacyKey == null )
      {
        // With no alias both reads hit the same key and give the same value, so only the prefixed
        // result can apply.
        legacyKey = prefixedKey; // fallback to prefixed if no legacy
      }

      // read values from both notations - use trigger-style string conversion (int without .0 for whole numbers)
      Object rawPrefixedVal = rawData.get( prefixedKey );
      Object rawLegacyVal = rawData.get( legacyKey );
      // A key the script removed reads as "". It therefore counts as a change to "" unless the
      // original was empty too.
      String prefixedValue = rawPrefixedVal != null ? toStringForTrigger( rawPrefixedVal ) : "";
      String legacyValue = rawLegacyVal != null ? toStringForTrigger( rawLegacyVal ) : "";

      // get original display value - trigger input also uses getDisplayValue()
      String rawOld = getTicketFieldValueAsString( field, fieldProvider );
      String originalValue = rawOld != null ? rawOld : "";

      // check if either notation was modified
      boolean prefixedChanged = !prefixedValue.equals( originalValue );
      boolean legacyChanged = !legacyValue.equals( originalValue );

      String valueToUse = null;

      // When both notations changed, prefixed wins even if the two differ.
      if( prefixedChanged && legacyChanged )
      {
        // both changed - log debug message and use prefixed
        valueToUse = prefixedValue;
        if( !prefixedValue.equals( legacyValue ) )
        {
          HDLogger.debug( "Both notations changed for field " + key + ", using prefixed notation value" );
        }
      }
      else if( prefixedChanged )
      {
        valueToUse = prefixedValue;
      }
      else if( legacyChanged )
      {
        valueToUse = legacyValue;
      }

      // "priid" is used only when neither notation changed the priority. The id must be numeric
      // and name an existing priority that is not deleted. It is turned into that priority's
      // display value so the comparison and apply steps below work on display text. A bad number
      // or lookup error is logged and ignored.
      if( key.equals( "priorityid" ) )
      {
        var priid = rawData.get( "priid" ) != null ? toStringForTrigger( rawData.get( "priid" ) ) : null;
        if( priid != null )
        {
          try
          {
            int prioId = Integer.parseInt( priid );
            PriorityVO vo = PriorityManager.getInstance().get( prioId );
            if( vo != null && !vo.isDeleted() )
            {
              if( (fieldProvider == null || !Objects.equals( fieldProvider.apply( key ), priid )) && valueToUse == null )
              {
                valueToUse = vo.getDisplayValue();
              }
            }
            else
            {
              HDLogger.error( String.format( "Prio %s from trigger does not exist.", priid ) );
            }
          }
          catch( Throwable e )
          {
            HDLogger.error( e );
          }
        }
      }

      // ignore deadlines more than 60 days in the future
      if( key.equals( "deadline" ) && valueToUse != null )
      {
        // The cast expects the deadline definition to return a Long. The limit is
        // 1000L*60*60*24*30*2 = 5,184,000,000 ms (60 days). The L suffix keeps this in long
        // arithmetic, since the product exceeds the int range.
        Long value = (Long)def.valueFromDisplayValue( valueToUse );
        if( value != null && value > System.currentTimeMillis() && value > System.currentTimeMillis() + 1000L * 60 * 60 * 24 * 30 * 2 )
        {
          valueToUse = null;
        }
      }

      // only add to changes if we have a different value
      if( valueToUse != null && !valueToUse.equals( originalValue ) )
      {
        changes.put( key, valueToUse );
      }

      // remove the keys from data map after reading (consumed)
      rawData.remove( prefixedKey );
      rawData.remove( legacyKey );
    }

    return changes;
  }

  /**
   * Applies a string value to a ticket field using the TicketFieldDefinition.
   * 
   * @param <VALUE> the ticket field generic type
   * @param ticketData the ticket data to update
   * @param fieldKey the field key
   * @param stringValue the value as string (which will be converted using the TicketFieldDefinition)
   */
  public static <VALUE> void applyTicketFieldStringValue( @Nonnull MutableTicketData ticketData, @Nonnull String fieldKey, @Nonnull String stringValue )
  {
    // Returns silently in each of these cases: unknown field, no matching definition, a null
    // conversion result, or UnsupportedOperationException. Any other exception from the conversion
    // reaches the caller.
    TicketField<VALUE> field = Tickets.<VALUE>getFieldByKey( fieldKey );
    if( field == null )
    {
      return;
    }

    // find the TicketFieldDefinition for this field
    TicketFieldDefinition def = null;
    // Linear search; the first definition with an equal key is used.
    for( TicketFieldDefinition candidate : DynamicExtensionManager.getInstance().get( TicketFieldDefinition.class ) )
    {
      if( fieldKey.equals( candidate.getKey() ) )
      {
        def = candidate;
        break;
      }
    }

    if( def == null )
    {
      // for fields without a TicketFieldDefinition, we cannot use the new notation
      // (the field must be set via legacy keys in checkData() instead)
      HDLogger.debug( "No TicketFieldDefinition found for field " + fieldKey + ", field cannot be set via new notation" );
      return;
    }

    // try to convert the string value to internal value
    Object internalValue;
    try
    {
      internalValue = def.valueFromDisplayValue( stringValue );
      if( internalValue == null )
      {
        HDLogger.debug( "Failed to convert display value '" + stringValue + "' to internal value for field " + fieldKey );
        return;
      }
    }
    catch( UnsupportedOperationException ex )
    {
      HDLogger.debug( ex );
      return;
    }

    // set the value
    @SuppressWarnings( "unchecked" )
    VALUE typed = (VALUE)internalValue;
    ticketData.putValidOrDefaultValue( field, typed );
  }

  /**
   * Applies a string value to a user field using the UserFieldDefinition.
   * 
   * @param userData the user data to update
   * @param fieldKey the field key
   * @param stringValue the value as string (which will be converted using the UserFieldDefinition)
   */
  @SuppressWarnings( { "unchecked", "rawtypes" } )
  public static void applyUserFieldStringValue( @Nonnull MutableUserData userData, @Nonnull String fieldKey, @Nonnull String stringValue )
  {
    // Same rules as the ticket variant: unknown field, no definition, a null conversion or
    // UnsupportedOperationException leave userData unchanged.
    UserField<Object> field = UsersAndGroups.getFieldByKey( fieldKey );
    if( field == null )
    {
      return;
    }

    // find the UserFieldDefinition for this field
    UserFieldDefinition<?> def = null;
    for( UserFieldDefinition<?> candidate : getUserFieldDefinitions() )
    {
      if( fieldKey.equals( candidate.getFieldKey() ) )
      {
        def = candidate;
        break;
      }
    }

    if( def == null )
    {
      // for fields without a UserFieldDefinition, we cannot use the new notation
      // (the field must be set via legacy keys in checkData() instead)
      HDLogger.debug( "No UserFieldDefinition found for field " + fieldKey + ", field cannot be set via new notation" );
      return;
    }

    // try to convert the string value to internal value
    Object internalValue;
    try
    {
      internalValue = ((UserFieldDefinition)def).valueFromDisplayValue( stringValue );
      if( internalValue == null )
      {
        HDLogger.debug( "Failed to convert display value '" + stringValue + "' to internal value for field " + fieldKey );
        return;
      }
    }
    catch( UnsupportedOperationException ex )
    {
      HDLogger.debug( ex );
      return;
    }

    // set the value
    Object typed = internalValue;
    Object valid = ((UserField)field).getValidOrDefaultValue( typed, null );
    userData.put( field, valid );
  }

  /***
   * Reads user field changes from the data map, only changed fields are returned.
   *
   * @return a map of field keys to their new string values that should be applied to the user
   */
  @Nonnull
  public static Map<String, String> readUserFieldChangesFromMap( @Nonnull Map<String, String> data, @Nullable Function<String, Object> fieldProvider )
  {
    Map<String, String> changes = new HashMap<>();

    List<UserFieldDefinition<?>> userDefs = getUserFieldDefinitions();

    @SuppressWarnings( "unchecked" )
    Map<String, Object> rawData = (Map<String, Object>)(Map<?, ?>)data;

    for( UserFieldDefinition<?> def : userDefs )
    {
      String fieldKey = def.getFieldKey();
      if( fieldKey == null )
      {
        continue;
      }

      // check both prefixed and legacy keys
      String prefixedKey = USER_PREFIX + fieldKey;
      String legacyKey = USER_FIELD_TO_LEGACY.get( fieldKey );
      if( legacyKey == null )
      {
        legacyKey = prefixedKey; // fallback to prefixed if no legacy
      }

      // read values from both notations - use trigger-style string conversion (int without .0 for whole numbers)
      Object rawPrefixedVal = rawData.get( prefixedKey );
      Object rawLegacyVal = rawData.get( legacyKey );
      String prefixedValue = rawPrefixedVal != null ? toStringForTrigger( rawPrefixedVal ) : "";
      String legacyValue = rawLegacyVal != null ? toStringForTrigger( rawLegacyVal ) : "";

      // get the original field to compare
      @SuppressWarnings( "unchecked" )
      UserField<Object> field = UsersAndGroups.getFieldByKey( fieldKey );
      // This check comes after the reads but before the removal, so entries for an unknown field
      // remain in data.
      if( field == null )
      {
        continue;
      }

      // get original display value - trigger input also uses getDisplayValue()
      String rawOld = getUserFieldValueAsString( field, fieldProvider );
      String originalValue = rawOld != null ? rawOld : "";

      // check if either notation was modified
      boolean prefixedChanged = !prefixedValue.equals( originalValue );
      boolean legacyChanged = !legacyValue.equals( originalValue );

      String valueToUse = null;

      if( prefixedChanged && legacyChanged )
      {
        // both changed - log debug message and use prefixed
        valueToUse = prefixedValue;
        if( !prefixedValue.equals( legacyValue ) )
        {
          HDLogger.debug( "Both notations changed for user field " + fieldKey + ", using prefixed notation value" );
        }
      }
      else if( prefixedChanged )
      {
        valueToUse = prefixedValue;
      }
      else if( legacyChanged )
      {
        valueToUse = legacyValue;
      }

      // only add to changes if we have a different value
      if( valueToUse != null && !valueToUse.equals( originalValue ) )
      {
        changes.put( fieldKey, valueToUse );
      }

      // remove the keys from data map after reading (consumed)
      rawData.remove( prefixedKey );
      rawData.remove( legacyKey );
    }

    return changes;
  }


  /***
   * Converts a raw trigger value to a string suitable for the trigger map.
   * <p>
   * Whole numbers (doubles with no fractional part) are converted to long first,
   * so that they are written without a trailing ".0" (e.g. "5" instead of "5.0").
   *
   * @param rawVal non-null value read from the trigger data map
   * @return string representation without ".0" artifacts for whole numbers
   */
  @Nonnull
  private static String toStringForTrigger( @Nonnull Object rawVal )
  {
    if( rawVal instanceof Number )
    {
      double d = ((Number)rawVal).doubleValue();
      if( !Double.isInfinite( d ) && !Double.isNaN( d ) && d == Math.floor( d ) )
      {
        return Long.toString( ((Number)rawVal).longValue() );
      }
    }
    return rawVal.toString();
  }

  /**
   * Gets a ticket field value as string.
   */
  @SuppressWarnings( "unchecked" )
  @Nullable
  private static String getTicketFieldValueAsString( @Nonnull TicketField<Object> field, @Nullable Function<String, Object> fieldProvider )
  {
    if( fieldProvider == null )
    {
      return null;
    }

    try
    {
      Object rawValue = fieldProvider.apply( field.getKey() );
      if( rawValue == null )
      {
        return null;
      }

      // try to get display value through field type
      if( field.getFieldType() != null )
      {
        String display = field.getFieldType().getDisplayValue( rawValue );
        if( display != null && !display.isEmpty() )
        {
          return display;
        }
      }

      return rawValue.toString();
    }
    catch( Exception e )
    {
      HDLogger.debug( e );
      return null;
    }
  }

  /**
   * Gets a user field value as string.
   */
  @Nullable
  private static String getUserFieldValueAsString( @Nonnull UserField<Object> field, @Nullable Function<String, Object> fieldProvider )
  {
    if( fieldProvider == null )
    {
      return null;
    }

    try
    {
      Object rawValue = fieldProvider.apply( field.getKey() );
      if( rawValue == null )
      {
        return null;
      }

      // try to get display value through field type
      if( field.getFieldType() != null )
      {
        String display = field.getFieldType().getDisplayValue( rawValue );
        if( display != null && !display.isEmpty() )
        {
          return display;
        }
      }

      return rawValue.toString();
    }
    catch( Exception e )
    {
      HDLogger.debug( e );
      return null;
    }
  }

  /**
   * Reads user field changes from a UserAccount by comparing data map values against the user entity.
   * 
   * @param data the data map after checkData()
   * @param userAccount the user to compare against
   * @return a map of field keys to their new string values that should be applied to the user
   */
  @Nonnull
  public static Map<String, String> readUserFieldChangesFromMap( @Nonnull Map<String, String> data, @Nullable UserAccount userAccount )
  {
    return readUserFieldChangesFromMap( data, userAccount != null ? key -> {
      @SuppressWarnings( "unchecked" )
      UserField<Object> field = UsersAndGroups.getFieldByKey( key );
      return field != null ? userAccount.getValue( field ) : null;
    } : null );
  }

  /**
   * Gets all UserFieldDefinitions from the extension manager.
   */
  @SuppressWarnings( { "unchecked", "rawtypes" } )
  @Nonnull
  private static List<UserFieldDefinition<?>> getUserFieldDefinitions()
  {
    // Keeps only user-grouped definitions that are UserFieldDefinition. The write and read helpers
    // see only these.
    List<UserFieldDefinition<?>> result = new ArrayList<>();
    for( FieldDefinition def : DynamicExtensionManager.getInstance().get( FieldDefinition.class ) )
    {
      if( def.getGroupingType() == Type.user && (Object)def instanceof UserFieldDefinition )
      {
        result.add( (UserFieldDefinition<?>)(Object)def );
      }
    }
    return result;
  }
}
