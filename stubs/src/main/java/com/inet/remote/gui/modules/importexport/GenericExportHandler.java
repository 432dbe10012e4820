// Stand-in for the platform's generic export handler, written from the program's calls; not the maker's code.
package com.inet.remote.gui.modules.importexport;

import com.inet.http.JsonAccess;

import jakarta.servlet.http.HttpServletResponse;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Writes the items of a folder, and optionally its sub-folders, as a ZIP archive: each item as an entry
 * named by the item, each sub-folder as a directory holding a "folder.name" entry with its name.
 * @param <FOLDER> the folder type
 * @param <WIDGET> the item type
 */
public interface GenericExportHandler<FOLDER extends ExportableWidget, WIDGET extends ExportableWidget> {

    /**
     * @param name a name
     * @return the name with the characters that file names do not allow replaced by "_"
     */
    static String filterString( String name ) {
        if( name == null || name.isEmpty() ) {
            return "_";
        }
        return name.replaceAll( "[\\\\/:*?\"<>|\\p{Cntrl}]", "_" );
    }

    /**
     * Writes a folder as a ZIP download.
     * @param response the response
     * @param name the file name without extension
     * @param folder the folder
     * @param includeSubFolders true to write the sub-folders too
     * @throws IOException if writing fails
     */
    default void writeFullZip( HttpServletResponse response, String name, FOLDER folder, boolean includeSubFolders ) throws IOException {
        response.setContentType( "application/zip" );
        response.setHeader( "Content-Disposition", "attachment; filename=\"" + filterString( name ) + ".zip\"" );
        try( ZipOutputStream zip = new ZipOutputStream( response.getOutputStream() ) ) {
            writeFolderToZip( zip, folder, "", includeSubFolders );
        }
    }

    /**
     * Writes a folder's entries and, if wanted, its sub-folders below a path.
     * @param zip the archive
     * @param folder the folder
     * @param path the path of the folder in the archive, "" or ending with "/"
     * @param includeSubFolders true to write the sub-folders too
     * @throws IOException if writing fails
     */
    default void writeFolderToZip( ZipOutputStream zip, FOLDER folder, String path, boolean includeSubFolders ) throws IOException {
        writeFolderDataToZip( zip, folder, path );
        if( includeSubFolders ) {
            for( FOLDER sub : getSubFoldersFromFolder( folder ) ) {
                String subPath = path + filterString( sub.getName() ) + "/";
                zip.putNextEntry( new ZipEntry( subPath ) );
                zip.closeEntry();
                zip.putNextEntry( new ZipEntry( subPath + "folder.name" ) );
                zip.write( String.valueOf( sub.getName() ).getBytes( StandardCharsets.UTF_8 ) );
                zip.closeEntry();
                writeFolderToZip( zip, sub, subPath, true );
            }
        }
    }

    /**
     * Writes the items of one folder below a path.
     * @param zip the archive
     * @param folder the folder
     * @param path the path of the folder in the archive, "" or ending with "/"
     * @throws IOException if writing fails
     */
    default void writeFolderDataToZip( ZipOutputStream zip, FOLDER folder, String path ) throws IOException {
        for( WIDGET widget : getWidgetsFromFolder( folder ) ) {
            zip.putNextEntry( new ZipEntry( path + filterString( widget.getName() ) ) );
            writeWidgetData( new FilterOutputStream( zip ) {
                @Override
                public void write( byte[] b, int off, int len ) throws IOException {
                    out.write( b, off, len );
                }

                @Override
                public void close() throws IOException {
                    flush();
                }
            }, widget );
            zip.closeEntry();
        }
    }

    /**
     * Writes one item, by default as JSON.
     * @param out the target, not to be closed
     * @param widget the item
     * @throws IOException if writing fails
     */
    default void writeWidgetData( OutputStream out, WIDGET widget ) throws IOException {
        out.write( JsonAccess.toJson( widget ).getBytes( StandardCharsets.UTF_8 ) );
    }

    /**
     * @param folder a folder
     * @return its items
     */
    List<WIDGET> getWidgetsFromFolder( FOLDER folder );

    /**
     * @param folder a folder
     * @return its sub-folders
     */
    List<FOLDER> getSubFoldersFromFolder( FOLDER folder );
}
