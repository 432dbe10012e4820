/*
 * Setup step that installs the form actions and the sample forms, depending on which version this
 * plugin was last migrated from. With no previous version it creates a top-level "Beispiele"
 * folder restricted to the supporters group and imports five bundled forms, one of them into a
 * "public" subfolder. When the last migrated major version is 24, it only adds the rating sample,
 * creating the folder if needed. In both cases createFormActionIfMissing runs first, and the form
 * operations run inside privileged account scopes opened by the helper methods.
 */
package com.inet.helpdesk.plugins.forms.server.setup;

import com.inet.helpdesk.core.ticketmanager.fields.action.ActionManager;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionVO;
import com.inet.helpdesk.plugins.forms.client.handler.config.ImportForm;
import com.inet.helpdesk.plugins.forms.server.FormsServerPlugin;
import com.inet.helpdesk.plugins.forms.server.api.FormsManager;
import com.inet.helpdesk.plugins.forms.server.api.model.FormDir;
import com.inet.helpdesk.shared.model.Actions;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.id.GUID;
import com.inet.remote.gui.angular.usersorgroupsselection.UsersOrGroupsSelection;
import com.inet.setupwizard.api.AutoSetupStep;
import com.inet.setupwizard.api.EmptyStepConfig;
import com.inet.setupwizard.api.InfoMessageGetter;
import com.inet.setupwizard.api.SetupLogger;
import com.inet.setupwizard.api.SetupStepPriority;
import com.inet.setupwizard.api.StepExecutionException;
import com.inet.setupwizard.api.StepKey;
import com.inet.shared.utils.Version;
import com.inet.usersandgroups.api.ui.Type;
import com.inet.usersandgroups.api.user.UserAccountScope;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * This step installs the internal form actions and the sample forms.
 *
 */
public class SampleFormsStep extends AutoSetupStep
{

  /**
   * Resource path of the rating sample, shared by the fresh-install import and the major-24 path
   * so both import the same file.
   */
  private static final String SAMPLE_FORM_RATING = "/com/inet/helpdesk/plugins/forms/server/setup/Beispiel_Bewertung.form";

  @Override
  public StepKey stepKey()
  {
    return new StepKey( "FormularSamples" );
  }

  @Override
  public String getStepDisplayName()
  {
    return FormsServerPlugin.MSG.getMsg( "setup.samples.displayname" );
  }

  @Override
  public InfoMessageGetter getExecutionInfoMessage( EmptyStepConfig stepConfig )
  {
    return () -> getStepDisplayName();
  }

  @Override
  public boolean hasPendingTasks()
  {
    Version lastMigratedVersionOfThisPlugin = getLastMigratedVersionOfThisPlugin();
    // Example: null (no earlier migration) and any 24.x are pending; 23.x and 25.x are not.
    return lastMigratedVersionOfThisPlugin == null || lastMigratedVersionOfThisPlugin.getMajor() == 24;
  }

  @Override
  public void execute( EmptyStepConfig stepConfig, Map config ) throws StepExecutionException
  {
    // Read again here so the branches below match the cases that made hasPendingTasks report work.
    Version lastMigratedVersionOfThisPlugin = getLastMigratedVersionOfThisPlugin();

    // Runs in every case, before any sample forms are imported.
    createFormActionIfMissing();

    if( lastMigratedVersionOfThisPlugin == null )
    {
      createSampleFormular();
    }
    else if( lastMigratedVersionOfThisPlugin.getMajor() == 24 )
    {
      addKundenzufriedenheitFormIfExampleFolderExists();
    }
  }

  /**
   * The rating action is always written: it is added with defaults if missing, and otherwise
   * rewritten keeping only its display name and status id, with billing type, lump-sum type and
   * fixed charge reset to 0 and special flags 12. The apply-form action is only added when missing
   * and is never updated here. Any SQLException aborts the step as a StepExecutionException.
   */
  private void createFormActionIfMissing() throws StepExecutionException
  {
    ActionManager am = ActionManager.getInstance();
    ActionVO action = am.get(Actions.ACTION_APPLY_TICKET_RATING);
    if(action == null )
    {
      try
      {
        action = new ActionVO(Actions.ACTION_APPLY_TICKET_RATING, "Ticket bewerten", -100, true,
                              0, 0,
                              0, false, 12, true);
        am.add(action, false);
      }
      catch( SQLException e )
      {
        throw new StepExecutionException( e );
      }
    }
    else
    {
      // Unlike ensureAction in InitializeFormActionsStep, this update does not keep the existing
      // billing values; it overwrites them with 0.
      action = new ActionVO(Actions.ACTION_APPLY_TICKET_RATING, action.getDisplayValue(), action.getStatusID(), true,
                            0, 0,
                            0, false, 12, true);
      try
      {
        am.update(action);
      }
      catch( SQLException e )
      {
        throw new StepExecutionException( e );
      }
    }

    ActionVO formDataAction = am.get(Actions.ACTION_APPLY_FORM);
    if(formDataAction == null) {
      try
      {
        formDataAction = new ActionVO(Actions.ACTION_APPLY_FORM, "Formular ausführen", -100, true,
                                      0, 0,
                                      0, false, 12, true);
        am.add(formDataAction, false);
      }
      catch( SQLException e )
      {
        throw new StepExecutionException( e );
      }
    }
  }

  /**
   * Imports all five bundled sample forms, but only when no top-level folder named "Beispiele"
   * exists yet, so a second run does not duplicate them. Each import has its own try block, so an
   * IOException for one form is logged and the remaining imports still run.
   */
  private void createSampleFormular()
  {
    FormsManager fm = FormsManager.getInstance();
    ImportForm importForm = new ImportForm();
    try( UserAccountScope ignored = UserAccountScope.createPrivileged() )
    {
      String sampleDirName = "Beispiele";
      // Only the direct children of the root are checked; a "Beispiele" folder nested deeper does
      // not stop the import.
      if( fm.getFolderStructure().getChildren().stream().anyMatch( item -> item.getName().equals( sampleDirName ) ) )
      {
        SetupLogger.LOGGER.warn( "Skip sample-forms because already exists." );
        return;
      }
      // create the top-level-folder for samples, restricted to the supporters group
      GUID newSampleFolder = fm.createFolder( new FormDir( sampleDirName, fm.getRootFolderID(),
                                                                       List.of(
                                                                               new UsersOrGroupsSelection.SelectedMember( Type.group,
                                                                                                                          HDUsersAndGroups.GROUPID_SUPPORTERS ) ) ) );

      // This form alone goes into the "public" subfolder, created just before its import and
      // without its own member list; the other four go straight into the sample folder.
      URL resource = getClass().getResource( "/com/inet/helpdesk/plugins/forms/server/setup/Allgemeine Supportanfrage.form" );
      try(InputStream in = resource.openStream())
      {
        // create publicFolder below sample-folder
        GUID publicFolder = fm.createFolder( new FormDir( "public", newSampleFolder ) );
        importForm.importWidget( in, fm.getFolder( publicFolder ), new ArrayList<>(), false, true );
      }
      catch( IOException e )
      {
        // The failure is only logged; the method continues with the next sample.
        SetupLogger.LOGGER.error( "Cannot add sample form " );
        SetupLogger.LOGGER.error( e );
      }

      URL resource2 = getClass().getResource( "/com/inet/helpdesk/plugins/forms/server/setup/Ticketerstellung.form" );
      try(InputStream in = resource2.openStream())
      {
        importForm.importWidget( in, fm.getFolder( newSampleFolder ), new ArrayList<>(), false, true );
      }
      catch( IOException e )
      {
        SetupLogger.LOGGER.error( "Cannot add sample form " );
        SetupLogger.LOGGER.error( e );
      }

      URL resource3 = getClass().getResource( "/com/inet/helpdesk/plugins/forms/server/setup/Material bestellen.form" );
      try(InputStream in = resource3.openStream())
      {
        importForm.importWidget( in, fm.getFolder( newSampleFolder ), new ArrayList<>(), false, true );
      }
      catch( IOException e )
      {
        SetupLogger.LOGGER.error( "Cannot add sample form " );
        SetupLogger.LOGGER.error( e );
      }

      URL resource4 = getClass().getResource( "/com/inet/helpdesk/plugins/forms/server/setup/Neuen Benutzer anlegen.form" );
      try(InputStream in = resource4.openStream())
      {
        importForm.importWidget( in, fm.getFolder( newSampleFolder ), new ArrayList<>(), false, true );
      }
      catch( IOException e )
      {
        SetupLogger.LOGGER.error( "Cannot add sample form " );
        SetupLogger.LOGGER.error( e );
      }

      URL resource5 = getClass().getResource( SAMPLE_FORM_RATING );
      try(InputStream in = resource5.openStream())
      {
        importForm.importWidget( in, fm.getFolder( newSampleFolder ), new ArrayList<>(), false, true );
      }
      catch( IOException e )
      {
        SetupLogger.LOGGER.error( "Cannot add sample form " );
        SetupLogger.LOGGER.error( e );
      }
    }
  }

  /**
   * Finds the first top-level "Beispiele" folder, or creates it with the same supporters-group
   * restriction, and then imports only the rating sample. Unlike createSampleFormular it does not
   * skip when the folder already exists, because its purpose is to add this one form to an
   * existing sample set.
   */
  private void addKundenzufriedenheitFormIfExampleFolderExists()
  {
    FormsManager fm = FormsManager.getInstance();

    try( UserAccountScope ignored = UserAccountScope.createPrivileged() )
    {
      final String sampleDirName = "Beispiele";
      GUID sampleFolder = fm.getFolderStructure().getChildren().stream().filter( item -> item.getName().equals( sampleDirName ) )
                            .findFirst()
                            .map( item -> item.getFolderID() ).orElse( null );
      if( sampleFolder == null )
      {
        sampleFolder = fm.createFolder( new FormDir( sampleDirName, fm.getRootFolderID(),
                                                                  List.of( new UsersOrGroupsSelection.SelectedMember( Type.group,
                                                                                                                      HDUsersAndGroups.GROUPID_SUPPORTERS ) ) ) );
      }

      URL resource5 = getClass().getResource( SAMPLE_FORM_RATING );
      // A missing resource is logged and ends the method without importing, instead of failing
      // when the stream is opened.
      if( resource5 == null )
      {
        SetupLogger.LOGGER.error( "Cannot add Kundenzufriedenheit form since not found: " + SAMPLE_FORM_RATING );
        return;
      }
      try( InputStream in = resource5.openStream() )
      {
        new ImportForm().importWidget( in, fm.getFolder( sampleFolder ), new ArrayList<>(), false, true );
      }
      catch( IOException e )
      {
        // Import errors are logged and not rethrown, so the setup step still completes.
        SetupLogger.LOGGER.error( "Cannot add Kundenzufriedenheit form " );
        SetupLogger.LOGGER.error( e );
      }
    }
  }

  @Override
  public SetupStepPriority getPriority()
  {
    // Sits between the action step (5849) and the inquiry-text migration (5851) in numeric order.
    return new SetupStepPriority( 5850 );
  }
}
