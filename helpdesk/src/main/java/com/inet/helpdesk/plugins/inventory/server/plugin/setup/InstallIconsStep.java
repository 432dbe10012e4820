/*
 * Replaces the legacy GIF symbols of known asset types with PNG icons bundled as plugin resources.
 * An asset type is handled when its display name is a key of deviceIconMap and its symbol equals
 * the mapped old name, ignoring case. execute then loads one PNG for each entry of iconSizes and
 * stores each as a base64 data URL through TicketValuesImageResolver under a data path built from
 * the type's id. Only after that does it point the type's symbol at that path. The step runs once
 * per setup and counts as irreversible only for installations last migrated at 23.10 or earlier.
 */
package com.inet.helpdesk.plugins.inventory.server.plugin.setup;

import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.core.utils.TicketValuesImageResolver;
import com.inet.helpdesk.plugins.inventory.server.api.AssetManager;
import com.inet.helpdesk.plugins.inventory.server.api.model.field.type.AssetTypeManager;
import com.inet.helpdesk.plugins.inventory.server.api.model.field.type.AssetTypeVO;
import com.inet.helpdesk.plugins.setupwizard.api.HelpDeskSetupModeChecker;
import com.inet.lib.util.IOFunctions;
import com.inet.lib.util.StringFunctions;
import com.inet.plugin.ServerPluginManager;
import com.inet.setupwizard.api.AutoSetupStep;
import com.inet.setupwizard.api.EmptyStepConfig;
import com.inet.setupwizard.api.InfoMessageGetter;
import com.inet.setupwizard.api.SetupStep;
import com.inet.setupwizard.api.SetupStepPriority;
import com.inet.setupwizard.api.StepExecutionException;
import com.inet.setupwizard.api.StepKey;
import com.inet.shared.utils.Version;

import java.io.InputStream;
import java.net.URL;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

public class InstallIconsStep extends AutoSetupStep
{

  public static final StepKey KEY = new StepKey( "installasseticon" );
  /**
   * Keys are asset type display names, matched exactly and case-sensitively; through getOldName
   * each mapper gives the symbol to recognize, and through getNewName the prefix of the PNG
   * resource names. Several names may share one old GIF, as Kopierer and Scanner do.
   */
  HashMap<String, ImageNameMapper> deviceIconMap = new HashMap<String, ImageNameMapper>()
  {{
      put( "Computer", new ImageNameMapper("computer.gif", "computer_") );
      put( "Drucker", new ImageNameMapper("drucken.gif", "printer_") );
      put( "TFT-Display", new ImageNameMapper("monitor.gif", "display_") );
      put( "Smartphone", new ImageNameMapper("smartphone.gif", "smartphone_") );
      put( "Fax", new ImageNameMapper("fax.gif", "fax_") );
      put( "Switch", new ImageNameMapper("switch.gif", "switch_") );
      put( "DVD Brenner", new ImageNameMapper("brenner.gif", "cd_drive_") );
      put( "Scanner", new ImageNameMapper("scanner.gif", "scanner_") );
      put( "Kopierer", new ImageNameMapper("scanner.gif", "copier_") );
      put( "Netbook", new ImageNameMapper("laptop.gif", "notebook_") );
      put( "Notebook", new ImageNameMapper("laptop.gif", "notebook_") );
      put( "Software", new ImageNameMapper("software.gif", "software_") );
      put( "USV", new ImageNameMapper("usv.gif", "usv_") );
      put( "Router", new ImageNameMapper("router.gif", "router_") );
    }};
  /**
   * Each size needs its own resource, named as the prefix followed by the size and .png; all of
   * them must load before the symbol is switched.
   */
  int[] iconSizes = new int[]{16, 24, 32, 48, 64};

  @Override
  public StepKey stepKey()
  {
    return KEY;
  }

  @Override
  public String getStepDisplayName()
  {
    return AssetManager.MSG.getMsg( "setup.installdeviceicon.displayname" );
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

  @Override
  public void execute( EmptyStepConfig stepConfig, Map<String, String> metaData ) throws StepExecutionException
  {
    // Only an IllegalStateException raised outside the per-asset try, such as from the type
    // manager lookup or listing, is swallowed here; the step then ends without error and makes no
    // further changes.
    try
    {
      AssetTypeManager aman = AssetTypeManager.getInstance();
      List<AssetTypeVO> allAssets = aman.getAll( false );

      for( AssetTypeVO assetTypeVO : allAssets )
      {
        String assetName = assetTypeVO.getDisplayValue();
        String assetIcon = assetTypeVO.getSymbol();

        ImageNameMapper imageNameMapper = deviceIconMap.get( assetName );
        if( imageNameMapper == null )
        {
          //No extracted icon for this device
          continue;
        }

        //check, if an old icon
        if( !StringFunctions.isEmpty( assetIcon ) && imageNameMapper.getOldName().equalsIgnoreCase( assetIcon ) )
        {
          //get some needed infos
          int assetId = assetTypeVO.getId();

          try
          {
            //creating url from id - e.g. "data/14/3"
            String assetImage = "data/14/" + assetId;
            // Cleared by any missing size; the sizes that did load are still stored, but the
            // symbol then stays on the old GIF.
            boolean allIconsExtraced = true;
            for( int i = 0; i < iconSizes.length; i++ )
            {
              //get icon from resource
              URL iconUrl = getClass().getResource( "/com/inet/helpdesk/plugins/inventory/server/plugin/setup/icons/" + imageNameMapper.getNewName() + iconSizes[i] + ".png" );
              if( iconUrl == null )
              {
                allIconsExtraced = false;
                HDLogger.error( "InstallIconsStep: Could not load device icon '" + imageNameMapper.getNewName() + iconSizes[i] + ".png'" );
              }
              else
              {
                // install icon
                try( InputStream openStream = iconUrl.openStream() )
                {
                  byte[] readBytes = IOFunctions.readBytes( openStream );
                  // Every size is stored under the same path, with the image inlined as a data
                  // URL.
                  TicketValuesImageResolver.getInstance().storeIcon( assetImage, "data:image/png;base64," + Base64.getEncoder().encodeToString( readBytes ), iconSizes[i] );
                }
              }
            }

            //Safe new AssetType when no errors appeared
            if( allIconsExtraced )
            {
              // The new value object carries only the id, the name and the data path; after the
              // update the symbol no longer equals the old GIF name, so this type is not matched
              // again.
              AssetTypeVO newAssetTypeVO = new AssetTypeVO( assetId, assetName, assetImage );
              aman.update( newAssetTypeVO );
            }
          }
          catch( Throwable t )
          {
            // Any failure, including an I/O or storage error, aborts the whole step, so later
            // asset types are not processed.
            throw new StepExecutionException( t );
          }
        }
      }
    }
    catch( IllegalStateException e )
    {
      // ignored
    }
  }

  @Override
  public SetupStepPriority getPriority()
  {
    return new SetupStepPriority( 5620 );
  }

  @Override
  public InfoMessageGetter getExecutionInfoMessage( EmptyStepConfig stepConfig )
  {
    return () -> AssetManager.MSG.getMsg( "setup.installdeviceicon.displayname" );
  }

  @Nullable
  @Override
  public Version getMigrationVersion()
  {
    // Without a previously migrated plugin version there is no migration version; otherwise the
    // installed inventory plugin's version is used.
    if( getLastMigratedVersionOfThisPlugin() == null )
    {
      return null;
    }
    return ServerPluginManager.getInstance().getPluginDescription( "inventory" ).getVersion();
  }

  @Override
  public boolean willPerformIrreversibleMigration( EmptyStepConfig settings )
  {
    Version version = HelpDeskSetupModeChecker.getLastMigratedHelpdeskVersion();
    if( version == null )
    {
      return false;
    }
    // Example: a last migrated helpdesk version of 23.10 is not higher than 23.10, so the result
    // is true; if no version is recorded, the result is false.
    return !version.isHigherThan( new Version( "23.10" ) );
  }
}
