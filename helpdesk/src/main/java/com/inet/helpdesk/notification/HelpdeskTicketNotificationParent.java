package com.inet.helpdesk.notification;

import com.inet.config.structure.model.LocalizedKey;
import com.inet.helpdesk.i18n.LocalizationImpl;

import javax.annotation.Nonnull;

/**
 * Constant parent group for all ticket related notifications.
 *
 */
public final class HelpdeskTicketNotificationParent {

  /** Technical key for the grouping entry "Tickets". */
  public static final String KEY = "helpdesk.notification.parent.tickets";

  /**
   * Holds only a key and a static factory, so it is not instantiable.
   */
  private HelpdeskTicketNotificationParent() {
  }

  /** @return localized "Tickets" parent group */
  @Nonnull
  public static LocalizedKey tickets() {
    // A new LocalizedKey is built and its label looked up on every call. Groups returning it share
    // one parent through KEY.
    return new LocalizedKey(KEY, LocalizationImpl.I18N.getMsg(KEY));
  }
}
