// Stand-in for the platform's task planner local file result, written from the program's calls; not the maker's code.
package com.inet.taskplanner.server.api.result;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.annotation.Nonnull;

/**
 * A file on the local disk that a job gives.
 */
public class LocalFileResult extends FileResult {

    private final File file;
    private final boolean deleteAfterRead;

    /**
     * @param file the file
     * @param deleteAfterRead true to delete the file once the task run that read it is done
     */
    public LocalFileResult( File file, boolean deleteAfterRead ) {
        this.file = file;
        this.deleteAfterRead = deleteAfterRead;
    }

    @Override
    @Nonnull
    public String getFileName() {
        return file.getName();
    }

    @Override
    public InputStream getFileContent() throws IOException {
        return new FileInputStream( file );
    }

    /** Deletes the file if it is to be deleted after it was read; the task planner calls it when its run is done. */
    public void cleanUp() {
        if( deleteAfterRead ) {
            file.delete();
        }
    }

    @Override
    public long getFileSize() {
        return file.length();
    }
}
