// Stand-in for the platform's generic import handler, written from the program's calls; not the maker's code.
package com.inet.remote.gui.modules.importexport;

import com.inet.http.upload.AttachmentDescription;
import com.inet.http.utils.MimeTypes;
import com.inet.id.GUID;
import com.inet.remote.gui.RemoteGuiServerPlugin;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.Part;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Enumeration;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Reads uploaded items, single or as ZIP archives with folders, into a folder. The upload parts are named
 * "attachment0", "attachment1", … in the order of the attachment descriptions.
 * @param <FOLDER> the folder type
 * @param <WIDGET> the item type
 */
public interface GenericImportHandler<FOLDER extends ExportableWidget, WIDGET extends ExportableWidget> {

    /**
     * Imports every uploaded part; a failing part is reported in the error messages.
     * @param req the request with the parts
     * @param attachments the descriptions of the parts
     * @param errorMessages collects the errors
     * @param existingPathes collects the names that exist already
     * @param importedCount counts the imported items
     * @param validateFirst true for a dry run that changes nothing
     * @param forceOverwrite true to replace existing items
     * @param folder the target folder
     */
    default void iterateParts( HttpServletRequest req, List<AttachmentDescription> attachments, List<String> errorMessages, List<String> existingPathes,
                               AtomicInteger importedCount, boolean validateFirst, boolean forceOverwrite, FOLDER folder ) {
        if( attachments == null ) {
            return;
        }
        for( int i = 0; i < attachments.size(); i++ ) {
            AttachmentDescription attachment = attachments.get( i );
            try {
                handleUpload( attachment, req.getPart( "attachment" + i ), folder, errorMessages, existingPathes, importedCount, validateFirst,
                              forceOverwrite );
            } catch( Exception e ) {
                RemoteGuiServerPlugin.LOGGER.warn( e );
                errorMessages.add( RemoteGuiServerPlugin.MSG.getMsg( "genericimport.import.error", attachment.getName() ) );
            }
        }
    }

    /**
     * Imports one uploaded part: a ZIP archive is walked entry by entry, creating its folders; anything
     * else is one item.
     * @param attDesc the part's description
     * @param part the part
     * @param folder the target folder
     * @param errorMessages collects the errors
     * @param existingPathes collects the names that exist already
     * @param importedCount counts the imported items
     * @param validateFirst true for a dry run that changes nothing
     * @param forceOverwrite true to replace existing items
     * @throws IOException if reading fails
     */
    default void handleUpload( AttachmentDescription attDesc, Part part, FOLDER folder, List<String> errorMessages, List<String> existingPathes,
                               AtomicInteger importedCount, boolean validateFirst, boolean forceOverwrite ) throws IOException {
        if( part == null ) {
            throw new IOException( "Missing upload part for " + attDesc.getName() );
        }
        boolean zip = "application/zip".equals( part.getContentType() ) || "application/zip".equals( MimeTypes.getMimeType( attDesc.getName() ) );
        if( !zip ) {
            try( InputStream in = part.getInputStream() ) {
                importWidget( in, folder, existingPathes, validateFirst, forceOverwrite );
            }
            if( !validateFirst ) {
                importedCount.incrementAndGet();
            }
            return;
        }
        File temp = File.createTempFile( "import", ".zip" );
        try {
            try( InputStream in = part.getInputStream() ) {
                Files.copy( in, temp.toPath(), StandardCopyOption.REPLACE_EXISTING );
            }
            try( ZipFile zipFile = new ZipFile( temp ) ) {
                Enumeration<? extends ZipEntry> entries = zipFile.entries();
                while( entries.hasMoreElements() ) {
                    ZipEntry entry = entries.nextElement();
                    try {
                        importZipEntry( zipFile, entry, folder, existingPathes, importedCount, validateFirst, forceOverwrite );
                    } catch( Exception e ) {
                        RemoteGuiServerPlugin.LOGGER.debug( e );
                        errorMessages.add( RemoteGuiServerPlugin.MSG.getMsg( "genericimport.import.error", attDesc.getName() + " (" + entry.getName() + ")" )
                                        + ": " + e.getMessage() );
                    }
                }
            }
        } finally {
            if( !temp.delete() ) {
                temp.deleteOnExit();
            }
        }
    }

    /**
     * Imports one entry of an archive, finding or creating the folders of its path.
     */
    private void importZipEntry( ZipFile zipFile, ZipEntry entry, FOLDER folder, List<String> existingPathes, AtomicInteger importedCount,
                                 boolean validateFirst, boolean forceOverwrite ) throws IOException {
        String name = entry.getName().replace( '\\', '/' );
        if( name.startsWith( "/" ) || name.contains( "../" ) ) {
            throw new IOException( "Unsafe archive entry " + name );
        }
        String[] parts = name.split( "/" );
        GUID currentId = folder.getId();
        StringBuilder currentPath = new StringBuilder();
        for( int i = 0; i < parts.length; i++ ) {
            String part = parts[i];
            if( part.isEmpty() || part.equals( "__MACOSX" ) || part.equals( ".Trashes" ) ) {
                return;
            }
            FOLDER current = getFolderById( currentId );
            if( current == null && !validateFirst ) {
                throw new IOException( "Folder not found" );
            }
            if( i == parts.length - 1 && !entry.isDirectory() ) {
                if( part.startsWith( "._" ) || part.equals( ".DS_Store" ) || part.equals( "folder.name" ) || listOfFilesForFolder().contains( part ) ) {
                    return;
                }
                try( InputStream in = zipFile.getInputStream( entry ) ) {
                    importWidget( in, current, existingPathes, validateFirst, forceOverwrite );
                }
                if( !validateFirst ) {
                    importedCount.incrementAndGet();
                }
                return;
            }
            currentPath.append( part ).append( '/' );
            String folderName = part;
            ZipEntry nameEntry = zipFile.getEntry( currentPath + "folder.name" );
            if( nameEntry != null ) {
                try( InputStream in = zipFile.getInputStream( nameEntry ) ) {
                    folderName = new String( in.readAllBytes(), StandardCharsets.UTF_8 ).trim();
                }
            }
            currentId = importFolder( validateFirst, zipFile, folderName, current, currentPath.toString() );
        }
    }

    /**
     * Finds or creates a sub-folder.
     * @param validateFirst true for a dry run that changes nothing
     * @param zipFile the archive
     * @param folderName the folder's name
     * @param parent the parent folder, null in a dry run below a folder that does not exist yet
     * @param currentPath the folder's path in the archive, ending with "/"
     * @return the folder's ID
     * @throws IOException on errors
     */
    GUID importFolder( boolean validateFirst, ZipFile zipFile, String folderName, FOLDER parent, String currentPath ) throws IOException;

    /**
     * Imports one item.
     * @param inputStream the item's data
     * @param folder the target folder
     * @param existingPathes collects the names that exist already
     * @param validateFirst true for a dry run that changes nothing
     * @param forceOverwrite true to replace an existing item
     * @throws IOException on errors
     */
    void importWidget( InputStream inputStream, FOLDER folder, List<String> existingPathes, boolean validateFirst, boolean forceOverwrite )
                    throws IOException;

    /**
     * @param id a folder's ID
     * @return the folder or null
     */
    FOLDER getFolderById( GUID id );

    /**
     * @return names of archive entries that hold folder data and are no items
     */
    List<String> listOfFilesForFolder();
}
