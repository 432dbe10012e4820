package com.inet.helpdesk.plugins.knowledgebase.server;

import com.inet.permissions.AccessDeniedException;
import com.inet.permissions.url.PluginPermissionChecker;

import java.net.URL;

/**
 * {@link PluginPermissionChecker} for the knowledgeBase print action.
 * Only the article report is allowed to be executed.
 */
public class ArticlePrintPermissionChecker implements PluginPermissionChecker
{
  /**
   * Resolved relative to this class's package.
   */
  public static final URL REPORT_URL = ArticlePrintPermissionChecker.class.getResource( "article.rpt" );

  @Override
  public boolean checkExecutePermission( URL objectToCheck ) throws AccessDeniedException
  {
    // Reference comparison: only this exact URL object passes, and an equal URL created elsewhere
    // is rejected. Both checks use the same rule.
    return REPORT_URL == objectToCheck;
  }

  @Override
  public boolean checkReportLocation( URL objectToCheck ) throws AccessDeniedException
  {
    return REPORT_URL == objectToCheck;
  }

}
