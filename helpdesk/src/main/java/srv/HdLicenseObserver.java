package srv;

import com.inet.config.ConfigKey;
import com.inet.config.ConfigKeyParser;
import com.inet.config.ConfigValue;
import com.inet.config.LicenseInfo;
import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.shared.LicenceInfo;
import com.inet.id.GUID;
import com.inet.notification.NotificationManager;
import com.inet.search.command.TextSearchCommandBuilder;
import com.inet.search.index.IndexSearchEngine;
import com.inet.usersandgroups.api.user.UserManager;

import java.util.Properties;
import java.util.Set;

import javax.annotation.Nonnull;

/**
 * Tracks the license limits and the current user counts, and registers or removes the license
 * error notification when a count exceeds its limit.
 */
public class HdLicenseObserver
{
  /**
   * 24 * 60 * 60 * 1000 = 86,400,000 ms.
   */
  private static final long MILLIS_PER_DAY = 24 * 60 * 60 * 1000;

  /**
   * The maximum of users is {@code maxUsers} or the max of named users is {@code namedUsers}.
   * There is the max configured by the license, or the default, if no license is installed.
   */
  private static int maxUsers = 0, namedUsers = -1;

  /**
   * The next time the license will be checked again, if value is not zero.
   */
  private long nextLicenseCheck = 0;


  /**
   * Count the named users, or -1 if unknown.
   */
  private int namedUsersCount = -1, previous_namedUsersCount = -1;

  /**
   * Version of the license data, increased on every change.
   */
  private int licenseDataVersion = 0;

  /**
   * Licensed to.
   */
  private String licensee = "";

  /**
   * Text form of licenseDataVersion, kept in step with it so addLicenseData can compare versions
   * as strings.
   */
  private String licenseDataVersionString = "0";

  /**
   * Watches {@link ConfigKey#LICENSEKEY} and checks the license again whenever its value is set.
   */
  private static ConfigValue<String> LICENSE_KEY;

  /**
   * Static instance needed by static methods.
   */
  private static HdLicenseObserver instance;

  /**
   * Set by resetLicenseCount; cleared by the lazy thread or by resetLicenseCountInternal, which
   * calculateNamedUsers and addLicenseData call.
   */
  private static boolean recalculationRequested = false;
  /**
   * Only used for the debug output in resetLicenseCountInternal.
   */
  private static int resetCount = 0;

  private static final HdLicenseErrorNotificationGenerator licenseErrorNotificationGenerator = new HdLicenseErrorNotificationGenerator();

  /**
   * Written by callers and read by the background thread.
   */
  private static volatile long lastRecalculationRequested = 0;

  private Thread lazyCalculationThread = null;

  /**
   * Prefer {@link #getInstance()}
   */
  protected HdLicenseObserver()
  {
  }

  /**
   * Synchronized so concurrent first calls share one instance.
   */
  private synchronized static HdLicenseObserver getInstance()
  {
    if (instance == null)
    {
      instance = new HdLicenseObserver();
    }
    return instance;
  }

  private void initLicenseKey() {
    LICENSE_KEY = new ConfigValue<>( ConfigKey.LICENSEKEY )
    {
      @Override
      protected void setValue(@Nonnull String strValue) throws IllegalArgumentException
      {
        super.setValue(strValue);
        checkLicenseAndResetIfNeeded();
      }
    };
  }

  /**
   * A valid license with "usercount" sets maxUsers and namedUsers 0; with "namedusers" it sets
   * maxUsers -1 and namedUsers; with neither both become -1 and a recheck is scheduled one day
   * ahead. An invalid license sets both to 0. Every branch bumps the data version and requests a
   * recount.
   */
  private void checkLicenseAndResetIfNeeded() {
    LicenseInfo info = ConfigKeyParser.getCurrent();
    if (info.isValid()) {
      licensee = info.getLicensee();
      String attribute = (String)info.getAttributes().get( "usercount" ); // if not set this return null
      if (attribute != null) {
        // parseInt throws NumberFormatException for a non-numeric attribute.
        maxUsers = Integer.parseInt(attribute);
        namedUsers = 0;
      } else {
        attribute = (String)info.getAttributes().get( "namedusers" ); // if not set this return null
        if (attribute != null)
        {
          maxUsers = -1;
          namedUsers = Integer.parseInt(attribute);
        }
        else
        {
          nextLicenseCheck = System.currentTimeMillis() + MILLIS_PER_DAY;
          maxUsers = -1;
          namedUsers = -1;
        }
      }
      licenseDataVersion++;
      licenseDataVersionString = String.valueOf(licenseDataVersion);
      resetLicenseCount();
    } else {
      // Set both to zero.
      licenseDataVersion++;
      licenseDataVersionString = String.valueOf(licenseDataVersion);
      licensee = "";
      maxUsers = 0;
      namedUsers = 0;
      resetLicenseCount();
    }
  }

  private boolean needsLicenseCheck() {
    // Zero means no recheck is scheduled.
    if( nextLicenseCheck != 0 && nextLicenseCheck < System.currentTimeMillis() ) {
      return true;
    } else {
      return false;
    }
  }

  /**
   * If 0, there is no named user license.
   */
  public static int getNamedUserLicenseCount() {
    return getInstance().getNamedUserLicenseCountInternal();
  }

  /**
   * If 0, there is no named user license.
   */
  private int getNamedUserLicenseCountInternal() {
    // The first call only creates the key watcher; later calls recheck only once the scheduled
    // time has passed.
    if (LICENSE_KEY == null) {
      initLicenseKey();
    } else if (needsLicenseCheck()) {
      checkLicenseAndResetIfNeeded();
    }
    return namedUsers;
  }

  public static int getMaxUsers() {
    return getInstance().getMaxUsersInternal();
  }

  private int getMaxUsersInternal() {
    if (LICENSE_KEY == null) {
      initLicenseKey();
    } else if (needsLicenseCheck()) {
      checkLicenseAndResetIfNeeded();
    }
    return maxUsers;
  }

  /**
   * Debounces recounts: every call moves the request time forward, and a single background thread
   * waits until more than 5 seconds pass without a new request, then counts once and updates the
   * notification.
   */
  public static void resetLicenseCount()
  {
    resetCount++;
    recalculationRequested = true;

    synchronized( getInstance() )
    {
      lastRecalculationRequested = System.currentTimeMillis();

      if( getInstance().lazyCalculationThread == null )
      {
        getInstance().lazyCalculationThread = new Thread( () ->
                                                          {
                                                            synchronized( getInstance() )
                                                            {
                                                              while( recalculationRequested )
                                                              {
                                                                try
                                                                {
                                                                  // wait releases the monitor, so other callers can
                                                                  // update the request time meanwhile.
                                                                  getInstance().wait( 500 );
                                                                }
                                                                catch( InterruptedException e )
                                                                {
                                                                  HDLogger.error( e );
                                                                }
                                                                // Polled every 500 ms; any request within the last
                                                                // 5000 ms restarts the quiet period.
                                                                if( System.currentTimeMillis() - lastRecalculationRequested <=5000 )
                                                                {
                                                                  continue;
                                                                }
                                                                else if( recalculationRequested )
                                                                {
                                                                  // A positive namedUsers means a named-user license,
                                                                  // so named users are checked; otherwise active users
                                                                  // are checked against maxUsers.
                                                                  if( namedUsers > 0 )
                                                                  {
                                                                    getInstance().registerLicenseErrorNotificationIfNeeded( getCountOfNamedUsers(),
                                                                                                                            getNamedUserLicenseCount() );
                                                                  }
                                                                  else
                                                                  {
                                                                    getInstance().registerLicenseErrorNotificationIfNeeded( getCurrentActiveUserCount(),
                                                                                                                            getMaxUsers() );
                                                                  }

                                                                  recalculationRequested = false;
                                                                  lastRecalculationRequested = 0;
                                                                  break;
                                                                }
                                                              }
                                                              // Cleared while holding the monitor, so the next
                                                              // reset starts a fresh thread.
                                                              getInstance().lazyCalculationThread = null;
                                                            }
                                                          }, "lazy license recalculation thread" );
        getInstance().lazyCalculationThread.start();
      }
    }
  }

  /**
   * Keeps the last known count and sets -1 so the next calculateNamedUsers searches again.
   */
  private synchronized void resetLicenseCountInternal() {
    recalculationRequested = false;
    if (namedUsersCount > -1) {
      previous_namedUsersCount = namedUsersCount;
    }
    namedUsersCount = -1;
    licenseDataVersion++;
    licenseDataVersionString = String.valueOf(licenseDataVersion);
    HDLogger.debug("Count of resets "+resetCount);
  }

  /**
   * Returns the number of active indexed users.
   * @return count of active indexed users without the master account
   */
  public static int getCurrentActiveUserCount()
  {
    // The master account, if present, is not counted: 11 active indexed users with a master
    // account give 10.
    int delta = UserManager.getInstance().getUserAccount( UserManager. MASTER_ACCOUNT_ID ) != null ? -1 : 0; // ignore the master account
    int result = UserManager.getInstance().getActiveIndexCount() + delta;
    // Besides counting, this also refreshes the notification whenever no named-user license
    // applies.
    if( namedUsers <= 0 )
    { // zero users or not set
      getInstance().registerLicenseErrorNotificationIfNeeded( result, getMaxUsers() );
    }

    return result;
  }

  /**
   * Returns the total number of named HD users.
   * @return total number of named HD users
   */
  public static int getCountOfNamedUsers() {
    return getCountOfNamedUsers( UserManager.getInstance() );
  }

  /**
   * Returns the total number of named HD users for a specific user manager.
   * @param userManager the user manager to calculate named users for
   * @return total number of named HD users
   */
  public static int getCountOfNamedUsers(@Nonnull UserManager userManager) {
    return getInstance().calculateNamedUsers(userManager);
  }

  /**
   * Returns the cached count until a reset; otherwise counts users matching "supporter:named" in
   * the index.
   */
  private synchronized int calculateNamedUsers(@Nonnull UserManager userManager)
  {
    if (recalculationRequested) {
      resetLicenseCountInternal();
    }
    if( namedUsersCount >= 0 )
    {
      return namedUsersCount;
    }
    long calculationStart = System.currentTimeMillis();

    IndexSearchEngine<GUID> searchEngine = userManager.getSearchEngine();
    TextSearchCommandBuilder builder = new TextSearchCommandBuilder( searchEngine, "supporter:named" );
    Set<GUID> result = searchEngine.simpleSearch( builder.build() );
    namedUsersCount = result.size();

    // the master account is not counted, if it exists
    if (userManager.getUserAccount(UserManager.MASTER_ACCOUNT_ID) != null) {
       namedUsersCount--;
    }

    HDLogger.debug("Calculation of named users in "+(System.currentTimeMillis() - calculationStart)+ "ms");
    int namedUserLicenseCount = getNamedUserLicenseCountInternal();
    if( namedUserLicenseCount > 0 )
    {
      registerLicenseErrorNotificationIfNeeded( namedUsersCount, namedUserLicenseCount );
    }
    return namedUsersCount;
  }

  private void registerLicenseErrorNotificationIfNeeded(int userCount, int maxCount) {
    // A maxCount of -1 never registers. With a max of 10, 11 users register the generator and 10
    // users unregister it.
    if( userCount > maxCount  && maxCount >= 0)
    {
      NotificationManager.getInstance().registerGenerator( licenseErrorNotificationGenerator );
    }
    else
    {
      NotificationManager.getInstance().unregisterGenerator( HdLicenseErrorNotificationGenerator.LICENSE_ERROR_NOTIFICATION_ID );
    }
  }

  private String getLicenseDataVersion() {
    return licenseDataVersionString;
  }

  /**
   * Puts the needed HD license properties into the given {@link Properties} object if needed.
   * @param properties to fill with license data
   * @param licenseDataVersion current version of the licence data, a new version will cause a recalculation, a equal will skip the adding of license data
   */
  public static void addLicenseData( Properties properties, String licenseDataVersion )
  {
    // if needed for any reason (configuration change)
    if (recalculationRequested)
    {
      getInstance().resetLicenseCountInternal();
    }

    // is a update needed
    String versionString = getInstance().getLicenseDataVersion();
    // A null version always fills the properties; an equal version skips them.
    if( licenseDataVersion == null || !versionString.equals( licenseDataVersion ) )
    {
      LicenceInfo licInf = LicenceInfo.getInstance();

      // check if license informations outdated, ex. if configuration change
      if( !versionString.equals( licInf.getVersion() ))
      {
        // generate new informations if any changes made to the licence informations
        Properties newProps = generateLicenseProperties();

        // set the current licencedaten
        newProps.setProperty( "licencedata", versionString );
        licInf.updateLicenceInformations( newProps );
      }
      licInf.setLicenceInformations( properties );
    }
  }

  /**
   * Create a current set of licence attributes
   *
   * @return license attributes
   */
  private static Properties generateLicenseProperties()
  {
    Properties newProps = new Properties();

    newProps.setProperty( "MaxUsers", String.valueOf(getMaxUsers()));
    newProps.setProperty( "CountOfUsers", String.valueOf(getCurrentActiveUserCount()));
    newProps.setProperty( "NamedUsersLicence", String.valueOf(getNamedUserLicenseCount()));
    // Named users are only counted when a named-user license exists; otherwise 0 is reported.
    newProps.setProperty( "NamedUsersCount",
        String.valueOf(getNamedUserLicenseCount() > 0 ? getCountOfNamedUsers() : 0));

    return newProps;
  }

  public static String getLicensee()
  {
    return getInstance().licensee;
  }
}
