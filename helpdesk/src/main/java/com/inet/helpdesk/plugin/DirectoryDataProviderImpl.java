package com.inet.helpdesk.plugin;

import com.inet.helpdesk.core.provider.DirectoryDataProvider;

import inet.HelpDeskClient;

import java.io.File;
import java.util.ArrayList;

/**
 * Implementation of a directory data privder.
 *
 */
public class DirectoryDataProviderImpl implements DirectoryDataProvider {

    /**
     * Options are stored as "file0" to "file9", with index 0 the most recently used path.
     */
    private final static String DIRECORY = "file";

    private final HelpDeskClient instance;
    private ArrayList<String> paths;

    /**
     * Create the provider.
     * @param instance the client
     */
    public DirectoryDataProviderImpl( HelpDeskClient instance ) {
        this.instance = instance;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String[] getDirectoryPaths() {
        // if not already cached
        if( paths == null ) {
            // create paths from options
            paths = new ArrayList<>();
            // Reads consecutive indices; the first missing option ends the list, so entries after
            // a gap are ignored.
            String dir;
            // for 10 directories
            while( paths.size() < 10 ) {
                // get directory
                dir = instance.getUserOption( DIRECORY + paths.size() );
                // if direcotry doesn't exist, stop
                if( dir == null ) {
                    break;
                }
                // add it to the list
                paths.add( dir );
            }
        }
        // return the list
        return paths.toArray( new String[paths.size()] );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getLastUsedDirectoryPath() {
        // if path list not initialized yet
        if( paths == null ) {
            // get paths from options
            getDirectoryPaths();
        }
        // if paths are stored
        if( paths.size() > 0 ) {
            // return newest path
            return paths.get( 0 );
        }
        // if not, return null
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void noticeDirectoryPathUsed( String lastUsedPath ) {
        // if path list not initialized yet
        if( paths == null ) {
            // get paths from options
            getDirectoryPaths();
        }
        // correct path name
        if( lastUsedPath.charAt( lastUsedPath.length() - 1 ) != File.separatorChar ) {
            // The trailing separator makes "/tmp" and "/tmp/" the same entry, "/tmp/". A null or
            // empty path fails on the charAt check.
            lastUsedPath += File.separatorChar;
        }
        // find path in the path list
        int index = paths.indexOf( lastUsedPath );
        // if path exist
        if( index > -1 ) {
            // if already the first entry, then end
            if( index == 0 ) {
                return;
            }
            // remove existing path
            paths.remove( index );
        }
        // add path as first entry
        paths.add( 0, lastUsedPath );
        // remove additional paths
        while( paths.size() > 10 ) {
            // At most 10 paths are kept; the oldest fall off.
            paths.remove( 10 );
        }
        // store the paths to options
        for( int i = 0; i < paths.size(); i++ ) {
            // The list never shrinks here, so rewriting indices 0 to size-1 leaves no stale option
            // behind.
            instance.setUserOption( DIRECORY + i, paths.get( i ) );
        }
    }

}
