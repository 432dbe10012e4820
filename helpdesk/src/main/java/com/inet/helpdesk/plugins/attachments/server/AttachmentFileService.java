package com.inet.helpdesk.plugins.attachments.server;

import com.inet.helpdesk.config.AppDataLocation;
import com.inet.lib.util.IOFunctions;
import com.inet.persistence.PersistenceEntry;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Storage service for attachment files.
 */
public class AttachmentFileService
{
  /**
   * Never null after construction; the constructor rejects null.
   */
  private DirectoryTreeManager attDirManager;

  /**
   * Creates the service.
   * 
   * @param attDirManager
   *          Manages attachment directory structure.
   * @throws IllegalArgumentException
   *           If <code>attDirManager</code> is <code>null</code>.
   */
  public AttachmentFileService( DirectoryTreeManager attDirManager ) throws IllegalArgumentException
  {
    if( attDirManager == null )
    {
      throw new IllegalArgumentException( "attachment directory manager must not be null" );
    }
    this.attDirManager = attDirManager;
  }

  /**
   * Creates a new file in the attachment directory structure with the content copied from the given stream.
   * 
   * That file is put into a sub directory which is not full and the file name is the given <code>fileName</code>.
   * 
   * If there is already a file named <code>fileName</code>, <code>sourceStream</code> is closed and the existing file is returned.
   * Otherwise <code>sourceStream</code> is closed after its content was copied.
   * 
   * @param sourceStream
   *          The stream providing the content for the new attachment file.
   * @param fileName
   *          The file name.
   * @return The file in the attachment directory structure.
   * @throws IOException
   *           If something while creating/saving the new attachment file goes wrong.
   * @throws IllegalArgumentException
   *           If <code>sourceStream</code> or <code>fileName</code> is <code>null</code> or invalid.
   */
  public PersistenceEntry createAttachmentFile( InputStream sourceStream, String fileName ) throws IOException, IllegalArgumentException
  {
    if( sourceStream == null )
    {
      throw new IllegalArgumentException( "source stream must not be null" );
    }

    // Whitespace-only names are rejected, but the name is resolved untrimmed.
    if( fileName == null || fileName.trim().isEmpty() )
    {
      throw new IllegalArgumentException( "file name must not be null, contain only whitespaces or be empty" );
    }

    PersistenceEntry directory = attDirManager.getDirectoryWhichIsNotFull();
    PersistenceEntry targetFile = directory.resolve( fileName );

    // Only the directory chosen above is checked. An existing file is returned as it is, without
    // comparing or overwriting its content, and the stream is still closed as the contract
    // promises.
    if( targetFile.exists() )
    {
      sourceStream.close();
      return targetFile;
    }

    try( sourceStream; OutputStream out = targetFile.getOutputStream() )
    {
      IOFunctions.copyData( sourceStream, out );
    }

    return targetFile;
  }

  /**
   * Deletes the file denoted by <code>filePathRelativeToAttDir</code>.
   * 
   * @param filePathRelativeToAttDir
   *          Path relative to attachment directory. Must not be <code>null</code>, start with '/' and denote a file.
   * @throws IllegalArgumentException
   *           If <code>filePathRelativeToAttDir</code> is <code>null</code> or invalid.
   */
  public void deleteFile( String filePathRelativeToAttDir ) throws IllegalArgumentException
  {
    PersistenceEntry attachmentFile = getAttachmentFile( filePathRelativeToAttDir );
    attachmentFile.deleteValue();
  }

  /**
   * Returns the file denoted by <code>filePathRelativeToAttDir</code>.
   * 
   * The file does not need to exist!
   * 
   * @param filePathRelativeToAttDir
   *          Path relative to attachment directory. Must not be <code>null</code>, start with '/' and denote a file.
   * @throws IllegalArgumentException
   *           If <code>filePathRelativeToAttDir</code> is <code>null</code> or invalid.
   * @return The file at relative path <code>filePathRelativeToAttDir</code> in the attachment directory.
   */
  public PersistenceEntry getAttachmentFile( String filePathRelativeToAttDir ) throws IllegalArgumentException
  {
    // The path is checked in trimmed form but passed on untrimmed.
    throwExceptionIfNullOrInvalid( filePathRelativeToAttDir );
    return AppDataLocation.getAttachmentFile( filePathRelativeToAttDir );
  }

  /**
   * Returns the parent dir of file, but as relative path to the attachment directory and '/'-separated:
   * 
   * E.g. /2127/0/ , if file's path is <attachment dir>/2127/0/2127_0_5 (in this case 'file' has the name 2127_0_5)
   * 
   * @param file
   *          File that is located in the attachment directory.
   * @return The relative path and '/'-separated.
   * @throws IllegalArgumentException
   *           If <code>file</code> is <code>null</code> or not located in the attachment directory (e.g. if its path does not start with the attachment dir's
   *           path)
   */
  public static String getParentDirPathWhichIsRelativeToAttachmentDir( PersistenceEntry file ) throws IllegalArgumentException
  {
    if( file == null )
    {
      throw new IllegalArgumentException( "given file must not be null" );
    }

    String filePath = file.getPath();
    String attachmentDirPath = AppDataLocation.getAttachmentDirectory().getPath();

    if( !filePath.startsWith( attachmentDirPath ) )
    {
      throw new IllegalArgumentException(
          "given file's path must start with attachment directory path\n" + "attachment dir path=\"" + attachmentDirPath + "\"\n"
              + "given file's path=\"" + filePath + "\"" );
    }

    if( attachmentDirPath.equals( filePath ) )
    {
      throw new IllegalArgumentException( "given file's path must not denote attachment directory" );
    }

    List<String> elements = new ArrayList<>();
    PersistenceEntry current = file;

    // Walks up the parents and prepends each name, so the list runs from the top directory down.
    // For <attachment dir>/2127/0/2127_0_5 the list is [2127, 0].
    while( !( current = current.getParent() ).getPath().equals( attachmentDirPath ) )
    {
      elements.add( 0, current.getName() );
    }

    StringBuilder builder = new StringBuilder();

    for( String elem : elements )
    {
      builder.append( '/' ).append( elem );
    }

    // A file placed directly in the attachment directory has no elements and yields "", not "/".
    // The example above yields "/2127/0/".
    if( !elements.isEmpty() )
    {
      builder.append( '/' );
    }

    return builder.toString();
  }

  /**
   * Only the first failing rule is reported. The checks use the trimmed value, so " /a" passes,
   * and "/" and " / " are rejected.
   */
  private void throwExceptionIfNullOrInvalid( String path ) throws IllegalArgumentException
  {
    String msg = null;

    if( path == null )
    {
      msg = "given path must not be null";
    }
    else if( !path.trim().startsWith( "/" ) )
    {
      msg = "given path must start with / character";
    }
    else if( path.trim().length() <= 1 )
    {
      msg = "given path must not be empty or /";
    }

    if( msg != null )
    {
      throw new IllegalArgumentException( msg );
    }
  }

  /**
   * Checks if a file at <code>filePathRelativeToAttDir</code> exists.
   * 
   * @param filePathRelativeToAttDir
   *          Path relative to attachment directory. Must not be <code>null</code>, start with '/' and denote a file.
   * @throws IllegalArgumentException
   *           If <code>filePathRelativeToAttDir</code> is <code>null</code> or invalid.
   * @return <code>true</code> If a file at relative path <code>filePathRelativeToAttDir</code> in the attachment directory exists, <code>false</code> otherwise.
   */
  public boolean exists( String filePathRelativeToAttDir )
  {
    // An invalid path throws IllegalArgumentException from getAttachmentFile instead of returning
    // false.
    return getAttachmentFile( filePathRelativeToAttDir ).exists();
  }
}
