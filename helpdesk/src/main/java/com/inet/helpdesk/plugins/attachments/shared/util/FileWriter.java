package com.inet.helpdesk.plugins.attachments.shared.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

/**
 * Writes the content to a file, the content can comes from a byte[], a InputStream or a URL.
 * 
 */
public class FileWriter {

    /**
     * Accessible only from the FileWriterFactory
     */
    protected FileWriter() {
        // nothing to do here
    }

    /**
     * Writes the given content into the given file
     * 
     * @param file to save the content
     * @param content to write
     * @throws IOException if something is wrong with the file
     */
    public void writeContentToFile(File file, byte[] content) throws IOException {
        FileOutputStream os = new FileOutputStream(file);
        try {
            os.write(content);
        } finally {
            os.close();
        }
    }

    /**
     * Write the cotent of the URL into the given file
     * 
     * @param file to save the content
     * @param target URL with the content
     * @param listener to check the progress
     * @throws IOException if something is wrong with the file
     */
    @SuppressFBWarnings(value = "URLCONNECTION_SSRF_FD", justification = "internal API")
    public void writeFileFromURL(File file, URL target, FileProgressListener listener) throws IOException {
        URLConnection conn = target.openConnection();
        // Limits only the connect phase to 1000 ms. Reads made afterwards have no timeout set
        // here.
        conn.setConnectTimeout(1000);
        conn.setUseCaches(false);
        // The connection is made here; openConnection alone does not connect.
        InputStream stream = conn.getInputStream();
        try {
            // The input stream is closed even if writing fails. The output file is closed inside
            // writeStreamToFile.
            writeStreamToFile(file, stream, listener);
        } finally {
            stream.close();
        }
    }

    /**
     * Write the content of the InputStream into the given file
     * 
     * @param file to save the content
     * @param is InputStream with the content
     * @param listener to check the progress
     * @throws IOException if something is wrong with the file
     */
    public void writeStreamToFile(File file, InputStream is, FileProgressListener listener) throws IOException {
        byte[] in_outtext = new byte[65535];
        FileOutputStream os = new FileOutputStream(file);
        try {
            int len;
            // read returns -1 only at end of stream. Each chunk is at most 65535 bytes, so the
            // listener gets one call per chunk.
            while ((len = is.read(in_outtext)) >= 0) {
                os.write(in_outtext, 0, len);
                // The listener is optional; null skips progress reporting.
                if (listener != null) {
                    listener.notifyLoadState(len);
                }
            }
        } finally {
            os.close();
        }
    }

}
