package com.inet.helpdesk.servlets;

import com.inet.http.PluginServlet;
import com.inet.shared.servlet.ServletUtils;

import java.io.File;
import java.io.IOException;

import javax.annotation.Nonnull;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

/**
 * Delivers data from the content-folder.
 */
public class ContentServlet extends HttpServlet implements PluginServlet {

    /**
     * {@inheritDoc}
     */
    @Nonnull
    @Override
    public String getPathSpec() {
        return "/content";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void service( HttpServletRequest req, HttpServletResponse res ) throws ServletException, IOException {
        // Only .jar files below ../Client/content, resolved against the working directory, are
        // served. Everything else, including a null path info, gets 404 with a short text.
        String path = req.getPathInfo();
        File file = null;
        File baseDir = new File( "../Client/content" );
        // Canonical paths are compared, so "../" segments or links leading out of the base
        // directory are refused.
        if( path != null && path.endsWith( ".jar" ) && isInside( baseDir, new File( baseDir, path ) ) ) {
            file = new File( baseDir, path );
            ServletUtils.sendStaticContent( file, req, res );
        } else {
            // send a not-found status with a short text
            try {
                // An IllegalStateException from setStatus is ignored so the message text is still
                // written.
                res.setStatus( HttpServletResponse.SC_NOT_FOUND );
            } catch( IllegalStateException ignore ) {
            }
            res.getOutputStream().write( ( "File '" + ( path == null ? "" : path ) + "' not found." ).getBytes() );
        }
    }

    /**
     * Checks whether the given file is located below the given base directory.
     * @param baseDir the base directory
     * @param file the file to check
     * @return true if the file is located inside the base directory
     * @throws IOException if a canonical path can not be determined
     */
    private static boolean isInside( File baseDir, File file ) throws IOException {
        String basePath = baseDir.getCanonicalPath();
        String filePath = file.getCanonicalPath();
        // The separator is appended so that a sibling such as "contentX" does not count as inside
        // "content". The base directory itself is also rejected.
        return filePath.startsWith( basePath.endsWith( File.separator ) ? basePath : basePath + File.separator );
    }
}
