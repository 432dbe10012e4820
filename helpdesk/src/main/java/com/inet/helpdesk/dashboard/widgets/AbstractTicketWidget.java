/*
 * Places ticket widgets in the "Tickets" category and reads their localized name and description
 * from one shared bundle. The keys are the extension name followed by ".name" or ".description".
 */
package com.inet.helpdesk.dashboard.widgets;

import com.inet.classloader.I18nMessages;
import com.inet.dashboard.api.DashboardWidget;
import com.inet.plugin.NamedExtension;

import javax.annotation.Nonnull;

public interface AbstractTicketWidget extends NamedExtension, DashboardWidget {

  @Nonnull
  I18nMessages MSG = new I18nMessages("com.inet.helpdesk.dashboard.i18n.DashboardLabels", TicketCountWidget.class);

  @Override
  @Nonnull
  default String getCategory() {
    return "Tickets";
  }

  @Override
  @Nonnull
  default String getDescription() {
    return MSG.getMsg(getExtensionName()+".description");
  }

  @Override
  @Nonnull
  default String getDisplayName() {
    return MSG.getMsg(getExtensionName()+".name");
  }

}
