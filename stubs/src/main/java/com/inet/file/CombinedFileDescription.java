// Stand-in for the platform's description of a part of a combined file, written from the program's calls; not the maker's code.
package com.inet.file;

/**
 * Registers a {@link FileCombiner.CombinedFile} as a part of a file of an application.
 */
public class CombinedFileDescription {

    private final String                   appKey;

    private final int                      priority;

    private final String                   fileName;

    private final FileCombiner.CombinedFile combinedFile;

    /**
     * @param appKey the key of the application
     * @param fileName the name of the file
     * @param combinedFile the part
     */
    public CombinedFileDescription( String appKey, String fileName, FileCombiner.CombinedFile combinedFile ) {
        this( appKey, 0, fileName, combinedFile );
    }

    /**
     * @param appKey the key of the application
     * @param priority the order of the part in the file
     * @param fileName the name of the file
     * @param combinedFile the part
     */
    public CombinedFileDescription( String appKey, int priority, String fileName, FileCombiner.CombinedFile combinedFile ) {
        this.appKey = appKey;
        this.priority = priority;
        this.fileName = fileName;
        this.combinedFile = combinedFile;
    }

    /** @return the key of the application */
    public String getAppKey() {
        return appKey;
    }

    /** @return the order of the part in the file */
    public int getPriority() {
        return priority;
    }

    /** @return the name of the file */
    public String getFileName() {
        return fileName;
    }

    /** @return the part */
    public FileCombiner.CombinedFile getCombinedFile() {
        return combinedFile;
    }
}
