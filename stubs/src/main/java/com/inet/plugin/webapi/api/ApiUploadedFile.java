// Stand-in for the platform's web API uploaded file, written from the program's calls; not the maker's code.
package com.inet.plugin.webapi.api;

import jakarta.servlet.http.Part;

import java.io.IOException;
import java.io.InputStream;

/**
 * A file that a client uploaded with a web API call.
 */
public class ApiUploadedFile {

    private final Part part;

    /**
     * @param part the upload part
     */
    public ApiUploadedFile( Part part ) {
        this.part = part;
    }

    /**
     * @return the MIME type the client gave
     */
    public String getContentType() {
        return part.getContentType();
    }

    /**
     * @return the size in bytes
     */
    public long getSize() {
        return part.getSize();
    }

    /**
     * @return the content
     * @throws IOException if reading fails
     */
    public InputStream openStream() throws IOException {
        return part.getInputStream();
    }
}
