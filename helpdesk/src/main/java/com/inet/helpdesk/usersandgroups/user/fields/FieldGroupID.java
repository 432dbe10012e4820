/*
 * Defines the integer user field that stores a user's group ID, with 0 as its default. Its search
 * tag turns group IDs into display names by asking the UserGroupDataAccess plugin instance at
 * lookup time, and its validation rejects null or negative IDs.
 */
package com.inet.helpdesk.usersandgroups.user.fields;

import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.shared.communication.UserGroupDataAccess;
import com.inet.helpdesk.usersandgroups.HDFieldDisplayNameProvider;
import com.inet.plugin.ServerPluginManager;
import com.inet.search.SearchDataType;
import com.inet.search.SearchTag;
import com.inet.usersandgroups.api.BasicFieldValidation;

import java.io.IOException;
import java.util.Collections;
import java.util.Map;

/**
 * The group ID of a user
 */
public class FieldGroupID extends HDUserField<Integer>
{
  /** the key */
  public static final String KEY = "groupid";

  /**
   * Zero passes validate, since only negative values are rejected.
   */
  private static final int DEFAULT_GROUP_ID = 0;

  /**
   * Constructor
   */
  public FieldGroupID()
  {
    super( createSearchTag(), DEFAULT_GROUP_ID );
  }

  private static SearchTag createSearchTag()
  {
    return new SearchTag( KEY, SearchDataType.IntegerMap, false, 850, () -> HDFieldDisplayNameProvider.getStaticDisplayNameForUserField( KEY) )
    {
      // The map is fetched anew from the data access on every call, so group names are never
      // cached here.
      @Override
      public Map<Integer, String> getMapData()
      {
        UserGroupDataAccess userGroupDataAccess = ServerPluginManager.getInstance().getSingleInstance( UserGroupDataAccess.class );
        try
        {
          return userGroupDataAccess.getAllDisplayNames( false );
        }
        catch( IOException e )
        {
          // On an IOException the error is logged and an empty map is returned, so lookups find no
          // names instead of failing.
          HDLogger.error( e );
          return Collections.emptyMap();
        }
      }
    };
  }

  /**
   * Throws an exception if the value is not valid for this user field.
   *
   * @param value the value to validate
   */
  @Override
  public void validate( Integer value )
  {
    super.validate( value );
    // The null check must come before intValue() unboxes the value on the next line.
    BasicFieldValidation.throwIfNull( value );
    BasicFieldValidation.throwIfNegative( value.intValue() );
  }
}
