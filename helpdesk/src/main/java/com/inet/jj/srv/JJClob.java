/*
 * Read-only Clob over a String, using the 1-based positions of JDBC. Streams and substrings are
 * read from the string, and position is answered by String.indexOf. Each write or truncate method
 * throws SQLFeatureNotSupportedException, and free does nothing.
 */
package com.inet.jj.srv;

import java.io.InputStream;
import java.io.Reader;
import java.io.StringBufferInputStream;
import java.io.StringReader;
import java.sql.Clob;
import java.sql.SQLException;

/**
 * Implementation of {@link Clob}.
 */

class JJClob implements Clob
{
    private String str;

    JJClob( String str )
    {
        // A null string becomes an empty one, so length() is 0.
        this.str = str == null ? "" : str;
    }

    public InputStream getAsciiStream() throws SQLException
    {
        // StringBufferInputStream keeps only the low eight bits of each character.
        return new StringBufferInputStream( str );
    }

    public Reader getCharacterStream() throws SQLException
    {
        return new StringReader( str );
    }

    public String getSubString( long pos, int length ) throws SQLException
    {
        // The end is clipped to the string length: for "abcdef", pos 2 and length 10 give
        // substring(1, 6) = "bcdef". A pos of 0 or beyond length+1 throws
        // StringIndexOutOfBoundsException.
        return str.substring( (int)pos - 1, Math.min( str.length(), (int)pos - 1 + length ) );
    }

    public long length() throws SQLException
    {
        return str.length();
    }

    public long position( String pattern, long start ) throws SQLException
    {
        // indexOf gives -1 when the pattern is absent, so this returns -1 for not found and
        // otherwise a 1-based position.
        int idx = str.indexOf( pattern, (int)start - 1 );
        // Example: in "abcabc", searching "c" from start 4 calls indexOf from 3, finds 5 and
        // returns 6.
        return idx < 0 ? -1 : idx + 1;
    }

    public long position( Clob pattern, long start ) throws SQLException
    {
        // Reads the entire pattern Clob as a String and delegates to the string search.
        return position( pattern.getSubString( 1, (int)pattern.length() ), start );
    }

    // The methods that later JDBC versions added to the interface.

    public int setString( long pos, String str ) throws java.sql.SQLException {
        throw new java.sql.SQLFeatureNotSupportedException( "setString" );
    }

    public int setString( long pos, String str, int offset, int len ) throws java.sql.SQLException {
        throw new java.sql.SQLFeatureNotSupportedException( "setString" );
    }

    public java.io.OutputStream setAsciiStream( long pos ) throws java.sql.SQLException {
        throw new java.sql.SQLFeatureNotSupportedException( "setAsciiStream" );
    }

    public java.io.Writer setCharacterStream( long pos ) throws java.sql.SQLException {
        throw new java.sql.SQLFeatureNotSupportedException( "setCharacterStream" );
    }

    public void truncate( long len ) throws java.sql.SQLException {
        throw new java.sql.SQLFeatureNotSupportedException( "truncate" );
    }

    public void free() throws java.sql.SQLException {
        // nothing to release
    }

    public java.io.Reader getCharacterStream( long pos, long length ) throws java.sql.SQLException {
        // Built from getSubString, so the length is clipped at the end of the string in the same
        // way.
        return new java.io.StringReader( getSubString( pos, (int)length ) );
    }
}
