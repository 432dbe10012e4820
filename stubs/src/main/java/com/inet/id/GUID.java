package com.inet.id;

import java.io.Serializable;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import com.inet.annotations.JsonData;

/**
 * An ID of lowercase letters and digits, at least 25 characters long. It is compared and hashed by
 * its text. It is JSON data (written as its text), so the web API hands it on as a value.
 */
@JsonData
public class GUID implements Serializable, Comparable{

	public static final int MINIMUM_LENGTH = 25;
	private static final HashMap<String, GUID> VALUE_POOL = new HashMap<String, GUID>();
	
	private String id;

	public GUID( String id ) throws IllegalArgumentException{
		checkID( id );
		// Short IDs are padded with '0' on the right, so "abc" becomes "abc" followed by 22 zeros.
		if( id.length() < MINIMUM_LENGTH )
			id += new String( new char[MINIMUM_LENGTH - id.length()] ).replace( (char)0, '0' );
		this.id = id;
	}
	
	public static void checkID( String id ) throws IllegalArgumentException{
		if( id == null || id.isEmpty() )
			throw new IllegalArgumentException( "GUID can not be empty" );
		for( char c : id.toCharArray() ){
			// Uppercase letters and all other characters are rejected.
			if( ( c < '0' || c > '9' ) && ( c < 'a' || c > 'z' ) )
				throw new IllegalArgumentException( "Invalid GUID: '"+id+"'" );
		}
	}
	
	public static List<Character> getAllValidCharacters(){
		List<Character> validCharacters = new ArrayList<>();
		for( char c = '0'; c <= '9'; c++ )
			validCharacters.add( c );
		for( char c = 'a'; c <= 'z'; c++ )
			validCharacters.add( c );
		return validCharacters;
	}

	@Override
	public String toString(){
		return id;
	}

	@Override
	public int hashCode(){
		final int prime = 31;
		int result = 1;
		result = prime * result + ( ( id == null ) ? 0 : id.hashCode() );
		return result;
	}

	@Override
	public boolean equals( Object obj ){
		if( this == obj ) return true;
		if( obj == null ) return false;
		if( getClass() != obj.getClass() ) return false;
		return Objects.equals( id, ((GUID)obj).id );
	}
	
	@Nullable
	public static GUID valueOf( String value ) throws IllegalArgumentException{
		if( value == null || value.isEmpty() )
			return null;
		// The pool is keyed by the unpadded input and never shrinks. "abc" and its padded form
		// give equal GUIDs but separate instances.
		GUID guid = VALUE_POOL.get( value );
		if( guid != null )
			return guid;
		guid = new GUID( value );
		VALUE_POOL.put( value, guid );
		return guid;
	}
	
	public static int getPoolCount(){
		return VALUE_POOL.size();
	}
	
	@Nonnull
	public static GUID generateNew(){
		UUID uuid = UUID.randomUUID();
		return generateBasedOn( uuid );
	}

	@Nonnull
	public static GUID generateFor( int rowid ){
		// The same rowid always yields the same GUID.
		UUID uuid = UUID.nameUUIDFromBytes( String.valueOf( rowid ).getBytes( StandardCharsets.UTF_8 ) );
		return generateBasedOn( uuid );	
	}
	
	@Nonnull
	private static GUID generateBasedOn( UUID uuid ){
		// A 128-bit value needs at most 25 base-36 digits. Padding with zeros on the left keeps
		// the text order equal to the numeric order.
		String id = new BigInteger( uuid.toString().replace( "-", "" ), 16 ).toString( 36 );
		if( id.length() < MINIMUM_LENGTH )
			id = new String( new char[MINIMUM_LENGTH - id.length()] ).replace( (char)0, '0' ) + id;
		return new GUID( id );
	}
	
	@Deprecated
	public String toSQLString(){
		return "'"+ toString() + "'";
	}

	@Override
    public int compareTo( Object o )
    {
	    if(this == o) return 0;
	    // A null argument sorts after this GUID. Any other object is compared by its toString().
	    if (o == null)
	    {
	        return -1;
	    }
	    return toString().compareTo( o.toString() );
    }

}
