package com.inet.helpdesk.notification;

import com.inet.config.structure.model.LocalizedKey;
import com.inet.helpdesk.plugin.HelpdeskServerPlugin;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.notification.NotificationGroup;
import com.inet.usersandgroups.api.user.UserManager;

import java.net.URL;

/**
 * Notification group for email-related error notifications.
 * This group represents notifications about technical issues with
 * incoming or outgoing email handling.
 *
 * <p>
 * Only users with the supporter role can configure this group.
 * </p>
 *
 */
public class EmailErrorNotificationGroup implements NotificationGroup {

  /**
   * The technical key for email error notifications.
   */
  public static final String HELPDESK_NOTIFICATION_FOR_EMAIL_ERRORS = "helpdesk.notification.email.errors";

  /**
   * {@inheritDoc}
   */
  @Override
  public String getExtensionName() {
    // Notifications are tied to a group by this key, so it has to match the grouping key the email
    // error notifications carry.
    return HELPDESK_NOTIFICATION_FOR_EMAIL_ERRORS;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public URL getIconURL() {
    return HelpdeskServerPlugin.class.getResource("/com/inet/helpdesk/images/mail_errors_256.png");
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getDisplayName() {
    // Resolved through the server plugin's message bundle, not the LocalizationImpl bundle the
    // ticket groups use.
    return HelpdeskServerPlugin.MSG_SERVER.getMsg("helpdesk.notification.type.email.errors.displayname");
  }

  /**
   * {@inheritDoc}
   *
   * <p>
   * This group is a top-level group and therefore returns {@code null}
   * as parent.
   * </p>
   */
  @Override
  public LocalizedKey getParentGroup() {
    // A null parent makes this a top-level group, so it is not listed under the Tickets parent.
    return null;
  }

  /**
   * {@inheritDoc}
   *
   * <p>
   * Email error notifications are active by default.
   * </p>
   */
  @Override
  public boolean isDefaultActiveForWebnotifications() {
    return true;
  }

  /**
   * {@inheritDoc}
   *
   * <p>
   * Only supporters can configure email error notifications.
   * </p>
   */
  @Override
  public boolean canBeConfiguredByUser() {
    // Checked against the user account current at call time, so the result differs per user;
    // non-supporters get false.
    return HDUsersAndGroups.isSupporter(UserManager.getInstance().getCurrentUserAccount());
  }

}
