/*
 * Installs the bundled sample forms during setup. On a fresh install, when no previous plugin
 * version was migrated, it creates a top-level "Beispiele" folder with a "public" subfolder and
 * imports five form files from the classpath. When migrating from major version 24, it only adds
 * the rating form and creates the folder if needed. hasPendingTasks and execute read the same last
 * migrated version, so the step acts in these two cases and does nothing otherwise.
 */
package com.inet.helpdesk.plugins.forms.server.setup;

import com.inet.helpdesk.plugins.forms.client.handler.config.ImportForm;
import com.inet.helpdesk.plugins.forms.server.FormsServerPlugin;
import com.inet.helpdesk.plugins.forms.server.api.FormsManager;
import com.inet.helpdesk.plugins.forms.server.api.model.FormDir;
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
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Set up sample forms
 */
public class SampleFormsStep extends AutoSetupStep
{

  /**
   * Used by both setup paths: it is the fifth sample imported on a fresh install and the only form
   * imported when migrating from version 24.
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
    return this::getStepDisplayName;
  }

  @Override
  public boolean hasPendingTasks()
  {
    Version lastMigratedVersionOfThisPlugin = getLastMigratedVersionOfThisPlugin();
    // For example, a last migrated version of 24.x reports pending work while 23.x or 25.x does
    // not; null means the plugin was never migrated before.
    return lastMigratedVersionOfThisPlugin == null || lastMigratedVersionOfThisPlugin.getMajor() == 24;
  }

  @Override
  public void execute( EmptyStepConfig stepConfig, Map metaData ) throws StepExecutionException
  {
    Version lastMigratedVersionOfThisPlugin = getLastMigratedVersionOfThisPlugin();
    if( lastMigratedVersionOfThisPlugin == null )
    {
      createSampleFormular();
    }
    else if( lastMigratedVersionOfThisPlugin.getMajor() == 24 )
    {
      addKundenzufriedenheitFormIfExampleFolderExists();
    }
  }

  private void createSampleFormular()
  {
    FormsManager manager = FormsManager.getInstance();
    ImportForm importForm = new ImportForm();
    try( UserAccountScope scope = UserAccountScope.createPrivileged() )
    {

      String sampleDirName = "Beispiele";
      // Only direct children of the folder structure are compared, by exact name. If any is
      // already called Beispiele, nothing is created or imported, so a repeated fresh-install run
      // does not duplicate the samples.
      if( manager.getFolderStructure().getChildren().stream()
                 .anyMatch( dir -> dir.getName().equals( sampleDirName ) ) )
      {
        SetupLogger.LOGGER.warn( "Skip sample-forms because already exists." );
        return;
      }
      // The new folder sits under the root and gets a member list holding only the supporters
      // group. The public subfolder created later passes no such list.
      GUID sampleFolder;

      //create subfolder
      sampleFolder = manager.createFolder( new FormDir( sampleDirName, manager.getRootFolderID(),
                                                        List.of( new UsersOrGroupsSelection.SelectedMember( Type.group, HDUsersAndGroups.GROUPID_SUPPORTERS ) ) ) );

      URL supportResource = getClass().getResource( "/com/inet/helpdesk/plugins/forms/server/setup/Allgemeine Supportanfrage.form" );
      // Each import has its own try block, so an IOException while reading one form file is logged
      // and the remaining forms are still imported.
      try(InputStream in = supportResource.openStream())
      {
        // Only the general support request form goes into the public subfolder; the other four are
        // imported straight into Beispiele.
        GUID folder = manager.createFolder( new FormDir( "public", sampleFolder ) );
        importForm.importWidget( in, manager.getFolder( folder ), new ArrayList<>(), false, true );
      }
      catch( IOException ex )
      {
        SetupLogger.LOGGER.error( "Cannot add sample form " );
        SetupLogger.LOGGER.error( ex );
      }

      URL ticketResource = getClass().getResource( "/com/inet/helpdesk/plugins/forms/server/setup/Ticketerstellung.form" );
      try(InputStream in = ticketResource.openStream())
      {
        importForm.importWidget( in, manager.getFolder( sampleFolder ), new ArrayList<>(), false, true );
      }
      catch( IOException ex )
      {
        SetupLogger.LOGGER.error( "Cannot add sample form " );
        SetupLogger.LOGGER.error( ex );
      }

      URL materialResource = getClass().getResource( "/com/inet/helpdesk/plugins/forms/server/setup/Material bestellen.form" );
      try(InputStream in = materialResource.openStream())
      {
        importForm.importWidget( in, manager.getFolder( sampleFolder ), new ArrayList<>(), false, true );
      }
      catch( IOException ex )
      {
        SetupLogger.LOGGER.error( "Cannot add sample form " );
        SetupLogger.LOGGER.error( ex );
      }

      URL newUserResource = getClass().getResource( "/com/inet/helpdesk/plugins/forms/server/setup/Neuen Benutzer anlegen.form" );
      try(InputStream in = newUserResource.openStream())
      {
        importForm.importWidget( in, manager.getFolder( sampleFolder ), new ArrayList<>(), false, true );
      }
      catch( IOException ex )
      {
        SetupLogger.LOGGER.error( "Cannot add sample form " );
        SetupLogger.LOGGER.error( ex );
      }

      URL ratingResource = getClass().getResource( SAMPLE_FORM_RATING );
      try( InputStream in = ratingResource.openStream())
      {
        importForm.importWidget( in, manager.getFolder( sampleFolder ), new ArrayList<>(), false, true );
      }
      catch( IOException ex )
      {
        SetupLogger.LOGGER.error( "Cannot add sample form " );
        SetupLogger.LOGGER.error( ex );
      }
    }
  }

  private void addKundenzufriedenheitFormIfExampleFolderExists()
  {
    FormsManager manager = FormsManager.getInstance();
    try( UserAccountScope scope = UserAccountScope.createPrivileged() )
    {

      String sampleDirName = "Beispiele";
      // Takes the first direct child named Beispiele. Unlike the fresh-install path, an existing
      // folder is reused here instead of ending the step.
      GUID sampleFolder = manager.getFolderStructure().getChildren().stream()
                                 .filter( dir -> dir.getName().equals( sampleDirName ) )
                                 .findFirst()
                                 .map( dir -> dir.getFolderID() )
                                 .orElse( null );
      if( sampleFolder == null )
      {
        //folder does not exist -> create it
        sampleFolder = manager.createFolder( new FormDir( sampleDirName, manager.getRootFolderID(),
                                                          List.of( new UsersOrGroupsSelection.SelectedMember( Type.group, HDUsersAndGroups.GROUPID_SUPPORTERS ) ) ) );
      }
      URL resource = getClass().getResource( SAMPLE_FORM_RATING );
      // getResource returns null when the file is not on the classpath. That case is logged and
      // the form is skipped, leaving any folder created above in place.
      if( resource == null )
      {
        SetupLogger.LOGGER.error( "Cannot add Kundenzufriedenheit form since not found: " + SAMPLE_FORM_RATING );
        return;
      }
      // Only the rating form is imported here, so forms already present in an existing Beispiele
      // folder are left as they are.
      try(InputStream in = resource.openStream())
      {
        new ImportForm().importWidget( in, manager.getFolder( sampleFolder ), new ArrayList<>(), false, true );
      }
      catch( IOException ex )
      {
        SetupLogger.LOGGER.error( "Cannot add Kundenzufriedenheit form " );
        SetupLogger.LOGGER.error( ex );
      }
    }
  }



  @Override
  public SetupStepPriority getPriority()
  {

    return new SetupStepPriority( 5850 );
  }


}
