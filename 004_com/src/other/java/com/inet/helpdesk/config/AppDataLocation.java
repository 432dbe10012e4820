package com.inet.helpdesk.config;

import com.inet.helpdesk.core.HDLogger;
import com.inet.persistence.Persistence;
import com.inet.persistence.PersistenceEntry;
import com.inet.persistence.file.FilePersistence;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Verzeichnis in dem der CRHelpDesk Server selbst Daten verwaltet. Es
 * können Subverzeichnise hinzugefügt werden, die vom Server angelegt werden
 */
public class AppDataLocation
{

    /**
     * {@link #getBaseLocation()}
     */
    @Deprecated
    public static Path getBaseLocationPath()
    {
        // The Path variants cast to FilePersistence and throw ClassCastException when another
        // persistence implementation is active.
        return ((FilePersistence)Persistence.getInstance()).getPersistenceFolder();
    }


    public static PersistenceEntry getBaseLocation()
    {
        // The empty name resolves to the persistence root itself.
        return Persistence.getInstance().resolve("");
    }

    /**
     * {@link #getPrintDirLocation()}
     */
    @Deprecated
    public static Path getPrintDirLocationPath()
    {
        // Unlike getSubDirectory, this does not create the directory.
        return getBaseLocationPath().resolve( "print" );
    }

    /**
     * Ordner für temporäre Ausdrucke
     *
     * @return Ordner
     */
    public static PersistenceEntry getPrintDirLocation()
    {
        return Persistence.getInstance().resolve("print");
    }

    /**
     * @return "Attachments" Verzeichnis
     */
    public static PersistenceEntry getAttachmentDirectory()
    {
        return Persistence.getInstance().resolve("Attachments");
    }

    public static PersistenceEntry getAttachmentFile(String pathToFile)
    {
        // Strips one leading separator so the path stays under Attachments; "//x" still starts
        // with "/" afterwards. A null path throws.
        if (pathToFile.startsWith(File.separator) || pathToFile.startsWith("/") )
            pathToFile = pathToFile.substring(1);

        return getAttachmentDirectory().resolve(pathToFile);
    }

    /**
     * {@link #getAutoMailTemplateDirectory()}
     */
    @Deprecated
    public static Path getTemplatesDirectoryPath()
    {
        return getSubDirectory( "Templates" );
    }

    /**
     * Ordner für die Aktion an den Mitarbeiter anderen Benutzer senden, Templates für
     * Betreffzeile und Information an den Mitarbeiter
     *
     * @return MailTemplates Verzeichnis
     */
    public static PersistenceEntry getAutoMailTemplateDirectory()
    {
        return Persistence.getInstance().resolve("Templates");
    }

    public static PersistenceEntry getAutoMailTemplate(String templateName)
    {
        return getAutoMailTemplateDirectory().resolve(templateName);
    }

    public static PersistenceEntry getTriggersDirectory()
    {
        return Persistence.getInstance().resolve("Triggers");
    }

    /**
     * {@link #getDefaultAdHocTemplatesDirectory()}
     */
    @Deprecated
    public static Path getDefaultAdHocTemplatesDirectoryPath()
    {
        return getSubDirectory( "reports/adhoc_templates" );
    }

    public static PersistenceEntry getDefaultAdHocTemplatesDirectory()
    {
        return Persistence.getInstance().resolve("reports/adhoc_templates");
    }

    /**
     * {@link #getDefaultReportsDirectory()}
     */
    @Deprecated
    public static Path getDefaultReportsDirectoryPath() // TODO: muss ausgetauscht werden.
    {
        // Does not create the directory, unlike getSubDirectory.
        return getBaseLocationPath().resolve( "reports" );
    }

    public static PersistenceEntry getDefaultReportsDirectory()
    {
        return Persistence.getInstance().resolve("reports");
    }

    /**
     * Stellt das angeforderte Unterverzeichnis des Basisverzeichnisses bereit und legt es bei Bedarf an.
     *
     * @param dirPath Angeforderte Ordner
     * @return Pfad zum angeforderten Ordner
     */
    @Deprecated
    public static Path getSubDirectory( String dirPath )
    {
        Path subdirpath = getBaseLocationPath().resolve( dirPath );
        // Exists, then create: a failure to create is only logged and the path is still returned,
        // so callers may receive a directory that does not exist.
        if( !Files.exists( subdirpath ) )
        {
            try
            {
                Files.createDirectories( subdirpath );
            }
            catch( IOException e )
            {
                HDLogger.error( "couldn't create appdata subdir " + subdirpath.toString() );
                HDLogger.error( e );
            }
        }
        return subdirpath;
    }

    /**
     * {@link #getClientImageDirectory()}
     */
    @Deprecated
    public static Path getClientImageDirectoryPath()
    {
        return getSubDirectory( "Client/images" );
    }

    /**
     * Ordner, in dem die Bilder des Clients liegen, zum bearbeiten von Menüpunkten und Aktionsknöpfen
     *
     * @return images Verzeichnis
     */
    public static PersistenceEntry getClientImageDirectory()
    {
        return Persistence.getInstance().resolve("Client/images");
    }

    /**
     * {@link #getClientImageDirectory()}
     */
    @Deprecated
    public static Path getClientImageFilePath( String pathToFile )
    {
        // An absolute path is returned as-is, outside the image directory. A relative one is
        // resolved under Client/images, which is created if missing.
        Path path = Paths.get( pathToFile );
        if( path.isAbsolute() )
        {
            return path;
        }
        return getClientImageDirectoryPath().resolve( path );
    }
}
