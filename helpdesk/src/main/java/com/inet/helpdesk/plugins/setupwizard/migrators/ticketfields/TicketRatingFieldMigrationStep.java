/*
 * Creates a custom ticket field with key ticketrating and rating type through
 * TicketFieldSettingsManager, with English and German labels. hasPendingTasks reports work while
 * this plugin has no last migrated version or one below 25.4.66. execute then attempts the
 * creation, and an IllegalArgumentException from addNewCustomField is only logged. The step works
 * with an empty configuration and asks for no server restart.
 */
package com.inet.helpdesk.plugins.setupwizard.migrators.ticketfields;

import com.inet.fieldsettings.api.model.FieldSettingsType;
import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.core.ticketfieldsettings.TicketFieldSettingsManager;
import com.inet.helpdesk.plugins.setupwizard.HelpDeskSetupWizardPlugin;
import com.inet.helpdesk.plugins.setupwizard.steps.SetupStepPriorities;
import com.inet.lib.json.Json;
import com.inet.setupwizard.api.EmptyStepConfig;
import com.inet.setupwizard.api.InfoMessageGetter;
import com.inet.setupwizard.api.SetupStep;
import com.inet.setupwizard.api.SetupStepPriority;
import com.inet.setupwizard.api.StepConfiguration;
import com.inet.setupwizard.api.StepConfigurationStorage;
import com.inet.setupwizard.api.StepExecutionException;
import com.inet.setupwizard.api.StepKey;
import com.inet.setupwizard.api.StepsRepository;
import com.inet.shared.utils.Version;

import java.util.HashMap;
import java.util.Map;

/**
 * Create rating field if not exists.
 */
public class TicketRatingFieldMigrationStep extends SetupStep<EmptyStepConfig>
{
  public static final StepKey STEP_KEY = new StepKey( "TicketRatingFieldCreationStep" );

  @Override
  public StepKey stepKey()
  {
    return STEP_KEY;
  }

  @Override
  public String getStepDisplayName()
  {
    return HelpDeskSetupWizardPlugin.MSG.getMsg( "TicketRatingFieldCreationStep.displayname" );
  }

  @Override
  public boolean hasPendingTasks()
  {
    // Without a last migrated version the step always runs. Example: 25.4.50 is pending, while
    // 25.4.66 or higher is not.
    if( getLastMigratedVersionOfThisPlugin() == null )
    {
      return true; // no version migrated yet
    }
    return !getLastMigratedVersionOfThisPlugin().isHigherOrEquals( new Version( "25.4.66" ) );
  }

  public boolean needsServerRestart( final EmptyStepConfig config )
  {
    return false;
  }

  @Override
  public SetupStepPriority getPriority()
  {
    return SetupStepPriorities.priority2901;
  }

  public InfoMessageGetter getDisplayInfoMessage( final EmptyStepConfig config )
  {
    return this::getStepDisplayName;
  }

  /**
   * Ignores its arguments and returns a fresh EmptyStepConfig; updateConfiguration delegates here.
   */
  public EmptyStepConfig createStepConfig( StepConfigurationStorage configuration,
                                           StepsRepository availableSteps, EmptyStepConfig prefilledConfig,
                                           StepKey initialClickedStepKey )
  {
    return new EmptyStepConfig();
  }

  @Override
  public void execute( EmptyStepConfig stepConfig, Map metaData ) throws StepExecutionException
  {
    Map<String, String> fieldProps = new HashMap<>();
    fieldProps.put( "type", FieldSettingsType.TYPE_RATING.toString() );
    // The label map is stored as a JSON string under fieldsettingsLabel, keyed by default, en and
    // de.
    fieldProps.put( "fieldsettingsLabel", new Json().toJson( Map.of( "default", "Rating", "en", "Rating", "de", "Bewertung" ) ));
    try
    {
      // A rejected creation is only logged and execute returns normally, so that case does not
      // fail the step.
      TicketFieldSettingsManager.getInstance().addNewCustomField( "ticketrating", fieldProps );
    }
    catch( IllegalArgumentException e )
    {
      // field exist
      HDLogger.error( e );
    }
  }

  @Override
  public EmptyStepConfig updateConfiguration( StepConfigurationStorage configuration,
                                                StepsRepository availableSteps, EmptyStepConfig prefilledConfig, StepKey stepKey )
  {
    return createStepConfig( configuration, availableSteps, prefilledConfig, stepKey );
  }

  @Override
  public InfoMessageGetter getExecutionInfoMessage( EmptyStepConfig configuration )
  {
    return getDisplayInfoMessage( configuration );
  }

  @Override
  public boolean doesRequireToRestartServerAfterExecution( EmptyStepConfig configuration )
  {
    // Always false, via needsServerRestart.
    return needsServerRestart( configuration );
  }

}
