package com.inet.lib.json;

import com.inet.lib.io.FastByteArrayInputStream;
import com.inet.lib.io.FastByteArrayOutputStream;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Type;
import java.util.Map;

/**
 * HelpDesk Binary Object Notation (BON)
 *
 */
public class Bon {

   /**
    * Writes object in binary format and return the byte array.
    * Primitive object will be transformed too. To get back a primitive object it must be
    * read with String, Boolean or Number as type.
    *
    * @param object the object to write out
    * @return binary format of object
    */
   public byte[] toBinary( Object object ) {
      FastByteArrayOutputStream out = new FastByteArrayOutputStream();
      toBinary( object, out );
      return out.toByteArray();
   }

   /**
    * Writes object in binary format to specified output stream.
    * <p>
    * Primitive object will be transformed too. To get back the primitive object it must be
    * read with String, Boolean or Number as type.
    *
    * @param object the object to write out
    * @param out to write the BON data in
    */
   public void toBinary( Object object, OutputStream out ) {
      try {
         new BonWriter( out ).write( object );
      } catch( Exception e ) {
         throw JsonException.create( e );
      }
   }

   /**
    * @param <T> the generic type
    * @param bon the BON data
    * @param parameterType the type of a parametrized return-value
    * @param parameterTypes the types of the parameters of the parametrized return-value
    * @return the new java objects
    */
   public <T> T fromBinary( byte[] bon, Class<T> parameterType, Type... parameterTypes ) {
      return fromBinary( bon, new JsonParameterizedType( parameterType, parameterTypes ), null, null );
   }

   /**
    * @param <T> the return type
    * @param bon the BON data
    * @param type the type of the return-value
    * @return the new java object
    */
   public <T> T fromBinary( byte[] bon, Class<T> type ) {
      return fromBinary( bon, (Type)type );
   }

   /**
    * @param <T> the return type
    * @param bon the BON data
    * @param type the type of the return-value
    * @return the new java objects
    */
   public <T> T fromBinary( byte[] bon, Type type ) {
      return fromBinary( bon, type, null, null );
   }

   /**
    * @param <T> the return type
    * @param bon the BON data
    * @param type the type of the return-value
    * @param extra fields
    * @param typeResolver a custom type resolver
    * @return the new java objects
    */
   public <T> T fromBinary( byte[] bon, Type type, Map<Object, Map<String, Object>> extra, JsonTypeResolver typeResolver ) {
      try {
         return fromBinary( new FastByteArrayInputStream( bon ), type, extra, typeResolver );
      } catch( Exception e ) {
         throw JsonException.create( e );
      }
   }

   /**
    * @param <T> the return type
    * @param in of the BON data
    * @param type the type of the return-value
    * @return the new java objects
    * @throws IOException if the input stream cannot be read
    */
   public <T> T fromBinary( InputStream in, Class<T> type ) throws IOException {
      return fromBinary( in, type, null, null );
   }

   /**
    * @param <T> the return type
    * @param in of the BON data
    * @param type the type of the return-value
    * @param parameterTypes of the parameter
    * @return the new java objects
    * @throws IOException if the input stream cannot be read
    */
   public <T> T fromBinary( InputStream in, Class<T> type, Type... parameterTypes ) throws IOException {
      return fromBinary( in, new JsonParameterizedType( type, parameterTypes ), null, null );
   }

   /**
    * @param <T> the return type
    * @param in of the BON data
    * @param type the type of the return-value
    * @param extra fields
    * @param typeResolver a custom type resolver
    * @return the new java objects
    * @throws IOException if the input stream cannot be read
    */
   public <T> T fromBinary( InputStream in, Type type, Map<Object, Map<String, Object>> extra, JsonTypeResolver typeResolver ) throws IOException {
      try {
         if( typeResolver == null ) {
            typeResolver = JsonTypeResolver.DEFAULT;
         }
         return (T)new BonReader( in, extra, typeResolver ).readValue( type );
      } catch( IOException e ) {
         throw e;
      } catch( Exception e ) {
         throw JsonException.create( e );
      }
   }
}
