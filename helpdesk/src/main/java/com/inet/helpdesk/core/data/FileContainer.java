package com.inet.helpdesk.core.data;

import java.io.IOException;
import java.io.InputStream;

import com.inet.persistence.PersistenceEntry;

/**
 * A file to attach or send: its name, its path (which tells two files apart) and the source of its content.
 */
public class FileContainer
{
    /**
     * Opens the content of a file
     */
    @FunctionalInterface
    public interface InputStreamProvider
    {
        /**
         * @return a new stream of the content
         * @throws IOException if the content can't be read
         */
        InputStream getInputStream() throws IOException;
    }

    private final String              name;

    private final String              path;

    private final InputStreamProvider provider;

    /**
     * A file of the persistence
     * @param entry the entry
     */
    public FileContainer( PersistenceEntry entry )
    {
        this( entry.getName(), entry.getPath(), entry::getInputStream );
    }

    /**
     * @param name the name of the file
     * @param path the path of the file
     * @param provider the source of the content
     */
    public FileContainer( String name, String path, InputStreamProvider provider )
    {
        this.name = name;
        this.path = path;
        this.provider = provider;
    }

    /** @return the name of the file */
    public String getName()
    {
        return name;
    }

    /** @return the path of the file */
    public String getPath()
    {
        return path;
    }

    /**
     * @return a new stream of the content
     * @throws IOException if the content can't be read
     */
    public InputStream getInputStream() throws IOException
    {
        return provider.getInputStream();
    }
}
