/*
 * Holds the shared message bundle that the inventory Task Planner jobs and series use for
 * localized labels and error texts.
 */
package com.inet.helpdesk.plugins.inventory.server.taskplanner.i18n;

import com.inet.classloader.I18nMessages;

/** Localized messages for Task Planner integration. */
public class InventoryTaskPlannerMsg {
  public static final I18nMessages MSG = new I18nMessages("com.inet.helpdesk.plugins.inventory.server.taskplanner.i18n.LanguageResources", InventoryTaskPlannerMsg.class);
}
