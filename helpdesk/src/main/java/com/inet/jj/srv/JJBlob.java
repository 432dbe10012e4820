/*
 * Read-only Blob over an in-memory byte array, using the 1-based positions of JDBC. Reads return
 * the array itself or a copied range, and position scans for a byte pattern. Each write or
 * truncate method throws SQLFeatureNotSupportedException, and free does nothing.
 */
package com.inet.jj.srv;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.sql.Blob;
import java.sql.SQLException;

/**
 * Implementation of {@link Blob}.
 */

class JJBlob implements Blob
{
    private int length;
    private byte[] bytes;

    JJBlob( byte[] bytes ) throws SQLException
    {
        // A null array becomes an empty one, so length() is 0 instead of failing.
        this.bytes = bytes == null ? new byte[0] : bytes;
        length = this.bytes.length;
    }

    public InputStream getBinaryStream() throws SQLException
    {
        return new ByteArrayInputStream( bytes );
    }

    public byte[] getBytes( long pos, int length ) throws SQLException
    {
        // Converts the 1-based JDBC position to a 0-based array offset.
        pos--;
        // A request for the whole content returns the internal array itself, so changes made by
        // the caller show up in this blob.
        if(pos == 0 && length == this.length ) {
            return bytes;
        }
        byte[] data = new byte[length];
        // For example, pos 3 and length 2 on five bytes copy indices 2 and 3; a range past the end
        // makes arraycopy throw IndexOutOfBoundsException.
        System.arraycopy( bytes, (int)pos, data, 0, length );
        return data;
    }

    public long length() throws SQLException
    {
        return length;
    }

    public long position( Blob pattern, long start ) throws SQLException
    {
        // Reads the entire pattern blob into bytes and delegates to the byte-array search.
        return position( pattern.getBytes( 1, (int)pattern.length() ), start );
    }

    public long position( byte[] pattern, long start ) throws SQLException
    {
        int patLength = pattern.length;
        int patIdx = 0;
        long i = start-1;
        for(;i<length;i++)
            if(pattern[patIdx] == bytes[(int)i])
            {
                patIdx++;
                if(patIdx >= patLength)
                {
                    // Example: bytes {1,2,3,2,5}, pattern {2,5}, start 1. The partial match at
                    // index 1 fails at index 2, the scan resumes at index 2, then matches at
                    // indices 3 and 4, giving 4+2-2 = 4, the 1-based position of index 3.
                    return i+2-patIdx;
                }
            }
            else
            {
                // restart the search one byte after the start of the partial match
                i -= patIdx;
                patIdx = 0;
            }
        // Reached when no full match ends before the last byte.
        return -1;
    }

    // The methods that later JDBC versions added to the interface.

    public int setBytes( long pos, byte[] bytes ) throws java.sql.SQLException {
        throw new java.sql.SQLFeatureNotSupportedException( "setBytes" );
    }

    public int setBytes( long pos, byte[] bytes, int offset, int len ) throws java.sql.SQLException {
        throw new java.sql.SQLFeatureNotSupportedException( "setBytes" );
    }

    public java.io.OutputStream setBinaryStream( long pos ) throws java.sql.SQLException {
        throw new java.sql.SQLFeatureNotSupportedException( "setBinaryStream" );
    }

    public void truncate( long len ) throws java.sql.SQLException {
        throw new java.sql.SQLFeatureNotSupportedException( "truncate" );
    }

    public void free() throws java.sql.SQLException {
        // nothing to release
    }

    public java.io.InputStream getBinaryStream( long pos, long length ) throws java.sql.SQLException {
        // Builds the stream from getBytes, so the same 1-based position and bounds rules apply.
        return new java.io.ByteArrayInputStream( getBytes( pos, (int)length ) );
    }
}
