/*
 * Copies three report files bundled with the plugin into the print directory of the application
 * data location, overwriting only reports that were shipped with the product. A target is written
 * when it does not exist, or when isOriginalReportFile finds the marker entry in it; any other
 * existing file is kept as a custom report. The step runs once per setup and never reports an
 * irreversible migration. When the plugin was migrated before, it uses the installed inventory
 * plugin version as its migration version.
 */
package com.inet.helpdesk.plugins.inventory.server.plugin.setup;

import com.inet.helpdesk.config.AppDataLocation;
import com.inet.helpdesk.plugins.inventory.server.api.AssetManager;
import com.inet.persistence.PersistenceEntry;
import com.inet.plugin.ServerPluginManager;
import com.inet.setupwizard.api.AutoSetupStep;
import com.inet.setupwizard.api.EmptyStepConfig;
import com.inet.setupwizard.api.InfoMessageGetter;
import com.inet.setupwizard.api.SetupStep;
import com.inet.setupwizard.api.SetupStepPriority;
import com.inet.setupwizard.api.StepExecutionException;
import com.inet.setupwizard.api.StepKey;
import com.inet.shared.utils.Version;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.annotation.Nullable;

public class InstallReportsStep extends AutoSetupStep
{
  public static final StepKey KEY = new StepKey( "installinventoryreports" );
  /**
   * Each name is both the bundled resource in the setup reports folder and the target file name;
   * files are handled in this order.
   */
  ArrayList<String> reports = new ArrayList<String>()
  {{
      add( "inventory_printassetdetails.rpt" );
      add( "inventory_printselectedassets.rpt" );
      add( "inventory_printcodesforselectedassets.rpt" );
    }};

  @Override
  public StepKey stepKey()
  {
    return KEY;
  }

  @Override
  public String getStepDisplayName()
  {
    return AssetManager.MSG.getMsg( "setup.installinventoryreports.displayname" );
  }

  @Override
  public boolean hasPendingTasks()
  {
    return true;
  }

  @Override
  public SetupStep.ExecutionRestriction getExecutionRestriction()
  {
    return SetupStep.ExecutionRestriction.ONCE_PER_SETUP;
  }

  @Nullable
  @Override
  public Version getMigrationVersion()
  {
    // Null when the plugin has no previously migrated version.
    if( getLastMigratedVersionOfThisPlugin() == null )
    {
      return null;
    }
    return ServerPluginManager.getInstance().getPluginDescription( "inventory" ).getVersion();
  }

  @Override
  public void execute( EmptyStepConfig stepConfig, Map<String, String> metaData ) throws StepExecutionException
  {
    PersistenceEntry printDirLocation = AppDataLocation.getPrintDirLocation();
    for( String reportName : reports )
    {
      PersistenceEntry reportEntry = printDirLocation.resolve( reportName );
      // The existing target's stream is opened first so it can be scanned for the marker; an
      // IOException from opening or closing it ends the step with a StepExecutionException.
      try( InputStream entryStream = reportEntry.getInputStream() )
      {
        // The check short-circuits, so only the stream of an existing target is scanned.
        if( !reportEntry.exists() || isOriginalReportFile( entryStream ) )
        { //We only manage our original reports and overwrites, custom reports will be ignored
          URL reportUrl = getClass().getResource( "/com/inet/helpdesk/plugins/inventory/server/plugin/setup/reports/" + reportName );
          if( reportUrl == null )
          {
            // A missing bundled report stops the step; reports earlier in the list have already
            // been written by then.
            throw new StepExecutionException( "Report URL is null for report name: " + reportName );
          }
          try( InputStream in = reportUrl.openStream() )
          {
            // Replaces the target's content with the bundled file.
            printDirLocation.resolve( reportName ).setInputStream( in );
          }
          catch( IOException e )
          {
            throw new StepExecutionException( "Error copying report file", e );
          }
        }
      }
      catch( IOException e )
      {
        throw new StepExecutionException( "Source Report URL is null for report name: " + reportName );
      }
    }
  }

  @Override
  public SetupStepPriority getPriority()
  {
    return new SetupStepPriority( 5630 );
  }

  @Override
  public InfoMessageGetter getExecutionInfoMessage( EmptyStepConfig stepConfig )
  {
    return () -> AssetManager.MSG.getMsg( "setup.installinventoryreports.displayname" );
  }

  @Override
  public boolean willPerformIrreversibleMigration( EmptyStepConfig settings )
  {
    return false;
  }

  /**
   * Reads the stream as a ZIP archive and returns true at the first entry whose name equals the
   * marker exactly. Data that is not a valid archive gives either no entries or an IOException,
   * and both return false, so such a file is treated as custom.
   */
  private boolean isOriginalReportFile( InputStream inputStream )
  {
    if( inputStream == null )
    {
      throw new NullPointerException( "inputStream cannot be null" );
    }

    try( ZipInputStream zipInputStream = new ZipInputStream( inputStream ) )
    {
      ZipEntry entry;
      while( (entry = zipInputStream.getNextEntry()) != null )
      {
        if( entry.getName().equals( "i-net mark" ) ) //We only manage our original reports and overwrites, custom reports will be ignored
        {
          return true;
        }
        // Skips the rest of the current entry before the next header is read.
        zipInputStream.closeEntry();
      }
    }
    catch( IOException e )
    {
      return false;
    }
    return false;
  }
}
