package com.inet.lib.json;

import java.io.Flushable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.StringReader;
import java.lang.reflect.Array;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.AbstractMap;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Map;
import java.util.Set;

/**
 * Reads JSON into Java objects and writes Java objects as JSON. Objects are bound field by field (see
 * {@link com.inet.annotations.JsonField} and {@link com.inet.annotations.JsonExcludeNull}); collections, maps, arrays,
 * enums, dates (milliseconds), strings, numbers and types with a static <code>valueOf(String)</code> are supported.
 */
public class Json {

    /**
     * An extra field map that forgets everything: passed to fromJson, fields of the JSON data that the Java class
     * does not have are skipped instead of failing.
     */
    public static final Map<Object, Map<String, String>> NULL_MAP = new AbstractMap<Object, Map<String, String>>() {

        @Override
        public Map<String, String> get( Object key ) {
            return new AbstractMap<String, String>() {

                @Override
                public String put( String k, String v ) {
                    return null;
                }

                @Override
                public Set<Entry<String, String>> entrySet() {
                    return Collections.emptySet();
                }
            };
        }

        @Override
        public Set<Entry<Object, Map<String, String>>> entrySet() {
            return Collections.emptySet();
        }
    };

    /**
     * Reads JSON text.
     * @param json the JSON text; null or blank gives null
     * @param type the type to read
     * @param <T> the type
     * @return the value
     * @throws JsonException if the data does not fit
     */
    public <T> T fromJson( String json, Class<T> type ) {
        return fromJson( json, (Type)type, null );
    }

    /**
     * Reads JSON text into a generic type, e.g. <code>fromJson( json, List.class, String.class )</code>.
     * @param json the JSON text; null or blank gives null
     * @param type the raw type
     * @param parameterTypes its type arguments
     * @param <T> the type
     * @return the value
     */
    public <T> T fromJson( String json, Class<T> type, Type... parameterTypes ) {
        return fromJson( json, parameterTypes == null || parameterTypes.length == 0 ? type : new JsonParameterizedType( type, parameterTypes ), null );
    }

    /**
     * Reads JSON text.
     * @param json the JSON text; null or blank gives null
     * @param type the type to read
     * @param <T> the type
     * @return the value
     */
    public <T> T fromJson( String json, Type type ) {
        return fromJson( json, type, null );
    }

    /**
     * Reads JSON text and keeps the fields that the Java classes do not have.
     * @param json the JSON text; null or blank gives null
     * @param type the type to read
     * @param extraFields receives the unknown fields per object; null makes an unknown field an error, {@link #NULL_MAP} skips them
     * @param <T> the type
     * @return the value
     */
    public <T> T fromJson( String json, Type type, @SuppressWarnings( "rawtypes" ) Map extraFields ) {
        return fromJson( json, type, extraFields, null );
    }

    /**
     * Reads JSON text with the unknown fields and a custom type resolver.
     * @param json the JSON text; null or blank gives null
     * @param type the type to read
     * @param extraFields receives the unknown fields per object, see {@link #fromJson(String, Type, Map)}
     * @param typeResolver chooses the types of the values, null for the default
     * @param <T> the type
     * @return the value
     */
    public <T> T fromJson( String json, Type type, @SuppressWarnings( "rawtypes" ) Map extraFields, JsonTypeResolver typeResolver ) {
        if( json == null || json.trim().isEmpty() ) {
            return null;
        }
        try {
            return fromJson( new StringReader( json ), type, extraFields, typeResolver );
        } catch( IOException e ) {
            throw JsonException.create( e ); // can't occur with a StringReader
        }
    }

    /**
     * Reads UTF-8 JSON from a stream. The stream is not closed.
     * @param in the source
     * @param type the type to read
     * @param <T> the type
     * @return the value
     */
    public <T> T fromJson( InputStream in, Class<T> type ) throws IOException {
        return fromJson( in, type, null, null );
    }

    /**
     * Reads UTF-8 JSON from a stream into a generic type. The stream is not closed.
     * @param in the source
     * @param type the raw type
     * @param parameterTypes its type arguments
     * @param <T> the type
     * @return the value
     */
    public <T> T fromJson( InputStream in, Class<T> type, Type... parameterTypes ) throws IOException {
        return fromJson( in, parameterTypes == null || parameterTypes.length == 0 ? type : new JsonParameterizedType( type, parameterTypes ), null, null );
    }

    /**
     * Reads UTF-8 JSON from a stream. The stream is not closed.
     * @param in the source
     * @param type the type to read
     * @param extraFields receives the unknown fields per object, see {@link #fromJson(String, Type, Map)}
     * @param typeResolver chooses the types of the values, null for the default
     * @param <T> the type
     * @return the value
     */
    public <T> T fromJson( InputStream in, Type type, @SuppressWarnings( "rawtypes" ) Map extraFields, JsonTypeResolver typeResolver ) throws IOException {
        return fromJson( new InputStreamReader( in, StandardCharsets.UTF_8 ), type, extraFields, typeResolver );
    }

    /**
     * Reads a JSON array whose values have the given types, one type for each position.
     * @param reader the source
     * @param types the types of the values
     * @return the values
     */
    public Object[] fromJson( Reader reader, Type[] types ) throws IOException {
        try {
            return new JsonReader( reader, null, JsonTypeResolver.DEFAULT ).parseArray( types );
        } catch( Exception e ) {
            throw JsonException.create( e );
        }
    }

    /**
     * Reads JSON from a reader. The reader is not closed.
     * @param reader the source
     * @param type the type to read
     * @param <T> the type
     * @return the value
     */
    public <T> T fromJson( Reader reader, Class<T> type ) throws IOException {
        return fromJson( reader, type, null, null );
    }

    /**
     * Reads JSON from a reader into a generic type. The reader is not closed.
     * @param reader the source
     * @param type the raw type
     * @param parameterTypes its type arguments
     * @param <T> the type
     * @return the value
     */
    public <T> T fromJson( Reader reader, Class<T> type, Type... parameterTypes ) throws IOException {
        return fromJson( reader, parameterTypes == null || parameterTypes.length == 0 ? type : new JsonParameterizedType( type, parameterTypes ), null, null );
    }

    /**
     * Reads JSON from a reader. The reader is not closed.
     * @param reader the source
     * @param type the type to read
     * @param <T> the type
     * @return the value
     */
    public <T> T fromJson( Reader reader, Type type ) throws IOException {
        return fromJson( reader, type, null, null );
    }

    /**
     * Reads JSON from a reader with a custom type resolver. The reader is not closed.
     * @param reader the source
     * @param type the type to read
     * @param typeResolver chooses the types of the values
     * @param <T> the type
     * @return the value
     */
    public <T> T fromJson( Reader reader, Type type, JsonTypeResolver typeResolver ) throws IOException {
        return fromJson( reader, type, null, typeResolver );
    }

    /**
     * Reads JSON from a reader. The reader is not closed.
     * @param reader the source
     * @param type the type to read
     * @param extraFields receives the unknown fields per object, see {@link #fromJson(String, Type, Map)}
     * @param typeResolver chooses the types of the values, null for the default
     * @param <T> the type
     * @return the value
     */
    @SuppressWarnings( "unchecked" )
    public <T> T fromJson( Reader reader, Type type, @SuppressWarnings( "rawtypes" ) Map extraFields, JsonTypeResolver typeResolver ) throws IOException {
        try {
            return (T)new JsonReader( reader, extraFields, typeResolver == null ? JsonTypeResolver.DEFAULT : typeResolver ).parseValue( type );
        } catch( Exception e ) {
            throw JsonException.create( e );
        }
    }

    /**
     * @param value the value to write
     * @return the JSON text
     */
    public String toJson( Object value ) {
        StringBuilder b = new StringBuilder();
        try {
            write( value, b );
        } catch( IOException e ) {
            throw JsonException.create( e ); // can't occur with a StringBuilder
        }
        return b.toString();
    }

    /**
     * Writes the value as JSON, e.g. to a Writer or a StringBuilder. A writer is flushed but not closed.
     * @param value the value to write
     * @param writer the target
     */
    public void toJson( Object value, Appendable writer ) {
        try {
            write( value, writer );
            if( writer instanceof Flushable ) {
                ((Flushable)writer).flush();
            }
        } catch( IOException e ) {
            throw JsonException.create( e );
        }
    }

    /**
     * Writes the value as UTF-8 JSON. The stream is flushed but not closed.
     * @param value the value to write
     * @param out the target
     */
    public void toJson( Object value, OutputStream out ) {
        toJson( value, new OutputStreamWriter( out, StandardCharsets.UTF_8 ) );
    }

    /**
     * Writes one value.
     */
    private void write( Object value, Appendable out ) throws IOException {
        write( value, out, null );
    }

    /**
     * Writes one value. A date, also a subclass such as java.sql.Timestamp, is written in milliseconds as the reader
     * reads a Date; only where the declared type is the subclass, it is text that the subclass' valueOf reads.
     * @param declared the declared type of the field, null if unknown
     */
    private void write( Object value, Appendable out, Class<?> declared ) throws IOException {
        if( value == null ) {
            out.append( "null" );
            return;
        }
        TypeDescriptor descriptor = TypeDescriptor.forType( value.getClass() );
        boolean date = value instanceof Date && (declared == null || declared.isAssignableFrom( Date.class ));
        switch( date ? TypeDescriptor.JSON_DATE : descriptor.getJsonType() ) {
            case TypeDescriptor.JSON_BOOLEAN:
            case TypeDescriptor.JSON_BYTE:
            case TypeDescriptor.JSON_SHORT:
            case TypeDescriptor.JSON_INTEGER:
            case TypeDescriptor.JSON_LONG:
            case TypeDescriptor.JSON_NON_QUOTE:
                out.append( value.toString() );
                break;
            case TypeDescriptor.JSON_FLOAT:
            case TypeDescriptor.JSON_DOUBLE:
                double d = ((Number)value).doubleValue();
                out.append( Double.isNaN( d ) || Double.isInfinite( d ) ? "null" : value.toString() );
                break;
            case TypeDescriptor.JSON_DATE:
                out.append( Long.toString( ((Date)value).getTime() ) );
                break;
            case TypeDescriptor.JSON_ENUM:
                writeString( ((Enum<?>)value).name(), out );
                break;
            case TypeDescriptor.JSON_COLLECTION: {
                out.append( '[' );
                boolean first = true;
                for( Object item : (Collection<?>)value ) {
                    if( !first ) {
                        out.append( ',' );
                    }
                    first = false;
                    write( item, out );
                }
                out.append( ']' );
                break;
            }
            case TypeDescriptor.JSON_BYTES:
            case TypeDescriptor.JSON_ARRAY: {
                out.append( '[' );
                int length = Array.getLength( value );
                for( int i = 0; i < length; i++ ) {
                    if( i > 0 ) {
                        out.append( ',' );
                    }
                    write( Array.get( value, i ), out );
                }
                out.append( ']' );
                break;
            }
            case TypeDescriptor.JSON_MAP: {
                out.append( '{' );
                boolean first = true;
                for( Map.Entry<?, ?> entry : ((Map<?, ?>)value).entrySet() ) {
                    if( !first ) {
                        out.append( ',' );
                    }
                    first = false;
                    Object key = entry.getKey();
                    writeString( key instanceof Enum ? ((Enum<?>)key).name() : String.valueOf( key ), out );
                    out.append( ':' );
                    write( entry.getValue(), out );
                }
                out.append( '}' );
                break;
            }
            case TypeDescriptor.JSON_OBJECT: {
                out.append( '{' );
                boolean first = true;
                for( FieldDescriptor field : descriptor.getFieldInfos() ) {
                    Object fieldValue;
                    try {
                        fieldValue = field.field.get( value );
                    } catch( IllegalAccessException e ) {
                        throw JsonException.create( e );
                    }
                    if( fieldValue == null && field.excludeNull ) {
                        continue;
                    }
                    if( !first ) {
                        out.append( ',' );
                    }
                    first = false;
                    writeString( field.jsonName, out );
                    out.append( ':' );
                    write( fieldValue, out, field.field.getType() );
                }
                out.append( '}' );
                break;
            }
            default: // strings, characters and valueOf types
                writeString( value.toString(), out );
        }
    }

    /**
     * Writes a quoted JSON string.
     */
    private static void writeString( String value, Appendable out ) throws IOException {
        out.append( '"' );
        for( int i = 0; i < value.length(); i++ ) {
            char c = value.charAt( i );
            switch( c ) {
                case '"':
                    out.append( "\\\"" );
                    break;
                case '\\':
                    out.append( "\\\\" );
                    break;
                case '\n':
                    out.append( "\\n" );
                    break;
                case '\r':
                    out.append( "\\r" );
                    break;
                case '\t':
                    out.append( "\\t" );
                    break;
                case '\b':
                    out.append( "\\b" );
                    break;
                case '\f':
                    out.append( "\\f" );
                    break;
                default:
                    if( c < 0x20 || c == '\u2028' || c == '\u2029' ) {
                        out.append( String.format( "\\u%04x", (int)c ) );
                    } else {
                        out.append( c );
                    }
            }
        }
        out.append( '"' );
    }
}
