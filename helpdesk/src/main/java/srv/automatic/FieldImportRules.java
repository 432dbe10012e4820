package srv.automatic;

import com.inet.helpdesk.config.UserImportConfigInfo;
import com.inet.usersandgroups.UsersAndGroups;

import srv.automatic.userimport.ImportUserDataStates;
import srv.automatic.userimport.UserImportData;

/**
 * The FieldImportRules holds a set of unique field rules
 */
public class FieldImportRules
{

  /**
   * check that user names are set
   *
   * @param userImportConfigInfo the import configuration with the mapping from the user table entries of database to the HappyCore user attributes
   * @param data the data from the DB
   */
  public static void areUserNamesValid( UserImportConfigInfo userImportConfigInfo, UserImportData data )
  {
    // Mapping values are source column names. A null means the field is not mapped.
    String surnameSource = userImportConfigInfo.getUserFieldMapping().get( UsersAndGroups.FIELD_LASTNAME.getKey() );
    String givennameSource = userImportConfigInfo.getUserFieldMapping().get( UsersAndGroups.FIELD_FIRSTNAME.getKey() );
    // A row is marked INVALID only if both names fail. One mapped and filled name is enough, and
    // unmapped names never fail, so with neither mapped the state is left unchanged.
    if( !checkColumnValueValid( surnameSource, data.getData( UsersAndGroups.FIELD_LASTNAME.getKey() ) )
        && !checkColumnValueValid( givennameSource, data.getData( UsersAndGroups.FIELD_FIRSTNAME.getKey() ) ) )
    {
      data.setState( ImportUserDataStates.INVALID );
    }
  }

  /**
   * check that the value has content if a source column is mapped
   *
   * @param sourceColumn the name of the mapped column in the database
   * @param value the value of the mapped column in the database
   * @return false if a source column is mapped but the value is not set or empty, otherwise true
   */
  private static boolean checkColumnValueValid( String sourceColumn, String value )
  {
    // An unmapped column passes whatever its value.
    if( hasContent( sourceColumn ) && !hasContent( value ) )
    {
      return false;
    }
    return true;
  }

  /**
   * Check if there is a valid String assigned to the value
   *
   * @param value the value to check
   * @return true if the value has content
   */
  public static boolean hasContent( String value )
  {
    // Whitespace-only counts as empty: "  " gives false.
    return value != null && value.trim().length() > 0;
  }
}
