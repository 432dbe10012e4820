package com.inet.helpdesk.notification;

import com.inet.config.structure.model.LocalizedKey;
import com.inet.helpdesk.i18n.LocalizationImpl;
import com.inet.helpdesk.plugin.HelpdeskServerPlugin;
import com.inet.notification.NotificationGroup;

import java.net.URL;

/**
 * Notification group for ticket sharing notifications.
 * <p>
 * Users receive notifications when other users share tickets with them,
 * either via Read access (Share) or Write access (Grant).
 * </p>
 *
 */
public class TicketShareNotificationGroup implements NotificationGroup {

  /**
   * the technical key
   */
  public static final String KEY = "helpdesk.notification.ticketshare";

  /**
   * {@inheritDoc}
   */
  @Override
  public String getExtensionName() {
    // TicketShareNotifier sets this same key as grouping key on each share notification, which
    // ties those notifications to this group.
    return KEY;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public URL getIconURL() {
    return HelpdeskServerPlugin.class.getResource("/com/inet/helpdesk/images/tickets_256.png");
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getDisplayName() {
    return LocalizationImpl.I18N.getMsg("helpdesk.notification.type.ticketshare.displayname");
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public LocalizedKey getParentGroup() {
    return HelpdeskTicketNotificationParent.tickets();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean isDefaultActiveForWebnotifications() {
    return true;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean canBeConfiguredByUser() {
    // Unlike the resource and email error groups, every user may configure it.
    return true;
  }

}
