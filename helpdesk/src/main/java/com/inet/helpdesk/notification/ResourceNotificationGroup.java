package com.inet.helpdesk.notification;

import com.inet.config.structure.model.LocalizedKey;
import com.inet.helpdesk.i18n.LocalizationImpl;
import com.inet.helpdesk.plugin.HelpdeskServerPlugin;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.notification.NotificationGroup;
import com.inet.usersandgroups.api.user.UserManager;

import java.net.URL;

/**
 * Notification group for resource notifications of tickets.
 * <p>
 * This group is added to indicate that webnotifications for resources are on by default.
 * </p>
 *
 */
public class ResourceNotificationGroup implements NotificationGroup {

  /**
   * the technical key
   */
  public static final String HELPDESK_NOTIFICATION_FOR_RESOURCE = "helpdesk.notification.resource";

  /**
   * {@inheritDoc}
   */
  @Override
  public String getExtensionName() {
    // Key of this group, separate from the ticket share key so both can be switched independently.
    return HELPDESK_NOTIFICATION_FOR_RESOURCE;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public URL getIconURL() {
    // Same icon as the ticket share group.
    return HelpdeskServerPlugin.class.getResource("/com/inet/helpdesk/images/tickets_256.png");
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getDisplayName() {
    return LocalizationImpl.I18N.getMsg("helpdesk.notification.type.resource.displayname");
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public LocalizedKey getParentGroup() {
    // Listed under the shared Tickets parent, next to the ticket share group.
    return HelpdeskTicketNotificationParent.tickets();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean isDefaultActiveForWebnotifications() {
    // Resource web notifications stay on unless a user switches them off.
    return true;
  }

  /**
   * {@inheritDoc}
   * <p>
   * Only users that are resource members can configure this group
   * </p>
   */
  @Override
  public boolean canBeConfiguredByUser() {
    // Evaluated for the user account current at call time; users outside the resource members get
    // false and cannot configure the group.
    return HDUsersAndGroups.isResourceMember(UserManager.getInstance().getCurrentUserAccount());
  }

}
