package srv.mail;

import com.inet.annotations.JsonData;
import com.inet.helpdesk.config.EmailAccount;
import com.inet.helpdesk.core.permissions.HdPermissions;
import com.inet.helpdesk.i18n.LocalizationImpl;
import com.inet.id.GUID;
import com.inet.notification.Notification;
import com.inet.notification.NotificationManager;
import com.inet.notification.PermissionNotificationGenerator;
import com.inet.permissions.Permission;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Notification for connection errors to an mail account
 * 
 */
@JsonData
public class MailConnectionErrorNotification extends PermissionNotificationGenerator
{

  /**
   * Used to clean up unused notifications
   */
  private static Set<GUID> PREVIOUS_ERROR_IDS = new HashSet<>();

  /**
   * Used to clean up unused notifications
   */
  private static Set<GUID> USED_ERROR_IDS = new HashSet<>();
  
  /**
   * lock for ERROR_IDS fields
   */
  private static final Object ERROR_IDS_LOCK = new Object();

  /**
   * ID of this notification
   */
  private GUID id;

  /**
   * display string of the email account
   */
  private String emailAccountDisplayString;

  /**
   * host name for account
   */
  private String emailAccountHostString;

  /**
   * Error message of this notification
   */
  private String errorMessage;

  private long creationTimeStamp;

  /**
   * Constructs a ConnectionErrorNotification.
   * 
   * @param account the pool email account in which the error occurred
   * @param errorMessage the error message of the connection error
   */
  public MailConnectionErrorNotification( EmailAccount account, String errorMessage )
  {
    // Only users with configuration or resource read/write permission receive this notification.
    super( new Permission[]{ Permission.CONFIGURATION, HdPermissions.TICKET_RESOURCES_READ_WRITE } );
    this.errorMessage = errorMessage;
    // The ID is derived from the account settings, so a new error for the same account replaces
    // its earlier notification.
    this.id = getNotificationIdFor( account );
    this.emailAccountDisplayString = account.getDisplayString();
    this.emailAccountHostString = account.getHost();
    synchronized( ERROR_IDS_LOCK )
    {
      // Marks the ID as alive for the current cleanup round.
      USED_ERROR_IDS.add( id );
    }
    this.creationTimeStamp = System.currentTimeMillis();
  }

  @Override
  public String getGroupingKey()
  {
    return "helpdesk.notification.email.errors";
  }

  @Override
  public String getPeriodKey()
  {
    // A blank message gives an empty period key. Otherwise the key is the display string plus the
    // host.
    if( errorMessage == null || errorMessage.isBlank() )
    {
      return "";
    }
    return this.emailAccountDisplayString + this.emailAccountHostString;
  }

  @Override
  public GUID getId()
  {
    return id;
  }

  @Override
  public Notification createNotification()
  {
    // Only the empty string means "restored". A null message falls through to the critical failure
    // branch.
    if( "".equals( errorMessage ) )
    {
      String title = LocalizationImpl.getStaticInstance().getTranslation( "MAIL_CONNECT_RESTORED", emailAccountDisplayString );
      Notification notification = new Notification( title, "" );
      notification.setCritical( false );
      return notification;
    }
    else
    {
      String title = LocalizationImpl.getStaticInstance().getTranslation( "MAIL_CONNECT_FAIL", emailAccountDisplayString );
      Notification notification = new Notification( title, errorMessage );
      notification.setCritical( true );
      return notification;
    }
  }

  /**
   * 
   * @param account the pool email account for which to return the ID
   * @return the notification GUID for the given email account
   */
  public static GUID getNotificationIdFor( EmailAccount account )
  {
    // Fixed constants stand in for null values so the hash stays defined.
    final int accountHash = account.getAccount() == null ? 23684 : account.getAccount().hashCode();
    final int hostHash = account.getHost() == null ? 3564567 : account.getHost().hashCode();
    // For example, account hash 1, port 993 and host hash 2 give 723 + 31 + 10923 + 26 = 11703.
    // The int arithmetic wraps on overflow.
    return GUID.generateFor( 723 + accountHash * 31 + account.getPort() * 11 + hostHash * 13 );
  }

  /**
   * clear all error notifications of accounts that no longer exist (e.g. renamed but an error was pending)
   */
  public static void clearUnusedErrors()
  {
    synchronized( ERROR_IDS_LOCK )
    {
      // IDs from the previous round that were not created again in this round are unregistered.
      List<GUID> toRemove = new ArrayList<>( PREVIOUS_ERROR_IDS );
      toRemove.removeAll( USED_ERROR_IDS );
      for( GUID guid : toRemove )
      {
        if( guid != null )
        {
          NotificationManager.getInstance().unregisterGenerator( guid );
        }
      }
      // The sets are swapped, so a notification survives only if it is constructed again before
      // the next clear.
      PREVIOUS_ERROR_IDS = USED_ERROR_IDS;
      USED_ERROR_IDS = new HashSet<>();
    }
  }

  /**
   * @return the error message that occurred when an error occurred, or an empty string when the connection error affected connection works again.
   */
  public String getErrorMessage()
  {
    return errorMessage;
  }

  /**
   * @return the time in milliseconds the error occurred - used to sort errors
   */
  public long getCreationTimeStamp()
  {
    return creationTimeStamp;
  }
}
