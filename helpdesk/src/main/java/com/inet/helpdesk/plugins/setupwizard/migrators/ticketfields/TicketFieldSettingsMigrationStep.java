/*
 * Migrates legacy per-field ticket settings from the database into the ticket field settings
 * manager, then drops the tables that held the legacy translations. execute opens one connection
 * and reads the default priority from tblOptionen. It then walks tblSettings: each recognized
 * SetID maps to a ticket field, the Selektion and Pflichtfeld codes are normalized, labels come
 * from loadTranslations and static options from applyStaticOptions, and the merged map is written
 * back with updateSetting. The configured end user visible field list drives visibility, a second
 * pass over fields without a legacy row, and a renumbering of sort priorities.
 */
package com.inet.helpdesk.plugins.setupwizard.migrators.ticketfields;

import com.inet.config.ConfigurationManager;
import com.inet.config.structure.model.LocalizedKey;
import com.inet.field.Field;
import com.inet.fieldsettings.api.model.FieldSettingsType;
import com.inet.fieldsettings.api.model.GenericFieldSetting;
import com.inet.helpdesk.config.HDConfigKeys;
import com.inet.helpdesk.core.ticketfieldsettings.TicketFieldSettings;
import com.inet.helpdesk.core.ticketfieldsettings.TicketFieldSettingsManager;
import com.inet.helpdesk.core.ticketmanager.fields.MandatoryFieldVO;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.core.ticketmanager.model.tickets.TicketField;
import com.inet.helpdesk.core.ticketmanager.ui.model.TicketFieldDefinition;
import com.inet.helpdesk.plugins.setupwizard.HelpDeskSetupWizardPlugin;
import com.inet.helpdesk.plugins.setupwizard.steps.SetupStepPriorities;
import com.inet.helpdesk.plugins.setupwizard.steps.database.DatabaseConnectionFactory;
import com.inet.helpdesk.plugins.setupwizard.steps.database.HdDatabaseCheck;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.lib.json.Json;
import com.inet.lib.util.StringFunctions;
import com.inet.setupwizard.api.AutoSetupStep;
import com.inet.setupwizard.api.EmptyStepConfig;
import com.inet.setupwizard.api.InfoMessageGetter;
import com.inet.setupwizard.api.SetupStepPriority;
import com.inet.setupwizard.api.StepExecutionException;
import com.inet.setupwizard.api.StepKey;
import com.inet.shared.utils.Version;
import com.inet.usersandgroups.api.user.UserAccountScope;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

/**
 * Migrate settings.
 */
public class TicketFieldSettingsMigrationStep extends AutoSetupStep
{
  public static final StepKey STEP_KEY                          = new StepKey("TicketFieldSettingsStep");
  /**
   * Supplies the connection used for all reads and drops, and is also handed to HdDatabaseCheck
   * for the table existence checks.
   */
  private DatabaseConnectionFactory connectionFactory;

  public TicketFieldSettingsMigrationStep( DatabaseConnectionFactory connectionFactory )
  {
    this.connectionFactory = connectionFactory;
  }

  @Override
  public StepKey stepKey()
  {
    return STEP_KEY;
  }

  @Override
  public String getStepDisplayName()
  {
    return HelpDeskSetupWizardPlugin.MSG.getMsg("TicketFieldMigration.displayname");
  }

  @Override
  public boolean hasPendingTasks()
  {
    return true;
  }

  @Override
  public @Nullable Version getMigrationVersion()
  {
    return new Version( "24.4.53" );
  }

  @Override
  public void execute( EmptyStepConfig stepConfig, Map<String, String> metaData ) throws StepExecutionException
  {
    // Stays 0 when tblOptionen has no row; it becomes the default value of the priority field.
    int defaultPrio = 0;
    try( Connection connection = connectionFactory.getConnectionFromCurrentConfiguration() )
    {
      try (UserAccountScope scope = UserAccountScope.createPrivileged())
      {
        // load default data
        try (Statement st = connection.createStatement();
            ResultSet rst = st.executeQuery( "SELECT PriID, PrioSelection FROM tblOptionen" );)
        {
          // Only the first row of tblOptionen is read; without a row DEFAULT_PRIO_SELECTION is not
          // written at all.
          if(rst.next())
          {
            defaultPrio = rst.getInt( "PriID");
            int recalcPrio = rst.getInt( "PrioSelection");
            ConfigurationManager.getInstance().getCurrent().put( HDConfigKeys.DEFAULT_PRIO_SELECTION, String.valueOf( recalcPrio ) );
          }
        }

        // A non-numeric stored value throws NumberFormatException here, which the outer catch
        // turns into a StepExecutionException.
        Integer defaultITILId = Integer.valueOf(ConfigurationManager.getInstance().getCurrent().get( "default.ticket.itilid", "0" ));

        //        Selektion    Beschreibung
        //        0            Feld kann vom User_ nicht editiert werden (Wenn kein Wert gesetzt, wir der Meldung der Standardwert mit gegeben).
        //        1            Feld kann vom User_ direkt bei der Meldung ausgewählt werden.
        //        2            Feld muss vom User_ direkt bei der Meldung ausgewählt werden.
//        Pflichtfeld    Beschreibung
//        0              Feld darf NICHT leer bleiben, und wird vom Dispatcher bzw. Supporter bei der Annahme der Meldung abgefragt.
//        1              Feld darf NICHT leer bleiben, und muss vom Dispatcher ausgefüllt bzw. bestätigt werden.
//        2              Feld muss vom Supporter ausgefüllt bzw. bestätigt werden.
//        3              Feld muss vom Dispatcher und vom Supporter ausgefüllt bzw. bestätigt werden
        List<String> visibleTicketFields = new Json().fromJson( ConfigurationManager.getInstance().getCurrent().get( "client.enduser.visibleticketfields", "[]" ), List.class );
        // Working copy: each field handled from tblSettings is removed from it, so what remains
        // afterwards are visible fields that had no legacy row. visibleTicketFields itself keeps
        // the full original order for the sort renumbering.
        List<String> remainingEnduserFields = new ArrayList<>( visibleTicketFields );

        TicketFieldSettingsManager ticketFieldSettingsManager = TicketFieldSettingsManager.getInstance();
        // settings for the fields itself
        try (Statement st = connection.createStatement();
            ResultSet rst = st.executeQuery( "SELECT * from tblSettings" );)
        {
          while (rst.next())
          {
            TicketField field;
            // Only the listed SetID values are migrated; any other row is skipped by the continue
            // in the default branch.
            switch( rst.getInt( "SetID" ) )
            {
              case 13:
                field = Tickets.FIELD_IDENTIFIER; // Use identifier
                break;
              case 14:
                field = Tickets.FIELD_PRIORITY_ID; // Use priority ID
                break;
              case 15:
                field = Tickets.FIELD_CATEGORY_ID;  // Use category
                break;
              case 17:
                field = Tickets.getFieldByKey( "custom1" ); // freitext
                break;
              case 18:
                field = Tickets.getFieldByKey( "custom2" ); // freitext
                break;
              case 19:
                field = Tickets.getFieldByKey( "custom3" ); // freitext
                break;
              case 20:
                field = Tickets.getFieldByKey( "custom4" ); // freitext
                break;
              case 21:
                field = Tickets.getFieldByKey( "custom5" ); // freitext
                break;
              case 25:
                field = Tickets.FIELD_CLASSIFICATION_ID; // Use classification
                break;
              case 26:
                field = Tickets.getFieldByKey( "custom6" ); // freitext
                break;
              case 27:
                field = Tickets.getFieldByKey( "custom7" ); // freitext
                break;
              case 29:
                field = Tickets.FIELD_ITIL_ID; // use ITIL
                break;
              case 51:
                field = Tickets.FIELD_TARGET_TIME; // Use duetime
                break;
              default:
                continue;
            }

            int endusereditable = rst.getInt( "Selektion" );
            int dispatchermandatory = rst.getInt( "Pflichtfeld" );
            String staticOptions = rst.getString( "Beschreibung" );
            // Read for every row while the translation tables still exist; they are dropped only
            // at the end of execute.
            Map<String, String> translations = loadTranslations( field, connection );

            // For the identifier, Selektion holds which user field supplies the default rather
            // than an editability code. Values 1 to 4 pick a key and anything else stores null.
            // The code is then forced to 0, so the field ends up HIDDEN for end users.
            if( field == Tickets.FIELD_IDENTIFIER )
            {
              String key;
              switch( endusereditable )
              {
                case 1:
                  key = HDUsersAndGroups.FIELD_COMPUTER_NAME.getKey();
                  break;
                case 2:
                  key = HDUsersAndGroups.FIELD_COST_CENTRE.getKey();
                  break;
                case 3:
                  key = "department";
                  break;
                case 4:
                  key = "custom1";
                  break;
                default:
                  key = null;
                  break;
              }
              ConfigurationManager.getInstance().getCurrent().put( HDConfigKeys.DEFAULT_IDENTIFIER_SELECTION, key );
              endusereditable = 0;
            }
            else if( field == Tickets.FIELD_CATEGORY_ID )
            {
              // Remaps the category code: 0 becomes 1, 1 becomes 2 and 2 becomes 0; any other
              // value passes through unchanged.
              switch( endusereditable )
              {
                case 0:
                  endusereditable = 1;
                  break;
                case 1:
                  endusereditable = 2;
                  break;
                case 2:
                  endusereditable = 0;
                  break;
              }
            }
            else if( field == Tickets.FIELD_PRIORITY_ID )
            {
              // Swaps 0 and 1 for the priority; 2 and other values pass through, so 2 still ends
              // up REQUIRED below.
              switch( endusereditable )
              {
                case 0:
                  endusereditable = 1;
                  break;
                case 1:
                  endusereditable = 0;
                  break;
              }
            }
            GenericFieldSetting fieldSettings = ticketFieldSettingsManager.getSetting( field.getKey() );
            if(fieldSettings == null)
            {
              // The message lists the keys of all known settings. The outer catch wraps the
              // exception, so rows processed earlier keep their updates while later rows are not
              // migrated.
              throw new IllegalStateException("Cannot find setting for " + field.getKey() + ". we have: " + ticketFieldSettingsManager.getSettings().stream().map( s -> s.getKey() ).collect( Collectors.joining( "," ) ));
            }
            @SuppressWarnings("unchecked")
            Map<String, String> settingsMap = fieldSettings.toMap( ticketFieldSettingsManager );

            // May turn an open field into a select field; the keys put afterwards do not touch
            // type or selectstaticoptions.
            applyStaticOptions( field, settingsMap, staticOptions );

            Map<String, String> labels = new HashMap<>();
            // The German label is set only when a de translation exists; the default label falls
            // back to the field's English label when en is missing or empty.
            if( translations.get( "de" ) != null )
            {
              labels.put( "de", escapeBraces(translations.get( "de" )) );
            }
            labels.put( "default", StringFunctions.isEmpty( translations.get( "en" ) ) ? field.getLabel( Locale.ENGLISH ) : escapeBraces(translations.get( "en" )) );
            settingsMap.put( "fieldsettingsLabel", new Json().toJson( labels ) );

            // The full Beschreibung text is kept as the description, including lines that
            // applyStaticOptions turned into options.
            settingsMap.put( "description", new Json().toJson( Collections.singletonMap( "default", staticOptions ) ) );

            // Code 1 maps to VISIBLE, 2 to REQUIRED and every other value to HIDDEN.
            settingsMap.put( "ticketFieldEnduserEditable", (endusereditable == 1 ? MandatoryFieldVO.MandatoryType.VISIBLE : endusereditable == 2 ? MandatoryFieldVO.MandatoryType.REQUIRED : MandatoryFieldVO.MandatoryType.HIDDEN).name() );
            // remove returns whether the key was present, so this lookup also marks the field as
            // handled; a second row for the same field then finds the key gone and gets SUPPORTER.
            settingsMap.put( "ticketFieldVisibility", remainingEnduserFields.remove(field.getKey()) ? TicketFieldDefinition.FIELD_VISIBILITY.ENDUSER.name() : TicketFieldDefinition.FIELD_VISIBILITY.SUPPORTER.name() );
            // -- mandatory for supporter + dispatcher
            settingsMap.put( "ticketFieldMandatoryDispatcher", (dispatchermandatory & 0x1) > 0 ? "true" : "false" );
            settingsMap.put( "ticketFieldMandatorySupporter", (dispatchermandatory & 0x2) > 0 ? "true" : "false" );
            // Priority and ITIL also get the must-be-changed flags, taken from the same two bits
            // as the mandatory flags.
            if( field == Tickets.FIELD_PRIORITY_ID || field == Tickets.FIELD_ITIL_ID )
            {
              settingsMap.put( "ticketFieldMandatoryDispatcherDefaultMustbeChanged", (dispatchermandatory & 0x1) > 0 ? "true" : "false" );
              settingsMap.put( "ticketFieldMandatorySupporterDefaultMustbeChanged", (dispatchermandatory & 0x2) > 0 ? "true" : "false" );
            }
            if( field == Tickets.FIELD_PRIORITY_ID )
            {
              // Example: PriID 3 read from tblOptionen becomes a LocalizedKey with key "3".
              settingsMap.put( "fieldsettingsDefaultValueSelect", new Json().toJson( new LocalizedKey( String.valueOf( defaultPrio ), "unused2" ) ) );
            }
            if( field == Tickets.FIELD_ITIL_ID )
            {
              // Uses the value of default.ticket.itilid, or 0 when that key is absent.
              settingsMap.put( "fieldsettingsDefaultValueSelect", new Json().toJson( new LocalizedKey( String.valueOf( defaultITILId ), "unused2" ) ) );
            }

            ticketFieldSettingsManager.updateSetting( field.getKey(), settingsMap );
          }
        }
        // remaining end user visible fields without a legacy setting
        for( String key: remainingEnduserFields )
        {
          GenericFieldSetting fieldSettings = ticketFieldSettingsManager.getSetting( key  );
          if( fieldSettings != null )
          {
            @SuppressWarnings("unchecked")
            Map<String, String> settingsMap = fieldSettings.toMap( ticketFieldSettingsManager );
            settingsMap.put( "ticketFieldVisibility", TicketFieldDefinition.FIELD_VISIBILITY.ENDUSER.name() );
            ticketFieldSettingsManager.updateSetting( key, settingsMap );
          }
        }

        // change sort priority of visible fields
        if( visibleTicketFields.size() > 1 )
        {
          List<GenericFieldSetting> settings = ticketFieldSettingsManager.getSettings();
          int nextPrio = settings.get( settings.size()-1 ).getSortPriority() + 1;
          for( String key: visibleTicketFields )
          {
            GenericFieldSetting fieldSettings = ticketFieldSettingsManager.getSetting( key );
            if( fieldSettings != null )
            {
              @SuppressWarnings("unchecked")
              Map<String, String> settingsMap = fieldSettings.toMap( ticketFieldSettingsManager );
              settingsMap.put( "sortPrio", String.valueOf( nextPrio++ ) );
              ticketFieldSettingsManager.updateSetting( key, settingsMap );
            }
          }
        }

        // Dropped only after every read, since loadTranslations queries tblTranslationTexts and
        // tblTranslations; each drop depends on its own existence check.
        try (Statement statement = connection.createStatement())
        {
          if (HdDatabaseCheck.tableExists(connectionFactory, "tblTicketViews"))
          {
            statement.executeUpdate( "DROP TABLE tblTicketViews" );
          }
          if (HdDatabaseCheck.tableExists(connectionFactory, "tblTranslationTexts"))
          {
            statement.executeUpdate( "DROP TABLE tblTranslationTexts" );
          }
          if (HdDatabaseCheck.tableExists(connectionFactory, "tblTranslations"))
          {
            statement.executeUpdate( "DROP TABLE tblTranslations" );
          }
        }
      }
    }
    catch( Exception e )
    {
      throw new StepExecutionException( e );
    }
  }

  /**
   * Converts only open fields, as judged by TicketFieldSettings.isOpenFieldKey, with non-null
   * text. The text is split on newlines and only lines starting with * or # are kept. The rest of
   * each kept line is trimmed and paired with selectOnlyForSupporter for * or
   * selectForSupporterAndEnduser for #. Example: lines *High, #Low and note give [[High,
   * selectOnlyForSupporter], [Low, selectForSupporterAndEnduser]], and the type becomes select. If
   * no line qualifies, the map is left unchanged.
   */
  private void applyStaticOptions( TicketField<?> field, Map<String, String> settingsMap, String staticOptions )
  {
    if( TicketFieldSettings.isOpenFieldKey(field.getKey()) && staticOptions != null )
    {
      List<List<String>> options = new ArrayList<>();
      Predicate<String> lineAllowed = option -> option.startsWith( "*" ) || option.startsWith( "#" );
      Arrays.stream( staticOptions.split( "\\n" ) )
          .filter( lineAllowed )
          .forEach( option -> {
            List<String> asList;
            if(option.startsWith( "*" ))
            {
              asList = List.of( option.substring( 1 ).trim(), "selectOnlyForSupporter" );
            }
            else
            {
              asList = List.of( option.substring( 1 ).trim(), "selectForSupporterAndEnduser" );
            }
            options.add( asList );
          }  );

      if(!options.isEmpty())
      {
        settingsMap.put( "selectstaticoptions", new Json().toJson( options ) );
        settingsMap.put( "type", FieldSettingsType.TYPE_SELECT.toString() );
      }
    }
  }

  /**
   * Wraps each brace in single quotes, so a{0}b becomes a'{'0'}'b; text without braces is returned
   * as is.
   */
  private String escapeBraces( String value )
  {
    if(value.contains( "{" ) || value.contains( "}" ) )
    {
      return value.replace( "{", "'{'" ).replace( "}", "'}'" );
    }
    return value;
  }

  /**
   * Looks up the TranslationID for plugin helpdesk and the field's TF_ key, then maps each
   * LanguageID to its Text. With no rows the map is empty, and a repeated LanguageID keeps the
   * last text read.
   */
  private static Map<String, String> loadTranslations( TicketField<?> field, Connection connection )
      throws SQLException
  {
    String originalQueryTranslation = "SELECT LanguageID,Text FROM tblTranslationTexts WHERE TranslationID = (SELECT TranslationID FROM tblTranslations WHERE PluginID = ? AND TextKey = ?)";
    Map<String, String> translations = new HashMap<>();
    try (PreparedStatement statement = connection.prepareStatement( originalQueryTranslation ))
    {
      statement.setString( 1, "helpdesk" );
      statement.setString( 2, getTranslationKey(field) );
      try (ResultSet rst = statement.executeQuery())
      {
        while( rst.next() )
        {
          translations.put( rst.getString( 1 ), rst.getString( 2 ) );
        }
      }
      return translations;
    }
  }

  /**
   * Custom fields are matched by key and the others by identity. For example, the priority field
   * gives TF_priority and the identifier gives TF_specialfield. Any field not listed gives null.
   */
  private static String getTranslationKey( Field<?> field )
  {
    String TF_ = "TF_";
    if( field == Tickets.FIELD_PRIORITY_ID )
    {
      return TF_ + "priority";
    }
    if( field == Tickets.FIELD_CATEGORY_ID )
    {
      return TF_ + "category";
    }
    if( field.getKey().equals( "custom1" ) )
    {
      return TF_ + "custom1";
    }
    if( field.getKey().equals( "custom2" ) )
    {
      return TF_ + "custom2";
    }
    if( field.getKey().equals( "custom3" ) )
    {
      return TF_ + "custom3";
    }
    if( field.getKey().equals( "custom4" ) )
    {
      return TF_ + "custom4";
    }
    if( field.getKey().equals( "custom5" ) )
    {
      return TF_ + "custom5";
    }
    if( field.getKey().equals( "custom6" ) )
    {
      return TF_ + "custom6";
    }
    if( field.getKey().equals( "custom7" ) )
    {
      return TF_ + "custom7";
    }
    if( field == Tickets.FIELD_ITIL_ID )
    {
      return TF_ + "itil";
    }
    if( field == Tickets.FIELD_CLASSIFICATION_ID )
    {
      return TF_ + "classification";
    }
    if( field == Tickets.FIELD_TARGET_TIME )
    {
      return TF_ + "duetime";
    }
    if( field == Tickets.FIELD_IDENTIFIER )
    {
      return TF_ + "specialfield";
    }
    return null;
  }

  @Override
  public SetupStepPriority getPriority()
  {
    return SetupStepPriorities.priority4511;
  }

  /**
   * Builds a getter that resolves the display name text each time it is called.
   */
  public InfoMessageGetter getDisplayInfoMessage( final EmptyStepConfig config )
  {
    return () -> HelpDeskSetupWizardPlugin.MSG.getMsg("TicketFieldMigration.displayname");
  }

  @Override
  public InfoMessageGetter getExecutionInfoMessage( EmptyStepConfig configuration )
  {
    return getDisplayInfoMessage(configuration);
  }

}
