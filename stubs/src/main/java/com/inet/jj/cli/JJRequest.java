// Stand-in for the platform's request writer of the old client/server driver, written from the server's reading code; not the maker's code.
package com.inet.jj.cli;

import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;

/**
 * One request to the command server: packets of at most 4096 bytes, each with a 2-byte little-endian header (size with
 * header, bit 15 = more packets follow, bit 14 = login). A value never straddles two packets (the server drops the rest
 * of a packet that cannot hold the next value), except the bytes of an array. Strings are UTF-16LE, each char XOR the
 * session's key.
 */
final class JJRequest {

    /** A parameter or column that was not set: a null parameter, a column that the update leaves alone. */
    static final Object NOT_SET = new Object();

    private static final int PACKET = 4096;

    private final ByteArrayOutputStream done = new ByteArrayOutputStream();

    private final int key;

    private byte[] cur = new byte[PACKET];

    private int pos = 2;

    private int packets;

    /**
     * @param sessionId the session, 0 for a login
     * @param key the key of the strings
     */
    JJRequest( int sessionId, int key ) {
        this.key = key;
        writeInt( sessionId );
    }

    private void ensure( int n ) {
        if( pos + n > PACKET ) {
            finish( true );
        }
    }

    private void finish( boolean more ) {
        int header = pos | (more ? 0x8000 : 0);
        cur[0] = (byte)header;
        cur[1] = (byte)(header >> 8);
        done.write( cur, 0, pos );
        packets++;
        cur = new byte[PACKET];
        pos = 2;
    }

    /**
     * Writes the call of a function on a server object.
     * @param objIdx the object's index on the server
     * @param fkt the function code
     */
    void call( int objIdx, int fkt ) {
        writeInt( objIdx );
        writeShort( fkt );
    }

    void writeByte( int b ) {
        ensure( 1 );
        cur[pos++] = (byte)b;
    }

    void writeBoolean( boolean b ) {
        writeByte( b ? 1 : 0 );
    }

    void writeShort( int s ) {
        ensure( 2 );
        cur[pos++] = (byte)s;
        cur[pos++] = (byte)(s >> 8);
    }

    void writeInt( int i ) {
        ensure( 4 );
        for( int k = 0; k < 4; k++ ) {
            cur[pos++] = (byte)(i >> (8 * k));
        }
    }

    void writeLong( long l ) {
        ensure( 8 );
        for( int k = 0; k < 8; k++ ) {
            cur[pos++] = (byte)(l >> (8 * k));
        }
    }

    void writeString( String s ) {
        if( s == null ) {
            writeInt( -1 );
            return;
        }
        writeInt( s.length() );
        for( int i = 0; i < s.length(); i++ ) {
            ensure( 2 );
            int ch = s.charAt( i ) ^ key;
            cur[pos++] = (byte)ch;
            cur[pos++] = (byte)(ch >> 8);
        }
    }

    void writeStrings( String[] s ) {
        if( s == null ) {
            writeInt( -1 );
            return;
        }
        writeInt( s.length );
        for( String str : s ) {
            writeString( str );
        }
    }

    void writeBytes( byte[] b ) {
        if( b == null ) {
            writeInt( -1 );
            return;
        }
        writeInt( b.length );
        int off = 0;
        while( off < b.length ) {
            if( pos == PACKET ) {
                finish( true );
            }
            int n = Math.min( PACKET - pos, b.length - off );
            System.arraycopy( b, off, cur, pos, n );
            pos += n;
            off += n;
        }
    }

    /**
     * Writes a value with its type code, as the server's parameter and update readers take it.
     * @param value the value; {@link JJParam} for a typed null or a stream, {@link #NOT_SET} for a column left alone
     * @param named true for a parameter by name: a typed null is then sent as an untyped one
     * @throws SQLException if the value's type has no code
     */
    void writeValue( Object value, boolean named ) throws SQLException {
        if( value == NOT_SET ) {
            writeByte( -2 );
        } else if( value == null ) {
            writeByte( -1 );
        } else if( value instanceof JJParam ) {
            JJParam p = (JJParam)value;
            if( p.bytes != null ) {
                writeByte( 27 );
                writeBytes( p.bytes );
            } else if( named ) {
                writeByte( -1 );
            } else {
                writeByte( 23 );
                if( p.sqlType != Integer.MIN_VALUE ) {
                    writeInt( p.sqlType );
                }
            }
        } else if( value instanceof Integer ) {
            writeByte( 10 );
            writeInt( (Integer)value );
        } else if( value instanceof Byte ) {
            writeByte( 11 );
            writeByte( (Byte)value );
        } else if( value instanceof Short ) {
            writeByte( 12 );
            writeShort( (Short)value );
        } else if( value instanceof Long ) {
            writeByte( 13 );
            writeLong( (Long)value );
        } else if( value instanceof Float ) {
            writeByte( 14 );
            writeInt( Float.floatToIntBits( (Float)value ) );
        } else if( value instanceof Double ) {
            writeByte( 15 );
            writeLong( Double.doubleToLongBits( (Double)value ) );
        } else if( value instanceof BigDecimal || value instanceof BigInteger ) {
            BigDecimal bd = value instanceof BigInteger ? new BigDecimal( (BigInteger)value ) : (BigDecimal)value;
            writeByte( 16 );
            writeInt( bd.scale() );
            writeBytes( bd.unscaledValue().toByteArray() );
        } else if( value instanceof String || value instanceof Character ) {
            writeByte( 17 );
            writeString( value.toString() );
        } else if( value instanceof Date ) {
            writeByte( 18 );
            writeLong( ((Date)value).getTime() );
        } else if( value instanceof Time ) {
            writeByte( 19 );
            writeLong( ((Time)value).getTime() );
        } else if( value instanceof java.util.Date ) {
            writeByte( 20 );
            writeLong( ((java.util.Date)value).getTime() );
        } else if( value instanceof byte[] ) {
            writeByte( 21 );
            writeBytes( (byte[])value );
        } else if( value instanceof Boolean ) {
            writeByte( 22 );
            writeBoolean( (Boolean)value );
        } else {
            throw new SQLException( "Unsupported value type: " + value.getClass().getName(), "HY004" );
        }
    }

    /**
     * @param login true for the login request: the HTTP proxy then appends the client's host name
     * @return the packets
     */
    byte[] toBytes( boolean login ) {
        int header = pos | (login ? 0x4000 : 0);
        cur[0] = (byte)header;
        cur[1] = (byte)(header >> 8);
        done.write( cur, 0, pos );
        byte[] all = done.toByteArray();
        if( login && packets > 0 ) {
            throw new IllegalStateException( "login request too long" );
        }
        return all;
    }
}
