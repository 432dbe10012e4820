package com.inet.helpdesk.plugins.livesupport.utils;

import com.inet.helpdesk.core.ticketmanager.ExtensionArguments;
import com.inet.helpdesk.plugins.attachments.server.AttachmentsServerPlugin;
import com.inet.helpdesk.plugins.attachments.server.webapi.AttachmentsInfoHandler;
import com.inet.helpdesk.plugins.attachments.server.webapi.AttachmentsWebAPIExtension;
import com.inet.plugin.webapi.api.WebAPIExtension;
import com.inet.plugin.webapi.api.handler.RequestHandlerBase;

import java.util.Set;

/**
 * Helper class to check the attachments plugin information.
 */
public class LiveSupportAttachmentHelper {

  /**
   * Check if the extension arguments have a attachment argument.
   *
   * @param extArgs to check
   * @return true if the extension arguments have a attachment argument
   */
  public static boolean hasAttachmentExtensionArgument(Set<ExtensionArguments.ExtArg<Object>> extArgs) {
    // The result depends on the set's contains, so on how ExtArg instances compare for equality.
    return extArgs.contains(AttachmentsServerPlugin.EXTARG_ATTACHMENTS);
  }

  /**
   * Checks if a WebAPIExtension instance is an AttachmentsWebAPIExtension.
   *
   * @param apiExtension the WebAPIExtension to check
   * @return true if apiExtension is an instance of AttachmentsWebAPIExtension; false otherwise
   */
  public static boolean isAttachmentWebAPIExtension(WebAPIExtension apiExtension) {
    return apiExtension instanceof AttachmentsWebAPIExtension;
  }

  /**
   * Check if the request handler is a handler of the Attachment plugin
   *
   * @param handler the request handler
   * @return true if the request handler are used by the Attachment plugin
   */
  public static boolean isAttachmentHandler(RequestHandlerBase<?, ?> handler) {
    return handler instanceof AttachmentsInfoHandler;
  }

  /**
   * Checks if the name matches the WebAPIExtension used by the Attachment plugin
   *
   * @param extensionName the WebAPIExtension name to check
   * @return true if extensionName matches the WebAPIExtension used by the Attachment plugin; false otherwise
   */
  public static boolean isAttachmentWebAPIExtensionName(String extensionName) {
    // The slash is prepended before the case-insensitive compare, so "attachments" matches. A name
    // that already starts with "/" becomes "//..." and does not match, and null becomes "/null",
    // which returns false.
    return "/Attachments".equalsIgnoreCase("/" + extensionName);
  }

  /**
   * @param pathInfo the path info to check
   * @return true if pathInfo points on a servlet of attachments.
   */
  public static boolean pathInfoStartsWithAttachmentsServlet(String pathInfo) {
    // Only paths below the core servlet path plus "/Attachments/ticket/" match. The trailing slash
    // means ".../Attachments/ticket" alone returns false. A null pathInfo throws
    // NullPointerException.
    return pathInfo.startsWith(WebAPIExtension.getCoreServletPathSpac() + "/Attachments/ticket/");
  }
}
