/*
 * Produces a critical notification, visible only with the named-user license permissions, about a
 * license problem. Its id and grouping key are fixed. createNotification first refreshes the
 * shared license information through HdLicenseObserver. It then builds a message from the licensed
 * and used counts. If the current license is invalid, that text is replaced: an expired license
 * gets the test-version-ended texts, and any other invalid license gets the license's own error
 * message.
 */
package srv;

import com.inet.annotations.JsonData;
import com.inet.classloader.I18nMessages;
import com.inet.config.ConfigKeyParser;
import com.inet.config.LicenseInfo;
import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.core.data.LocalizationBundle;
import com.inet.helpdesk.core.permissions.HdPermissions;
import com.inet.helpdesk.shared.LicenceInfo;
import com.inet.id.GUID;
import com.inet.notification.Notification;
import com.inet.notification.PermissionNotificationGenerator;
import com.inet.plugin.ServerPluginManager;

import java.util.Calendar;
import java.util.Date;
import java.util.Properties;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Notification to inform the HD supporter that the number of HD named users is greater than the number of licensed users
 * or that the license is not valid.
 * This notification is only visible to users with the named user license permissions.
 */
@JsonData
public class HdLicenseErrorNotificationGenerator extends PermissionNotificationGenerator
{
    public static final GUID LICENSE_ERROR_NOTIFICATION_ID = GUID.valueOf("lfjvirn43459ns23jfm");

  /**
   * Default constructor for serialization
   */
  public HdLicenseErrorNotificationGenerator()
  {
    super( HdPermissions.getNamedUserLicensePermissions());
  }

  @Override
  public @Nullable String getPeriodKey()
  {
    // The key is the day of the year, such as "45" for the 45th day. It changes once per day and
    // repeats on the same day each year.
    return String.valueOf( Calendar.getInstance().get( Calendar.DAY_OF_YEAR ) );
  }

  @Override
  public @Nonnull GUID getId()
  {
    return LICENSE_ERROR_NOTIFICATION_ID;
  }

  @Override
  public String getGroupingKey()
  {
    return "hdlicenseerror";
  }

  @Override
  public Notification createNotification()
  {
    Properties licenseProps = new Properties();
    // A null version always makes addLicenseData copy the current license data into licenseProps.
    HdLicenseObserver.addLicenseData( licenseProps, null );
    LicenceInfo licenseInfo = LicenceInfo.getInstance();
    licenseInfo.updateLicenceInformations( licenseProps );

    // Only logged at debug level. The notification is built anyway.
    if ( licenseInfo.gotLicenceProblem() == false )
    {
      HDLogger.debug( new Throwable("No license problem but the notification is still active...???" ) );
    }

    int count = licenseInfo.getLicenceCount();
    int used = licenseInfo.getUsedLicences();
    I18nMessages msg = ServerUtilities.hdsMessages;
    // The placeholders receive the licensed count first, then the used count.
    String errorMsgToDisplay = msg.getMsg( "LicenseProblemNotification.message", String.valueOf( count ), String.valueOf( used  ) );
    String errorTitleToDisplay = msg.getMsg( "LicenseProblemNotification.title" );
    LicenseInfo currentLicense = ConfigKeyParser.getCurrent();
    // An invalid license replaces both the title and the message.
    if( !currentLicense.isValid() )
    {
      LocalizationBundle translations = ServerPluginManager.getInstance().getSingleInstance( LocalizationBundle.class );
      String expires = (String)currentLicense.getAttributes().get( "expires" );
        // Expiry text is shown only when the expiry date lies before this moment minus 86400000 ms
        // (one day). A license that expired two days ago qualifies; one expiring today does not.
        if( expires != null && java.sql.Date.valueOf(expires).before( new Date( System.currentTimeMillis() - 86400000L ) ) )
      {
        errorMsgToDisplay = translations.getTranslation("TestversionEnds");
        errorTitleToDisplay = translations.getTranslation( "TestversionEnds.title" );
      }
      else
      {
        // Any other invalid state shows the license's own error message under a generic error
        // title.
        errorMsgToDisplay = currentLicense.getErrorMessage();
        errorTitleToDisplay = translations.getTranslation( "Fehler" );
      }
    }
    Notification notification = new Notification( errorTitleToDisplay, errorMsgToDisplay );
    // Marked critical for every case above.
    notification.setCritical( true );
    return notification;
  }
}
