package com.inet.helpdesk.plugins.attachments.shared;

import com.inet.annotations.JsonData;
import com.inet.editor.BaseEditor;
import com.inet.html.utils.EmbeddedImage;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Stores an attachment as byte[] or a file reference with a filename.
 *
 */
@JsonData
public class AttachmentContent
{
    /**
     * Exactly one of file and data is non-null: the File constructor sets only file, and the
     * byte[] constructor sets only data.
     */
    private final File file;

    /** is set, if the content is stored as byte[] - on server side */
    private final byte[] data;

    private final String fileName;

    /**
     * Captured once at construction. For file content it is the file's date at that time; for
     * byte[] content it is the creation time of this object.
     */
    private final long lastModified;

    /**
     * Taken from the file length or the array length at construction. Later changes to the file on
     * disk do not update it.
     */
    private final long fileSize;

    /**
     * Null until setImageReference is called. It is not compared in equals.
     */
    private transient ImageEmbeddingData embeddedImage;

    /** at the moment just important for comparisons */
    public enum STATE
        {
            /** All new {@link AttachmentContent} start with INITIAL. */
            INITIAL,
            /** When {@link AttachmentContent} requested, it just executing */
            EXECUTING,
            /** Successfully delivered to the subscriber. */
            DELIVERED,
            /** Something went wrong. */
            FAILED
        }

    /** holds a current state of this resource for comparisons */
    private STATE currentState = STATE.INITIAL;

    /**
     * Create {@link AttachmentContent} that references the given file.
     *
     * @param file File to be stored in the AttachmentContent.
     */
    public AttachmentContent( File file )
    {
        // A null file fails here with a NullPointerException.
        this.file = file;
        this.fileName = file.getName();
        this.lastModified = file.lastModified();
        this.fileSize = file.length();
        this.data = null;
    }

    /**
     * lastModified becomes the current time and fileSize becomes data.length. A null array fails
     * with a NullPointerException.
     */
    public AttachmentContent( String fileName, byte[] data )
    {
        this.fileName = fileName;
        this.data = data;
        this.lastModified = System.currentTimeMillis();
        this.fileSize = data.length;
        this.file = null;
    }

    /**
     * Returns the Byte-representation of the object.
     *
     * @return Byte representation
     * @throws IOException If an error occurs while reading the file from disk
     */
    public byte[] getData() throws IOException
    {
        if( data != null )
        {
            // This returns the stored array itself, so a caller that modifies it changes this
            // content.
            return data;
        }
        FileInputStream fs = new FileInputStream( file );
        try
        {
            // The file is read again on every call, up to its end at that moment, so the result can
            // differ from fileSize if the file changed.
            return fs.readAllBytes();
        }
        finally
        {
            // Closing in finally releases the stream even when reading throws.
            fs.close();
        }
    }

    /**
     * Checks whether content is either stored in the type itself or at a readable file location.
     *
     * @return true, if the content is initialized
     */
    public boolean hasData()
    {
        // This requires read permission on a file. isContentAccessible only requires that the path
        // is a regular file.
        return data != null || ( file != null && file.canRead() );
    }

    public long getLastModified()
    {
        return lastModified;
    }

    /**
     * Returns the filename of the object.
     *
     * @return Filename
     */
    public String getFileName()
    {
        return fileName;
    }

    public boolean isFileData()
    {
        // This returns false once the state is DELIVERED, even though the file reference is kept.
        return file != null && (currentState != STATE.DELIVERED);
    }

    public File getFile()
    {
        return file;
    }

    public boolean isContentAccessible()
    {
        // isFile() excludes directories and missing paths, but it does not check read permission.
        return data != null || (file != null && file.isFile());
    }

    /**
     * Returns {@link #fileSize}.
     *
     * @return the file size in bytes
     */
    public long getFileSize()
    {
        return fileSize;
    }

    public ImageEmbeddingData getImageData()
    {
        return embeddedImage;
    }

    public void setImageReference( EmbeddedImage imageReference, BaseEditor editor )
    {
        this.embeddedImage = new ImageEmbeddingData( imageReference, editor );
    }

    public STATE getState()
    {
        return currentState;
    }

    public void setState( STATE currentState )
    {
        this.currentState = currentState;
    }

    @Override
    public boolean equals( Object obj )
    {
        if( obj == null || !( obj instanceof AttachmentContent ) )
        {
            return false;
        }

        if( obj == this )
        {
            return true;
        }

        AttachmentContent compare = ( AttachmentContent) obj;

        // Byte content is compared element by element, but only when both sides are in memory and
        // have the same length. Any other case falls through to the file comparison, so
        // byte-backed and file-backed content are never equal. State and image data are ignored.
        if( data != null && compare.data != null && data.length == compare.data.length )
        {
            for( int i = 0; i < data.length; i++ )
            {
                if( data[i] != compare.data[i] )
                {
                    return false;
                }
            }
            return true;
        }

        if (file != null && compare.file != null)
            return file.equals(compare.file);

        return false;
    }

    /**
     * Simple wrapper class to shuttle the needed data for the image replacement. Maybe too much data if not everything
     * will be used to the end.
     *
     */
    public class ImageEmbeddingData
    {
        private final BaseEditor editor;

        private final EmbeddedImage imageReference;

        /**
         * The constructor is private, so only setImageReference creates instances. Each instance,
         * being a non-static inner class, holds its enclosing AttachmentContent.
         */
        private ImageEmbeddingData( EmbeddedImage imageReference, BaseEditor editor )
        {
            this.imageReference = imageReference;
            this.editor = editor;
        }

        public EmbeddedImage getImageReference()
        {
            return imageReference;
        }

        public BaseEditor getEditor()
        {
            return editor;
        }
    }
}
