/*
 * Builds an error message for a mail account that could not be read and sends it as a critical
 * notification to a chosen set of users. All the work happens in the constructor. A positive resID
 * selects the members of that resource plus users with ticket-resource read-write or configuration
 * permission. Otherwise users with dispatcher or configuration permission are notified.
 */
package srv.mail;

import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.core.permissions.HdPermissions;
import com.inet.helpdesk.usersandgroups.groups.IHelpDeskUserGroupManager;
import com.inet.id.GUID;
import com.inet.notification.Notification;
import com.inet.notification.NotificationManager;
import com.inet.permissions.Permission;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.groups.UserGroupManager;

import java.util.HashSet;
import java.util.Set;

public class MailErrorHandler {

  public MailErrorHandler( String account, String errorMessage, int resID ) {
    String message = "Could not read E-Mail in account \"" + account + "\"\n" +
        "Copy messsage to folder HD Error Messages\n" + errorMessage;

    // distribute this message to users with dispatcher permission and members of
    // the affected resource (if identifiable)
    Set<GUID> accessors = new HashSet<>();
    // Zero or a negative resID means no destination resource is known.
    if( resID > 0 ){
      // we know the destination resource, add all its members and all supporters
      HDLogger.debug( "fetching users in resource " + resID + " plus any admins + supporters..." );
      IHelpDeskUserGroupManager manager = (IHelpDeskUserGroupManager) UserGroupManager.getInstance();
      UserGroupInfo resource = manager.getUserGroupInfoForResourceId( resID );

      // An unknown resource is only logged; the permission holders are still added below.
      if( resource != null ) {
        accessors.addAll( resource.getMemberIDs() );
      }else {
        HDLogger.error( "resource " + resID + " is unknown!" );
      }
      accessors.addAll( SystemPermissionChecker.getAllUsersWithAnyPermission( HdPermissions.TICKET_RESOURCES_READ_WRITE, Permission.CONFIGURATION ) );
    } else {
      // no info about the destination resource, address admin + dispatcher users
      HDLogger.debug( "fetching admin and dispatcher users..." );
      accessors.addAll( SystemPermissionChecker.getAllUsersWithAnyPermission( HdPermissions.DISPATCHER, Permission.CONFIGURATION ) );
    }

    HDLogger.debug( "about to notify the following users of an error: " + accessors );
    NotificationManager notiMan = NotificationManager.getInstance();
    Notification notification = new Notification( "E-Mail Error!", message );
    notification.setCritical( true );
    // The HashSet keeps each user once, so a resource member who also holds a permission gets a
    // single notification.
    for( GUID guid : accessors ){
      notiMan.sendNotification( guid, notification );
    }
  }
}
