package com.inet.helpdesk.plugins.attachments.client.transfer;

import com.inet.helpdesk.plugins.attachments.client.i18n.Msg;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A Class to validate file based upload items.
 *
 */
public class UploadValidator {

    /**
     * Each constant name is the suffix of the message key "Upload.Error." + name. Renaming a
     * constant needs a matching resource key.
     */
    private enum ERROR_CODE {
        notALocalFile, isDirectory, doesNotExist, cannotRead;
    }

    /**
     * Keyed by path or URI text in insertion order. A repeated entry overwrites its earlier error,
     * so it is listed once.
     */
    private Map<String, ERROR_CODE> invalidURIs = new LinkedHashMap<String, ERROR_CODE>();

    /**
     * Duplicates are kept: the same file added twice appears twice.
     */
    private ArrayList<File> validFiles = new ArrayList<File>();

    private Msg msg;

    /**
     * Creates a new UploadValidator
     * @param msg a Msg instance which is used to generate error messages
     */
    public UploadValidator(Msg msg) {
        this.msg = msg;
    }

    /**
     * Adds a new object to the validator. Supported by: URI, File and String (parsed as URI)
     * The adding will failed if the object are not supported by the Validator
     * @param o the object to add
     * @return true if object has been successfull added
     */
    public boolean addObject( Object o ) {
        if (o instanceof URI){
            return addURI( (URI)o );
        } else if (o instanceof File){
            return addFile( (File)o );
        } else if (o instanceof String){
            try {
                // A plain path such as /tmp/a.txt parses as a URI with no scheme. addURI then
                // rejects it as notALocalFile.
                return addURI( new URI(o.toString()) );
            } catch (URISyntaxException e) {
                invalidURIs.put( o.toString(), ERROR_CODE.notALocalFile );
                return false;
            }
        } else if (o != null){
            // A null object is ignored without an error entry.
            invalidURIs.put( o.toString(), ERROR_CODE.notALocalFile );
        }
        return false;
    }
    
    /**
     * Adds a new URI. Only local file URIs are supported.
     * @param uri the URI to add
     * @return true if URI has been successfull added
     */
    public boolean addURI(URI uri) {
        // The scheme match ignores case. A URI with no scheme fails this check.
        if( !"file".equalsIgnoreCase( uri.getScheme() ) ) {
            invalidURIs.put( uri.toString(), ERROR_CODE.notALocalFile );
            return false;
        }
        // File(URI) throws IllegalArgumentException for a file URI it cannot map, e.g. one with a
        // host part. Such a URI is recorded as notALocalFile.
        File file;
        try {
            file = new File( uri );
        } catch( IllegalArgumentException e ) {
            invalidURIs.put( uri.toString(), ERROR_CODE.notALocalFile );
            return false;
        }
        return addFile( file );
    }
    
    /**
     * Adds a local File. The File must point to a valid and readable existing file
     * @param file the File to add
     * @return true if File has been successfull added
     */
    public boolean addFile( File file ) {
        // Checks run in this order and only the first failing one is recorded per file.
        if( file.isDirectory() ) {
            invalidURIs.put( file.getPath(), ERROR_CODE.isDirectory );
            return false;
        }
        if( !file.exists() ) {
            invalidURIs.put( file.getPath(), ERROR_CODE.doesNotExist );
            return false;
        }
        if( !file.canRead() ) {
            invalidURIs.put( file.getPath(), ERROR_CODE.cannotRead );
            return false;
        }
        validFiles.add( file );
        return true;
    }
    
    /**
     * Clear all collected errors.
     */
    public void clearErrors() {
        // Valid files are kept; only the error list is emptied.
        invalidURIs.clear();
    }

    /**
     * Test if the validator has validated Files collected.
     * @return true if the validator has validated Files collected
     */
    public boolean hasValidFiles() {
        return validFiles.size() > 0;
    }

    /**
     * Test if the validator has errors collected
     * @return true if the validator has errors collected
     */
    public boolean hasErrors() {
        return invalidURIs.size() > 0;
    }

    /**
     * Returns the ArrayList of all valid and collected File objects.
     * @return the ArrayList of all valid and collected File objects
     */
    public ArrayList<File> getValidFiles(){
        return validFiles;
    }

    /**
     * Generates the error message for the current collected errors.
     * @return the error message
     */
    public String buildErrorMessage() {
        StringBuilder b = new StringBuilder();
        // A heading line, then one line per rejected entry in insertion order, each message given
        // the path or URI as its argument.
        b.append( msg.getMsg( "Upload.Error.List" ) ); //$NON-NLS-1$
        for( Map.Entry<String, ERROR_CODE> e : invalidURIs.entrySet() ) {
            b.append( '\n' );
            b.append( msg.getMsg( "Upload.Error." + e.getValue().name(), e.getKey() ) ); //$NON-NLS-1$
        }
        return b.toString();
    }
}
