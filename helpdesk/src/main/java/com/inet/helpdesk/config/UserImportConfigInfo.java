package com.inet.helpdesk.config;

import com.inet.annotations.JsonData;
import com.inet.helpdesk.core.model.dataimport.DataImportSchedule;
import com.inet.lib.util.StringFunctions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Config class for UserImport.
 * 
 *
 */

@JsonData
public class UserImportConfigInfo
{
  /**
   * Starts with a non-null schedule. setSchedule may still store null, which
   * isAutomatedImportMappingActive treats as not automated.
   */
  private DataImportSchedule schedule = new DataImportSchedule();

  private boolean alle;

  private boolean reaktivieren;

  private boolean loeschen;

  private boolean supporterLoeschen;

  private boolean useHideFromAddresslists = true;

  private boolean useUserSyntax;

  private String userSyntax;

  private boolean pictureImport;

  private String tabelle;

  private String defaultSnColumn = "";

  private String supervisorColumn = "";

  private String ldapAndSyntax = "";

  private String name;

  private String connectionName = "";

  private boolean ldap;

  private List<UserImportAdGroupMapping> adGroupResourceMappings = new ArrayList<>();

  private boolean removeAdGroupResources;

  private int userImportSchemaVersion;

  /**
   * The getter returns this live map. UserImportConfigMigration writes into the map it receives
   * from the getter, so this must not become a copy.
   */
  private Map<String, String> userFieldMapping = new HashMap<>();

  private String usernameColumn = "";

  private String alternativeUsernameColumn = "";

  /**
   * Legacy mapping sources are kept only so UserImportConfigMigration can read them. Migration
   * sets them back to null.
   */
  @Deprecated
  private transient List<FieldMappingEntry> fieldMapping;

  @Deprecated
  private transient String selectionColumns;

  private String uid;

  /**
   * @return the time option
   */
  public DataImportSchedule getSchedule()
  {
    return schedule;
  }

  /**
   * @param scheduleIn the time option to set
   */
  public void setSchedule( DataImportSchedule scheduleIn )
  {
    this.schedule = scheduleIn;
  }

  /**
   * @return the alle
   */
  public boolean isAlle()
  {
    return alle;
  }

  /**
   * @param alle the alle to set
   */
  public void setAlle( boolean alle )
  {
    this.alle = alle;
  }

  /**
   * @return the reaktivieren
   */
  public boolean isReaktivieren()
  {
    return reaktivieren;
  }

  /**
   * @param reaktivieren the reaktivieren to set
   */
  public void setReaktivieren( boolean reaktivieren )
  {
    this.reaktivieren = reaktivieren;
  }

  /**
   * @return the loeschen
   */
  public boolean isLoeschen()
  {
    return loeschen;
  }

  /**
   * @param loeschen the loeschen to set
   */
  public void setLoeschen( boolean loeschen )
  {
    this.loeschen = loeschen;
  }

  /**
   * @return the supporterLoeschen
   */
  public boolean isSupporterLoeschen()
  {
    return supporterLoeschen;
  }

  /**
   * @param supporterLoeschen the supporterLoeschen to set
   */
  public void setSupporterLoeschen( boolean supporterLoeschen )
  {
    this.supporterLoeschen = supporterLoeschen;
  }

  /**
   * @return the pictureImport
   */
  public boolean isPictureImport()
  {
    return pictureImport;
  }

  /**
   * @param pictureImport the pictureImport to set
   */
  public void setPictureImport( boolean pictureImport )
  {
    this.pictureImport = pictureImport;
  }

  /**
   * @return the useHideFromAddresslists
   */
  public boolean isUseHideFromAddresslists()
  {
    return useHideFromAddresslists;
  }

  /**
   * @param useHideFromAddresslists the useHideFromAddresslists to set
   */
  public void setUseHideFromAddresslists( boolean useHideFromAddresslists )
  {
    this.useHideFromAddresslists = useHideFromAddresslists;
  }

  /**
   * @return the useUserSyntax
   */
  public boolean isUseUserSyntax()
  {
    return useUserSyntax;
  }

  /**
   * @param useUserSyntax the useUserSyntax to set
   */
  public void setUseUserSyntax( boolean useUserSyntax )
  {
    this.useUserSyntax = useUserSyntax;
  }

  /**
   * @return the userSyntax
   */
  public String getUserSyntax()
  {
    return userSyntax;
  }

  /**
   * @param userSyntax the userSyntax to set
   */
  public void setUserSyntax( String userSyntax )
  {
    this.userSyntax = userSyntax;
  }

  /**
   * @return the tabelle
   */
  public String getTable()
  {
    return tabelle;
  }

  /**
   * @param table the tabelle to set
   */
  public void setTable( String table )
  {
    this.tabelle = table;
  }

  /**
   * @return raw legacy import mapping
   * @deprecated Use {@link #getUserFieldMapping()} / {@link #getUsernameColumn()}; kept for migration.
   */
  @Deprecated
  public String getSelektionList()
  {
    return selectionColumns;
  }

  /**
   * @param selektionList raw legacy import mapping (legacy migration only)
   * @deprecated Use {@link #setUserFieldMapping(Map)}; kept for migration.
   */
  @Deprecated
  public void setSelektionList( String selektionList )
  {
    this.selectionColumns = selektionList;
  }

  /**
   * @return Schema version for field mapping; values >= 2 use {@link #getUserFieldMapping()}.
   */
  public int getUserImportSchemaVersion()
  {
    return userImportSchemaVersion;
  }

  /**
   * @param userImportSchemaVersion the schema version
   */
  public void setUserImportSchemaVersion( int userImportSchemaVersion )
  {
    this.userImportSchemaVersion = userImportSchemaVersion;
  }

  /**
   * Maps target user field keys to the import table column name (generic fields only).
   *
   * @return mapping field key to column
   */
  public Map<String, String> getUserFieldMapping()
  {
    return userFieldMapping;
  }

  /**
   * @param userFieldMapping target user field key to column name
   */
  public void setUserFieldMapping( Map<String, String> userFieldMapping )
  {
    // null is replaced by an empty map, so a value set through here is never null. The given map
    // is stored as it is, not copied.
    this.userFieldMapping = userFieldMapping != null ? userFieldMapping : new HashMap<>();
  }

  /**
   * @return column used to resolve the username
   */
  public String getUsernameColumn()
  {
    return usernameColumn;
  }

  /**
   * @param usernameColumn username column
   */
  public void setUsernameColumn( String usernameColumn )
  {
    // null is stored as "", so an unset column and an empty column are treated the same.
    this.usernameColumn = usernameColumn != null ? usernameColumn : "";
  }

  /**
   * @return secondary username column
   */
  public String getAlternativeUsernameColumn()
  {
    return alternativeUsernameColumn;
  }

  /**
   * @param alternativeUsernameColumn second username column
   */
  public void setAlternativeUsernameColumn( String alternativeUsernameColumn )
  {
    this.alternativeUsernameColumn = alternativeUsernameColumn != null ? alternativeUsernameColumn : "";
  }

  /**
   * @return true if a non-manual schedule is set and any import column mapping (username, supervisor, or generic user fields) is defined
   */
  public boolean isAutomatedImportMappingActive()
  {
    // Any schedule other than MANUAL can count as automated, but only when at least one column is
    // mapped. defaultSnColumn, the AD group mappings and the LDAP flag are not considered.
    if( schedule == null || schedule.getMainOption().equals( DataImportSchedule.MainTimeOption.MANUAL ) )
    {
      return false;
    }
    if( !StringFunctions.isEmpty( usernameColumn ) )
    {
      return true;
    }
    if( !StringFunctions.isEmpty( supervisorColumn ) )
    {
      return true;
    }
    if( userFieldMapping != null )
    {
      // A mapping whose keys all point to empty column names does not count as active.
      for( String col : userFieldMapping.values() )
      {
        if( !StringFunctions.isEmpty( col ) )
        {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * @return the fieldMapping
   * @deprecated use {@link #getUserFieldMapping()}
   */
  @Deprecated
  public List<FieldMappingEntry> getFieldMapping()
  {
    return fieldMapping;
  }

  /**
   * @param fieldMapping the fieldMapping to set
   * @deprecated use {@link #setUserFieldMapping(Map)}
   */
  @Deprecated
  public void setFieldMapping( List<FieldMappingEntry> fieldMapping )
  {
    this.fieldMapping = fieldMapping;
  }

  /**
   * Raw legacy selection string, for import migration only.
   *
   * @return raw string, or {@code null}
   */
  @Deprecated
  String legacySelektionListRaw()
  {
    // Package-private access for the migration. Returns the same field as getSelektionList.
    return selectionColumns;
  }

  @Deprecated
  public void setSelectionColumns( String selectionColumns )
  {
    this.selectionColumns = selectionColumns;
  }

  /**
   * @return the defaultSnColumn
   */
  public String getDefaultSnColumn()
  {
    return defaultSnColumn;
  }

  /**
   * @param defaultSnColumn the defaultSnColumn to set
   */
  public void setDefaultSnColumn( String defaultSnColumn )
  {
    this.defaultSnColumn = defaultSnColumn;
  }

  /**
   * @return the supervisorColumn
   */
  public String getSupervisorColumn()
  {
    return supervisorColumn;
  }

  /**
   * @param supervisorColumn the supervisorColumn to set
   */
  public void setSupervisorColumn( String supervisorColumn )
  {
    this.supervisorColumn = supervisorColumn;
  }

  /**
   * @return the ldapAndSyntax
   */
  @Deprecated
  public String getLdapAndSyntax()
  {
    return ldapAndSyntax;
  }

  /**
   * @param ldapAndSyntax the ldapAndSyntax to set
   */
  @Deprecated
  public void setLdapAndSyntax( String ldapAndSyntax )
  {
    this.ldapAndSyntax = ldapAndSyntax;
  }

  /**
   * @return the name
   */
  public String getName()
  {
    return name;
  }

  /**
   * @param name the name to set
   */
  public void setName( String name )
  {
    this.name = name;
  }

  /**
   * @return the ldap
   */
  public boolean isLdap()
  {
    return ldap;
  }

  /**
   * @param ldap the ldap to set
   */
  public void setLdap( boolean ldap )
  {
    this.ldap = ldap;
  }

  /**
   * @return the adGroupResourceMappings
   */
  public List<UserImportAdGroupMapping> getAdGroupResourceMappings()
  {
    return adGroupResourceMappings;
  }

  /**
   * @param adGroupResourceMappings the adGroupResourceMappings to set
   */
  public void setAdGroupResourceMappings( List<UserImportAdGroupMapping> adGroupResourceMappings )
  {
    // The list is copied, so later changes to the caller's list do not affect this config. null
    // becomes an empty list.
    this.adGroupResourceMappings = adGroupResourceMappings == null ? new ArrayList<>()
                                                                   : new ArrayList<>( adGroupResourceMappings );
  }

  /**
   * @return the removeAdGroupResources
   */
  public boolean isRemoveAdGroupResources()
  {
    return removeAdGroupResources;
  }

  /**
   * @param removeAdGroupResources the removeAdGroupResources to set
   */
  public void setRemoveAdGroupResources( boolean removeAdGroupResources )
  {
    this.removeAdGroupResources = removeAdGroupResources;
  }

  /**
   * @return the connectionName
   */
  public String getConnectionName()
  {
    return connectionName;
  }

  /**
   * @param connectionName the connectionName to set
   */
  public void setConnectionName( String connectionName )
  {
    this.connectionName = connectionName;
  }

  /**
   * @param uid the uid to set
   */
  public void setUid( String uid )
  {
    this.uid = uid;
  }

  /**
   * @return uid the uid to get
   */
  public String getUid()
  {
    return uid;
  }

  /**
   * Converts a legacy schedule string into a DataImportSchedule, independent of this object's own
   * schedule field. timeOption must not be null. An empty string means manual.
   */
  public DataImportSchedule mapOldSchedule( String timeOption )
  {
    DataImportSchedule schedule = new DataImportSchedule();
    if( timeOption.length() == 0 )
    {
      schedule.setMainImportTimeOption( DataImportSchedule.MainTimeOption.MANUAL );
      return schedule;
    }
    // The first character is the main option and everything from index 2 on is the sub-value; the
    // character at index 1 is skipped. For example, "3x8" gives DAILY at hour 8. A non-empty
    // string shorter than two characters, or non-digits, throws.
    int option1 = Integer.parseInt( timeOption.substring( 0, 1 ) );
    int option2 = Integer.parseInt( timeOption.substring( 2 ) );
    switch( option1 )
    {
      case 1:
        schedule.setMainImportTimeOption( DataImportSchedule.MainTimeOption.HALFHOUR );
        break;
      case 2:
        schedule.setMainImportTimeOption( DataImportSchedule.MainTimeOption.HOURLY );
        break;
      case 3:
        schedule.setMainImportTimeOption( DataImportSchedule.MainTimeOption.DAILY );
        // For DAILY, option2 is used directly as the hour of day.
        schedule.setHourOfDay( option2 );
        break;
      case 4:
        schedule.setMainImportTimeOption( DataImportSchedule.MainTimeOption.WEEKLY );
        // Sub-values 1 to 6 map to Tuesday through Sunday. Every other value, including 0, falls
        // back to Monday.
        switch( option2 )
        {
          case 1:
            schedule.setSubImportTimeOption( DataImportSchedule.SubTimeOption.TUESDAY );
            break;
          case 2:
            schedule.setSubImportTimeOption( DataImportSchedule.SubTimeOption.WEDNESDAY );
            break;
          case 3:
            schedule.setSubImportTimeOption( DataImportSchedule.SubTimeOption.THURSDAY );
            break;
          case 4:
            schedule.setSubImportTimeOption( DataImportSchedule.SubTimeOption.FRIDAY );
            break;
          case 5:
            schedule.setSubImportTimeOption( DataImportSchedule.SubTimeOption.SATURDAY );
            break;
          case 6:
            schedule.setSubImportTimeOption( DataImportSchedule.SubTimeOption.SUNDAY );
            break;
          default:
            schedule.setSubImportTimeOption( DataImportSchedule.SubTimeOption.MONDAY );
            break;
        }
        // Weekly imports always run at hour 3; the legacy string carries no hour for them.
        schedule.setHourOfDay( 3 );
        break;
      // An unknown main option becomes MANUAL with no weekday.
      default:
        schedule.setMainImportTimeOption( DataImportSchedule.MainTimeOption.MANUAL );
        schedule.setSubImportTimeOption( null );
        schedule.setHourOfDay( 3 );
    }
    return schedule;
  }
}
