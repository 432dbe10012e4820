/*
 * A setup step that does no migration work itself but posts an informational HTML message listing
 * the changes made in 24.4, plus a link to the release notes. It always reports pending tasks,
 * declares 24.4 as its migration version and runs at priority 9007, next to the ad hoc template
 * step at 9008. The message text comes from the plugin's message bundle, while the list markup and
 * the link are fixed in code.
 */
package com.inet.helpdesk.plugins.setupwizard.steps;

import com.inet.helpdesk.plugins.setupwizard.HelpDeskSetupWizardPlugin;
import com.inet.setupwizard.api.AutoSetupStep;
import com.inet.setupwizard.api.EmptyStepConfig;
import com.inet.setupwizard.api.InfoMessageGetter;
import com.inet.setupwizard.api.SetupStepPriority;
import com.inet.setupwizard.api.StepExecutionException;
import com.inet.setupwizard.api.StepExecutionWarnings;
import com.inet.setupwizard.api.StepKey;
import com.inet.shared.utils.Version;

import java.util.Map;

import javax.annotation.Nullable;

/**
 * Step to inform about changes in 24.4
 */
public class Update244Step extends AutoSetupStep
{
  /**
   * The {@link StepKey} of this step.
   */
  public static final StepKey update244Key = new StepKey( "update244" );


  @Override
  public StepKey stepKey()
  {
    return update244Key;
  }

  @Override
  public String getStepDisplayName()
  {
    return HelpDeskSetupWizardPlugin.MSG.getMsg( "update244" );
  }

  @Override
  public boolean hasPendingTasks()
  {
    // Returns true unconditionally, so this method never filters the step out.
    return true;
  }


  @Override
  public @Nullable Version getMigrationVersion()
  {
    // A new Version object is created on each call.
    return new Version( "24.4" );
  }

  @Override
  public void execute( EmptyStepConfig stepConfig, Map<String, String> allExecutedSteps ) throws StepExecutionException
  {
    // The HTML is built inside the supplier, so the message lookups happen only when the supplier
    // is called and not during execute.
    StepExecutionWarnings.get().info( () -> {
      StringBuilder builder = new StringBuilder();
      builder.append( HelpDeskSetupWizardPlugin.MSG.getMsg( "update244.message" ) );
      builder.append( "<ul>" );
      builder.append( "<li>" ).append( HelpDeskSetupWizardPlugin.MSG.getMsg( "update244.ticketfields" ) ).append( "</li>" );
      builder.append( "<li>" ).append( HelpDeskSetupWizardPlugin.MSG.getMsg( "update244.usergroups" ) ).append( "</li>" );
      builder.append( "<li>" ).append( HelpDeskSetupWizardPlugin.MSG.getMsg( "update244.itillinks" ) ).append( "</li>" );
      builder.append( "<li>" ).append( HelpDeskSetupWizardPlugin.MSG.getMsg( "update244.stopwatch" ) ).append( "</li>" );
      builder.append( "<li>" ).append( HelpDeskSetupWizardPlugin.MSG.getMsg( "update244.swing" ) ).append( "</li>" );
      builder.append( "<li>" ).append( HelpDeskSetupWizardPlugin.MSG.getMsg( "update244.mobile" ) ).append( "</li>" );
      builder.append( "</ul>" );
      builder.append( "<p>" );
      // The link target is a relative help path, and its visible text "Release Notes" is fixed
      // English, not taken from the message bundle.
      builder.append( HelpDeskSetupWizardPlugin.MSG.getMsg( "update244.link" ) ).append("<a target=\"blank\" href=\"../help/current-changes/p/versionsinformationen\">Release Notes</a>");
      return builder.toString();
    } );
  }

  @Override
  public SetupStepPriority getPriority()
  {
    return SetupStepPriorities.priority9007;
  }

  @Override
  public InfoMessageGetter getExecutionInfoMessage( EmptyStepConfig config )
  {
    // The execution message reuses the display name, so both show the same localized text.
    return () -> getStepDisplayName();
  }
}
