package com.inet.lib.json;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.function.Function;

abstract class ObjectBinder {

   /**
    * Resolves the generic types of fields.
    */
   final JsonTypeResolver              typeResolver;

   /**
    * Stores unknown field informations per object. Can be null if unknown fields are not allowed.
    */
   private final Map<Object, Map<String, Object>> extraFields;

   private final Function<Object, Object> converter;

   /**
    * @param extraFields the extra fields
    * @param typeResolver the typeResolver
    * @param converter the converter to call {@link #convert(Object)}
    */
   ObjectBinder( Map<Object, Map<String, Object>> extraFields, JsonTypeResolver typeResolver, Function<Object, Object> converter ) {
      this.extraFields = extraFields;
      this.typeResolver = typeResolver;
      this.converter = converter;
   }

   /**
    * Convert an object with the converter
    * @param <T> the return type
    * @param object the object to convert
    * @return the converted object
    */
   <T> T convert( T object ) {
      return (T)converter.apply( object );
   }

   /**
    * Reads the next value and stores it as extra field of the anchor.
    * @param anchor the object that owns the field
    * @param fieldName the name of the unknown field
    * @throws JsonException if extra fields are not allowed
    * @throws IOException if reading fails
    */
   void storeField( Object anchor, String fieldName ) throws JsonException, IOException {
      storeField( anchor, fieldName, null, true );
   }

   void storeField( Object anchor, String fieldName, Object value, boolean fromReader ) throws JsonException, IOException {
      if( extraFields == null ) {
         throw new JsonException( "Field '" + fieldName + "' not found in " + anchor.getClass().getName() + "." );
      }
      Map<String, Object> fields = extraFields.get( anchor );
      if( fields == null ) {
         fields = new HashMap<>();
         extraFields.put( anchor, fields );
      }
      if( fromReader ) {
         value = readValue();
      }
      fields.put( fieldName, value );
   }

   abstract Object readValue() throws JsonException, IOException;

   class FieldBinder {
      private TypeDescriptor stage;
      HashMap<String, Object> plainValues  = new HashMap<>();
      HashMap<String, Object> nestedValues = new HashMap<>();

      FieldBinder( TypeDescriptor stage ) {
         this.stage = stage;
      }

      Object instantiate() throws IOException {
         Type type = stage.resolveType( this.plainValues, this.nestedValues );
         this.stage = TypeDescriptor.forType( type );
         Object object = stage.newInstance();
         assignFields( object, this.plainValues.entrySet(), false );
         assignFields( object, this.nestedValues.entrySet(), true );
         return object;
      }

      @SuppressWarnings( "resource" )
      private void assignFields( Object object, Set entrySet, boolean nested ) throws IOException {
         Iterator<Entry<String, Object>> it = entrySet.iterator();
         while( it.hasNext() ) {
            Entry<String, Object> next = it.next();
            String fn = next.getKey();
            Field field = stage.getField( fn );
            Object v = next.getValue();
            if( field == null ) {
               // Store extra field
               storeField( object, fn, String.valueOf( v ), false );
            } else {
               Field f2 = field;
               Type genericType = typeResolver.getGenericType( object, f2 );
               if( nested ) {
                  Object o = v;
                  if( ObjectBinder.this.getClass() == JsonReader.class ) {
                     v = new JsonReader( new FastStringReader( (String)o ), extraFields, typeResolver ).parseValue( genericType );
                  }
               }
               try {
                  field.set( object, v );
               } catch( IllegalAccessException e ) {
                  e.printStackTrace( System.err );
               }
            }
         }
      }
   }

}
