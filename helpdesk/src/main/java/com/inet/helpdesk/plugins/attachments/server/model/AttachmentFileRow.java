package com.inet.helpdesk.plugins.attachments.server.model;

import com.inet.annotations.JsonData;

/**
 * Row representing one file in filesystem.
 */
@JsonData
public class AttachmentFileRow {

    /**
     * Only the public constructor validates these fields; the private serialization constructor
     * leaves them unchecked, which is why equals and hashCode allow null.
     */
    private String checksum;
    private String directoryPath;
    private long fileLength;

    /**
     * Constructor for serialization.
     */
    private AttachmentFileRow()
    {
    }
    
    /**
     * Creates a new attachment file.
     * 
     * @param checksum checksum of file's content
     * @param directoryPath relative path to directory
     * @param fileLength file's length
     * @exception IllegalArgumentException if any value is not valid
     */
    public AttachmentFileRow(String checksum, String directoryPath, long fileLength) throws IllegalArgumentException
    {
        if(checksum == null || checksum.isEmpty()) {
            throw new IllegalArgumentException("checksum must not be null or empty");
        } else if(directoryPath == null || directoryPath.isEmpty()) {
            throw new IllegalArgumentException("directoryPath must not be null or empty");
        } else if(directoryPath.length() < 2 || !directoryPath.startsWith("/") || !directoryPath.endsWith("/")) {
            throw new IllegalArgumentException("directoryPath must start and end with / character");
        } else {
            // Strips the two enclosing slashes so a path made only of whitespace is rejected, e.g.
            // "/ /" becomes " ", which trims to empty.
            String dirPathWithoutOpeningAndClosingSlashes = directoryPath.substring(1, directoryPath.length() - 1);
            if(dirPathWithoutOpeningAndClosingSlashes.trim().isEmpty()) {
                throw new IllegalArgumentException(
                    "directoryPath must not contain only two / characters or two / characters with whitespace characters between"
                );
            }
        }

        if(fileLength < 0) {
            throw new IllegalArgumentException("fileLength must not be negative");
        }

        this.checksum = checksum;
        this.directoryPath = directoryPath;
        this.fileLength = fileLength;
    }

    /**
     * @return the checksum
     */
    public String getChecksum() {
        return checksum;
    }

    /**
     * @return the directoryPath
     */
    public String getDirectoryPath() {
        return directoryPath;
    }

    /**
     * @return the fileLength
     */
    public long getFileLength() {
        return fileLength;
    }
    
    /**
     * Composes {@link #getFilePath()} path using {@link #getDirectoryPath()} and {@link #getFileName()}.
     * 
     * @return path of this file relative to root of attachments
     */
    public String getFilePath()
    {
        // directoryPath always ends with "/" when built by the public constructor, so no separator
        // is added, e.g. "/x/y/" + "abc42" gives "/x/y/abc42".
        return directoryPath + getFileName();
    }
    
    /**
     * Composes most probably {@link #getFilePath()} filename using {@link #getChecksum()} and {@link #getFileLength()}.
     * 
     * @return filename of this file
     */
    public String getFileName()
    {
        return getFileName(checksum, fileLength);
    }

    /**
     * Composes most probably {@link #getFileName()} using specified values.
     * 
     * @param checksum checksum of file's content
     * @param fileLength file's length
     * @return most probably filename of file with specified values
     * @throws IllegalArgumentException if checksum is null or empty or if fileLength is negative
     */
    public static String getFileName(String checksum, long fileLength) throws IllegalArgumentException
    {
        if(checksum == null || checksum.isEmpty()) {
            throw new IllegalArgumentException("checksum must not be null or empty");
        } else if(fileLength < 0) {
            throw new IllegalArgumentException("fileLength must not be negative");
        }
        
        // No separator between the parts; the decimal length directly follows the checksum, e.g.
        // checksum "abc" and length 42 give "abc42".
        return checksum + fileLength;
    }

    /* (non-Javadoc)
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode()
    {
        // Uses the same three fields as equals, so equal rows hash alike.
        final int prime = 31;
        int result = 1;
        result = prime * result + ((checksum == null) ? 0 : checksum.hashCode());
        result = prime * result + ((directoryPath == null) ? 0 : directoryPath.hashCode());
        result = prime * result + (int)(fileLength ^ (fileLength >>> 32));
        return result;
    }

    /* (non-Javadoc)
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object obj)
    {
        // Two rows are equal only when checksum, directory path and file length all match.
        if(this == obj) {
            return true;
        }
        if(obj == null) {
            return false;
        }
        if(getClass() != obj.getClass()) {
            return false;
        }
        AttachmentFileRow other = (AttachmentFileRow)obj;
        if(checksum == null) {
            if(other.checksum != null) {
                return false;
            }
        } else if(!checksum.equals(other.checksum)) {
            return false;
        }
        if(directoryPath == null) {
            if(other.directoryPath != null) {
                return false;
            }
        } else if(!directoryPath.equals(other.directoryPath)) {
            return false;
        }
        if(fileLength != other.fileLength) {
            return false;
        }
        return true;
    }
}
