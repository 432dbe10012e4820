package com.inet.helpdesk.search;

import com.inet.helpdesk.config.HelpDeskInstanceName;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Class for managing creation of the lucene search index directory.
 * As the search index is no trustworthy persistent data, it can be created in SYSTEM/tempdir/instancename/searchIndex
 */
public class SearchIndexDirectoryManager
{
    /**
     * Shared by all callers and set only after the directory exists. Access goes only through the
     * synchronized method.
     */
    private static String searchIndexDirectoryPath = null;

    /**
     * Get the existing (or create) directory where the lucene search indices (word and object) are located.
     * 
     * @return the absolute path of the directory
     * @throws IllegalStateException if the temp directory is invalid or the directory could not be created
     */
    public static synchronized String searchIndexDirectoryAbsolutePath()
    {
        // Resolved once. If an exception is thrown, the field stays null and the next call tries
        // again.
        if( searchIndexDirectoryPath == null )
        {
            Path tempDir;
            try
            {
                tempDir = Paths.get( System.getProperty( "java.io.tmpdir" ) );
            }
            catch( InvalidPathException e )
            {
                throw new IllegalStateException( "Location of temp directory specified by property \"java.io.tmpdir\" "
                    + "could not be converted to Path.", e );
            }
            try
            {
                String instanceName = HelpDeskInstanceName.get();
                // The layout is tmpdir/instanceName/searchIndex, so instances sharing one temp
                // directory keep separate indexes.
                Path searchIndexDir = tempDir.resolve( instanceName ).resolve( "searchIndex" );
                // createDirectories also creates any missing parent directories.
                if( !Files.exists( searchIndexDir ) )
                {
                    Files.createDirectories( searchIndexDir );
                }
                // The absolute form is cached, so a relative java.io.tmpdir still yields a fixed
                // path.
                searchIndexDirectoryPath = searchIndexDir.toAbsolutePath().toString();
            }
            catch( IOException ex )
            {
                throw new IllegalStateException( "Could not create temp directory for search index.", ex );
            }
        }

        return searchIndexDirectoryPath;
    }
}
