package com.inet.lib.json;

import com.inet.annotations.JsonExcludeNull;
import com.inet.annotations.JsonField;

import java.lang.reflect.Field;

/**
 * Contains some information from the field to be used while reading and writing JSON.
 *
 */
class FieldDescriptor {

    /**
     * The field.
     */
    final Field field;

    /**
     * Weither the "null" values should exclude.
     */
    final boolean excludeNull;

    /**
     * The JSON name of this field.
     */
    final String jsonName;

    /**
     * Creates a FieldDescriptor for the given field.
     *
     * @param field the field
     */
    FieldDescriptor(Field field) {
        this.field = field;
        // Only records whether JsonExcludeNull is present.
        excludeNull = null != field.getAnnotation(JsonExcludeNull.class);

        JsonField field2 = field.getAnnotation(JsonField.class);
        // This name, not the Java name, is what TypeDescriptor.getField matches first.
        jsonName = field2 != null ? field2.name() : field.getName();
    }

}
