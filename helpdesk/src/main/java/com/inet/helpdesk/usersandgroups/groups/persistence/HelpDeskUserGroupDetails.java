package com.inet.helpdesk.usersandgroups.groups.persistence;

import com.inet.annotations.JsonData;
import com.inet.error.PersistenceException;
import com.inet.lib.json.Json;
import com.inet.lib.json.JsonException;
import com.inet.lib.json.JsonParameterizedType;
import com.inet.usersandgroups.api.UserGroupField;
import com.inet.usersandgroups.api.groups.MutableUserGroupData;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/**
 * Container for persistent HelpDesk user group details.
 */
@JsonData
public class HelpDeskUserGroupDetails
{

  public static final String PROPERTY_PERMISSIONS = "permissions";

  private HashMap<String, String> properties;

  private HashMap<String, String> fields;

  /**
   * default constructor
   */
  private HelpDeskUserGroupDetails()
  {
  }

  /**
   * Convert the user group {@link MutableUserGroupData data} to a json string to be persisted as part as the
   * {@link HelpDeskUserGroupDetails}.
   *
   * @param groupData The group data to convert.
   * @param permissions the permission keys of the group
   * @return a json string containing all enabled fields values.
   */
  public static String toJsonizedDetails( MutableUserGroupData groupData, Set<String> permissions )
  {
    try
    {
      Set<UserGroupField<Object>> includedFields = groupData.getIncludedFields();
      // Maps each included field key to its value as JSON text.
      HashMap<String, String> jsonizedValues = new HashMap<String, String>( includedFields.size() );
      for( UserGroupField<Object> field : includedFields )
      {
        Object value = groupData.get( field );
        // A null value is stored as a null entry, so the key stays present without JSON text.
        String jsonData = value == null ? null : new Json().toJson( value );
        jsonizedValues.put( field.getKey(), jsonData );
      }
      HelpDeskUserGroupDetails details = new HelpDeskUserGroupDetails( jsonizedValues, permissions );
      // The whole details object is serialized again, so the field values end up as JSON strings
      // nested inside JSON.
      return new Json().toJson( details );
    }
    catch( JsonException ex )
    {
      // Json failures are reported as a PersistenceException.
      throw new PersistenceException( ex );
    }
  }

  /**
   * Constructor for object creation with passed field attributes.
   *
   * @param fields the field attributes of the user details
   * @param permissions the permission keys of the group
   */
  public HelpDeskUserGroupDetails( HashMap<String, String> fields, Set<String> permissions )
  {
    properties = new HashMap<>();
    // A null permission set is stored as an empty set, so getPermissions reads back an empty set
    // rather than null.
    if( permissions == null )
    {
      permissions = new HashSet<>();
    }
    // Permissions are kept as JSON text in the properties map under PROPERTY_PERMISSIONS, not as a
    // typed field.
    properties.put( PROPERTY_PERMISSIONS, new Json().toJson( permissions ) );
    this.fields = fields;
  }

  /**
   * Returns the jsonized group details. The key contains the field name and the value the jsonized attribute value.
   *
   * @return the details as map.
   */
  public HashMap<String, String> getFields()
  {
    // A fresh map is returned when fields is null and it is not stored. Changes made to that map
    // are lost.
    return fields == null ? new HashMap<>() : fields;
  }

  /**
   * Returns the permission keys of the group
   *
   * @return the permission keys, an empty set if they can not be parsed
   */
  public Set<String> getPermissions()
  {
    try
    {
      String value = getProperty( PROPERTY_PERMISSIONS );
      return (Set<String>)new Json().fromJson( value, new JsonParameterizedType( Set.class, new Type[]{ String.class } ) );
    }
    catch( JsonException e )
    {
      // Permission text that cannot be parsed yields an empty set, and the error is not passed on.
      return new HashSet<>();
    }
  }

  /**
   * Get the property entry for the given key.
   *
   * @param key The property key
   * @return the value if the key is known, <code>null</code> otherwise
   */
  private String getProperty( String key )
  {
    return properties == null ? null : properties.get( key );
  }
}
