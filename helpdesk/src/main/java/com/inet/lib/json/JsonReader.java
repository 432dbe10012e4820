/*
 * Reads JSON text from a character stream and binds it to Java values of an expected generic type.
 * parseValue picks a parser from the first non-whitespace character: parseObject, parseCollection,
 * quoted-string or unquoted-scalar handling. The object and collection parsers call parseValue
 * again for each member. One character of lookahead is kept in pushedBack and pushedChar, and the
 * shared buffer is reused by every string-reading method. Scalars are converted through
 * TypeDescriptor's JSON type and conversion rules, while members that cannot be bound to a known
 * field are captured as raw JSON text by parseRawValue.
 */
package com.inet.lib.json;

import java.io.EOFException;
import java.io.IOException;
import java.io.Reader;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Stack;
import java.util.function.Function;

class JsonReader extends ObjectBinder {

    private final Reader reader;

    /**
     * One-character pushback: when set, the next read returns pushedChar instead of reading the
     * stream; a second unread before that read would overwrite the first character.
     */
    private boolean pushedBack;

    private int pushedChar;

    /**
     * Scratch buffer shared by parseQuoted, parseUnquoted and parseRawValue; each clears it on
     * entry and returns its toString, so its contents only last until the next of these calls.
     */
    private final StringBuilder buffer = new StringBuilder();

    JsonReader(Reader reader, Map<Object, Map<String, Object>> comments, JsonTypeResolver resolver) {
        super(comments, resolver, new Function<Object, Object>() {

            // Per-reader cache: apply returns the first instance stored for an equal value and
            // stores new values under themselves, so repeated equal values come back as one shared
            // object; null is stored and returned as null.
            private HashMap<Object, Object> cache = new HashMap<>();

            /**{@inheritDoc}*/
            @Override
            public Object apply(Object t) {
                Object object = cache.get(t);
                if (object != null) {
                    return object;
                }
                cache.put(t, t);
                return t;
            }

        });
        this.reader = reader;
    }

    /**
     * Parses a JSON array whose length must equal genericTypes.length, binding element i to
     * genericTypes[i]. For two types, [1,"a"] reads 1, sees ',' at i=0 (allowed), reads "a", then
     * sees ']' at i=1, the last index. An empty type array still needs the '[' but reads nothing
     * after it, so the closing bracket stays in the stream.
     */
    Object[] parseArray(Type[] genericTypes) throws IOException, JsonException {
        final Object[] result = new Object[genericTypes.length];
        int c = readNonWhitespace();
        if (c != '[') {
            if (c == -1) {
                throw new EOFException("Unexpected end of stream, no data at all");
            } else {
                throw new JsonException("Unexpected character: " + (char)c + " [" + c + "]");
            }
        }
        for (int i = 0; i < genericTypes.length; i++) {
            result[i] = parseValue(genericTypes[i]);
            c = readNonWhitespace();
            switch (c) {
                case ',':
                    // A comma after the last expected element means there are more values than
                    // types.
                    if (i >= genericTypes.length - 1) {
                        throw new JsonException("Unexpected character: " + (char)c);
                    }
                    break;
                case ']':
                    // A closing bracket before the last element means there are fewer values than
                    // types.
                    if (i < genericTypes.length - 1) {
                        throw new JsonException("Unexpected character: " + (char)c);
                    }
                    break;
                case -1:
                    throw new EOFException("Unexpected end of stream");
                default:
                    throw new JsonException("Unexpected character: " + (char)c + " [" + c + "]");
            }
        }
        return result;
    }

    /**
     * Both single and double quotes open a string; anything else, such as a number, true, false or
     * null, is read as unquoted text up to the next ',', '}' or ']'.
     */
    Object parseValue(Type genericType) throws IOException {
        int c = readNonWhitespace();
        switch (c) {
            case '{':
                return parseObject(genericType);
            case '[':
                return parseCollection(genericType);
            case '\"':
            case '\'':
                String quotedValue = parseQuoted((char)c);
                return toValue(quotedValue, genericType);
            case -1:
                throw new EOFException("Unexpected end of JSON data");
            default:
                // The character already read is the first character of the value, so it goes back
                // into the stream for parseUnquoted.
                unread(c);
                String unquoted = parseUnquoted();
                return toUnquotedValue(unquoted, genericType);
        }
    }

    /**
     * Reads an object body after '{' in one of three modes. Mode 2 buffers values in a FieldBinder
     * when the type has a sub-type resolver and builds the object at '}'. Mode 1 fills a Map typed
     * by its key and value type arguments. Mode 0 sets fields on a new instance. The field flag is
     * true while a member is expected, so {,} and a doubled comma fail, while a trailing comma as
     * in {"a":1,} is accepted.
     */
    Object parseObject(Type type) throws IOException {
        TypeDescriptor typeDescriptor = TypeDescriptor.forType(type);
        byte mode;
        Object map;
        Type itemType1; // for key
        Type itemType2;
        // With a resolver, the concrete class is only known once all members are read, so values
        // are collected first instead of being set on an instance.
        if (typeDescriptor.hasSubTypeResolver()) {
            map = new FieldBinder(typeDescriptor);
            mode = 2;
            itemType1 = String.class;
            itemType2 = null;
        } else {
            if (type == Object.class) {
                // exception for a JSON Type that can have any value
                typeDescriptor = TypeDescriptor.forType(Map.class);
            }
            map = typeDescriptor.newInstance();
            if (map instanceof Map) {
                mode = 1;

                Type[] arguments = typeDescriptor.getTypeArguments();
                // A Map without type arguments binds both keys and values as Object.
                if (arguments != null) {
                    itemType1 = arguments[0];
                    itemType2 = arguments[1];
                } else {
                    itemType1 = itemType2 = Object.class;
                }
            } else {
                mode = 0;
                itemType1 = String.class;
                itemType2 = null;
            }
        }
        boolean field = true;
        for (;;) {
            final int c2 = readNonWhitespace();
            switch (c2) {
                case '}':
                    if (mode == 2) {
                        return ((FieldBinder)map).instantiate();
                    }
                    return map;
                case ',':
                    if (field == false) {
                        field = true;
                        continue;
                    }
                    throw new JsonException("Unexpected character: " + (char)c2);
                case -1:
                    throw new EOFException("Unexpected end of JSON data");
                default:
                    break;
            }
            // The switch consumed the key's first character, so it is pushed back before the key
            // is parsed.
            unread(c2);
            Object key = parseValue(itemType1);
            // The key must be followed by ':' (whitespace allowed in between); otherwise parsing
            // stops with an exception.
            if (readNonWhitespace() == ':') {
                try {
                    switch (mode) {
                        case 0: {
                            // Mode 0 looks the key up by JSON name (the JsonField name or the Java
                            // name), then by declared field name in the class and its
                            // superclasses; keys with no match go to storeField.
                            Field objectField = typeDescriptor.getField(String.valueOf(key));
                            if (objectField == null) {
                                storeField(map, String.valueOf(key));
                            } else {
                                // Unlike mode 2, the value type here is asked of typeResolver with
                                // the target object and the field, not read from the field
                                // directly.
                                Type fieldType = typeResolver.getGenericType(map, objectField);
                                Object parseValueof = parseValue(fieldType);
                                try {
                                    objectField.set(map, parseValueof);
                                } catch (IllegalAccessException e) { // should never happen because the field has setAccessible(true)
                                    e.printStackTrace(System.err);
                                }
                            }
                            break;
                        }
                        case 1: {
                            // Each entry's value type comes from typeResolver, given the parsed
                            // key and the declared value type.
                            Type constType = typeResolver.getMapValueType(key, itemType2);
                            Object parseValueof = parseValue(constType);
                            ((Map)map).put(key, parseValueof);
                            break;
                        }
                        case 2: {
                            // Mode 2 keeps members without a matching field as raw JSON text under
                            // their key and parses matched members by the field's declared generic
                            // type.
                            Field objectField = typeDescriptor.getField(String.valueOf(key));
                            if (objectField == null) {
                                ((FieldBinder)map).nestedValues.put(String.valueOf(key), parseRawValue());
                            } else {
                                Type fieldType = objectField.getGenericType();
                                Object parseValueof = parseValue(fieldType);
                                ((FieldBinder)map).plainValues.put(String.valueOf(key), parseValueof);
                            }
                            break;
                        }
                    }
                } catch (Exception ex) {
                    // Any failure while binding a member, including an EOFException from a nested
                    // value, is rethrown as a JsonException naming the key and target type; the
                    // cause's text is appended when there is one.
                    String msg = "Can't parse value for field '" + key + "' in type '" + type.getTypeName() + "'";
                    if (ex.getCause() != null) {
                        msg += '\n' + ex.getCause().toString();
                    }
                    throw new JsonException(msg, ex);
                }
                // A member has been read, so the next comma is allowed.
                field = false;
                continue;
            } else {
                throw new JsonException("Expected a character ':' after a key name.");
            }
        }
    }

    /**
     * Returns the next value as unparsed JSON text, the same capture used for unmatched members in
     * mode 2.
     */
    @Override
    Object readValue() throws JsonException, IOException {
        return parseRawValue();
    }

    /**
     * Reads the elements after '['. For an array target they are gathered in an ArrayList and
     * copied into an array of the component type at ']', since the length is not known in advance.
     * The comma rules match parseObject: a leading or doubled comma fails and a trailing one is
     * accepted.
     */
    private Object parseCollection(Type type) throws JsonException, IOException {
        TypeDescriptor typeDescriptor = TypeDescriptor.forType(type);
        Class<?> rawClass = typeDescriptor.getRawClass();
        Type itemType1;
        Class<?> type2 = null;
        Collection<Object> collection;
        Type[] genericCollection = typeDescriptor.getTypeArguments();

        if (rawClass.isArray()) {
            collection = new ArrayList<>();
            type2 = rawClass.getComponentType();
            // The element type is the first type argument if the descriptor reports any, otherwise
            // the array's component class.
            if (genericCollection != null) {
                itemType1 = genericCollection[0];
            } else {
                itemType1 = type2;
            }
        } else {
            if (type == Object.class) {
                // exception for a JSON Type that can have any value
                collection = new ArrayList<>();
                itemType1 = Object.class;
            } else {
                if (genericCollection != null) {
                    itemType1 = genericCollection[0];
                } else {
                    // Object possible
                    itemType1 = Object.class;
                }
                // Other collections come from the descriptor's no-argument constructor, which
                // falls back to ArrayList or HashSet when the declared type, such as List or Set,
                // has no usable constructor.
                collection = (Collection<Object>)TypeDescriptor.forType(type).newInstance();
            }
        }
        boolean isField = true;
        for (;;) {
            final int c2 = readNonWhitespace();
            switch (c2) {
                case ']':
                    if (type2 != null) {
                        // convert the collected values to an array of the component type
                        Object array;

                        // Array.set unboxes for primitive component types, so Integer values 1 and
                        // 2 become int[]{1, 2}; a null element in a primitive array makes
                        // Array.set throw IllegalArgumentException.
                        array = Array.newInstance(type2, collection.size());
                        int index = 0;
                        for (Object value : collection) {
                            Array.set(array, index++, value);
                        }
                        return array;
                    }
                    return collection;
                case ',':
                    if (isField == false) {
                        isField = true;
                        continue;
                    }
                    throw new JsonException("Unexpected character: " + (char)c2);

                case -1:
                    throw new EOFException("Unexpected end of JSON data");
                default:
                    unread(c2);
                    // Each element's type is asked of typeResolver with the collection built so
                    // far and the declared element type.
                    Type constType = typeResolver.getCollectionValueType(collection, itemType1);
                    Object parseValueof = parseValue(constType);
                    collection.add(parseValueof);
                    isField = false;
                    continue;
            }
        }
    }

    /**
     * Skips every character at or below the space, including control characters, but stops at -1
     * so end of stream reaches the caller instead of looping.
     */
    private int readNonWhitespace() throws IOException {
        int c;
        do {
            c = read();
        } while (c <= ' ' && c >= 0);
        return c;
    }

    private int read() throws IOException {
        if (pushedBack) {
            pushedBack = false;
            return pushedChar;
        } else {
            return reader.read();
        }
    }

    private void unread(int chars) {
        pushedChar = chars;
        pushedBack = true;
    }

    /**
     * Reads up to the matching quote character, so a single-quoted string may hold unescaped
     * double quotes and the other way round. A raw line break or the end of the stream before the
     * closing quote fails.
     */
    private String parseQuoted(char quoteChar) throws IOException {
        StringBuilder sb = buffer;
        sb.setLength(0);
        for (;;) {
            final int c2 = read();
            switch (c2) {
                case -1:
                case '\n':
                case '\r':
                    throw new JsonException("Quotation mark not closed.");
                case '\\': {
                    final int escaped = read();
                    switch (escaped) {
                        case '\\':
                        case '/':
                        case '\"':
                        case '\'': {
                            sb.append((char)escaped);
                            continue;
                        }
                        case 'b': {
                            sb.append('\b');
                            continue;
                        }
                        case 'f': {
                            sb.append('\f');
                            continue;
                        }
                        case 'n': {
                            sb.append('\n');
                            continue;
                        }
                        case 'r': {
                            sb.append('\r');
                            continue;
                        }
                        case 't': {
                            sb.append('\t');
                            continue;
                        }
                        case 'u': {
                            StringBuilder chars = new StringBuilder();
                            for (int i = 0; i < 4; i++) {
                                chars.append((char)read());
                            }
                            sb.append((char)Integer.parseInt(chars.toString(), 16));
                            continue;
                        }
                        // The error text shows the string read so far with its opening quote
                        // restored, the bad escape and up to 16 following characters, then a line
                        // with a caret under the escaped character. For 'ab\q', count is 4 (the
                        // quote, a, b and the backslash), so four spaces come before the caret.
                        default:
                            sb.insert(0, quoteChar);
                            sb.append('\\');
                            int count = sb.length();
                            sb.append((char)escaped);
                            for (int i = 0; i < 16; i++) {
                                int next = read();
                                if (next < 0) {
                                    break;
                                }
                                sb.append((char)next);
                            }
                            sb.append('\n');
                            for (int i = 0; i < count; i++) {
                                sb.append(' ');
                            }
                            sb.append('^');
                            throw new JsonException("Illegal escape character in quoted string:" + (char)escaped + " at:\n" + sb);
                    }
                }
                default: {
                    if (c2 == quoteChar) {
                        return convert(sb.toString());
                    }
                    sb.append((char)c2);
                }
            }
        }
    }

    /**
     * Collects characters until ',', '}' or ']', which is pushed back for the caller, or until the
     * end of the stream. Whitespace is kept here and trimmed later by toUnquotedValue.
     */
    private String parseUnquoted() throws IOException {
        StringBuilder sb = buffer;
        sb.setLength(0);
        for (;;) {
            final int c2 = read();
            switch (c2) {
                case ',':
                case '}':
                case ']':
                    // There is no break here, so after pushing back the delimiter the code falls
                    // through to the return below.
                    unread(c2);
                case -1:
                    return sb.toString();
                default:
                    sb.append((char)c2);
            }
        }
    }

    /**
     * Copies one JSON value as text, tracking nesting with a stack of the closers still awaited,
     * and stops at a top-level ',', ']' or '}', which is pushed back. Double-quoted strings are
     * copied whole, so brackets inside them don't count. For {"a":[1,2]}, the stack grows at '{'
     * and '[', the inner comma is copied, both closers pop it back, and the next top-level comma
     * ends the value.
     */
    private String parseRawValue() throws IOException {
        StringBuilder sb = buffer;
        sb.setLength(0);
        Stack<Character> closingSigns = new Stack<>();
        // (char)-1 is 0xFFFF, the marker for the outermost level; it is pushed by the first opener
        // and restored when the last closer pops.
        char waitChar = (char)-1;
        for (;;) {
            final int c2 = read();
            switch (c2) {
                case '[':
                    closingSigns.push(waitChar);
                    waitChar = ']';
                    break;
                case '{':
                    closingSigns.push(waitChar);
                    waitChar = '}';
                    break;
                case ',':
                    if (closingSigns.size() == 0) {
                        // unread needed because tha calling method read this char
                        unread(c2);
                        return sb.toString();
                    }
                    break;
                case ']':
                case '}':
                    if (closingSigns.size() == 0) {
                        // unread needed because tha calling method read this char
                        unread(c2);
                        return sb.toString();
                    }
                    break;
                case -1:
                    if (closingSigns.size() == 0) {
                        return sb.toString();
                    }
                    throw new EOFException("Unexpected end of JSON data");
                case '\"':
                    sb.append((char)c2);
                    boolean maskChar = false;
                    int c3;
                    while ((c3 = read()) != -1) {
                        sb.append((char)c3);
                        if (c3 == '\"' && maskChar == false) {
                            break;
                        }
                        // A backslash masks only the next character, so in \\" the second
                        // backslash is not masked and the quote ends the string.
                        maskChar = (maskChar == false && c3 == '\\');
                    }
                    continue;
            }
            // A closer pops the stack only when it matches the innermost open bracket.
            if (c2 == waitChar && closingSigns.size() > 0) {
                waitChar = closingSigns.pop();
            }
            sb.append((char)c2);
        }
    }

    private Object toValue(String value, Type dataType) {
        return convertScalar(value, dataType, true);
    }

    /**
     * Trims the whitespace that parseUnquoted keeps and turns null, in any letter case, into a
     * Java null before conversion.
     */
    private Object toUnquotedValue(String value, Type dataType) {
        String trim = value.trim();
        if (trim.equalsIgnoreCase("null")) { // allows "null" as value and mean null
            return null;
        }
        return convertScalar(trim, dataType, false);
    }

    /**
     * Date and the primitive and boxed number and boolean types are converted here by their JSON
     * type, quoted or not. All other types go to TypeDescriptor.convertValue, which is also told
     * whether the text was quoted. A Date is read as epoch milliseconds, so 1000 gives one second
     * after the epoch. A boolean is TRUE only for "true" or "1" in any case, so "yes" gives FALSE.
     * A malformed number throws NumberFormatException from valueOf.
     */
    private Object convertScalar(String value, Type dataType, boolean quoted) {
        final TypeDescriptor targetType = TypeDescriptor.forType(dataType);
        switch (targetType.getJsonType()) {
            case TypeDescriptor.JSON_DATE:
                return new Date(Long.parseLong(value));
            case TypeDescriptor.JSON_BOOLEAN:
                return value.equalsIgnoreCase("true") || value.equalsIgnoreCase("1") ? Boolean.TRUE : Boolean.FALSE;
            case TypeDescriptor.JSON_BYTE:
                return convert(Byte.valueOf(value));
            case TypeDescriptor.JSON_SHORT:
                return convert(Short.valueOf(value));
            case TypeDescriptor.JSON_INTEGER:
                return convert(Integer.valueOf(value));
            case TypeDescriptor.JSON_LONG:
                return convert(Long.valueOf(value));
            case TypeDescriptor.JSON_FLOAT:
                return convert(Float.valueOf(value));
            case TypeDescriptor.JSON_DOUBLE:
                return convert(Double.valueOf(value));
            default:
        }
        return targetType.convertValue(value, quoted);
    }

}
