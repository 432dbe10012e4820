/*
 * Converts a user-import configuration in place from legacy field mapping to schema version 2.
 * migrateIfNeeded does nothing beyond a null check for current configs. Otherwise it takes the
 * legacy entry list or, when that is empty, parses the raw selection string, and
 * migrateFromFieldMapping routes each entry either to a dedicated column setter or to the
 * user-field map. Leftover Username and SecondUsername keys are then moved out of the map, legacy
 * data is cleared and the version is stamped, so a second call returns early.
 */
package com.inet.helpdesk.config;

import com.inet.field.Field;
import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.usersandgroups.HDFieldLocator;
import com.inet.lib.util.StringFunctions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;

/**
 * One-time migration of legacy import field mapping into schema version 2.
 */
public final class UserImportConfigMigration
{
  public static final int CURRENT_SCHEMA_VERSION = 2;

  private UserImportConfigMigration()
  {
  }

  /**
   * If the config is older than {@link #CURRENT_SCHEMA_VERSION}, migrates legacy fields into {@link UserImportConfigInfo#getUserFieldMapping()} and clears deprecated lists.
   * If already current, only ensures that the field mapping is not null.
   *
   * @param info configuration
   */
  public static void migrateIfNeeded( @Nonnull UserImportConfigInfo info )
  {
    if( info.getUserImportSchemaVersion() >= CURRENT_SCHEMA_VERSION )
    {
      // The setter already turns null into an empty map, so this only guards a null field in an
      // already current config.
      if( info.getUserFieldMapping() == null )
      {
        info.setUserFieldMapping( new HashMap<>() );
      }
      return;
    }

    // The map passed to the setter is stored directly, so it is the same instance that
    // migrateFromFieldMapping fills, and the Username checks below see its entries.
    Map<String, String> target = info.getUserFieldMapping();
    if( target == null )
    {
      target = new HashMap<>();
      info.setUserFieldMapping( target );
    }

    @SuppressWarnings( "deprecation" )
    List<FieldMappingEntry> legacy = info.getFieldMapping();
    if( legacy != null && !legacy.isEmpty() )
    {
      migrateFromFieldMapping( info, legacy );
    }
    else if( !StringFunctions.isEmpty( info.legacySelektionListRaw() ) )
    {
      ArrayList<FieldMappingEntry> parsed = FieldMapping.createFieldList( info.legacySelektionListRaw() );
      migrateFromFieldMapping( info, parsed );
    }

    // Moves a column out of the map only when no username column is set yet. For example,
    // {"Username":"login"} with an empty username column sets it to "login" and leaves the map
    // without that key.
    if( StringFunctions.isEmpty( info.getUsernameColumn() ) && target.containsKey( "Username" ) )
    {
      info.setUsernameColumn( target.remove( "Username" ) );
    }
    if( StringFunctions.isEmpty( info.getAlternativeUsernameColumn() ) && target.containsKey( "SecondUsername" ) )
    {
      info.setAlternativeUsernameColumn( target.remove( "SecondUsername" ) );
    }

    info.setFieldMapping( null );
    info.setSelectionColumns( null );
    // The version is stamped last, so if parsing throws, the config stays at its old version.
    info.setUserImportSchemaVersion( CURRENT_SCHEMA_VERSION );
  }

  private static void migrateFromFieldMapping( @Nonnull UserImportConfigInfo info, @Nonnull List<FieldMappingEntry> legacy )
  {
    Map<String, String> target = info.getUserFieldMapping();
    for( FieldMappingEntry e : legacy )
    {
      if( e == null )
      {
        continue;
      }
      String def = e.getDefininitionColumn();
      String sel = e.getSelectedColumn();
      // Entries without a definition column or a selected column are skipped without logging.
      if( def == null || sel == null || sel.isEmpty() )
      {
        continue;
      }
      if( "Username".equals( def ) )
      {
        info.setUsernameColumn( sel );
        continue;
      }
      if( "SecondUsername".equals( def ) )
      {
        info.setAlternativeUsernameColumn( sel );
        continue;
      }
      // Only the first supervisor column is taken, and an already set supervisor column is never
      // overwritten.
      if( "Supervisor".equals( def ) )
      {
        if( StringFunctions.isEmpty( info.getSupervisorColumn() ) )
        {
          info.setSupervisorColumn( sel );
        }
        continue;
      }
      // Other definition columns are resolved to user fields by database key and stored under the
      // field's own key.
      Field<?> user = HDFieldLocator.getUserFieldForDBKey( def );
      if( user != null )
      {
        target.put( user.getKey(), sel );
      }
      else
      {
        // When no field is found, the entry is logged and not carried into the new mapping.
        HDLogger.error( "Cannot find a field for key "
            + def + " in User-Import " + info.getName() + ". This field will be dropped from the import!" );
      }
    }
  }
}
