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

public class AppDataLocation
{

  /**
   * @return the directory where the appdata is located
   * @deprecated use {@link #getBaseLocation()} instead
   */
  @Deprecated
  public static Path getBaseLocationPath()
  {
    // The cast throws ClassCastException unless the active persistence is a FilePersistence.
    return ((FilePersistence)Persistence.getInstance()).getPersistenceFolder();
  }

  public static PersistenceEntry getBaseLocation()
  {
    return Persistence.getInstance().resolve("");
  }

  /**
   * @return a subdir path.
   * @deprecated use {@link #getPrintDirLocation()} instead
   */
  @Deprecated
  public static Path getPrintDirLocationPath()
  {
    // Unlike getSubDirectory, this does not create the directory.
    return getBaseLocationPath().resolve("print");
  }

  /**
   * Resolves a subdirectory of the appdata folder and creates it if it does not exist.
   * @deprecated use the {@link PersistenceEntry} based methods instead
   * @param dirPath of your subfolder
   * @return a subdir path
   */
  @Deprecated
  public static Path getSubDirectory(String dirPath)
  {
    // If creation fails, the error is logged and the path is still returned, so callers may get a
    // directory that does not exist.
    final Path subdirpath = getBaseLocationPath().resolve(dirPath);
    if (!Files.exists(subdirpath))
    {
      try
      {
        Files.createDirectories(subdirpath);
      }
      catch (IOException e)
      {
        HDLogger.error("couldn't create appdata subdir " + subdirpath.toString());
        HDLogger.error(e);
      }
    }
    return subdirpath;
  }

  public static PersistenceEntry getPrintDirLocation()
  {
    return Persistence.getInstance().resolve("print");
  }


  public static PersistenceEntry getAttachmentDirectory()
  {
    return Persistence.getInstance().resolve("Attachments");
  }

  public static PersistenceEntry getAttachmentFile(String pathToFile)
  {
    // Only one leading separator is removed, so the path resolves below Attachments instead of as
    // absolute. For example, "/12/a.pdf" becomes "12/a.pdf". A null path throws
    // NullPointerException.
    if (pathToFile.startsWith(File.separator) || pathToFile.startsWith("/"))
    {
      pathToFile = pathToFile.substring(1);
    }
    return getAttachmentDirectory().resolve(pathToFile);
  }

  public static PersistenceEntry getTriggersDirectory()
  {
    return Persistence.getInstance().resolve("Triggers");
  }

  /**
   * @return the directory where we store the ad hoc templates
   * @deprecated use {@link #getDefaultAdHocTemplatesDirectory()} instead
   */
  @Deprecated
  public static Path getDefaultAdHocTemplatesDirectoryPath()
  {
    // the folder is created if it does not exist yet
    return getSubDirectory("reports/adhoc_templates");
  }

  public static PersistenceEntry getDefaultAdHocTemplatesDirectory()
  {
    return Persistence.getInstance().resolve("reports/adhoc_templates");
  }

  /**
   * @return the directory where we store the designed reports
   * @deprecated use {@link #getDefaultReportsDirectory()} instead
   */
  @Deprecated
  public static Path getDefaultReportsDirectoryPath()
  {
    // No directory is created here, unlike getDefaultAdHocTemplatesDirectoryPath and
    // getClientImageDirectoryPath.
    return getBaseLocationPath().resolve("reports");
  }

  public static PersistenceEntry getDefaultReportsDirectory()
  {
    return Persistence.getInstance().resolve("reports");
  }

  /**
   * @return the path where the client images are stored
   * @deprecated use {@link #getClientImageDirectory()} instead
   */
  @Deprecated
  public static Path getClientImageDirectoryPath()
  {
    return getSubDirectory("Client/images");
  }

  public static PersistenceEntry getClientImageDirectory()
  {
    return Persistence.getInstance().resolve("Client/images");
  }

  /**
   * @return the entry of the images directory
   */
  public static PersistenceEntry getImageDirectory()
  {
    return Persistence.getInstance().resolve("images");
  }

  public static PersistenceEntry getAutoMailTemplate(String templateName)
  {
    return getAutoMailTemplateDirectory().resolve(templateName);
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

  /**
   * {@link #getAutoMailTemplateDirectory()}
   */
  @Deprecated
  public static Path getTemplatesDirectoryPath()
  {
    return getSubDirectory( "Templates" );
  }
}
