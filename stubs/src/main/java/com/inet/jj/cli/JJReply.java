// Stand-in for the platform's answer reader of the old client/server driver, written from the server's writing code; not the maker's code.
package com.inet.jj.cli;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;

/**
 * The server's answer to one request: packets with a 2-byte little-endian header (size with header, bit 15 = more
 * packets follow) and a status byte (1 = the packet holds an error: message and SQL state). A value never straddles
 * two packets, except the bytes of an array.
 */
final class JJReply {

    private final byte[] data;

    private final int key;

    private int last = -1;

    private int next;

    private int pos;

    private int end;

    /**
     * @param data the packets of the answer
     * @param key the key of the strings
     * @throws IOException if the answer is empty or cut
     * @throws SQLException if the server sent an error
     */
    JJReply( byte[] data, int key ) throws IOException, SQLException {
        this.data = data;
        this.key = key;
        for( int p = 0; p < data.length; ) {
            int size = header( p ) & 0x3FFF;
            if( size < 3 || p + size > data.length ) {
                throw new IOException( "Invalid answer packet of the command server" );
            }
            last = p;
            if( (header( p ) & 0x8000) == 0 ) {
                break;
            }
            p += size;
        }
        if( last < 0 || (header( last ) & 0x8000) != 0 ) {
            throw new IOException( "No complete answer from the command server" );
        }
        if( data[last + 2] == 1 ) {
            next = last;
            nextPacket();
            String msg = readString();
            String state = readString();
            throw new SQLException( msg, state );
        }
        nextPacket();
    }

    private int header( int p ) {
        return (data[p] & 0xFF) | ((data[p + 1] & 0xFF) << 8);
    }

    private void nextPacket() throws IOException {
        if( next > last ) {
            throw new IOException( "Answer of the command server is too short" );
        }
        pos = next + 3;
        end = next + (header( next ) & 0x3FFF);
        next = end;
    }

    private void ensure( int n ) throws IOException {
        if( end - pos < n ) {
            nextPacket();
            if( end - pos < n ) {
                throw new IOException( "Answer of the command server is too short" );
            }
        }
    }

    byte readByte() throws IOException {
        ensure( 1 );
        return data[pos++];
    }

    boolean readBoolean() throws IOException {
        return readByte() == 1;
    }

    short readShort() throws IOException {
        ensure( 2 );
        short s = (short)((data[pos] & 0xFF) | (data[pos + 1] << 8));
        pos += 2;
        return s;
    }

    int readInt() throws IOException {
        ensure( 4 );
        int i = 0;
        for( int k = 0; k < 4; k++ ) {
            i |= (data[pos++] & 0xFF) << (8 * k);
        }
        return i;
    }

    long readLong() throws IOException {
        ensure( 8 );
        long l = 0;
        for( int k = 0; k < 8; k++ ) {
            l |= (data[pos++] & 0xFFL) << (8 * k);
        }
        return l;
    }

    String readString() throws IOException {
        int len = readInt();
        if( len < 0 ) {
            return null;
        }
        StringBuilder sb = new StringBuilder( len );
        for( int i = 0; i < len; i++ ) {
            ensure( 2 );
            sb.append( (char)(((data[pos] & 0xFF) | ((data[pos + 1] & 0xFF) << 8)) ^ key) );
            pos += 2;
        }
        return sb.toString();
    }

    byte[] readBytes() throws IOException {
        int len = readInt();
        if( len < 0 ) {
            return null;
        }
        byte[] b = new byte[len];
        int off = 0;
        while( off < len ) {
            if( pos == end ) {
                nextPacket();
            }
            int n = Math.min( end - pos, len - off );
            System.arraycopy( data, pos, b, off, n );
            pos += n;
            off += n;
        }
        return b;
    }

    /**
     * Reads a value with its type code, as the server writes the columns of a row.
     * @return the value; a {@link JJLob} for a LOB that stays on the server
     * @throws IOException if the code is unknown or the answer is cut
     */
    Object readValue() throws IOException {
        int type = readByte();
        switch( type ) {
            case -1:
                return null;
            case 10:
                return readInt();
            case 11:
                return readByte();
            case 12:
                return readShort();
            case 13:
                return readLong();
            case 14:
                return Float.intBitsToFloat( readInt() );
            case 15:
                return Double.longBitsToDouble( readLong() );
            case 16:
                int scale = readInt();
                return new BigDecimal( new BigInteger( readBytes() ), scale );
            case 17:
                return readString();
            case 18:
                return new Date( readLong() );
            case 19:
                return new Time( readLong() );
            case 20:
                return new Timestamp( readLong() );
            case 21:
                return readBytes();
            case 22:
                return readBoolean();
            case 24:
            case 25:
                int idx = readInt();
                return new JJLob( idx, readLong(), type == 25 );
            default:
                throw new IOException( "Invalid data type of the command server: " + type );
        }
    }
}
