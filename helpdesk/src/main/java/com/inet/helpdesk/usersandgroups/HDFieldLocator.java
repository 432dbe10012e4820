package com.inet.helpdesk.usersandgroups;

import com.inet.helpdesk.core.ticketmanager.model.tickets.TicketField;
import com.inet.helpdesk.shared.model.Field;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.UserField;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

/**
 * The old database based User- and GroupManagement worked with database column based field ids, while
 * the new User and Group Management uses objects with Generic types as indentifiers. For a migration of older data,
 * this class does a matching of and to those new Fields
 */
public class HDFieldLocator {

  /**
   * Prefixes separate translation keys by section, because several sections use the same base key
   * such as "custom1".
   */
  private static final String TRANSLATION_PREFIX_OTHER = "_";
  private static final String TRANSLATION_PREFIX_USERFIELD = "UF_";
  private static final String TRANSLATION_PREFIX_DEVICEFIELD = "DF_";
  private static final String TRANSLATION_PREFIX_TICKETFIELD = "TF_";

  /**
   * Each value must be unique, because this map is inverted into fieldKeyToDbKey.
   */
  private static Map<Field, UserField> dbKeyToFieldKey = new HashMap<Field, UserField>()
  {
    {
      put( Field.USERDATA_EMAIL , UsersAndGroups.FIELD_EMAIL);
      put( Field.USERDATA_FIRSTNAME , UsersAndGroups.FIELD_FIRSTNAME);
      put( Field.USERDATA_LASTNAME , UsersAndGroups.FIELD_LASTNAME);
      put( Field.USERDATA_COMPUTERNAME , HDUsersAndGroups.FIELD_COMPUTER_NAME);
      put( Field.USERDATA_COSTCENTRE , HDUsersAndGroups.FIELD_COST_CENTRE);
      put( Field.USERDATA_DEPARTMENT , UsersAndGroups.getFieldByKey( HDUsersAndGroups.FIELD_DEPARTMENT ));
      put( Field.USERDATA_GROUP , HDUsersAndGroups.FIELD_GROUP_ID);
      put( Field.USERDATA_IMPORT_NAME , HDUsersAndGroups.FIELD_IMPORT_NAME);
      put( Field.USERDATA_LANGUAGE , HDUsersAndGroups.FIELD_LANGUAGE);
      put( Field.USERDATA_LOCATION , HDUsersAndGroups.FIELD_LOCATION_ID);
      put( Field.USERDATA_ROOM , HDUsersAndGroups.FIELD_ROOM);
      put( Field.USERDATA_TELEPHONE , HDUsersAndGroups.FIELD_TELEPHONE);
      put( Field.USERDATA_LUMPSUM1 , HDUsersAndGroups.FIELD_LUMP_SUM_1);
      put( Field.USERDATA_LUMPSUM2 , HDUsersAndGroups.FIELD_LUMP_SUM_2);
      put( Field.USERDATA_LUMPSUM3 , HDUsersAndGroups.FIELD_LUMP_SUM_3);
      put( Field.USERDATA_USERFIELD1 , UsersAndGroups.getFieldByKey( HDUsersAndGroups.FIELD_CUSTOM_1 ));
      put( Field.USERDATA_USERFIELD2 , UsersAndGroups.getFieldByKey( HDUsersAndGroups.FIELD_CUSTOM_2 ));
      put( Field.USERDATA_USERFIELD3 , UsersAndGroups.getFieldByKey( HDUsersAndGroups.FIELD_CUSTOM_3 ));
      put( Field.USERDATA_USERFIELD4 , UsersAndGroups.getFieldByKey( HDUsersAndGroups.FIELD_CUSTOM_4 ));
      put( Field.USERDATA_USERFIELD5 , UsersAndGroups.getFieldByKey( HDUsersAndGroups.FIELD_CUSTOM_5 ));
      put( Field.USERDATA_USERFIELD6 , UsersAndGroups.getFieldByKey( HDUsersAndGroups.FIELD_CUSTOM_6 ));
    }
  };
  
  /**
   * Built from dbKeyToFieldKey during static initialization, so it must stay declared after that
   * map. Collectors.toMap throws IllegalStateException on a duplicate key, so no new field may
   * appear twice as a value above.
   */
  private static Map<com.inet.usersandgroups.api.Field, Field> fieldKeyToDbKey = dbKeyToFieldKey.entrySet()
                                                                                                .stream()
                                                                                                // a field that is not registered (the desktop client's JVM) has no new field
                                                                                                .filter( e -> e.getValue() != null )
                                                                                                .collect( Collectors.toMap( Map.Entry::getValue, Map.Entry::getKey ) );

  /**
   * Keys are old language set ids. The ids 28, 30 and 31 have no entry, so
   * getTranslationKeyForSetID throws for them.
   */
  private static final Map<Integer, Field> OLD_TRANSLATION_ID_TO_MAIN_DB_KEY = new HashMap<Integer, Field>()
  {
    {
      put( 1, Field.USERDATA_LOCATION );
      put( 2, Field.USERDATA_USERFIELD1 );
      put( 3, Field.USERDATA_USERFIELD2 );
      put( 4, Field.USERDATA_USERFIELD3 );
      put( 5, Field.USERDATA_USERFIELD4 );
      put( 6, Field.USERDATA_USERFIELD5 );
      put( 7, Field.USERDATA_USERFIELD6 );
      put( 8, Field.DEVICEDATA_DEVICEFIELD1 );
      put( 9, Field.DEVICEDATA_DEVICEFIELD2 );
      put( 10, Field.DEVICEDATA_DEVICEFIELD3 );
      put( 11, Field.DEVICEDATA_DEVICEFIELD4 );
      put( 12, Field.DEVICEDATA_DEVICEFIELD5 );
      put( 13, Field.TICKETDATA_SPECIALFIELD);
      put( 14, Field.TICKETDATA_PRIORITYID);
      put( 15, Field.TICKETDATA_CATEGORY );
      put( 16, Field.USERDATA_GROUP );
      put( 17, Field.TICKETDATA_TICKETFIELD1 );
      put( 18, Field.TICKETDATA_TICKETFIELD2 );
      put( 19, Field.TICKETDATA_TICKETFIELD3 );
      put( 20, Field.TICKETDATA_TICKETFIELD4 );
      put( 21, Field.TICKETDATA_TICKETFIELD5 );
      put( 22, Field.USERDATA_LUMPSUM1);
      put( 23, Field.USERDATA_LUMPSUM2);
      put( 24, Field.USERDATA_LUMPSUM3);
      put( 25, Field.TICKETDATA_CLASSIFICATIONID);
      put( 26, Field.TICKETDATA_TICKETFIELD6);
      put( 27, Field.TICKETDATA_TICKETFIELD7);
      put( 29, Field.TICKETDATA_ITILID);
      put( 32, Field.DEVICEDATA_DISPLAYNAME);
      put( 33, Field.DEVICEDATA_TYPE);
      put( 34, Field.DEVICEDATA_PLANTNUMBER);
      put( 35, Field.DEVICEDATA_LICENSEID);
      put( 36, Field.DEVICEDATA_COSTCENTRE);
      put( 37, Field.DEVICEDATA_ROOM);
      put( 38, Field.DEVICEDATA_COMPUTERNAME);
      put( 39, Field.DEVICEDATA_SERIALNUMBER);
      put( 40, Field.DEVICEDATA_INVOICENUMBER);
      put( 41, Field.DEVICEDATA_PURCHASEDATE);
      put( 42, Field.DEVICEDATA_WARRANTY);
      put( 43, Field.USERDATA_ROOM);
      put( 44, Field.USERDATA_COMPUTERNAME);
      put( 45, Field.USERDATA_DEPARTMENT);
      put( 46, Field.USERDATA_COSTCENTRE);
      put( 47, Field.DEVICEDATA_DEVICEFIELD6);
      put( 48, Field.DEVICEDATA_DEVICEFIELD7);
      put( 49, Field.DEVICEDATA_DEVICEFIELD8);
      put( 50, Field.DEVICEDATA_DEVICEFIELD9);
      put( 51, Field.TICKETDATA_DUETIME);
      put( 52, Field.DEVICEDATA_PRICE);
    }
  };

  /**
   * Only USERDATA fields are considered, because the same old key may exist in the ticket or
   * device section. An unknown key throws. A USERDATA field without an entry in dbKeyToFieldKey
   * yields null.
   */
  public static <T> UserField<T> getUserFieldForDBKey( String dbKey )
  {
    // The old database keys are sometimes unique per section (ticket, user, device)
    // In future, fieldkeys are only unique per module, so only consider the sections matching with userfields here
    Optional<Field> field = Arrays.stream( Field.values() )
                                  .filter( f -> f.name().startsWith( "USERDATA" ) )
                                  .filter( f -> f.getKey() != null && f.getKey().equals( dbKey ) )
                                  .findFirst();

    if (!field.isPresent())
    {
      throw new IllegalArgumentException( "No such field: " + dbKey );
    }

   return getFieldForOldDbField( field.get() );
  }

  public static <T> UserField<T> getFieldForOldDbField( Field dbKey ){
    // The cast is unchecked, and the type argument is not verified. Fields without a mapping
    // return null.
    return (UserField<T>)dbKeyToFieldKey.get( dbKey );
  }

  /**
   * @param setID an old language set id
   * @return the user field of the set id, null if it is no user field's
   */
  public static <T> UserField<T> getUserFieldForSetID( int setID ){
    return getFieldForOldDbField( OLD_TRANSLATION_ID_TO_MAIN_DB_KEY.get( setID ) );
  }

  public static Field getOldDbFieldForNewField( com.inet.usersandgroups.api.Field<?> fieldKey ){
    // Returns null for new fields that have no old database field.
    return fieldKeyToDbKey.get( fieldKey );
  }

  /**
   * Keys of the ticket fields and their old database fields.
   */
  private static final Map<String, Field> TICKET_FIELD_KEY_TO_DB_KEY = new HashMap<String, Field>()
  {
    {
      put( "subject", Field.TICKETDATA_SUBJECT );
      put( "categoryid", Field.TICKETDATA_CATEGORYID );
      put( "classificationid", Field.TICKETDATA_CLASSIFICATIONID );
      put( "itilid", Field.TICKETDATA_ITILID );
      put( "priorityid", Field.TICKETDATA_PRIORITYID );
      put( "resourceid", Field.TICKETDATA_RESOURCEID );
      put( "ownerid", Field.TICKETDATA_OWNER );
      put( "identifier", Field.TICKETDATA_SPECIALFIELD );
      put( "deadline", Field.TICKETDATA_DEADLINE );
      put( "targettime", Field.TICKETDATA_DUETIME );
      put( "custom1", Field.TICKETDATA_TICKETFIELD1 );
      put( "custom2", Field.TICKETDATA_TICKETFIELD2 );
      put( "custom3", Field.TICKETDATA_TICKETFIELD3 );
      put( "custom4", Field.TICKETDATA_TICKETFIELD4 );
      put( "custom5", Field.TICKETDATA_TICKETFIELD5 );
      put( "custom6", Field.TICKETDATA_TICKETFIELD6 );
      put( "custom7", Field.TICKETDATA_TICKETFIELD7 );
    }
  };

  /**
   * @param ticketField a field of the tickets
   * @return the old database field of the ticket field, or null if it has none
   */
  public static Field getOldDbFieldForNewField( TicketField<?> ticketField ){
    return TICKET_FIELD_KEY_TO_DB_KEY.get( ticketField.getKey() );
  }

  public static String getTranslationKeyForSetID( int setID )
  {
    Field dbKey = OLD_TRANSLATION_ID_TO_MAIN_DB_KEY.get( setID );
    if ( dbKey != null )
    {
      return getTranslationKeyForOldField( dbKey );
    }

    // Only ids present in OLD_TRANSLATION_ID_TO_MAIN_DB_KEY are accepted.
    throw new IllegalArgumentException( "Not existing setID: " + setID );
  }

  /**
   * The inverse of {@link #getTranslationKeyForSetID(int)}.
   * @param translationKey a translation key of a field
   * @return the old language set id whose translation key it is
   * @throws IllegalArgumentException if no set id has this key
   */
  public static int getSetIDForTranslationKey( String translationKey )
  {
    for ( Integer setID : OLD_TRANSLATION_ID_TO_MAIN_DB_KEY.keySet() )
    {
      try
      {
        if ( translationKey != null && translationKey.equals( getTranslationKeyForSetID( setID ) ) )
        {
          return setID;
        }
      }
      catch( IllegalArgumentException e )
      {
        // a user field that is not registered in this JVM has no key here
      }
    }
    // the key that the translation migration gives a set id without a field, such as "__103"
    if ( translationKey != null && translationKey.matches( "__\\d+" ) )
    {
      return Integer.parseInt( translationKey.substring( 2 ) );
    }
    throw new IllegalArgumentException( "No setID for translation key: " + translationKey );
  }

  public static String getTranslationKeyForOldField( Field field )
  {
    // -1 marks a field without a localized name, and callers receive null.
    if ( field.getLanguageSetID() == -1 )
    {
      // if no localized name is known/supported, return null
      return null;
    }

    // Special cases:
    // 1. for all (well known) user fields, just match the key again with the old fields and translate with that new key
    com.inet.usersandgroups.api.Field<?> newKey = dbKeyToFieldKey.get( field );
    // User fields are checked before the set id lookup, so a mapped user field always gets the
    // "UF_" prefix.
    if (newKey != null){
      return getTranslationKeyForNewField( newKey );
    }

    // 2. if the returned field is not matching, forward to the result of this field
    Field otherField = OLD_TRANSLATION_ID_TO_MAIN_DB_KEY.get( field.getLanguageSetID() );
    // Fields that share a language set with a main field take that field's key. For example, a
    // field whose set id is 43 resolves through USERDATA_ROOM to "UF_" plus its new key. The
    // recursion stops once the main field maps to itself. The set id is expected to be a key of
    // OLD_TRANSLATION_ID_TO_MAIN_DB_KEY.
    if (otherField != field){
      return getTranslationKeyForOldField( otherField );
    }

    // 3. build own translation key for the remaining fields
    String key;
    switch ( field )
    {
      case DEVICEDATA_COMPUTERNAME:
        key = "computername";
        break;
      case DEVICEDATA_COSTCENTRE:
        key = "costcenter";
        break;
      case DEVICEDATA_DEVICEFIELD1:
        key = "custom1";
        break;
      case DEVICEDATA_DEVICEFIELD2:
        key = "custom2";
        break;
      case DEVICEDATA_DEVICEFIELD3:
        key = "custom3";
        break;
      case DEVICEDATA_DEVICEFIELD4:
        key = "custom4";
        break;
      case DEVICEDATA_DEVICEFIELD5:
        key = "custom5";
        break;
      case DEVICEDATA_DEVICEFIELD6:
        key = "custom6";
        break;
      case DEVICEDATA_DEVICEFIELD7:
        key = "custom7";
        break;
      case DEVICEDATA_DEVICEFIELD8:
        key = "custom8";
        break;
      case DEVICEDATA_DEVICEFIELD9:
        key = "custom9";
        break;
      case DEVICEDATA_DISPLAYNAME:
        key = "displayname";
        break;
      case DEVICEDATA_INVOICENUMBER:
        key = "invoicenumber";
        break;
      case DEVICEDATA_LICENSEID:
        key = "licenseid";
        break;
      case DEVICEDATA_PLANTNUMBER:
        key = "plantnumber";
        break;
      case DEVICEDATA_PRICE:
        key = "price";
        break;
      case DEVICEDATA_PURCHASEDATE:
        key = "purchasedate";
        break;
      case DEVICEDATA_ROOM:
        key = "room";
        break;
      case DEVICEDATA_SERIALNUMBER:
        key = "serialnumber";
        break;
      case DEVICEDATA_TYPE:
        key = "devicetype";
        break;
      case DEVICEDATA_WARRANTY:
        key = "warranty";
        break;
      case TICKETDATA_CATEGORY:
        key = "category";
        break;
      case TICKETDATA_CLASSIFICATIONID:
        key = "classification";
        break;
      case TICKETDATA_DUETIME:
        key = "duetime";
        break;
      case TICKETDATA_ITILID:
        key = "itil";
        break;
      case TICKETDATA_PRIORITYID:
        key = "priority";
        break;
      case TICKETDATA_SPECIALFIELD:
        key = "specialfield";
        break;
      case TICKETDATA_TICKETFIELD1:
        key = "custom1";
        break;
      case TICKETDATA_TICKETFIELD2:
        key = "custom2";
        break;
      case TICKETDATA_TICKETFIELD3:
        key = "custom3";
        break;
      case TICKETDATA_TICKETFIELD4:
        key = "custom4";
        break;
      case TICKETDATA_TICKETFIELD5:
        key = "custom5";
        break;
      case TICKETDATA_TICKETFIELD6:
        key = "custom6";
        break;
      case TICKETDATA_TICKETFIELD7:
        key = "custom7";
        break;
      default:
        // Fields reaching this point have neither a user field mapping nor a key of their own.
        throw new IllegalArgumentException( field.name() );
    }

    String prefix;
    // The prefix keeps the same key apart across sections: TICKETDATA_TICKETFIELD1 gives
    // "TF_custom1" and DEVICEDATA_DEVICEFIELD1 gives "DF_custom1". Every case above is a ticket or
    // device field, so the last branch is reached only if a case from another section is added.
    if ( field.name().startsWith( "TICKETDATA" ) )
    {
      prefix = TRANSLATION_PREFIX_TICKETFIELD;
    }
    else if ( field.name().startsWith( "DEVICEDATA" ) )
    {
      prefix = TRANSLATION_PREFIX_DEVICEFIELD;
    }
    else
    {
      prefix = TRANSLATION_PREFIX_OTHER;
    }

    return prefix + key;
  }

  public static String getTranslationKeyForNewField( com.inet.usersandgroups.api.Field<?> field ) {
    // Only UserField keys have a translation prefix, and any other field type throws.
    if (field instanceof UserField) {
      return TRANSLATION_PREFIX_USERFIELD + field.getKey();
    }

    throw new UnsupportedOperationException( field.toString() );
  }
}
