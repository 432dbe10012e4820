package com.inet.lib.json;

import com.inet.lib.io.UTF8StreamWriter;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

/**
 * This class writes binary data in BON format. It uses bytes as tokens.
 */
class BonWriter {

	/**
	 * Fixed tokens lie below 0x40, and the small-value prefixes cover 0x40 to 0xBF, so the first
	 * byte alone tells the kind of value. BonParser depends on these exact values.
	 */
	static final int TOKEN_NULL = 0x21; //dec 33
	static final int TOKEN_FALSE = 0x22; //dec 34
	static final int TOKEN_TRUE = 0x23; //dec 35
	static final int TOKEN_POS_INT = 0x24; //dec 36
	static final int TOKEN_NEG_INT = 0x25; //dec 37
	static final int TOKEN_FLOAT = 0x26; //dec 38
	static final byte TOKEN_DOUBLE = 0x27; //dec 39
	static final int TOKEN_START_ARRAY = 0x28; //dec 40
	static final int TOKEN_START_OBJECT = 0x29; //dec 41
	static final int TOKEN_START_MAP = 0x2A; //dec 42
	static final int TOKEN_END = 0x2B; //dec 43
	static final int TOKEN_STRING = 0x2C; //dec 44
	static final int TOKEN_BYTES = 0x2D; //dec 45
	static final int TOKEN_SMALL_STRING_PREFIX = 0x40; //dec 64
	final static int TOKEN_SMALL_POS_INT_PREFIX = 0x80;//dec 128
	final static int TOKEN_SMALL_NEG_INT_PREFIX = 0xa0;//dec 160

	/**
	 * Output stream
	 */
	private final OutputStream out;

	/** A map for replacement of common key names */
	private final HashMap<String, Integer> keys = new HashMap<String, Integer>();

	/**
	 * Create a new instance to write to out.
	 *
	 * @param out the output stream
	 * @throws IOException If the stream throws an exception
	 */
	BonWriter( OutputStream out ) throws IOException {
		this.out = out;
		// BonParser checks these three letters and skips the version byte.
		out.write( 'B' );
		out.write( 'O' );
		out.write( 'N' );
		out.write( 0 ); // version 0
	}

	/**
	 * Write a object to the output.
	 *
	 * @param obj the object
	 * @throws IOException If the stream throws an exception
	 */
	void writeValue( Object obj ) throws IOException {
		if( obj == null ) {
			out.write( TOKEN_NULL );
			return;
		}

		ClassWrapper wrapper = ClassWrapper.getWrapper( obj.getClass() );
		int jsonType = wrapper.getJsonType();
		switch( jsonType ) {
			case 3: // collection
				writeCollection( (Collection<?>)obj );
				break;
			case 4: // map
				writeMap( (Map<?, ?>)obj );
				break;
			case 17: // byte array
				writeBytes( (byte[])obj );
				break;
			case 5: // array
				writeArray( obj );
				break;
			case 2: // string
				writeString( obj.toString() );
				break;
			case 6: // enum
				writeString( ((Enum<?>)obj).name() );
				break;
			case 7: // object
				writeObject( obj, wrapper );
				break;

			case 12: // int
			case 11: // short
			case 13: // long
			case 10: // byte
				writeNumber( ((Number)obj).longValue() );
				break;
			case 14: // float
				writeNumber( ((Float)obj).floatValue() );
				break;
			case 15: // double
				writeNumber( ((Double)obj).doubleValue() );
				break;
			case 8: // date
				writeNumber( ((Date)obj).getTime() );
				break;
			case 9: // boolean
				out.write( ((Boolean)obj).booleanValue() ? TOKEN_TRUE : TOKEN_FALSE );
				break;
			case 16: // char
				writeNumber( ((Character)obj).charValue() );
				break;
			default:
				throw new JsonException( "Unknown json type: " + jsonType );
		}
	}

	/**
	 * Write a string to the output stream.
	 *
	 * @param str the string
	 * @throws IOException If the stream throws an exception
	 */
	private void writeString( String str ) throws IOException {
		// The length counts UTF-16 chars, which is what BonParser reads back. Up to 31, it fits in
		// the token byte as 0x40 to 0x5F.
		int length = str.length();
		if( length <= 31 ) {
			out.write( TOKEN_SMALL_STRING_PREFIX + length );
		} else {
			out.write( TOKEN_STRING );
			writeNumberDigits( length );
		}
		UTF8StreamWriter writer = new UTF8StreamWriter( out );
		writer.write( str );
		writer.flushSurrogate();
	}

	/**
	 * Write a bytes.
	 *
	 * @param bytes the bytes to write
	 * @throws IOException If the stream throws an exception
	 */
	private void writeBytes( byte[] bytes ) throws IOException {
		out.write( TOKEN_BYTES );
		writeNumberDigits( bytes.length );
		out.write( bytes );
	}

	private void writeArray( Object array ) throws IOException {
		out.write( TOKEN_START_ARRAY );
		int length = Array.getLength( array );
		for( int i = 0; i < length; i++ ) {
			writeValue( Array.get( array, i ) );
		}
		out.write( TOKEN_END );
	}

	private void writeCollection( Collection<?> collection ) throws IOException {
		out.write( TOKEN_START_ARRAY );
		for( Object obj : collection ) {
			writeValue( obj );
		}
		out.write( TOKEN_END );
	}

	private void writeMap( Map<?, ?> map ) throws IOException {
		out.write( TOKEN_START_MAP );
		Iterator<?> it = map.entrySet().iterator();
		while( it.hasNext() ) {
			Entry<?, ?> e = (Entry<?, ?>)it.next();
			writeValue( e.getKey() );
			writeValue( e.getValue() );
		}
		out.write( TOKEN_END );
	}

	private void writeObject( Object obj, ClassWrapper wrapper ) throws IOException {
		out.write( TOKEN_START_OBJECT );
		Field[] fs = wrapper.getDeclaredFields();
		for( int i = 0; i < fs.length; i++ ) {
			try {
				Field field = fs[i];
				String name = field.getName();
				// Field names are numbered by first appearance across the whole stream. A new name
				// is written as a string and gets index keys.size(), just as BonParser numbers it;
				// later uses write only the number.
				Integer keyNr = keys.get( name );
				if( keyNr == null ) {
					writeString( name );
					keys.put( name, keys.size() );
				} else {
					writeNumber( keyNr.intValue() );
				}
				writeValue( field.get( obj ) );
			} catch( IllegalAccessException ex ) {
				ex.printStackTrace( System.err );
			} catch( StackOverflowError endlessRecursion ) {
				JsonException jsonException = new JsonException( String.valueOf( obj ) );
				jsonException.setStackTrace( new StackTraceElement[0] ); // avoid accumulation of stack traces 
				endlessRecursion.addSuppressed( jsonException );
				// If the error keeps no suppressed exceptions, a copy with the original stack
				// trace is thrown instead. If the copy refuses them too, the original is rethrown.
				if( endlessRecursion.getSuppressed().length == 0 ) {
					StackOverflowError copy = new StackOverflowError( endlessRecursion.getMessage() );
					copy.addSuppressed( jsonException );
					if( copy.getSuppressed().length > 0 ) { // fill suppressed only if addSuppressed work (throwable not immutable)
						copy.setStackTrace( endlessRecursion.getStackTrace() ); // we need the original stack trace
						throw copy;
					}
				}
				throw endlessRecursion;
			}
		}
		out.write( TOKEN_END );
	}

	/**
	 * Write a number.
	 *
	 * @param num the number
	 * @throws IOException If the stream throws an exception
	 */
	private void writeNumber( float num ) throws IOException {
		int intValue = (int)num;
		// Whole values within ±0x200000 go out as integers, which is shorter: 2097151 needs a
		// token and three digit bytes, four in all, against five for a float. NaN and infinities
		// fail the equality test and go out as raw bits.
		if( intValue == num && intValue < 0x200000 && intValue >= -0x200000 ) {
			writeNumber( intValue );
		} else {
			int bits = Float.floatToIntBits( num );
			out.write( TOKEN_FLOAT );
			out.write( bits >> 24 );
			out.write( bits >> 16 );
			out.write( bits >> 8 );
			out.write( bits );
		}
	}

	/**
	 * Write a number.
	 *
	 * @param num the number
	 * @throws IOException If the stream throws an exception
	 */
	private void writeNumber( double num ) throws IOException {
		long intValue = (long)num;
		// Same rule as for float. Whole values outside the range go out as eight raw bytes.
		if( intValue == num && intValue < 0x200000 && intValue >= -0x200000 ) {
			writeNumber( intValue );
		} else {
			long bits = Double.doubleToLongBits( num );
			out.write( TOKEN_DOUBLE );
			out.write( (int)(bits >> 56) );
			out.write( (int)(bits >> 48) );
			out.write( (int)(bits >> 40) );
			out.write( (int)(bits >> 32) );
			out.write( (int)(bits >> 24) );
			out.write( (int)(bits >> 16) );
			out.write( (int)(bits >> 8) );
			out.write( (int)bits );
		}
	}

	/**
	 * Write a number.
	 *
	 * @param num the number
	 * @throws IOException If the stream throws an exception
	 */
	private void writeNumber( long num ) throws IOException {
		if( num >= 0 ) {
			if( num <= 31 ) {
				out.write( TOKEN_SMALL_POS_INT_PREFIX + (int)num );
				return;
			}
			out.write( TOKEN_POS_INT );
		} else {
			// The complement maps -1 to -32 onto 0 to 31 for the small token, so -5 is written as
			// 0xA4. Long.MIN_VALUE becomes Long.MAX_VALUE without overflow.
			num = ~num;
			if( num <= 31 ) {
				out.write( TOKEN_SMALL_NEG_INT_PREFIX + (int)num );
				return;
			}
			out.write( TOKEN_NEG_INT );
		}
		writeNumberDigits( num );
	}

	private void writeNumberDigits( long num ) throws IOException {
		// The unsigned shift makes the recursion end for any value. Groups go out most significant
		// first, and only the last has the high bit set: 0 is the single byte 0x80, and 300 is
		// 0x02, 0xAC.
		writeNumberDigitRecursivly( num >>> 7 );
		out.write( (byte)(0x80L + (num & 0x7f)) );
	}

	private void writeNumberDigitRecursivly( long num ) throws IOException {
		// Leading zero groups are skipped.
		if( num == 0 ) {
			return;
		}
		writeNumberDigitRecursivly( num >>> 7 );
		out.write( (byte)(num & 0x7f) );
	}
}
