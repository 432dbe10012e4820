/*
 * Adds a knowledge base search panel to the ticket page under a fixed extension key, with a
 * localized name and description and an HTML template loaded from the classpath. The panel starts
 * hidden by default. It is offered only to users with the knowledge base permission, and once
 * offered it may appear on every ticket.
 */
package com.inet.helpdesk.plugins.knowledgebase.server.ticketextension;

import com.inet.helpdesk.core.ticketmanager.ui.model.TicketPageExtension;
import com.inet.helpdesk.plugins.knowledgebase.KnowledgeBaseServerPlugin;
import com.inet.permissions.Permission;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.usersandgroups.api.user.UserAccount;

import java.net.URL;

import javax.annotation.Nonnull;

/**
 * Adds the extension to the ticket page
 *
 */
public class FuzzySearchArticleExtension implements TicketPageExtension
{

  /**
   * unique extension key
   */
  public static final String EXTENSION_KEY = "knowledgebasesearch";

  @Override
  public @Nonnull String getExtensionName()
  {
    return EXTENSION_KEY;
  }

  @Override
  public String getDisplayName()
  {
    return KnowledgeBaseServerPlugin.MSG.getMsg("knowledgebase.ticketpageextension.name");
  }

  @Override
  public String getDescription()
  {
    return KnowledgeBaseServerPlugin.MSG.getMsg("knowledgebase.ticketpageextension.description");
  }

  @Override
  public URL getTemplateURL()
  {
    // The path is absolute on the classpath, and getResource returns null if the template is not
    // packaged with the class.
    return getClass().getResource("/com/inet/helpdesk/plugins/knowledgebase/server/ticketextension/fuzzysearcharticleextension.html");
  }

  @Override
  public boolean isDefaultVisible()
  {
    // Returning false keeps the panel hidden until it is switched on; whether a user may have it
    // at all is decided by isAvailable.
    return false;
  }

  @Override
  public boolean isAvailable(UserAccount user)
  {
    // The array holds a single permission, so only the knowledge base permission grants access.
    return SystemPermissionChecker.hasAnyPermission(user, new Permission[]{ KnowledgeBaseServerPlugin.KNOWLEDGE_BASE });
  }

  @Override
  public boolean isVisibleForTicket(int ticketId)
  {
    return true;
  }

}
