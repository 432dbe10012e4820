package com.inet.helpdesk.plugins.setupwizard.steps.migrateproxy;

import com.inet.setupwizard.api.SetupLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;
import java.util.Properties;

/**
 * Utility class to read data from the setup76.properties file.
 * Expects that given path has valid helpdesk installation directory structure.
 *
 */
public class SetupPreferencesReader
{

  /**
   * Filled once in the constructor; the getters only read it.
   */
  private final Properties properties = new Properties();


  /**
   * Creates new instance of reader based on provided parameters.
   *
   * @param serverInstallationPath
   *          Path to server installation directory.
   */
  public SetupPreferencesReader(Path serverInstallationPath)
  {
    if(serverInstallationPath == null)
    {
      throw new IllegalArgumentException( "given path must not be null" );
    }
    if(!Files.isDirectory( serverInstallationPath ))
    {
      // Requires an existing installation directory; the preferences are then expected in its
      // Server subdirectory.
      throw new IllegalArgumentException( "given path must denote existing directory" );
    }
    Path serverDir = serverInstallationPath.resolve("Server");
    File preferencesFile = serverDir.resolve("setup76.properties").toFile();

    // If the file cannot be read, a Unix installation with a standalone setup is assumed, so default
    // properties are set for the installation type resolver.
    try (InputStream is = new FileInputStream( preferencesFile))
    {
      // Any failure here, not only a missing file, leads to the defaults. Entries read before a
      // failed load stay in place; only the three install flags are overwritten.
      properties.load( is );
    }
    catch( Exception e )
    {
      SetupLogger.LOGGER.warn( "[Proxy, Preferences, Unix] There is no setup76.properties file. Should only" +
                                   " happen on Unix machines. Proxy type will be Standalone." );
      // With these values resolveInstallationType returns STANDALONE. Boolean.parseBoolean ignores
      // case, so "True" and "False" parse as expected.
      properties.setProperty( "installApache", "False" );
      properties.setProperty( "installIIS", "False" );
      properties.setProperty( "installStandalone", "True" );
    }
  }


  /**
   * Read "installStandalone" value as boolean from helpdesk preferences.
   * This value is used (amongst others) to determine installation type.
   *
   * @return value of "installStandalone" from helpdesk preferences as Boolean, or empty if value is not specified.
   */
  public Optional<Boolean> getInstallStandalone()
  {
    return getBooleanProperty( "installStandalone" );
  }

  /**
   * Read "installApache" value as boolean from helpdesk preferences.
   * This value is used (amongst others) to determine installation type.
   *
   * @return value of "installApache" from helpdesk preferences as Boolean, or empty if value is not specified.
   */
  public Optional<Boolean> getInstallApache()
  {
    return getBooleanProperty( "installApache" );
  }

  /**
   * Read "installIIS" value as boolean from helpdesk preferences.
   * This value is used (amongst others) to determine installation type.
   *
   * @return value of "installIIS" from helpdesk preferences as Boolean, or empty if value is not specified.
   */
  public Optional<Boolean> getInstallIIS()
  {
    return getBooleanProperty( "installIIS" );
  }

  /**
   * Read "VirtualDirectoryApplet" directory (for applet) value from helpdesk preferences.
   *
   * @return value of "VirtualDirectoryApplet" from helpdesk preferences, or empty if value is not specified.
   */
  public Optional<String> getVirtualDirectory()
  {
    return getOptionalProperty( "VirtualDirectoryApplet" );
  }

  /**
   * Read "VirtualDirectoryHtml" directory (for html) value from helpdesk preferences.
   *
   * @return value of "VirtualDirectoryHtml" from helpdesk preferences, or empty if value is not specified.
   */
  public Optional<String> getVirtualDirectoryHtml()
  {
    return getOptionalProperty( "VirtualDirectoryHtml" );
  }

  /**
   * Read "HTTPProtokoll" value from helpdesk preferences.
   *
   * @return value of "HTTPProtokoll" from helpdesk preferences, or empty if value is not specified.
   */
  public Optional<String> getHttpProtocol()
  {
    return getOptionalProperty( "HTTPProtokoll" );
  }

  /**
   * Return optional String value assigned to given key from properties file used by this reader.
   *
   * @param key
   *          Name of property in properties from which value should be returned.
   * @return Value of property with provided key from setup76 properties file or empty if property does not exists.
   */
  protected Optional<String> getOptionalProperty( String key )
  {
    // Uses get rather than getProperty, so the raw stored object is turned into text. An absent
    // key gives an empty Optional.
    return Optional.ofNullable( properties.get( key ) ).map( String::valueOf );
  }

  private Optional<Boolean> getBooleanProperty( String key )
  {
    // Only "true", ignoring case, gives true. Any other present text, such as "yes" or "1",
    // becomes false rather than empty.
    return getOptionalProperty( key ).map( Boolean::parseBoolean );
  }

}
