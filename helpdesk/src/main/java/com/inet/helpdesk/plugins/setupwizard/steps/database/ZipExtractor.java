package com.inet.helpdesk.plugins.setupwizard.steps.database;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Extracts zip archives into a directory and refuses entries that would land outside it.
 */
public class ZipExtractor
{
    /**
     * Extracts the zip file from zipFilePath into the targetDirectory.<br>
     * If zipFilePath or targetDirectory is null an IllegalArgumentException is thrown.
     *
     * @param zipFilePath path of zip file to extract
     * @param targetDirectory target directory to extract the zip
     * @throws IOException
     */
    public void extractZip( Path zipFilePath, Path targetDirectory ) throws IOException
    {
        if(zipFilePath == null)
        {
            throw new IllegalArgumentException( "zip file path must not be null" );
        }
        if(targetDirectory == null)
        {
            throw new IllegalArgumentException( "target directory path must not be null" );
        }
        // The absolute, normalized target is the prefix every entry path must keep.
        Path normalizedTarget = targetDirectory.toAbsolutePath().normalize();
        try(ZipFile zip = new ZipFile( zipFilePath.toFile() ))
        {
            Enumeration<? extends ZipEntry> entries = zip.entries();
            while( entries.hasMoreElements() )
            {
                ZipEntry entry = entries.nextElement();
                Path entryPath = Paths.get( targetDirectory.toString(), entry.getName() );
                // reject entries that would be written outside of the target directory
                if( !entryPath.toAbsolutePath().normalize().startsWith( normalizedTarget ) )
                {
                    throw new IOException( "zip entry is outside of the target directory: " + entry.getName() );
                }
                if( entry.isDirectory() )
                {
                    // createDirectories does nothing if the directory already exists.
                    Files.createDirectories( entryPath );
                }
                else
                {
                    // Parent directories are created here, so a file entry needs no directory
                    // entry earlier in the archive. Without copy options an existing target file
                    // makes Files.copy throw.
                    Files.createDirectories( entryPath.getParent() );
                    try( InputStream in = zip.getInputStream( entry ) )
                    {
                        Files.copy( in, entryPath );
                    }
                }
            }
        }
    }
}
