package com.inet.helpdesk.core.provider;

/**
 * Provides the directory paths which can be used for loading files, for example paths saved in the options.
 * 
 *  
 */
public interface DirectoryDataProvider {

    /**
     * Returns the available directory paths.
     * @return the paths
     */
    String[] getDirectoryPaths();

    /**
     * Informs that a specific path is used.
     * @param path the used path
     */
    void noticeDirectoryPathUsed( String path );

    /**
     * Returns the last used path.
     * @return path of the last loading
     */
    String getLastUsedDirectoryPath();
}
