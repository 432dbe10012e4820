/*
 * Rewrites incoming attachment request paths before they reach the rest of the filter chain, so
 * that attachment URLs under the legacy images prefix and the plain attachment path are handled
 * the same way. The filter passes on a request wrapper that overrides three path getters. Each of
 * them routes the container's value through getRESTfulAttachmentPath, which strips the prefix and
 * then hands the result to AttachmentPathPatcher.
 */
package com.inet.helpdesk.plugins.attachments.server;

import com.inet.helpdesk.plugins.attachments.shared.AttachmentPathPatcher;

import jakarta.servlet.Filter;
import jakarta.servlet.FilterChain;
import jakarta.servlet.FilterConfig;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletRequestWrapper;

import java.io.IOException;

/**
 * Filter for path of attachments. Changes paths of attachments to the restful path. /rpc/images/Attachments/<id> becomes /Attachments/<id>
 */
public class AttachmentPathFilter implements Filter
{
  private static final String PATH_RPCIMAGES = "/rpc/images";

  /**
   * {@inheritDoc}
   */
  @Override
  public void init( FilterConfig filterConfig ) throws ServletException
  {
    // nothing
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void destroy()
  {
    // nothing
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void doFilter( ServletRequest request, ServletResponse response, FilterChain chain ) throws IOException, ServletException
  {
    // The wrapper is created anew for each request and forwarded in place of the original, so
    // downstream servlets see only the rewritten URI, servlet path and path info.
    HttpServletRequestWrapper wrapper = new HttpServletRequestWrapper( (HttpServletRequest)request )
    {

      @Override
      public String getRequestURI()
      {
        return getRESTfulAttachmentPath( super.getRequestURI() );
      }

      @Override
      public String getServletPath()
      {
        return getRESTfulAttachmentPath( super.getServletPath() );
      }

      @Override
      public String getPathInfo()
      {
        return getRESTfulAttachmentPath( super.getPathInfo() );
      }
    };

    chain.doFilter( wrapper, response );
  }

  private String getRESTfulAttachmentPath( String path )
  {
    // getPathInfo and getServletPath may return null, so null is passed through unchanged instead
    // of being patched.
    if( path == null )
    {
      return null;
    }
    path = removeRpcImagesPrefix( path );
    return AttachmentPathPatcher.patch( path );
  }

  private String removeRpcImagesPrefix( String path )
  {
    // Only attachment paths lose the prefix. For example, "/rpc/images/Attachments/12" becomes
    // "/Attachments/12", because the substring starts after the 11 characters of "/rpc/images",
    // while "/rpc/images/logo.png" stays unchanged.
    if( path.startsWith( "/rpc/images/Attachments_" ) || path.startsWith( "/rpc/images/Attachments/" ) )
    {
      return path.substring( PATH_RPCIMAGES.length() );
    }
    return path;
  }

}
