/*
 * Sends every request under /htmlclient on to the matching path of the newer extensions. service
 * rewrites the request URI by plain string replacement, adds back the query string and answers
 * with a redirect. init and destroy do nothing, and the servlet keeps no state.
 */
package com.inet.helpdesk.plugins.ticketlist.server.compatibility;

import com.inet.http.PluginServlet;

import jakarta.servlet.ServletConfig;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import javax.annotation.Nonnull;
import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

/**
 * Compatibility layer to switch redirects from the old TicketListClient (extension "htmlclient") to the new extension
 * "ticketlist"
 */
public class HtmlClientRedirectServlet implements PluginServlet
{

  public HtmlClientRedirectServlet()
  {
  }

  @Override
  public @Nonnull String getPathSpec()
  {
    return "/htmlclient";
  }

  @Override
  public void init( ServletConfig config )
    throws ServletException
  {

  }

  @Override
  public void destroy()
  {

  }

  /**
   * {@inheritDoc}
   */
  @SuppressFBWarnings(value = "UNVALIDATED_REDIRECT", justification = "It is a validated redirect at /htmlclient context. Only the context is switched to match the new app locations.")
  @Override
  public void service( HttpServletRequest req, HttpServletResponse resp )
    throws ServletException, IOException
  {
    String url = req.getRequestURI();
    if( url != null )
    {
      // The specific paths are replaced before the general one. Otherwise /htmlclient/ticketlist/x
      // would become /ticketlist/ticketlist/x. String.replace changes every occurrence, not only
      // the prefix.
      url = url.replace( "/htmlclient/ticketlist", "/ticketlist" );
      url = url.replace( "/htmlclient/knowledgebase", "/knowledgebase" );
      url = url.replace( "/htmlclient", "/ticketlist" );
    }
    else
    {
      // With no request URI, the client goes to the ticket list root.
      url = "/ticketlist";
    }
    String query = req.getQueryString();
    if( query != null )
    {
      // The query string is added after the path rewrite, so its parameters are never altered.
      url += "?" + query;
    }
    resp.sendRedirect( url );
  }
}
