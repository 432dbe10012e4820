/*
 * Decides which URLs are accepted as report locations, and refuses every execute request. A file
 * URL passes when the active persistence is file based and its decoded, normalized path lies under
 * that persistence's print folder. A persistence URL passes when its path lies under the
 * persistence's print location. File and persistence URLs that fail these checks raise
 * AccessDeniedException, while other protocols get false.
 */
package com.inet.helpdesk.plugins.reporting.server;

import com.inet.permissions.AccessDeniedException;
import com.inet.permissions.url.PluginPermissionChecker;
import com.inet.persistence.Persistence;
import com.inet.persistence.file.FilePersistence;

import java.io.File;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import javax.annotation.Nonnull;
import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

/**
 * A class that provides a {@link com.inet.permissions.url.PluginPermissionChecker} for the HD-Reporting plugin.
 */
public class HDFileUrlPermissionChecker implements PluginPermissionChecker
{

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean checkExecutePermission( @Nonnull URL url ) throws AccessDeniedException
    {
        // Execute permission is never granted by this checker.
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @SuppressFBWarnings( value = "PATH_TRAVERSAL_IN", justification = "Does not read file, just checks name" )
    public boolean checkReportLocation( @Nonnull URL url ) throws AccessDeniedException
    {
        String pro = url.getProtocol();
        // URLs with any protocol other than file or persistence are answered with false, not with
        // an exception.
        if( !pro.equals( "file" ) && !pro.equals( "persistence" ) )
        {
            return false;
        }
        // A file URL with a persistence that is not file based matches neither branch and ends at
        // the exception below.
        if( pro.equals( "file" ) && Persistence.getInstance() instanceof FilePersistence )
        {
            FilePersistence instance = (FilePersistence)Persistence.getInstance();
            // Decoding turns escapes such as %20 into plain characters, and normalize then drops
            // ".." segments, so "/p/print/../x" becomes "/p/x" and fails. Path.startsWith compares
            // whole name elements, so "/p/printer" does not match "/p/print".
            String path = URLDecoder.decode( url.getPath(), StandardCharsets.UTF_8 );
            Path persistenceFolder = instance.getPersistenceFolder();
            Path printDir = persistenceFolder.resolve( "print" );
            if( new File( path ).toPath().normalize().startsWith( printDir ) )
            {
                return true;
            }
        }
        else if( pro.equals( "persistence" ) )
        {
            String path = URLDecoder.decode( url.getPath(), StandardCharsets.UTF_8 );
            // The decoded path is normalized and compared by whole name elements against the
            // persistence print location.
            if( new File( path ).toPath().normalize().startsWith( new File( Persistence.getInstance().resolve( "print" ).getPath() ).toPath() ) )
            {
                return true;
            }
        }
        throw new AccessDeniedException( url );
    }

}
