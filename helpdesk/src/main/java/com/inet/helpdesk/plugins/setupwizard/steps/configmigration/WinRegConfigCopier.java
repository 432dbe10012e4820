package com.inet.helpdesk.plugins.setupwizard.steps.configmigration;

import com.inet.config.ConfigurationManager;
import com.inet.lib.core.OS;
import com.inet.setupwizard.api.SetupLogger;
import com.inet.setupwizard.basicsteps.CommandExecutor;
import com.inet.setupwizard.basicsteps.WinRegistryManipulator;

import java.lang.management.ManagementFactory;

/**
 * On 64-bit Windows, moves a configuration stored in the 32-bit registry area into the 64-bit
 * area.
 */
public class WinRegConfigCopier
{
  private final WinRegistryManipulator winRegManipulator = WinRegistryManipulator.forSystemNode();

  public void copyConfigIfNeeded(String configName) throws CommandExecutor.UnsuccessfulExecutionException
  {
    // Check if there are any configurations stored in the 32 Bit area which need to get moved to the 64 bit area
    boolean is32Bit = ManagementFactory.getOperatingSystemMXBean().getArch().equals("x86");
    if( !OS.isWindows() || is32Bit )
    {
      return;
    }
    // If the current Java process is run as user, skip this step as it will not be able to read 32 bit config data
    if( !ConfigurationManager.isReadable( 1 )
        || !ConfigurationManager.isWriteable( 1 ) )
    {
      SetupLogger.LOGGER.info( "[WinRegManipulator] Skip copy because we run as user, not as system account" );
      return;
    }
    // First check if the specific configuration exists in 32 bit area
    // e.g. helpdesk.configuration setting in ServerProperties
    if( winRegManipulator.doesConfigExistInNode32( configName ) )
    {
      SetupLogger.LOGGER.info(
          String.format( "[WinRegManipulator] Copy config data in %s from 32bit to 64bit", configName ) );
      copyConfigToNode64( configName );
      return;
    }

    // If the specific configuration does not exist, check if "HelpDesk" exists in 32 bit area
    String specificConfigName = "HelpDesk";
    if( !configName.equals( specificConfigName ) && winRegManipulator.doesConfigExistInNode32( specificConfigName ) )
    {
      SetupLogger.LOGGER.info(
          String.format( "[WinRegManipulator] Copy config data in %s from 32bit to 64bit", specificConfigName ) );
      copyConfigToNode64( specificConfigName );
      return;
    }

    // If "HelpDesk" does not exist, check if "Default" exists in 32 bit area
    String defaultConfig = "Default";
    if( !configName.equals( defaultConfig ) && winRegManipulator.doesConfigExistInNode32( defaultConfig ) )
    {
      SetupLogger.LOGGER.info(
          String.format( "[WinRegManipulator] Copy config data in %s from 32bit to 64bit", defaultConfig ) );
      copyConfigToNode64( defaultConfig );
      return;
    }

    // No default configuration is stored in the 32 bit area; log it
    SetupLogger.LOGGER.info( "[WinRegManipulator] No old Configuration can be found in 32bit Area." );
  }

  /**
   * DataSources are copied along with the config only when they exist in the 32-bit area. The
   * 64-bit node is created first if it is missing.
   */
  public void copyConfigToNode64(String configName) throws CommandExecutor.UnsuccessfulExecutionException
  {
    winRegManipulator.copyConfigurationFromNode32ToNode64( configName );
    if( winRegManipulator.doesDataSourcesNodeExistInNode32() )
    {
      winRegManipulator.createDataSourcesNode64IfDoesNotExist();
      winRegManipulator.copyDataSourcesFromNode32ToNode64();
    }
  }
}
