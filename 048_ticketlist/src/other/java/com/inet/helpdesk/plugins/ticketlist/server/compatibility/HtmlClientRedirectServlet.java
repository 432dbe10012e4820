/*
 * Redirects requests under /htmlclient to the matching /ticketlist or /knowledgebase path and
 * keeps any query string. init and destroy do nothing because the servlet holds no state.
 */
package com.inet.helpdesk.plugins.ticketlist.server.compatibility;

import com.inet.http.PluginServlet;

import java.io.IOException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This provides a redirect from the old client url /htmlclient to the new client url /ticketlist
 */
public class HtmlClientRedirectServlet implements PluginServlet
{

  /**
   * {@inheritDoc}
   */
  @Override
  public String getPathSpec()
  {
    return "/htmlclient";
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void init( ServletConfig config )
      throws ServletException
  {
    // empty
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void destroy()
  {
    // empty
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void service( HttpServletRequest request, HttpServletResponse response )
      throws ServletException, IOException
  {
    String uri = request.getRequestURI();
    // The specific prefixes are rewritten before the bare /htmlclient, or /htmlclient/ticketlist/a
    // would become /ticketlist/ticketlist/a; /htmlclient/knowledgebase/a becomes /knowledgebase/a.
    uri = uri.replace( "/htmlclient/ticketlist", "/ticketlist" );
    uri = uri.replace( "/htmlclient/knowledgebase", "/knowledgebase" );
    uri = uri.replace( "/htmlclient", "/ticketlist" );
    // getRequestURI leaves out the query string, so it is added back here; when it is null, no "?"
    // is appended.
    String query = request.getQueryString();
    if( query != null ) {
      uri += "?" + query;
    }
    response.sendRedirect( uri );
  }
}
