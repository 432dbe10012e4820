// Stand-in for the platform's task planner file result, written from the program's calls; not the maker's code.
package com.inet.taskplanner.server.api.result;

import java.io.IOException;
import java.io.InputStream;

import javax.annotation.Nonnull;

/**
 * A file that a job gives.
 */
public abstract class FileResult implements Result {

    @Override
    public ResultFlavor<?> getFlavor() {
        return ResultFlavor.FILE;
    }

    /**
     * @return the name of the file
     */
    @Nonnull
    public abstract String getFileName();

    /**
     * @return the content; the caller closes it
     * @throws IOException if it can't be read
     */
    public abstract InputStream getFileContent() throws IOException;

    /**
     * @return the size in bytes or -1 if not known
     */
    public abstract long getFileSize();
}
