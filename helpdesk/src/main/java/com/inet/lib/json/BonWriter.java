/*
 * Encodes Java values into the binary token stream that BonReader decodes. The constructor writes
 * a four-byte header, and write dispatches on each value's JSON type code to encoders for
 * integers, floats, strings, byte arrays, arrays, collections, maps and plain objects, recursing
 * through write for nested values. Integers from -32 to 31 take a single byte; all others take a
 * sign token plus a big-endian 7-bit varint. Arrays and collections carry their length up front,
 * while maps and objects end with TOKEN_END. Field names are written in full once and then as
 * integer indexes held in nameIndexes, so one writer instance must feed one BonReader.
 */
package com.inet.lib.json;

import com.inet.lib.io.UTF8StreamWriter;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Binary writer.
 */
class BonWriter {

    /** The token to indicate the null value "!" ({@value #TOKEN_NULL}). */
    final static int TOKEN_NULL              = '!';
    /** The token to indicate the false/0 value "\"" ({@value #TOKEN_FALSE}). */
    final static int TOKEN_FALSE             = '"';
    /** The token to indicate the true/-1 value "#" ({@value #TOKEN_TRUE}). */
    final static int TOKEN_TRUE              = '#';
    /** The token to indicate the positive integer value "$" ({@value #TOKEN_POS_INT}). */
    final static int TOKEN_POS_INT           = '$';
    /** The token to indicate the negative integer value "%" ({@value #TOKEN_NEG_INT}). */
    final static int TOKEN_NEG_INT           = '%';
    /** The token to indicate the float value "&" ({@value #TOKEN_FLOAT}). */
    final static int TOKEN_FLOAT             = '&';
    /** The token to indicate the double value "'" ({@value #TOKEN_DOUBLE}). */
    final static byte TOKEN_DOUBLE            = '\'';
    /** The token to indicate the start of a list "(" ({@value #TOKEN_START_ARRAY}). */
    final static int TOKEN_START_ARRAY       = '(';
    /** The token to indicate the start of a object ")" ({@value #TOKEN_START_OBJECT}). */
    final static int TOKEN_START_OBJECT      = ')';
    /** The token to indicate the start of a map "*" ({@value #TOKEN_START_MAP}). */
    final static int TOKEN_START_MAP         = '*';
    /** The token to indicate the end of a object "+" ({@value #TOKEN_END}). */
    final static int TOKEN_END               = '+';
    /** The token to indicate the start of an normal string "," ({@value #TOKEN_STRING}). */
    final static int TOKEN_STRING            = ',';
    /** The token to indicate the a byte array "-" ({@value #TOKEN_BYTES}). */
    final static int TOKEN_BYTES             = '-';
    /** The token to indicate the start of an array with size "." ({@value #TOKEN_ARRAY_LENGTH}). */
    final static int TOKEN_ARRAY_LENGTH = '.';
    /** The token use as prefix to indicate the start of a small string up to 31 char. "@" ({@value #TOKEN_SMALL_STRING_PREFIX}). */
    final static int TOKEN_SMALL_STRING_PREFIX = '@';
    /** The token use as prefix to indicate the a small positive integer ({@value #TOKEN_SMALL_POS_INT_PREFIX}). */
    final static int TOKEN_SMALL_POS_INT_PREFIX = '@' + 64;
    /** The token use as prefix to indicate the a small negative integer ({@value #TOKEN_SMALL_NEG_INT_PREFIX}). */
    final static int TOKEN_SMALL_NEG_INT_PREFIX = '`' + 64;

    private final OutputStream output;

    /**
     * Field names already written, each mapped to its index in order of first use;
     * BonReader.stringRefs numbers them identically.
     */
    private final HashMap<String, Integer> nameIndexes = new HashMap<>();

    /**
     * The header is B, O, N, 0; BonReader checks the first three bytes and skips the fourth.
     */
    BonWriter( OutputStream output ) throws IOException {
        this.output = output;
        output.write( 'B' );
        output.write( 'O' );
        output.write( 'N' );
        output.write( 0 );
    }

    /**
     * Null writes only TOKEN_NULL; otherwise the value's runtime class, not a declared type,
     * selects the encoding.
     */
    void write( Object value ) throws IOException {
        if( value == null ) {
            this.output.write( TOKEN_NULL );
        } else {
            Class<?> valueClass = value.getClass();
            TypeDescriptor tDescriptor = TypeDescriptor.forType( valueClass );
            int jsonType = tDescriptor.getJsonType();
            switch( jsonType ) {
                case 5: // array
                    writeArray( value );
                    break;
                case 9: // boolean
                    output.write( (Boolean)value ? TOKEN_TRUE : TOKEN_FALSE );
                    break;
                case 10: // byte
                case 11: // short
                case 12: // int
                case 13: // long
                    // byte, short and int widen to long and share the integer encoding; the reader
                    // restores the width from its target type.
                    writeLong( ((Number)value).longValue() );
                    break;
                case 14: // float
                    writeFloat( (Float)value );
                    break;
                case 15: // double
                    writeDouble( (Double)value );
                    break;
                case 16: // char
                    // A char is written as its code number, e.g. 'A' (65) as '$' followed by the
                    // varint byte 0xC1.
                    writeLong( ((Character)value).charValue() );
                    break;
                case 17: // byte array
                    writeBytes( (byte[])value );
                    break;
                case 8: // date
                    // Dates are written as epoch milliseconds and decoded by the date case of
                    // BonReader.readNumber.
                    writeLong( ( (Date)value ).getTime() );
                    break;
                case 2: // string
                    writeString( value.toString() );
                    break;
                case 6: // enum
                    // Enums are written by name only.
                    writeString( ( (Enum<?>)value ).name() );
                    break;
                case 7: // object
                    writeObject( value, tDescriptor );
                    break;
                case 3: // collection
                    writeCollection( (Collection<?>)value );
                    break;
                case 4: // map
                    writeMap( (Map<?, ?>)value );
                    break;
                default:
                    throw new JsonException( "Unknown json type: " + jsonType );
            }
        }
    }

    /**
     * The length is String.length() in UTF-16 chars, not the UTF-8 byte count. Up to 31 chars the
     * length is folded into the token byte, so a two-char name is written as byte 66 followed by
     * its text.
     */
    private void writeString( String value ) throws IOException {
        final int size = value.length();
        if( size <= 31 ) {
            output.write( TOKEN_SMALL_STRING_PREFIX + size );
        } else {
            output.write( TOKEN_STRING );
            writeVarLong( size );
        }
        // A new UTF8StreamWriter is created per string and writes straight into output after the
        // length header.
        UTF8StreamWriter writer = new UTF8StreamWriter( output );
        writer.write( value );
        writer.flushSurrogate();
    }

    /**
     * Raw bytes follow a varint length; BonReader.readBytes reads them back.
     */
    private void writeBytes( byte[] value ) throws IOException {
        output.write( TOKEN_BYTES );
        writeVarLong( value.length );
        output.write( value );
    }

    /**
     * Primitive arrays get typed loops that avoid boxing, and every other array is written element
     * by element through write.
     */
    private void writeArray( Object value ) throws IOException {
        Class<?> componentType = value.getClass().getComponentType();
        if( componentType.isPrimitive() ) {
            switch( TypeDescriptor.forType( componentType ).getJsonType() ) {
                case 9: // boolean
                    writeBooleanArray( (boolean[])value );
                    return;
                case 11: // short
                    writeShortArray( (short[])value );
                    return;
                case 12: // int
                    writeIntArray( (int[])value );
                    return;
                case 13: // long
                    writeLongArray( (long[])value );
                    return;
                case 14: // float
                    writeFloatArray( (float[])value );
                    return;
                case 15: // double
                    writeDoubleArray( (double[])value );
                    return;
                case 16: // char
                    writeCharArray( (char[])value );
                    return;
                default:
                    break; // ignore - write in sub elements
            }
        }
        writeObjectArray( (Object[])value );
    }

    /**
     * Booleans are written as bare tokens, which BonReader.readSmallLong turns into 0 and -1.
     */
    private void writeBooleanArray( boolean[] values ) throws IOException {
        output.write( TOKEN_ARRAY_LENGTH );
        final int size = values.length;
        writeVarLong( size );
        for( int i = 0; i < size; i++ ) {
            output.write( values[i] ? TOKEN_TRUE : TOKEN_FALSE );
        }
    }

    private void writeShortArray( short[] values ) throws IOException {
        output.write( TOKEN_ARRAY_LENGTH );
        final int size = values.length;
        writeVarLong( size );
        for( int i = 0; i < size; i++ ) {
            writeLong( values[i] );
        }
    }

    private void writeIntArray( int[] values ) throws IOException {
        output.write( TOKEN_ARRAY_LENGTH );
        final int size = values.length;
        writeVarLong( size );
        for( int i = 0; i < size; i++ ) {
            writeLong( values[i] );
        }
    }

    private void writeLongArray( long[] values ) throws IOException {
        output.write( TOKEN_ARRAY_LENGTH );
        final int size = values.length;
        writeVarLong( size );
        for( int i = 0; i < size; i++ ) {
            writeLong( values[i] );
        }
    }

    private void writeFloatArray( float[] values ) throws IOException {
        output.write( TOKEN_ARRAY_LENGTH );
        final int size = values.length;
        writeVarLong( size );
        for( int i = 0; i < size; i++ ) {
            writeFloat( values[i] );
        }
    }

    private void writeDoubleArray( double[] values ) throws IOException {
        output.write( TOKEN_ARRAY_LENGTH );
        final int size = values.length;
        writeVarLong( size );
        for( int i = 0; i < size; i++ ) {
            writeDouble( values[i] );
        }
    }

    private void writeCharArray( char[] values ) throws IOException {
        output.write( TOKEN_ARRAY_LENGTH );
        final int size = values.length;
        writeVarLong( size );
        for( int i = 0; i < size; i++ ) {
            // Boxing each char sends it through the char case of write, which writes its code via
            // writeLong.
            write( Character.valueOf( values[i] ) );
        }
    }

    private void writeObjectArray( Object[] values ) throws IOException {
        output.write( TOKEN_ARRAY_LENGTH );
        final int size = values.length;
        writeVarLong( size );
        for( int i = 0; i < size; i++ ) {
            write( values[i] );
        }
    }

    /**
     * The size is written before iterating, so a different number of elements would leave the
     * stream undecodable; the count is compared afterwards and a mismatch throws JsonException.
     */
    private void writeCollection( Collection<?> collection ) throws IOException {
        output.write( TOKEN_ARRAY_LENGTH );
        final int size = collection.size();
        int i = 0; // for check
        writeVarLong( size );
        for( Object value : collection ) {
            write( value );
            i++;
        }
        if( size != i ) {
            throw new JsonException( "Size of collection has changed on serializing from " + size + " to " + i
                + " of " + collection.getClass().getName() );
        }
    }

    /**
     * Map keys are written with write, not as name references, which matches BonReader.readObject
     * with forMap set to false.
     */
    private void writeMap( Map<?, ?> map ) throws IOException {
        output.write( TOKEN_START_MAP );
        for( Map.Entry<?, ?> entry : map.entrySet() ) {
            write( entry.getKey() );
            write( entry.getValue() );
        }
        output.write( TOKEN_END );
    }

    /**
     * Fields whose value is null and that have excludeNull set are skipped entirely, key included.
     * The value is fetched before the key is written, so an inaccessible field leaves no partial
     * entry.
     */
    private void writeObject( Object object, TypeDescriptor tDescriptor ) throws IOException {
        output.write( TOKEN_START_OBJECT );
        FieldDescriptor[] fields = tDescriptor.getFieldInfos();
        for( int i = 0; i < fields.length; i++ ) {
            try {
                Object value = fields[i].field.get( object );
                if( value == null && fields[i].excludeNull ) {
                    continue;
                }
                String key = fields[i].jsonName;
                Integer index = nameIndexes.get( key );
                if( index == null ) {
                    // The first use writes the name in full and assigns the next index; later uses
                    // write only the index, so index 0 becomes byte 128.
                    writeString( key );
                    nameIndexes.put( key, nameIndexes.size() );
                } else {
                    writeLong( index.intValue() );
                }
                write( value );
            } catch( IllegalAccessException e ) {
                e.printStackTrace( System.err );
            } catch( StackOverflowError e ) {
                JsonException je = new JsonException( String.valueOf( object ) );
                je.setStackTrace( new StackTraceElement[0] );
                e.addSuppressed( je );
                // If e was created with suppression disabled, the attachment is lost, so a new
                // error with the same message and stack trace carries it instead.
                if( e.getSuppressed().length == 0 ) {
                    StackOverflowError error = new StackOverflowError( e.getMessage() );
                    error.addSuppressed( je );
                    if( error.getSuppressed().length > 0 ) {
                        error.setStackTrace( e.getStackTrace() );
                        throw error;
                    }
                }
                throw e;
            }
        }
        output.write( TOKEN_END );
    }

    private void writeFloat( float value ) throws IOException {
        int intValue = (int)value;
        // Integral floats in -2^21..2^21-1 are written as integer tokens, e.g. 3.0f as the single
        // byte 131 instead of five bytes. NaN casts to 0 and fails the equality check, so it takes
        // the bit path.
        if( intValue == value && intValue < (1 << 21) && intValue >= -(1 << 21) ) {
            // value can be converted to int or lower
            writeLong( intValue );
            return;
        }
        int bits = Float.floatToIntBits( value );
        output.write( TOKEN_FLOAT );
        // OutputStream.write keeps only the low 8 bits, so these four calls emit the bits
        // big-endian.
        output.write( bits >> 24 );
        output.write( bits >> 16 );
        output.write( bits >> 8 );
        output.write( bits );
    }

    private void writeDouble( double value ) throws IOException {
        long longValue = (long)value;
        // Uses the same integral shortcut and range as writeFloat.
        if( longValue == value && longValue < (1 << 21) && longValue >= -(1 << 21) ) {
            // value can be converted to int, long or lower
            writeLong( longValue );
            return;
        }
        long bits = Double.doubleToLongBits( value );
        output.write( TOKEN_DOUBLE );
        output.write( (int)( bits >> 56 ) );
        output.write( (int)( bits >> 48 ) );
        output.write( (int)( bits >> 40 ) );
        output.write( (int)( bits >> 32 ) );
        output.write( (int)( bits >> 24 ) );
        output.write( (int)( bits >> 16 ) );
        output.write( (int)( bits >> 8 ) );
        output.write( (int)bits );
    }

    /**
     * Examples: 5 becomes byte 133; -6 becomes ~(-6) = 5, written as byte 165; 1000 becomes '$'
     * followed by 0x07 0xE8; -100 becomes '%' followed by the varint of 99.
     */
    private void writeLong( long value ) throws IOException {
        if( value >= 0 ) {
            if( value <= 31 ) {
                output.write( TOKEN_SMALL_POS_INT_PREFIX + (int)value );
                return;
            }
            output.write( TOKEN_POS_INT );
        } else {
            // Complementing maps -1..-32 to 0..31 and turns every negative value, even
            // Long.MIN_VALUE, into a non-negative one.
            value = ~value;
            if( value <= 31 ) {
                output.write( TOKEN_SMALL_NEG_INT_PREFIX + (int)value );
                return;
            }
            output.write( TOKEN_NEG_INT );
        }
        writeVarLong( value );
    }

    /**
     * The high 7-bit groups are written first, and bit 0x80 is set only on the last, lowest group,
     * which tells the reader to stop; zero is the single byte 0x80.
     */
    private void writeVarLong(long v) throws IOException {
        writeVarLongHigh(v >>> 7);
        output.write((byte) ((v & 0x7F) + 0x80));
    }

    /**
     * The recursion emits the most significant group first and stops at zero, so no leading empty
     * groups are written.
     */
    private void writeVarLongHigh(long v) throws IOException {
        if(v == 0) {
            return;
        }
        writeVarLongHigh(v >>> 7);
        output.write((byte) (v & 0x7F));
    }
}
