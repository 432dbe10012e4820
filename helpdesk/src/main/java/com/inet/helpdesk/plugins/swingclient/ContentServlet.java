/*
 * Serves the plugin's jar files over HTTP under /content. The path after the servlet mapping is
 * checked and stripped of its leading slash. It is then looked up among the swingclient plugin's
 * files and either streamed back or answered with a not-found response.
 */
package com.inet.helpdesk.plugins.swingclient;

import com.inet.http.PluginServlet;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.fs.ResourceFile;
import com.inet.shared.servlet.ServletUtils;

import java.io.IOException;

import javax.annotation.Nonnull;
import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

/**
 * This servlet send the jar from this plugin to client
 */
public class ContentServlet extends HttpServlet implements PluginServlet {

	@Nonnull
	@Override
	public String getPathSpec() {
		return "/content";
	}

	@Override
	@SuppressFBWarnings(value = "PATH_TRAVERSAL_IN", justification = "Input path is restricted to jar and directory")
	public void service( HttpServletRequest req, HttpServletResponse res ) throws ServletException, IOException
	{
		String path = req.getPathInfo();
		// Only a non-null path ending in .jar with no ".." is looked up; anything else, including
		// a bare /content request, falls through to the not-found answer.
		if( path != null && path.endsWith( ".jar" ) && !path.contains( ".." ) )
		{
			if( path.startsWith( "/" ) )
			{
				path = path.substring( 1 );
			}
			// The lookup takes a path relative to the plugin, so /lib/a.jar is asked for as
			// lib/a.jar.
			ResourceFile pluginFile = ServerPluginManager.getInstance().getPluginFile( SwingClientServerPlugin.APP_KEY, path );
			if( pluginFile != null )
			{
				ServletUtils.sendStaticContent( pluginFile, req, res );
				return;
			}
		}
		ServletUtils.sendFileNotExist( req, res );
	}
}
