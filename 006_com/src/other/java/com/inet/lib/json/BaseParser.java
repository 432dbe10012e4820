/*
 * Holds what the concrete parsers share: a pool that makes equal parsed values share one instance,
 * storage for values whose names match no field, and a deferred object for classes that pick their
 * concrete type from their content. Subclasses supply parseExtraFieldValue, which reads the next
 * value from their own input. saveExtraField calls it when an unknown name is met, so that value
 * is consumed and reading stays in step. JsonObject collects name/value pairs and builds the real
 * object only when asked.
 */
package com.inet.lib.json;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

abstract class BaseParser {
	/**
	 * Maps each value to itself for the lifetime of this parser, so repeated equal strings or
	 * numbers in one input come back as a single instance.
	 */
	private final HashMap<Object, Object> objectPool = new HashMap<Object, Object>();

	final JsonTypeResolver typeResolver;

	/**
	 * May be null; keyed by the target object, each entry maps unknown names to their values.
	 */
	private final Map<Object, Map<String, Object>> extraFields;


	BaseParser( Map<Object, Map<String, Object>> extraFields, JsonTypeResolver typeResolver ) {
		this.extraFields = extraFields;
		this.typeResolver = typeResolver;
	}

	<T> T pool( T obj ) {
		// Lookup uses equals, so an equal earlier value wins and the new instance is dropped.
		T old = (T)objectPool.get( obj );
		if( old != null ) {
			return old;
		}
		objectPool.put( obj, obj );
		return obj;
	}

	/**
	 * Parse the value of the extra field and save it with the object to the extra field map.
	 *
	 * @param obj
	 *            object
	 * @param fieldName
	 *            name
	 * @throws JsonException
	 *             if no extra field map is set
	 * @throws IOException
	 */
	void saveExtraField( Object obj, String fieldName ) throws JsonException, IOException {
		saveExtraField( obj, fieldName, null, true );
	}

	void saveExtraField( Object obj, String fieldName, Object value, boolean valueNeedParse )
		throws JsonException, IOException {
		// Without a map, an unknown name is an error rather than being skipped.
		if( extraFields == null ) {
			throw new JsonException( "Field '" + fieldName + "' not found in " + obj.getClass().getName() + "." );
		}
		// The per-object map is created on that object's first unknown name and reused for later
		// ones.
		Map<String, Object> extras = extraFields.get( obj );
		if( extras == null ) {
			extras = new HashMap<String, Object>();
			extraFields.put( obj, extras );
		}
		if( valueNeedParse ) {
			value = parseExtraFieldValue();
		}
		extras.put( fieldName, value );
	}

	abstract Object parseExtraFieldValue() throws JsonException, IOException;

	/**
	 * A Json Object that is used, when the target Class have a "getTypeFor" method.
	 */
	class JsonObject {
		private ClassWrapper wrapper;

		HashMap<String, Object> fieldValues = new HashMap<String, Object>();

		HashMap<String, Object> extraFieldValues = new HashMap<String, Object>();

		JsonObject( ClassWrapper wrapper ) {
			this.wrapper = wrapper;
		}

		/**
		 * Create the real target object.
		 */
		Object create() throws IOException {
			// Must run before setFields, which looks fields up on the wrapper of the concrete
			// class chosen from the collected values, not on the one passed in.
			wrapper = ClassWrapper.getWrapper( wrapper.getTypeFor( fieldValues, extraFieldValues ) );
			Object obj = wrapper.create();

			setFields( obj, fieldValues.entrySet(), false );

			setFields( obj, extraFieldValues.entrySet(), true );
			return obj;
		}

		private void setFields( Object obj, Set entrySet, boolean isExtra ) throws IOException {
			Iterator<Entry<String, Object>> it = entrySet.iterator();
			while( it.hasNext() ) {
				Entry<String, Object> entry = it.next();
				String key = entry.getKey();
				Field field = wrapper.findField( key );
				Object value = entry.getValue();
				// A name that the chosen class lacks is kept as an extra field in its string form.
				if( field == null ) {
					saveExtraField( obj, key, String.valueOf( value ), false );
				} else {
					Type fieldType = typeResolver.getGenericType( obj, field );

					// Only for an exact JsonParser are extras held as raw JSON text, so they are
					// parsed here against the field's type by a fresh parser over that text; other
					// parsers set the value as it is.
					if( isExtra && BaseParser.this.getClass() == JsonParser.class ) {
						JsonParser parser = new JsonParser( new FastStringReader( (String)value ), extraFields,
							typeResolver );
						value = parser.parseValue( fieldType );
					}

					try {
						field.set( obj, value );
					} catch( IllegalAccessException ex ) {
						ex.printStackTrace( System.err );
					}

				}
			}
		}
	}

}
