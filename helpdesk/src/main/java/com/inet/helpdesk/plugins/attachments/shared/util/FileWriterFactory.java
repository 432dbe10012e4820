package com.inet.helpdesk.plugins.attachments.shared.util;

/**
 * Factory to get the FileWriter
 *
 */
public class FileWriterFactory {

    private static FileWriterFactory fileWriterFactory = new FileWriterFactory();

    /**
     * @return the Filewriterfactory
     */
    public static FileWriterFactory getInstance() {
        return fileWriterFactory;
    }

    /**
     * @param fileWriterFactory the new factory the use
     */
    public static void setInstance(FileWriterFactory fileWriterFactory) {
        // Replaces the factory for every later getInstance call.
        FileWriterFactory.fileWriterFactory = fileWriterFactory;
    }

    /**
     * @return the instance matching instance of this factory.
     */
    public FileWriter getFileWriterInstance() {
        // Returns a new writer on each call; the constructor is protected.
        return new FileWriter();
    }
}
