/*
 * Converts the old triggerFiles configuration value, a JSON object that maps trigger names to file
 * paths, into a JSON list of name/content maps stored under the JavaScript triggers key. The old
 * files are read only when triggerFiles is non-empty and no existing trigger already has non-blank
 * content; otherwise the existing list is kept. Both paths then add an empty entry for each
 * TriggerType name not yet present, so the stored list always covers all six types.
 */
package com.inet.helpdesk.plugins.setupwizard.steps.initupdate;

import com.inet.config.Configuration;
import com.inet.config.ConfigurationManager;
import com.inet.helpdesk.config.HDConfigKeys;
import com.inet.lib.json.Json;
import com.inet.setupwizard.api.SetupLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

/**
 * Migrator for javascript triggers which read old trigger path mapping from config file and writes content of the old trigger file into
 * current config
 *
 */
public class TriggerFileMigrator
{

  @SuppressFBWarnings(value = "PATH_TRAVERSAL_IN", justification = "Files location is and must be user-defined.")
  public static void run()
  {
    Configuration current = ConfigurationManager.getInstance().getCurrent();
    String triggerFilesString = current.get( "triggerFiles" );

    ArrayList<Map<String, String>> javaScriptTriggers = (ArrayList<Map<String, String>>)HDConfigKeys.JAVASCRIPT_TRIGGERS.getCurrent();
    boolean migrationAlreadyCompleted =
      javaScriptTriggers != null && javaScriptTriggers.stream().anyMatch( map -> map.get( "content" ) != null && !map.get( "content" ).isBlank() );
    // check if migration was already completed
    if ( triggerFilesString != null && !triggerFilesString.isEmpty() && !migrationAlreadyCompleted )
    {
      HashMap<String, String> triggerPathJsonmap = (HashMap<String, String>)new Json().fromJson( triggerFilesString, HashMap.class );
      ArrayList<Map<String, String>> triggerVo = new ArrayList<>();
      for ( String key : triggerPathJsonmap.keySet() )
      {

        String filepath = triggerPathJsonmap.get( key );
        File file = new File( filepath );
        // Paths that do not exist are skipped without a log entry; that name later gets an empty
        // entry if it is a TriggerType.
        if ( file.exists() )
        {
          // The file is decoded with the platform default charset and copied into the builder one
          // char at a time.
          try (FileInputStream stream = new FileInputStream( file ); InputStreamReader reader = new InputStreamReader( stream, Charset.defaultCharset() );)
          {
            StringBuilder content = new StringBuilder();
            int i = -1;
            while ( ( i = reader.read() ) != -1 )
            {
              content.append( (char)i );
            }
            HashMap<String, String> trigger = new HashMap<>();
            trigger.put( "name", key );
            trigger.put( "content", content.toString() );
            triggerVo.add( trigger );
            SetupLogger.LOGGER.info( String.format( "Migrated trigger %s from file %s", key, filepath ) );
          }
          catch ( IOException e )
          {
            // A read failure is logged and that trigger is left out, and the loop moves on to the
            // next path.
            SetupLogger.LOGGER.warn( String.format( "Cannot read trigger file: %s. The error is: %s", filepath, e.getMessage() ) );
            SetupLogger.LOGGER.warn( e );
          }
        }
      }

      // Add empty triggers for types that weren't migrated
      for ( TriggerType t : TriggerType.values() )
      {
        // For example, triggerFiles {"MAIL_IN": "in.js"} with a readable in.js yields MAIL_IN with
        // its content plus five empty entries, and the log reports 6 triggers; names that are not
        // TriggerType values are kept as well.
        boolean migratedAlready = triggerVo.stream().anyMatch( map -> t.name().equals( map.get( "name" ) ) );
        if ( !migratedAlready )
        {
          triggerVo.add( new HashMap<String, String>()
          {
            {
              put( "name", t.name() );
              put( "content", "" );
            }
          } );
        }
      }

      String jsonOb = new Json().toJson( triggerVo );

      current.put( HDConfigKeys.JAVASCRIPT_TRIGGERS.getKey(), jsonOb );
      SetupLogger.LOGGER.info( String.format( "Successfully migrated %d triggers to new format", triggerVo.size() ) );
    }
    else
    {
      if ( javaScriptTriggers == null )
      {
        // With no stored list, the padding below produces six empty entries.
        javaScriptTriggers = new ArrayList<>();
      }
      for ( TriggerType t : TriggerType.values() )
      {
        // Missing types are appended to the list read from the configuration, and the whole list
        // is then written back.
        boolean migratedAlready = javaScriptTriggers.stream().anyMatch( map -> t.name().equals( map.get( "name" ) ) );
        if ( !migratedAlready )
        {
          javaScriptTriggers.add( new HashMap<String, String>()
          {
            {
              put( "name", t.name() );
              put( "content", "" );
            }
          } );
        }
      }
      String jsonOb = new Json().toJson( javaScriptTriggers );

      current.put( HDConfigKeys.JAVASCRIPT_TRIGGERS.getKey(), jsonOb );
    }

  }

  /**
   * Only the names are used: they are the trigger names that must each have an entry in the stored
   * list.
   */
  private enum TriggerType
  {
    MAIL_NEW_IN, MAIL_IN, MAIL_OUT, STATUS_CHANGE, ITIL_CHANGE, NEW_USER_TICKET
  }
}
