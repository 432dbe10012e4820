package com.inet.helpdesk.plugins.setupwizard.steps.migrateproxy;

/**
 * Utility class to resolve installation type by looking at helpdesk preferences.
 * Expects instance of {@link SetupPreferencesReader} on creation.
 *
 */
public class InstallationTypeResolver
{
  /**
   * Types of installation as encoded in helpdesk preferences.
   */
  public enum InstallationType
  {
    STANDALONE, APACHE, MICROSOFT_IIS
  }

  private SetupPreferencesReader preferencesReader;


  /**
   * The reader is mandatory because every resolution reads all three flags from it.
   */
  public InstallationTypeResolver(SetupPreferencesReader preferencesReader)
  {
    if(preferencesReader == null)
    {
      throw new IllegalArgumentException( "preferencesReader must not be null" );
    }
    this.preferencesReader = preferencesReader;
  }


  /**
   * Resolve one of possible installation types from helpdesk preferences.
   * Value can be resolved if only one of installStandalone, installApache and installIIS
   * is set to true in helpdesk preferences (and rest is implicitly set to false).
   *
   * @return resolved installation type
   * @throws IllegalStateException
   *           if installation types can not be resolved by reading helpdesk
   *           preferences
   */
  public InstallationType resolveInstallationType()
  {
    // All three flags are read first. A missing one throws IllegalStateException before any
    // combination is checked.
    boolean standaloneInstalled = isStandaloneInstalled();
    boolean apacheInstalled     = isApacheInstalled();
    boolean iisInstalled        = isIisInstalled();

    // Exactly one flag must be true. For example, standalone=true with apache=true matches none of
    // these and leads to the exception, and so do three false flags.
    boolean resolvedAsStandalone   = standaloneInstalled && !apacheInstalled && !iisInstalled;
    boolean resolvedAsApache       = !standaloneInstalled && apacheInstalled && !iisInstalled;
    boolean resolvedAsMicrosoftIis = !standaloneInstalled && !apacheInstalled && iisInstalled;

    if( resolvedAsStandalone )
    {
      return InstallationType.STANDALONE;
    }
    if( resolvedAsApache )
    {
      return InstallationType.APACHE;
    }
    if( resolvedAsMicrosoftIis )
    {
      return InstallationType.MICROSOFT_IIS;
    }
    throw new IllegalStateException(  "Informations specified in helpdesk preferences that define installation" +
                                          " type are ambiguous." );
  }

  private boolean isStandaloneInstalled()
  {
    return preferencesReader.getInstallStandalone().orElseThrow(
        () -> new IllegalStateException( "Value of \"installStandalone\" is not specified in helpdesk preferences." ) );
  }

  private boolean isApacheInstalled()
  {
    return preferencesReader.getInstallApache().orElseThrow(
        () -> new IllegalStateException( "Value of \"installApache\" is not specified in helpdesk preferences." ) );
  }

  private boolean isIisInstalled()
  {
    return preferencesReader.getInstallIIS().orElseThrow(
        () -> new IllegalStateException( "Value of \"installIIS\" is not specified in helpdesk preferences." ) );
  }
}
