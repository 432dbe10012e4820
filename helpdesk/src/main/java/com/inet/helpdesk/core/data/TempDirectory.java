package com.inet.helpdesk.core.data;

import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * The folders for temporary attachment files, below the temporary folder of the Java VM.
 */
public class TempDirectory
{
    /** The parent of the temporary attachment folders */
    private static final Path ATTACHMENTS       = Paths.get( System.getProperty( "java.io.tmpdir" ), "helpdesk", "Attachments" );

    /** The temporary attachments of the sessions (uploads and attachments shown to a client), one folder a session */
    public static final Path  ATTACHMENTS_TEMP   = ATTACHMENTS.resolve( "Temp" );

    /** The attachments of received emails until they are stored with their ticket */
    public static final Path  ATTACHMENTS_PUFFER = ATTACHMENTS.resolve( "Puffer" );

    private TempDirectory()
    {
    }
}
