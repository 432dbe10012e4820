/*
 * Reads the binary format written by BonWriter back into Java objects, shaped by the requested
 * target type. Each value starts with a one-byte token; parseValue dispatches on it to readers for
 * numbers, strings and bytes, or recurses through parseArray and parseObject until a container's
 * end token. getObject, readFloat and readDouble convert numbers to the target's type, and results
 * pass through the inherited pool. Object field names arrive once as strings and afterwards as
 * index numbers, so the keys table must see names in the order the writer sent them.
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

class BonParser extends BaseParser {
	private final InputStream input;
	/**
	 * Field names in order of first appearance, indexed from 0, mirroring the numbering BonWriter
	 * assigns.
	 */
	private final HashMap<Integer, Object> keys = new HashMap<Integer, Object>();

	BonParser( InputStream input, Map<Object, Map<String, Object>> extraFields, JsonTypeResolver typeResolver )
		throws IOException {
		super( extraFields, typeResolver );
		this.input = input;
		// Raw input.read is used here, so a short stream simply fails this check instead of
		// raising the end-of-stream error.
		if(input.read() != 'B' || input.read() != 'O' || input.read() != 'N') {
			throw new JsonException("No valid BON data.");
		}
		input.read(); // version not yet used
	}

	private int read() throws IOException {
		int result;
		// Turns end of stream into a JsonException so callers never treat -1 as a token or byte.
		if( (result = input.read()) < 0 ) {
			throw new JsonException( "Unexpected end of stream" );
		}
		return result;
	}

	/**
	 * Read the next object from input.
	 *
	 * @param type
	 *            Class or ParametrizedType of the object
	 * @return the object
	 * @throws IOException
	 * @throws JsonException
	 */
	Object parseValue( Type type ) throws IOException, JsonException {
		int token = read();
		return parseValue( token, type );
	}

	private Object parseValue( int token, Type type ) throws IOException {
		switch( token ) {
			case BonWriter.TOKEN_NULL:
				return null;
			case BonWriter.TOKEN_FALSE:
				return Boolean.FALSE;
			case BonWriter.TOKEN_TRUE:
				return Boolean.TRUE;

			case BonWriter.TOKEN_POS_INT:
				return getObject( readLong(), type );
			case BonWriter.TOKEN_NEG_INT:
				// Negative numbers are stored as their bitwise complement: -100 arrives as 99 and
				// ~99 gives -100 again, which also lets -1 use the small form as 0.
				return getObject( ~readLong(), type );
			case BonWriter.TOKEN_FLOAT:
				return readFloat( type );
			case BonWriter.TOKEN_DOUBLE:
				return readDouble( type );

			case BonWriter.TOKEN_START_ARRAY:
				return parseArray( type );
			case BonWriter.TOKEN_START_OBJECT:
				return parseObject( type, true );
			case BonWriter.TOKEN_START_MAP:
				return parseObject( type, false );

			case BonWriter.TOKEN_STRING:
				return readString( readLength(), type );
			case BonWriter.TOKEN_BYTES:
				return readBytes();

			default:
				// Single-byte tokens: 0x40 to 0x7f carry a string length, 0x80 to 0x9f a value 0
				// to 31, 0xa0 to 0xbf the complement of 0 to 31; e.g. 0x83 is 3 and 0xa2 is ~2 =
				// -3.
				if( token >= BonWriter.TOKEN_SMALL_STRING_PREFIX ) {
					if( token < BonWriter.TOKEN_SMALL_POS_INT_PREFIX ) {
						return readString( token & 0x3f, type ); // small string, length in the low 6 bits
					} else if( token < BonWriter.TOKEN_SMALL_POS_INT_PREFIX + 32 ) {
						return getObject( token & 0x1f, type ); // small values positive number
					} else if( token < BonWriter.TOKEN_SMALL_NEG_INT_PREFIX + 32 ) {
						return getObject( ~(token & 0x1f), type ); // small values negative number
					}
				}
				throw new JsonException( "Unknown type token: " + token );
		}
	}

	private Object parseArray( Type type ) throws IOException, JsonException {
		ClassWrapper wrapper = ClassWrapper.getWrapper( type );
		Class<?> clazz = wrapper.getClazz();
		// get the result as Collection
		Collection<Object> list;
		Class<?> elementClass;
		Type elementType;
		// A raw type gives no arguments, and elements are then read as Object.
		Type[] types = wrapper.getTypeArguments();
		if( types != null ) {
			elementType = types[0];
		} else {
			elementType = Object.class;
		}
		// For arrays the component type overrides any type argument, and values are gathered in a
		// list first because the count is known only at the end token.
		if( clazz.isArray() ) {
			list = new ArrayList<Object>();
			elementType = elementClass = clazz.getComponentType();
		} else {
			list = (Collection<Object>)ClassWrapper.getWrapper( type ).create();
			elementClass = null;
		}
		// parse array
		while( true ) {
			int token = read();
			switch( token ) {
				case BonWriter.TOKEN_END:
					if( elementClass != null ) {
						int length = list.size();
						// Array.newInstance and Array.set also handle primitive component types,
						// unboxing each element.
						Object result = Array.newInstance( elementClass, length );
						int i = 0;
						for( Object value : list ) {
							Array.set( result, i++, value );
						}
						return result;
					}
					return list;
				default:
					list.add( parseValue( token, elementType ) );
			}
		}
	}

	/**
	 * Parse a object
	 *
	 * @param type
	 *            Class or ParametrizedType of the objects
	 * @param useKeyReferences
	 *            true to use positive numbers as key references and other values as new key names; otherwise key value is treated as
	 *            an object of the key type.
	 * @return the object
	 * @throws IOException
	 * @throws JsonException
	 */
	Object parseObject( Type type, boolean useKeyReferences ) throws IOException, JsonException {
		ClassWrapper wrapper = ClassWrapper.getWrapper( type );
		Object obj;
		int objectType; // 0 = java object, 1 = map, 2 = json object
		Type keyGenericType;
		Type valueGenericType;

		// A class with getTypeFor can't be instantiated until its values are known, so pairs are
		// buffered in a JsonObject and built at the end token.
		if( wrapper.hasGetTypeFor() ) {
			objectType = 2;
			obj = new JsonObject( wrapper );
			keyGenericType = String.class;
			valueGenericType = null;
		} else {
			obj = wrapper.create();

			if( obj instanceof Map ) {
				objectType = 1;
				Type[] types = wrapper.getTypeArguments();
				if( types != null ) {
					keyGenericType = types[0];
					valueGenericType = types[1];
				} else {
					// A raw map takes its keys and values as Object.
					keyGenericType = valueGenericType = Object.class;
				}
			} else {
				objectType = 0;
				keyGenericType = String.class;
				valueGenericType = null;
			}
		}

		// parse object
		while( true ) {
			int token = read();
			switch( token ) {
				case BonWriter.TOKEN_END:
					if( objectType == 2 ) {
						return ((JsonObject)obj).create();
					}
					return obj;
				default:
					Object key;
					// Objects use the shared keys table; maps read each key as an ordinary value
					// of the key type, so map keys are never references.
					if( useKeyReferences ) {
						key = parseKeyName( token );
					} else {
						key = parseValue( token, keyGenericType );
					}
					switch( objectType ) {
						case 1:
							// The resolver may choose a value type per key, given the declared
							// one.
							Type valueType = typeResolver.getMapValueType( key, valueGenericType );
							Object value = parseValue( valueType );
							((Map)obj).put( key, value );
							continue;

						case 2:
							Field field = wrapper.findField( String.valueOf( key ) );
							// Unknown names are still parsed so reading stays in step; the value
							// is kept as an extra field for create.
							if( field == null ) {
								((JsonObject)obj).extraFieldValues.put( String.valueOf( key ), parseValue( Object.class ) );
								continue;
							} else {
								Type fieldType = field.getGenericType();
								value = parseValue( fieldType );
								((JsonObject)obj).fieldValues.put( String.valueOf( key ), value );
								continue;
							}

						default:
							field = wrapper.findField( String.valueOf( key ) );
							if( field == null ) {
								// saveExtraField reads the value through parseExtraFieldValue,
								// consuming it even though no field takes it.
								saveExtraField( obj, String.valueOf( key ) );
								continue;
							} else {
								Type fieldType = typeResolver.getGenericType( obj, field );
								value = parseValue( fieldType );
								try {
									field.set( obj, value );
								} catch( IllegalAccessException ex ) {
									ex.printStackTrace( System.err );
								}
								continue;
							}
					}
			}
		}
	}

	@Override
	Object parseExtraFieldValue() throws JsonException, IOException {
		return parseValue( Object.class );
	}

	private Object parseKeyName( int token ) throws IOException {
		// A positive number token is an index into keys: with "a" then "b" seen, 0x81 yields "b".
		switch( token ) {
			case BonWriter.TOKEN_POS_INT:
				return keys.get( parseValue( token, Integer.class ) );
			default:
				if( token >= BonWriter.TOKEN_SMALL_POS_INT_PREFIX && token < BonWriter.TOKEN_SMALL_NEG_INT_PREFIX ) {
					return keys.get( parseValue( token, Integer.class ) );
				}
				// Any other token is a new name, stored under the next index, as the writer does.
				Object key = parseValue( token, String.class );
				keys.put( keys.size(), key );
				return key;
		}
	}

	private Object readString( int length, Type type ) throws IOException {
		UTF8StreamReader reader = new UTF8StreamReader( input );
		// The length counts chars, as the writer uses String.length(). The buffer starts at most
		// at 8192 and doubles up to length as data arrives, so a large declared length is not
		// allocated up front; 20000 grows 8192, 16384, 20000.
		char[] value = new char[Math.min( length, 8192 )];
		int off = 0;
		while( off < length ) {
			if( off == value.length ) {
				// 2L keeps the doubling from overflowing int before the min.
				value = Arrays.copyOf( value, (int)Math.min( length, 2L * value.length ) );
			}
			int count = reader.read( value, off, value.length - off );
			if( count < 0 ) {
				throw new JsonException( "Unexpected end of stream" );
			}
			off += count;
		}
		String str = new String( value );
		// valueOf converts the text to the target type; only when it returns the same String is it
		// pooled.
		Object obj = ClassWrapper.getWrapper( type ).valueOf( str, true );
		return obj == str ? pool( obj ) : obj;
	}

	private Object readBytes() throws IOException, JsonException {
		int len = readLength();
		// Same growth scheme as readString, counted in bytes.
		byte[] value = new byte[Math.min( len, 8192 )];
		for( int off = 0; len - off > 0; ) {
			if( off == value.length ) {
				value = Arrays.copyOf( value, (int)Math.min( len, 2L * value.length ) );
			}
			int count = input.read( value, off, value.length - off );
			if( count < 0 ) {
				throw new JsonException( "Unexpected end of stream" );
			}
			off += count;
		}
		return value;
	}

	/**
	 * Converts an integer to the target type. For Object, the result is an Integer, or a Long for
	 * values beyond int range.
	 */
	private Object getObject( long value, Type type ) {
		int jsonType = ClassWrapper.getWrapper( type ).getJsonType();
		switch( jsonType ) {
			case 10: // byte
				return pool( (byte)value );
			case 11: // short
				return pool( (short)value );
			case 12: // int
				return pool( (int)value );
			case 13: // long
				return pool( value );
			case 14: // float
				return pool( Float.valueOf( value ) );
			case 15: // double
				return pool( Double.valueOf( value ) );
			// Dates travel as epoch milliseconds, matching the writer's getTime.
			case 8: // date
				return pool( new Date( value ) );
			case 9: // boolean
				return pool( Boolean.valueOf( value != 0 ) );
			case 16: // char
				return pool( (char)value );
			case 7: // object
				if( value < Integer.MIN_VALUE || value > Integer.MAX_VALUE ) {
					return pool( Long.valueOf( value ) );
				}
				return pool( Integer.valueOf( (int)value ) );
			default:
				throw new JsonException( "Unknown number type: " + jsonType );
		}
	}

	private int readLength() throws IOException {
		long length = readLong();
		// Too many 7-bit groups can shift the long negative; that, and anything above int range,
		// is rejected.
		if( length < 0 || length > Integer.MAX_VALUE ) {
			throw new JsonException( "Invalid length: " + length );
		}
		return (int)length;
	}

	/**
	 * Big-endian groups of 7 bits; bytes before the last have bit 7 clear, the last has it set.
	 * 300 arrives as 0x02 0xAC: value becomes 2, then (2<<7)+44 = 300, and the set bit ends the
	 * loop.
	 */
	private long readLong() throws IOException {
		long value = 0;
		int next;
		do {
			next = read();
			value = (value << 7) + (next & 127);
		} while( (next & 128) == 0 );
		return value;
	}

	/**
	 * The writer sends integral floats within ±0x200000 as integer tokens, so those reach
	 * getObject instead; here the target type decides the cast.
	 */
	private Object readFloat( Type type ) throws IOException {
		// Four bytes, most significant first; each read is 0 to 255, so the ORs cannot overlap.
		int bits = read() << 24 | read() << 16 | read() << 8 | read();
		float value = Float.intBitsToFloat( bits );

		int jsonType = ClassWrapper.getWrapper( type ).getJsonType();
		switch( jsonType ) {
			case 10: // byte
				return pool( (byte)value );
			case 11: // short
				return pool( (short)value );
			case 12: // int
				return pool( (int)value );
			case 13: // long
				return pool( (long)value );
			case 14: // float
				return pool( Float.valueOf( value ) );
			case 15: // double
				return pool( Double.valueOf( value ) );
			case 9: // boolean
				return pool( Boolean.valueOf( value != 0 ) );
			case 16: // char
				return pool( (char)value );
			default:
				throw new JsonException( "Unknown number type: " + jsonType );
		}
	}

	private Object readDouble( Type type ) throws IOException {
		// The first int may be negative; its sign-extended upper half is discarded by the
		// following shift by 32.
		long bits = (long)(read() << 24 | read() << 16 | read() << 8 | read());
		bits <<= 32;
		// Casting the first byte to long keeps its shift by 24 from going negative, so the low
		// half adds no sign bits.
		bits |= (long)read() << 24 | read() << 16 | read() << 8 | read();
		double value = Double.longBitsToDouble( bits );

		int jsonType = ClassWrapper.getWrapper( type ).getJsonType();
		switch( jsonType ) {
			case 10: // byte
				return pool( (byte)value );
			case 11: // short
				return pool( (short)value );
			case 12: // int
				return pool( (int)value );
			case 13: // long
				return pool( (long)value );
			case 14: // float
				return pool( Float.valueOf( (float)value ) );
			case 15: // double
				return pool( Double.valueOf( value ) );
			case 9: // boolean
				return pool( Boolean.valueOf( value != 0 ) );
			case 16: // char
				return pool( (char)value );
			default:
				throw new JsonException( "Unknown number type: " + jsonType );
		}
	}
}
