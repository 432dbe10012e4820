/*
 * Decodes the binary stream written by BonWriter back into Java values, guided by the type each
 * caller expects. The constructor checks a four-byte header. readValue then reads one token byte,
 * and readToken dispatches on it to number, float, string, byte, list, sized-array or object
 * decoders, which recurse through readToken or readValue for nested elements. Integers arrive as
 * 7-bit varints with separate tokens for sign, and each decoder converts the raw value to the
 * target type's JSON type code. Object keys after their first appearance are sent as integer
 * indexes, so stringRefs is state shared across the whole stream and must be filled in stream
 * order.
 */
package com.inet.lib.json;

import com.inet.lib.io.UTF8StreamReader;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

/**
 * Binary reader.
 */
class BonReader extends ObjectBinder {

    /**
     * Each decoder reads from this stream in sequence, so values must be read in the same order
     * they were written.
     */
    private final InputStream input;

    /**
     * Object key names in order of first appearance, keyed 0, 1, 2 and so on; this must mirror
     * BonWriter.nameIndexes, which numbers names the same way.
     */
    private final HashMap<Integer, Object> stringRefs = new HashMap<>();

    /**
     * Creates a new instance
     * 
     * @param input the input stream.
     * @param references the list of known references
     * @param resolver the types resolver
     * @throws IOException some io error occurs
     */
    BonReader( InputStream input, Map<Object,Map<String,Object>> references, JsonTypeResolver resolver ) throws IOException {
        // The function given to ObjectBinder keeps the first instance of each equal value and
        // returns it for later equal values, for the life of this reader.
        super( references, resolver, new Function<Object, Object>() {
            
            private HashMap<Object,Object> interned = new HashMap<>();

            @Override
            public Object apply( Object object ) {
                Object internObject = interned.get( object );
                if( internObject != null ) {
                    return internObject;
                }
                interned.put( object, object );
                return object;
            }

        } );
        this.input = input;
        // The stream must begin with the bytes B, O, N; BonWriter writes a zero as the fourth
        // byte.
        if( input.read() != 'B' || input.read() != 'O' || input.read() != 'N' ) {
            throw new JsonException( "No valid BON data." );
        }
        input.read(); // skip the fourth header byte
    }

    /**
     * {@inheritDoc}
     */
    @Override
    Object readValue() throws JsonException, IOException {
        return readValue( Object.class );
    }

    /**
     * Returns the byte as 0..255; end of stream becomes a JsonException instead of -1, so no
     * caller has to test for it.
     */
    private int readByte() throws IOException {
        int i;
        if( ( i = input.read() ) < 0 ) {
            throw new JsonException( "Unexpected end of stream" );
        }
        return i;
    }

    /**
     * read single value of the stream.
     * 
     * @param forType the expected type.
     * @return the value
     * @throws IOException some io error occurs
     * @throws JsonException some Json error occurs
     */
    Object readValue( Type forType ) throws IOException, JsonException {
        // Every value starts with exactly one token byte, and readToken decodes the rest.
        int paramIndex = readByte();
        return readToken( paramIndex, forType );
    }
    /**
     * Takes a token byte that was already read, so loops that must first check for TOKEN_END, such
     * as readList and readObject, can hand it on here.
     */
    private Object readToken( int paramIndex, Type forType ) throws IOException {
        switch( paramIndex ) {
            case BonWriter.TOKEN_NULL:
                return null;
            case BonWriter.TOKEN_FALSE:
                return Boolean.FALSE;
            case BonWriter.TOKEN_TRUE:
                return Boolean.TRUE;
            case BonWriter.TOKEN_POS_INT:
                return readNumber( readVarLong(), forType );
            case BonWriter.TOKEN_NEG_INT:
                // Negative integers are stored as the varint of their bitwise complement, so ~
                // restores them: '%' followed by varint 99 gives ~99 = -100.
                return readNumber( ~readVarLong(), forType );
            case BonWriter.TOKEN_FLOAT:
                return readFloatValue( forType );
            case BonWriter.TOKEN_DOUBLE:
                return readDoubleValue( forType );
            case BonWriter.TOKEN_START_ARRAY:
                return readList( forType );
            case BonWriter.TOKEN_START_OBJECT:
                return readObject( forType, true );
            case BonWriter.TOKEN_START_MAP:
                return readObject( forType, false );
            case BonWriter.TOKEN_ARRAY_LENGTH:
                return readSizedArray( forType );
            case BonWriter.TOKEN_STRING:
                int length = readLength();
                return readString( length, forType );
            case BonWriter.TOKEN_BYTES:
                return readBytes();
            default:
                // Bytes 64..127 are short strings with the length in the low six bits, 128..159
                // are integers 0..31, and 160..191 are integers -1..-32 stored as complements.
                if( paramIndex >= BonWriter.TOKEN_SMALL_STRING_PREFIX && paramIndex < BonWriter.TOKEN_SMALL_POS_INT_PREFIX ) {
                    return readString( ( paramIndex & 0x3f ), forType ); // small string
                } else if( paramIndex >= BonWriter.TOKEN_SMALL_POS_INT_PREFIX && paramIndex < BonWriter.TOKEN_SMALL_NEG_INT_PREFIX ) {
                    return readNumber( paramIndex & 0x1F, forType );
                } else if( paramIndex >= BonWriter.TOKEN_SMALL_NEG_INT_PREFIX && paramIndex < 192 ) {
                    // Example: byte 165 gives 165 & 0x1F = 5 and ~5 = -6; the long cast keeps the
                    // result a negative long.
                    return readNumber( ~( (long) ( paramIndex & 0x1F ) ), forType );
                }
                throw new JsonException( "Unknown type token: " + paramIndex );
        }
    }

    /**
     * Reads elements until TOKEN_END; unlike readSizedArray no count precedes them, so the
     * elements are first gathered in a collection.
     */
    @SuppressWarnings( "unchecked" )
    private Object readList( Type forType ) throws IOException, JsonException {
        Collection<Object> col;
        TypeDescriptor tDescriptor = TypeDescriptor.forType( forType );
        Class<?> type = tDescriptor.getRawClass();
        Type[] typeArguments = tDescriptor.getTypeArguments();
        Type valueType;
        Class<?> componentType;
        // For an array target the elements are buffered in an ArrayList and copied into a real
        // array at the end, because the size is known only then.
        if( type.isArray() ) {
            col = new ArrayList<>();
            componentType = type.getComponentType();
            valueType = typeArguments != null ? typeArguments[0] : componentType;
        } else if( forType == Object.class ) {
            col = new ArrayList<>();
            componentType = null;
            valueType = Object.class;
        } else {
            componentType = null;
            valueType = ( typeArguments != null ) ? typeArguments[0] : Object.class;
            // Other targets are instantiated from their descriptor, with the element type taken
            // from the first type argument if there is one.
            col = (Collection<Object>)TypeDescriptor.forType( forType ).newInstance();
        }
        do {
            int paramIndex = readByte();
            switch( paramIndex ) {
                case BonWriter.TOKEN_END:
                    if( componentType != null ) {
                        // Array.set unboxes each element for primitive component types, so each
                        // element must already be of the matching wrapper type.
                        Object values = Array.newInstance( componentType, col.size() );
                        int pos = 0;
                        for( Object value : col ) {
                            Array.set( values, pos++, value );
                        }
                        return values;
                    }
                    return col;
                default:
                    // Any byte other than TOKEN_END is the first byte of the next element.
                    col.add( readToken( paramIndex, valueType ) );
                    break;
            }
        } while( true );
    }

    /**
     * Reads a length-prefixed array or collection, the form BonWriter uses for collections and for
     * all arrays it does not write as raw bytes.
     */
    private Object readSizedArray( Type forType ) throws IOException, JsonException {
        int length = readLength();
        TypeDescriptor tDescriptor = TypeDescriptor.forType( forType );
        Class<?> type = tDescriptor.getRawClass();
        if( type.isArray() ) {
            Class<?> componentType = type.getComponentType();
            Object values = Array.newInstance( componentType, length );
            // Primitive components are filled slot by slot without boxing; the case numbers are
            // the same jsonType codes BonWriter.write uses.
            if( componentType.isPrimitive() ) {
                switch( TypeDescriptor.forType( componentType ).getJsonType() ) {
                    case 9: // boolean
                        readBooleanElements((boolean[])values, length);
                        break;
                    case 11: // short
                        readShortElements((short[])values, length);
                        break;
                    case 12: // int
                        readIntElements((int[])values, length);
                        break;
                    case 13: // long
                        readLongElements((long[])values, length);
                        break;
                    case 14: // float
                        readFloatElements((float[])values, length);
                        break;
                    case 15: // double
                        readDoubleElements((double[])values, length);
                        break;
                    case 16: // char
                        readCharElements((char[])values, length);
                        break;
                    default:
                        break;
                }
            } else {
                Type[] typeArguments = tDescriptor.getTypeArguments();
                Type valueType =  typeArguments != null ? typeArguments[0] : componentType;
                // Object arrays resolve each slot's element type through JsonTypeHelper from the
                // array, the index and the declared type.
                readObjectElements((Object[])values, length, valueType);
            }
            return values;
        } else {
            Type[] typeArguments = tDescriptor.getTypeArguments();
            Type valueType = (typeArguments != null) ? typeArguments[0] : Object.class;
            // The collection is created with the known length as its capacity, and each element's
            // type is resolved through JsonTypeHelper from the collection built so far.
            Collection<Object> col = (Collection<Object>)TypeDescriptor.forType( forType ).newInstanceWithCapacity( length );
            for( int pos = 0; pos < length; pos++ ) {
                col.add( readValue( JsonTypeHelper.getCollectionValueType( col, valueType ) ) );
            }
            return col;
        }
    }

    /**
     * BonWriter writes true as TOKEN_TRUE, which readSmallLong maps to -1, so any nonzero value
     * counts as true.
     */
    private void readBooleanElements( boolean[] values, int length ) throws IOException {
        for( int i=0; i<length; i++ ) {
            values[i] = readLong() != 0;
        }
    }

    private void readShortElements( short[] values, int length ) throws IOException {
        for( int i=0; i<length; i++ ) {
            values[i] = (short)readLong();
        }
    }

    private void readIntElements( int[] values, int length ) throws IOException {
        for( int i=0; i<length; i++ ) {
            values[i] = (int)readLong();
        }
    }

    private void readLongElements( long[] values, int length ) throws IOException {
        for( int i=0; i<length; i++ ) {
            values[i] = readLong();
        }
    }

    /**
     * BonWriter writes integral floats in -2^21..2^21-1 as integer tokens, so each element is
     * either TOKEN_FLOAT plus four bytes or an integer token handled by readSmallLong; e.g. 3.0f
     * arrives as the single byte 131.
     */
    private void readFloatElements( float[] values, int length ) throws IOException {
        for( int i=0; i<length; i++ ) {
            int paramIndex = readByte();
            values[i] = (paramIndex == BonWriter.TOKEN_FLOAT) ? readFloat() : readSmallLong( paramIndex );
        }
    }

    /**
     * Same rule as for floats, with TOKEN_DOUBLE followed by eight bytes.
     */
    private void readDoubleElements( double[] values, int length ) throws IOException {
        for( int i=0; i<length; i++ ) {
            int paramIndex = readByte();
            values[i] = (paramIndex == BonWriter.TOKEN_DOUBLE) ? readDouble() : readSmallLong( paramIndex );
        }
    }

    private void readCharElements( char[] values, int length ) throws IOException {
        for( int i=0; i<length; i++ ) {
            values[i] = (char)readLong();
        }
    }

    private void readObjectElements( Object[] values, int length, Type valueType ) throws IOException {
        for( int i=0; i<length; i++ ) {
            values[i] = readValue( JsonTypeHelper.getArrayValueType( values, i, valueType ) );
        }
    }

    /**
     * Reads a token byte and decodes it as a plain long; used for primitive array elements, where
     * no target-type conversion is applied.
     */
    private long readLong() throws IOException {
        int paramIndex = readByte();
        return readSmallLong( paramIndex );
    }

    /**
     * Accepts only boolean and integer tokens, returning false as 0 and true as -1; any other
     * token, including null or a string, throws JsonException.
     */
    private long readSmallLong( int paramIndex ) throws IOException {
        switch( paramIndex ) {
            case BonWriter.TOKEN_FALSE:
                return 0;
            case BonWriter.TOKEN_TRUE:
                return -1;
            case BonWriter.TOKEN_POS_INT:
                return ( readVarLong() );
            case BonWriter.TOKEN_NEG_INT:
                return ~readVarLong();
            default:
                if( paramIndex >= BonWriter.TOKEN_SMALL_POS_INT_PREFIX && paramIndex < BonWriter.TOKEN_SMALL_NEG_INT_PREFIX ) {
                    return ( paramIndex & 0x1F );
                } else if( paramIndex >= BonWriter.TOKEN_SMALL_NEG_INT_PREFIX && paramIndex < 192 ) {
                    // Example: byte 160 gives ~0 = -1, and byte 191 gives ~31 = -32.
                    return ~( ( paramIndex ) & 0x1F );
                }
                throw new JsonException( "Unknown type token: " + paramIndex );
        }
    }

    /**
     * Read an object.
     * 
     * @param forType the class.
     * @param forMap true if the keys are written as string references
     * @return the object
     * @throws IOException some io error occurs
     * @throws JsonException some Json error occurs
     */
    Object readObject( Type forType, boolean forMap ) throws IOException, JsonException {
        // forMap is true for TOKEN_START_OBJECT, whose keys use the string-reference scheme, and
        // false for TOKEN_START_MAP, whose keys are full values.
        TypeDescriptor tDescriptor = TypeDescriptor.forType( forType );
        Object object;
        // 0: object, 1: map, 2: resolved object
        int mode = 0;
        Type keyValueType = String.class;
        Type valueType = null;
        // A type with a sub-type resolver cannot be created before its fields are seen, so values
        // are collected by name in a FieldBinder and the object is built at TOKEN_END.
        if( tDescriptor.hasSubTypeResolver() ) {
            object = new FieldBinder( tDescriptor );
            mode = 2;
        } else {
            // With no target type the data becomes a Map, which takes Object keys and values when
            // the descriptor gives no type arguments.
            if( forType == Object.class ) {
                tDescriptor = TypeDescriptor.forType( Map.class );
            }
            object = tDescriptor.newInstance();
            if( object instanceof Map<?,?> ) {
                mode = 1;
                Type[] typeArguments = tDescriptor.getTypeArguments();
                if( typeArguments != null ) {
                    keyValueType = typeArguments[0];
                    valueType = typeArguments[1];
                } else {
                    keyValueType = valueType = Object.class;
                }
            }
        }
        do {
            int paramIndex = readByte();
            switch( paramIndex ) {
                case BonWriter.TOKEN_END:
                    if( mode == 2 ) {
                        return ((FieldBinder)object).instantiate();
                    }
                    return object;
                default:
                    /** The json key. */
                    Object key;
                    // Object keys always go through readStringRef, even for unknown fields, so the
                    // reference table stays in step with the writer's numbering.
                    if( forMap ) {
                        key = readStringRef( paramIndex );
                    } else {
                        key = readToken( paramIndex, keyValueType );
                    }
                    switch( mode ) {
                        case 2:
                            // Keys with a declared field are read with the field's generic type
                            // and kept apart from unknown keys, which are read untyped.
                            Field f = tDescriptor.getField( String.valueOf( key ) );
                            if( f == null ) {
                                ((FieldBinder)object).nestedValues.put( String.valueOf( key ), readValue( Object.class ) );
                            } else {
                                Object value = readValue( f.getGenericType() );
                                ((FieldBinder)object).plainValues.put( String.valueOf( key ), value );
                            }
                            break;
                        case 1:
                            // The value type for this key is resolved through JsonTypeHelper from
                            // the key and the declared value type.
                            valueType = JsonTypeHelper.getMapValueType( key, valueType );
                            Object value = readValue( valueType );
                            ((Map<Object,Object>)object).put( key, value );
                            break;
                        default:
                            // For a plain object, the field's concrete generic type is resolved
                            // against the instance; keys without a field are passed to storeField
                            // from ObjectBinder.
                            f = tDescriptor.getField( String.valueOf( key ) );
                            if( f == null ) {
                                storeField( object, String.valueOf( key ) );
                            } else {
                                Type concreteType = JsonTypeHelper.getGenericType( object, f );
                                value = readValue( concreteType );
                                // An inaccessible field prints its stack trace and loses the
                                // value; the value has already been read, so the stream stays
                                // aligned and reading continues.
                                try {
                                    f.set( object, value );
                                } catch( IllegalAccessException e ) {
                                    e.printStackTrace( System.err );
                                }
                            }
                    }
                    break;
            }
        } while( true );
    }

    /**
     * TOKEN_POS_INT and the one-byte integers 0..31 are indexes of keys already seen, and any
     * other token is a new key string stored under the next index. Example: a first object sends
     * the strings id and name as indexes 0 and 1, and a later object sends bytes 128 and 129 to
     * repeat them.
     */
    private Object readStringRef( int paramIndex ) throws IOException {
        switch( paramIndex ) {
            case BonWriter.TOKEN_POS_INT:
            case BonWriter.TOKEN_SMALL_POS_INT_PREFIX:
            case BonWriter.TOKEN_SMALL_POS_INT_PREFIX + 1:
            case BonWriter.TOKEN_SMALL_POS_INT_PREFIX + 2:
            case BonWriter.TOKEN_SMALL_POS_INT_PREFIX + 3:
            case BonWriter.TOKEN_SMALL_POS_INT_PREFIX + 4:
            case BonWriter.TOKEN_SMALL_POS_INT_PREFIX + 5:
            case BonWriter.TOKEN_SMALL_POS_INT_PREFIX + 6:
            case BonWriter.TOKEN_SMALL_POS_INT_PREFIX + 7:
            case BonWriter.TOKEN_SMALL_POS_INT_PREFIX + 8:
            case BonWriter.TOKEN_SMALL_POS_INT_PREFIX + 9:
            case BonWriter.TOKEN_SMALL_POS_INT_PREFIX + 10:
            case BonWriter.TOKEN_SMALL_POS_INT_PREFIX + 11:
            case BonWriter.TOKEN_SMALL_POS_INT_PREFIX + 12:
            case BonWriter.TOKEN_SMALL_POS_INT_PREFIX + 13:
            case BonWriter.TOKEN_SMALL_POS_INT_PREFIX + 14:
            case BonWriter.TOKEN_SMALL_POS_INT_PREFIX + 15:
            case BonWriter.TOKEN_SMALL_POS_INT_PREFIX + 16:
            case BonWriter.TOKEN_SMALL_POS_INT_PREFIX + 17:
            case BonWriter.TOKEN_SMALL_POS_INT_PREFIX + 18:
            case BonWriter.TOKEN_SMALL_POS_INT_PREFIX + 19:
            case BonWriter.TOKEN_SMALL_POS_INT_PREFIX + 20:
            case BonWriter.TOKEN_SMALL_POS_INT_PREFIX + 21:
            case BonWriter.TOKEN_SMALL_POS_INT_PREFIX + 22:
            case BonWriter.TOKEN_SMALL_POS_INT_PREFIX + 23:
            case BonWriter.TOKEN_SMALL_POS_INT_PREFIX + 24:
            case BonWriter.TOKEN_SMALL_POS_INT_PREFIX + 25:
            case BonWriter.TOKEN_SMALL_POS_INT_PREFIX + 26:
            case BonWriter.TOKEN_SMALL_POS_INT_PREFIX + 27:
            case BonWriter.TOKEN_SMALL_POS_INT_PREFIX + 28:
            case BonWriter.TOKEN_SMALL_POS_INT_PREFIX + 29:
            case BonWriter.TOKEN_SMALL_POS_INT_PREFIX + 30:
            case BonWriter.TOKEN_SMALL_POS_INT_PREFIX + 31: {
                // The index is read as an Integer so that it can match the Integer keys the
                // default branch stores.
                Object value = readToken( paramIndex, Integer.class );
                return stringRefs.get(value);
            }
            default: {
                 Object value = readToken( paramIndex, String.class );
                 // Calling size() before put yields 0, 1, 2 and so on in order of appearance.
                 stringRefs.put(stringRefs.size(), value);
                 return value;
            }
        }
    }

    /**
     * length counts UTF-16 chars, because BonWriter writes String.length() rather than the UTF-8
     * byte count.
     */
    private Object readString( int length, Type forType ) throws IOException {
        UTF8StreamReader reader = new UTF8StreamReader( input, false );
        char[] buffer = new char[length];
        reader.read( buffer );
        String value = new String( buffer );
        // If convertValue returns the same instance, the string was not converted and is passed
        // through convert instead.
        Object converted = TypeDescriptor.forType( forType ).convertValue( value, true );
        return converted == value ? convert( converted ) : converted;
    }

    /**
     * The buffer starts at no more than 8192 bytes and doubles, capped at the declared length,
     * only as data arrives, so a large declared length is not allocated up front. Example: length
     * 20000 grows 8192, then 16384, then 20000.
     */
    private Object readBytes() throws IOException, JsonException {
        int length = readLength();
        byte[] buffer = new byte[Math.min( length, 8192 )];
        for( int i=0; length-i>0; ) {
            if( i == buffer.length ) {
                buffer = Arrays.copyOf( buffer, (int)Math.min( (long)length, buffer.length * 2L ) );
            }
            // A read may return fewer bytes than requested, so the loop continues until all length
            // bytes are in.
            int read = input.read( buffer, i, buffer.length - i );
            if( read  < 0 ) {
                throw new JsonException( "Unexpected end of stream" );
            }
            i += read;
        }
        return buffer;
    }

    /**
     * A decoded length outside 0..Integer.MAX_VALUE throws JsonException before any buffer is
     * allocated.
     */
    private int readLength() throws IOException {
        long length = readVarLong();
        if( length < 0 || length > Integer.MAX_VALUE ) {
            throw new JsonException( "Invalid length: " + length );
        }
        return (int)length;
    }

    /**
     * Reads a number and casts its to the given type.
     * 
     * @param value the numeric value
     * @param forType the wanted number type
     * @return the converted number.
     */
    private Object readNumber( long value, Type forType ) {
        // The cases follow the jsonType codes in BonWriter.write; code 7, the object code, returns
        // an Integer when the value fits and a Long otherwise, so 5000000000 stays a Long.
        int type = TypeDescriptor.forType( forType ).getJsonType();
        switch( type ) {
            case 9: // boolean
                return convert( value != 0 );
            case 10: // byte
                return convert( (byte)value );
            case 11: // short
                return convert( (short)value );
            case 12: // int
                return convert( (int)value );
            case 13: // long
                return convert( value );
            case 14: // float
                return convert( Float.valueOf( value ) );
            case 15: // double
                return convert( Double.valueOf( value ) );
            case 16: // char
                return convert( (char)value );
            // The value is epoch milliseconds, as BonWriter writes from Date.getTime().
            case 8: // date
                return convert( new Date( value ) );
            case 7: // int if it fits, else long
                if( value < Integer.MIN_VALUE || value > Integer.MAX_VALUE ) {
                    return convert( Long.valueOf( value ) );
                }
                return convert( Integer.valueOf( (int)value ) );
            default:
                throw new JsonException( "Unknown number type: " + type );
        }
    }

    /**
     * Groups of 7 bits arrive most significant first, and only the last byte has its high bit set.
     * Example: bytes 0x02 and 0xAC give (2 << 7) + 44 = 300.
     */
    private long readVarLong() throws IOException {
        long valueLong = 0;
        int b;
        do {
            b = readByte();
            valueLong = (valueLong << 7) + (b & 0x7f);
        } while( (b&0x80) == 0 );

        return valueLong;
    }

    private float readFloat() throws IOException {
        // Java evaluates operands left to right, so the four reads take the big-endian bytes in
        // stream order.
        return Float.intBitsToFloat( ( readByte() << 24 ) | ( readByte() << 16 ) | ( readByte() << 8 ) | ( readByte() ) );
    }

    private Object readFloatValue( Type forType ) throws IOException {
        float value = readFloat();
        // Only the boolean and numeric codes 9..16 are accepted; any other target code, such as
        // date, throws JsonException.
        int type = TypeDescriptor.forType( forType ).getJsonType();
        switch( type ) {
            case 9: // boolean
                return convert( value != 0f );
            case 10: // byte
                return convert( (byte)value );
            case 11: // short
                return convert( (short)value );
            case 12: // int
                return convert( (int)value );
            case 13: // long
                return convert( (long)value );
            case 14: // float
                return convert( Float.valueOf( value ) );
            case 15: // double
                return convert( Double.valueOf( value ) );
            case 16: // char
                return convert( (char)value );
            default:
                throw new JsonException( "Unknown number type: " + type );
        }
    }

    private double readDouble() throws IOException {
        // The high word is read first; the low word is masked with 0xFFFFFFFFL because an int with
        // its top bit set would otherwise sign-extend and overwrite the high 32 bits.
        return Double.longBitsToDouble( ( (long)( ( readByte() << 24 ) | ( readByte() << 16 ) | ( readByte() << 8 ) | ( readByte() ) ) << 32 )
            | ( ( ( readByte() << 24 ) | ( readByte() << 16 ) | ( readByte() << 8 ) | ( readByte() ) ) & 0xFFFFFFFFl ) );
    }

    /**
     * Uses the same target table as readFloatValue, with the eight-byte value narrowed where the
     * target needs it.
     */
    private Object readDoubleValue( Type forType ) throws IOException {
        double value = readDouble();
        int type = TypeDescriptor.forType( forType ).getJsonType();
        switch( type ) {
            case 9: // boolean
                return convert( value != 0d );
            case 10: // byte
                return convert( (byte)value );
            case 11: // short
                return convert( (short)value );
            case 12: // int
                return convert( (int)value );
            case 13: // long
                return convert( (long)value );
            case 14: // float
                return convert( Float.valueOf( (float)value ) );
            case 15: // double
                return convert( Double.valueOf( value ) );
            case 16: // char
                return convert( (char)value );
            default:
                throw new JsonException( "Unknown number type: " + type );
        }
    }
}
