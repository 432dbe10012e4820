package com.inet.lib.json;

import com.inet.annotations.JsonData;
import com.inet.lib.util.DebugUtils;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.GenericArrayType;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Hold information about a Java class that is used during the JSON parsing process.
 *
 */
class TypeDescriptor {

    /**
     * Descriptors are shared per Type for the lifetime of this class and are never evicted. Each
     * one fills its derived data lazily on first use.
     */
    private final static Map<Type, TypeDescriptor> cache = new ConcurrentHashMap<>();

    /**
     * Return a {@link TypeDescriptor} for a specific {@link Type Java type}.
     *
     * @param type the {@link Type}.
     * @return a {@link TypeDescriptor}.
     */
    static TypeDescriptor forType(Type type) {
        // The lookup and the put are separate steps, so concurrent callers may each build a
        // descriptor for the same type; the one put last stays cached.
        TypeDescriptor sbi = cache.get(type);
        if (sbi == null) {
            // Its newInstance always returns null without touching any constructor.
            if (type == Void.class) {
                // exception for void that never should used as generic type
                sbi = new TypeDescriptor(type) {

                    @Override
                    Object newInstance() {
                        return null;
                    }
                };
            } else {
                sbi = new TypeDescriptor(type);
            }
            cache.put(type, sbi);
        }
        return sbi;
    }

    /**
     * Marks type arguments as computed but empty. A null field means not computed yet, and
     * getTypeArguments hands null to callers for this array.
     */
    private final static Type[] NO_TYPES = new Type[0];

    /**
     * {@link #JSON_NON_QUOTE} other {@link Number} types -> non-quoted
     */
    static final int JSON_NON_QUOTE = 1;

    /**
     * {@link #JSON_QUOTE} String.class, CharSequence.class and types with a static valueOf(String) method &rarr; quoted
     */
    static final int JSON_QUOTE = 2;

    /**
     * {@link #JSON_COLLECTION} Collection.class -> [...]
     */
    static final int JSON_COLLECTION = 3;

    /**
     * {@link #JSON_MAP} Map.class, -> {...}
     */
    static final int JSON_MAP = 4;

    /**
     * {@link #JSON_ARRAY} arrays other than byte[] -> [...]
     */
    static final int JSON_ARRAY = 5;

    /**
     * {@link #JSON_QUOTE} enum values -> quoted
     */
    static final int JSON_ENUM = 6;

    /**
     * {@link #JSON_OBJECT} default object -> {...}
     */
    static final int JSON_OBJECT = 7;

    /**
     * {@link #JSON_DATE} Date.class value &rarr; non-quoted
     */
    static final int JSON_DATE = 8;

    /**
     * {@link #JSON_NON_QUOTE}  Boolean.class, boolean.class -> true or false
     */
    static final int JSON_BOOLEAN = 9;

    /**
     * {@link #JSON_NON_QUOTE}  Byte.class, byte.class &rarr; non-quoted (special case)
     */
    static final int JSON_BYTE = 10;

    /**
     * {@link #JSON_NON_QUOTE}  Short.class, short.class &rarr; non-quoted (special case)
     */
    static final int JSON_SHORT = 11;

    /**
     * {@link #JSON_NON_QUOTE}  Integer.class, int.class &rarr; non-quoted (special case)
     */
    static final int JSON_INTEGER = 12;

    /**
     * {@link #JSON_NON_QUOTE} Long.class, long.class &rarr; non-quoted (special case)
     */
    static final int JSON_LONG = 13;

    /**
     * {@link #JSON_NON_QUOTE} Float.class, float.class &rarr; non-quoted (ambiguous)
     */
    static final int JSON_FLOAT = 14;

    /**
     * {@link #JSON_NON_QUOTE} Double.class, double.class &rarr; non-quoted (ambiguous)
     */
    static final int JSON_DOUBLE = 15;

    /**
     * {@link #JSON_QUOTE}  Character.class, char.class &rarr; quoted (special case)
     */
    static final int JSON_CHAR = 16;

    /**
     * {@link #JSON_BYTES} array of byte.class
     */
    static final int JSON_BYTES = 17;

    private final Class<?> rawClass;

    private final Type genericType;

    private final Map<String, Field> fieldCache = new ConcurrentHashMap<>();

    private Constructor<?> noArgConstructor;

    private Constructor<?> intConstructor;

    /**
     * <ul>
     * <li>0 = uninitialized</li>
     * <li>1 = {@link #usesValueOf()} is {@code true}</li>
     * <li>2 = {@link Character} or {@link Character#TYPE char}</li>
     * <li>3 = simple String conversion</li>
     * <li>4 = enumeration</li>
     * </ul>
     */
    private int conversionKind;

    private Method valueOfMethod;

    private JsonSubTypeResolver<?> subTypeResolver;

    private FieldDescriptor[] fieldInfos;

    /**
     * 0 means not computed yet; every JSON_* constant is non-zero.
     */
    private int jsonType;

    private Type[] typeArguments;

    private TypeDescriptor(Type type) {
        // toRawClass throws ClassCastException for a type variable or wildcard, so forType fails
        // for those and caches nothing.
        this.rawClass = toRawClass(type);
        this.genericType = type;
    }

    /**
     * Returns the raw type of the JSON object associated with this type.
     *
     * @return the raw type
     */
    Class<?> getRawClass() {
        return rawClass;
    }

    /**
     * Returns the field with the specified name.
     * <p>
     * The field can be declared in the class of this descriptor or in any of its superclasses.
     *
     * @param name the field name
     * @return the field object or {@code null} if not found
     * @see Class#getDeclaredFields()
     * @see Class#getDeclaredField(String)
     */
    Field getField(String name) {
        // The cache is keyed by JSON name first, so a JsonField name wins over a Java field name.
        Field field = fieldCache.get(name);
        if (field != null) {
            return field;
        }
        // A miss refills the cache from all field infos. Parent fields come first, so a subclass
        // field with the same JSON name overwrites the inherited entry.
        FieldDescriptor[] fieldInfos = getFieldInfos();
        for (FieldDescriptor fieldInfo : fieldInfos) {
            Field fd = fieldInfo.field;
            fieldCache.put(fieldInfo.jsonName, fd);
        }
        field = fieldCache.get(name);
        if (field != null) {
            return field;
        }
        // This fallback matches the Java name and walks the class chain, so it also finds static
        // and transient fields that getFieldInfos excluded. A hit is cached under the requested
        // name, but null is not cached, so each miss repeats the walk.
        return AccessController.doPrivileged(fieldLookup(name, this));
    }

    /**
     * The anonymous action is a raw PrivilegedAction, hence the unchecked suppression; run only
     * delegates to lookup.
     */
    @SuppressWarnings("unchecked")
    private static PrivilegedAction<Field> fieldLookup(String name, TypeDescriptor d) {
        return new PrivilegedAction() {

            Field lookup() {
                Class<?> c = d.rawClass;
                while (c != null) {
                    try {
                        // getDeclaredField sees private fields, but only of the class itself, so
                        // each superclass is tried in turn until one declares the name.
                        Field f = c.getDeclaredField(name);
                        // A failure to make the field accessible is not caught here and propagates
                        // to the caller of getField.
                        f.setAccessible(true);
                        d.fieldCache.put(name, f);
                        return f;
                    } catch (NoSuchFieldException nse) {
                        c = c.getSuperclass();
                    }
                }
                return null;
            }

            @Override
            public Object run() {
                return lookup();
            }
        };
    }

    /**
     * Character, String and enumerations are tested before the valueOf lookup, so an enum's
     * implicit static valueOf(String) never yields kind 1.
     */
    private void initConversionKind() throws JsonException {
        if (rawClass == Character.class || rawClass == Character.TYPE) {
            conversionKind = 2;
        } else if (rawClass == String.class) {
            conversionKind = 3;
        } else if (Enum.class.isAssignableFrom(rawClass)) {
            conversionKind = 4; // it is an enumeration, convert with Enum.valueOf()
        } else {
            try {
                // getMethod finds only public methods, inherited ones included, whose single
                // parameter is exactly String.
                valueOfMethod = rawClass.getMethod("valueOf", String.class);
                // An instance valueOf(String) cannot be invoked with a null receiver, so only a
                // static one counts.
                if ((valueOfMethod.getModifiers() & Modifier.STATIC) > 0) {
                    conversionKind = 1;
                } else {
                    conversionKind = 3;
                }
            } catch (Exception e) {
                // no valueOf(String) method available
                conversionKind = 3;
            }
        }
    }

    /**
     * Returns whether this class has a method like {@code valueOf(String)}.
     *
     * @return {@code true} if available, otherwise {@code false}
     */
    boolean usesValueOf() {
        // Initialization is lazy; conversionKind stays 0 until the first call here or in
        // convertValue.
        if (conversionKind == 0) {
            initConversionKind();
        }
        return conversionKind == 1;
    }

    /**
     * Converts the given string value to an object of this type.
     * <p>
     * The string value must be in a format that the specific type can use to create a new object; within this descriptor only the
     * default methods are used:
     * <ul>
     * <li>If this class has a static {@code valueOf(String)} method, it will be used to create a new instance.</li>
     * <li>If this class is {@link Character}, the first character of the string will be used.</li>
     * <li>If this class is an enumeration, {@link Enum#valueOf(Class, String)} will be used.</li>
     * <li>Otherwise a quoted value, or any value for {@link String}, will be returned unchanged and an unquoted value will be converted to a
     * {@link Boolean}, {@link Integer}, {@link Long} or {@link Double}.</li>
     * </ul>
     *
     * @param value  the string value to convert
     * @param quoted whether the input value was quoted in the JSON code
     * @return the converted value
     * @throws JsonException if the conversion fails
     */
    Object convertValue(String value, boolean quoted) throws JsonException {
        if (!quoted && Date.class.isAssignableFrom(rawClass) && rawClass != Date.class) {
            // a subclass such as java.sql.Timestamp in milliseconds, as the writer writes a date of an undeclared type
            try {
                return rawClass.getConstructor(long.class).newInstance(Long.parseLong(value));
            } catch (Exception e) {
                throw (JsonException)new JsonException("Value '" + value + "' can't convert to type: " + rawClass).initCause(e);
            }
        }
        // Kind 0 reaches the default branch, which initializes and recurses once;
        // initConversionKind always leaves a non-zero kind.
        switch (conversionKind) {
            case 1:
                // convert values with the static valueOf() method
                try {
                    return valueOfMethod.invoke(null, value);
                } catch (Exception e) {
                    // Any failure inside valueOf, e.g. Integer.valueOf with text abc, becomes a
                    // JsonException with the reflective exception as cause.
                    throw (JsonException)new JsonException("Value '" + value + "' can't convert to type: " + rawClass).initCause(e);
                }
            // Only the first character is kept, e.g. xyz gives 'x'; an empty string throws
            // StringIndexOutOfBoundsException.
            case 2:
                // Character
                return Character.valueOf(value.charAt(0));
            case 3:
                // A quoted value, or any value for a String target, stays a String. Other unquoted
                // text is tried as boolean, then Integer, Long and Double, e.g. 42 gives Integer,
                // 3000000000 gives Long because it exceeds 2147483647, and 1.5 gives Double.
                if (quoted || rawClass == String.class) {
                    return value;
                }
                // The boolean match is case sensitive, so True fails every branch and ends in a
                // JsonException.
                switch (value) {
                    case "true":
                        return Boolean.TRUE;
                    case "false":
                        return Boolean.FALSE;
                }
                try {
                    return Integer.valueOf(value);
                } catch (NumberFormatException ignored) {
                    // continue with long value
                }
                try {
                    return Long.valueOf(value);
                } catch (NumberFormatException ignored) {
                    // continue with double value
                }
                try {
                    return Double.valueOf(value);
                } catch (NumberFormatException ignored) {
                    // No number format
                }
                throw new JsonException("Value '" + value + "' can't convert to type: " + rawClass);
            // Enum.valueOf needs the exact constant name and throws IllegalArgumentException, not
            // JsonException, for an unknown one.
            case 4:
                // enumeration
                return Enum.valueOf((Class)rawClass, value);
            default:
                initConversionKind();
                return convertValue(value, quoted);
        }

    }

    /**
     * Creates a new instance.
     *
     * @return a new instance
     * @throws JsonException is wrapped when an exception is thrown in the constructor
     */
    Object newInstance() throws JsonException {
        // The constructor is cached only after it worked once; until then each call repeats the
        // privileged lookup.
        try {
            if (noArgConstructor == null) {
                // get a private constructor
                try {
                    return AccessController.doPrivileged(new PrivilegedExceptionAction<Object>() {

                        @Override
                        public Object run() throws Exception {
                            // getDeclaredConstructor together with setAccessible also reaches a
                            // private no-arg constructor.
                            Constructor<?> defaultConstructor = rawClass.getDeclaredConstructor();
                            defaultConstructor.setAccessible(true);
                            Object newInstance = defaultConstructor.newInstance();
                            noArgConstructor = defaultConstructor;
                            return newInstance;
                        }
                    });
                } catch (Exception e) {
                    // fall back to standard implementations for ArrayList, Set and Map
                    if (rawClass.isAssignableFrom(ArrayList.class)) {
                        noArgConstructor = ArrayList.class.getConstructor();
                    } else if (rawClass.isAssignableFrom(Set.class)) {
                        noArgConstructor = HashSet.class.getConstructor();
                    } else if (rawClass.isAssignableFrom(Map.class)) {
                        noArgConstructor = HashMap.class.getConstructor();
                    } else {
                        // For any other type the original exception is rethrown; a
                        // PrivilegedActionException is unwrapped below so the JsonException
                        // reports the real cause.
                        throw e;
                    }
                }
            }
            return noArgConstructor.newInstance();
        } catch (PrivilegedActionException pae) {
            throw JsonException.create(pae.getCause());
        } catch (Exception ex) {
            throw JsonException.create(ex);
        }
    }

    /**
     * Creates a new instance with an initial capacity if supported.
     *
     * @param capacity the initial capacity
     * @return the new Collection
     * @throws JsonException is wrapped if exceptions are raised
     */
    Object newInstanceWithCapacity(final int capacity) throws JsonException {
        // Same lookup and fallback scheme as newInstance, but with its own cached int constructor,
        // so the two paths resolve independently.
        try {
            if (intConstructor == null) {
                // get a private constructor
                try {
                    return AccessController.doPrivileged(new PrivilegedExceptionAction<Object>() {

                        @Override
                        public Object run() throws Exception {
                            // This local variable shadows the field, hence the qualified
                            // assignment below.
                            Constructor<?> intConstructor = rawClass.getDeclaredConstructor(int.class);
                            intConstructor.setAccessible(true);
                            Object newInstance = intConstructor.newInstance(capacity);
                            TypeDescriptor.this.intConstructor = intConstructor;
                            return newInstance;
                        }
                    });
                } catch (Exception e) {
                    // fall back to standard implementations for ArrayList, Set and Map
                    if (rawClass.isAssignableFrom(ArrayList.class)) {
                        intConstructor = ArrayList.class.getConstructor(int.class);
                    } else if (rawClass.isAssignableFrom(Set.class)) {
                        intConstructor = HashSet.class.getConstructor(int.class);
                    } else if (rawClass.isAssignableFrom(Map.class)) {
                        intConstructor = HashMap.class.getConstructor(int.class);
                    } else {
                        throw e;
                    }
                    intConstructor.setAccessible(true);
                }
            }
            return intConstructor.newInstance(capacity);
        } catch (PrivilegedActionException pae) {
            throw JsonException.create(pae.getCause());
        } catch (Exception ex) {
            throw JsonException.create(ex);
        }
    }

    /**
     * Reduces a Type to its Class. A ParameterizedType gives its raw type. A generic array builds
     * a zero-length array to obtain the array class, e.g. List<String>[] gives List[].class.
     * Anything else must already be a Class, otherwise the cast throws ClassCastException.
     */
    private Class<?> toRawClass(Type genericType) {
        if (genericType instanceof ParameterizedType) {
            return (Class<?>)((ParameterizedType)genericType).getRawType();
        } else if (genericType instanceof GenericArrayType) {
            Type genericComponentType = ((GenericArrayType)genericType).getGenericComponentType();
            Object newInstance = Array.newInstance(toRawClass(genericComponentType), 0);
            return newInstance.getClass();
        }
        return (Class<?>)genericType;
    }

    /**
     * Returns an array of field info objects which contain information for the field's JSON de/serialization.
     *
     * @return the array
     */
    FieldDescriptor[] getFieldInfos() {
        // Built once: all inherited field descriptors first, then this class's own non-static,
        // non-transient fields.
        if (fieldInfos == null) {
            AccessController.doPrivileged(new PrivilegedAction<Object>() {

                @Override
                public Object run() {
                    String classname = rawClass.getName();
                    // Debug builds require JsonData on every class outside the java. and javax.
                    // packages.
                    if (DebugUtils.DEBUG && !classname.startsWith("java.") && !classname.startsWith("javax.")) {
                        if (rawClass.getAnnotation(JsonData.class) == null) {
                            throw new JsonException(rawClass + " has no JsonData annotation");
                        }
                    }
                    Field[] fields = null;
                    try {
                        // A class may supply its own field list through a public static no-arg
                        // getDeclaredFields(). Any failure, including a missing or non-static
                        // method, falls back to reflection.
                        Method getDeclaredFields = rawClass.getMethod("getDeclaredFields");
                        fields = (Field[])getDeclaredFields.invoke(null);
                    } catch (Throwable e) {
                        // use the reflection version
                    }
                    if (fields == null) {
                        fields = rawClass.getDeclaredFields();
                    }
                    for (int i = 0; i < fields.length; i++) {
                        Field field = fields[i];
                        // Static and transient fields never take part in JSON binding.
                        boolean exclude = ((field.getModifiers() & (Modifier.TRANSIENT | Modifier.STATIC)) > 0);
                        if (!exclude) {
                            try {
                                field.setAccessible(true);
                            } catch (RuntimeException ex) {
                                exclude = true;
                                if (DebugUtils.DEBUG) {
                                    throw ex;
                                }
                            }
                        }
                        if (exclude) {
                            // Removes the field at i by shifting the tail left, then revisits i.
                            // E.g. [a, t, b] with t transient at i = 1: copyOf gives [a, t], the
                            // arraycopy puts b at index 1, giving [a, b].
                            Field[] nfields = Arrays.copyOf(fields, fields.length - 1);
                            System.arraycopy(fields, i + 1, nfields, i, nfields.length - i);
                            fields = nfields;
                            i--;
                        }
                    }
                    FieldDescriptor[] fi = new FieldDescriptor[fields.length];
                    for (int i = 0; i < fields.length; i++) {
                        Field field = fields[i];
                        fi[i] = new FieldDescriptor(field);
                    }
                    // Recursion runs up to Object, whose empty list leaves fi unchanged;
                    // primitives and interfaces have no superclass.
                    Class<?> superclass = rawClass.getSuperclass();
                    if (superclass != null) {
                        TypeDescriptor superType = forType(superclass);
                        FieldDescriptor[] fieldInfos2 = superType.getFieldInfos();
                        if (fieldInfos2.length > 0) {
                            int oldLen = fieldInfos2.length;
                            fieldInfos2 = Arrays.copyOf(fieldInfos2, oldLen + fi.length);
                            System.arraycopy(fi, 0, fieldInfos2, oldLen, fi.length);
                            fi = fieldInfos2;
                        }
                    }
                    // This check covers only this class's own Java names, not inherited names or
                    // JsonField names.
                    if (DebugUtils.DEBUG && fields.length > 0) {
                        Set<String> checkDouble = new HashSet<>();
                        for (Field field : fields) {
                            if (!checkDouble.add(field.getName())) {
                                throw new JsonException(rawClass + " has a duplicate field: " + field.getName());
                            }
                        }
                    }
                    // Assigned last, after the inherited descriptors are merged in.
                    fieldInfos = fi;
                    return null;
                }
            });
        }
        return fieldInfos;
    }

    /**
     * Returns how the JSON object associated with this type is serialized.
     *
     * @return the type
     */
    int getJsonType() {
        // Order matters. Exact wrapper and primitive types precede the Number test, byte[]
        // precedes the general array test, and valueOf types precede CharSequence. Date is an
        // exact match, so subclasses of Date fall through to later tests.
        if (jsonType == 0) {
            if (Boolean.class == rawClass || Boolean.TYPE == rawClass) {
                jsonType = JSON_BOOLEAN;
            } else if (Byte.class == rawClass || Byte.TYPE == rawClass) {
                jsonType = JSON_BYTE;
            } else if (Short.class == rawClass || Short.TYPE == rawClass) {
                jsonType = JSON_SHORT;
            } else if (Integer.class == rawClass || Integer.TYPE == rawClass) {
                jsonType = JSON_INTEGER;
            } else if (Long.class == rawClass || Long.TYPE == rawClass) {
                jsonType = JSON_LONG;
            } else if (Float.class == rawClass || Float.TYPE == rawClass) {
                jsonType = JSON_FLOAT;
            } else if (Double.class == rawClass || Double.TYPE == rawClass) {
                jsonType = JSON_DOUBLE;
            } else if (Number.class.isAssignableFrom(rawClass)) {
                jsonType = JSON_NON_QUOTE;
            } else if (Collection.class.isAssignableFrom(rawClass)) {
                jsonType = JSON_COLLECTION;
            } else if (Map.class.isAssignableFrom(rawClass)) {
                jsonType = JSON_MAP;
            } else if (String.class == rawClass) {
                jsonType = JSON_QUOTE;
            } else if (Character.class == rawClass || Character.TYPE == rawClass) {
                jsonType = JSON_CHAR;
            } else if (byte[].class == rawClass) {
                jsonType = JSON_BYTES;
            } else if (rawClass.isArray()) {
                jsonType = JSON_ARRAY;
            } else if (Enum.class.isAssignableFrom(rawClass)) {
                jsonType = JSON_ENUM;
            } else if (Date.class == rawClass) {
                jsonType = JSON_DATE;
            } else if (usesValueOf()) {
                // needs to be converted with the static valueOf(String) method
                jsonType = JSON_QUOTE;
            } else if (CharSequence.class.isAssignableFrom(rawClass)) {
                jsonType = JSON_QUOTE;
            } else {
                jsonType = JSON_OBJECT;
            }
        }
        return jsonType;
    }

    /**
     * Gets the type parameters for this TypeDescriptor.
     *
     * @return the types or {@code null}
     * @see Class#getGenericSuperclass()
     */
    Type[] getTypeArguments() {
        if (typeArguments == null) {
            Type[] typeArguments;
            if (genericType instanceof ParameterizedType) {
                typeArguments = ((ParameterizedType)genericType).getActualTypeArguments();
                // Each argument is probed with forType. A type variable or wildcard makes
                // toRawClass throw, and then all arguments are dropped, e.g. Map<String, ?> yields
                // null and callers fall back to Object.
                try {
                    for (Type genericTypeToResolve : typeArguments) {
                        TypeDescriptor.forType(genericTypeToResolve);
                    }
                } catch (Exception e) {
                    typeArguments = NO_TYPES;
                }
            } else {
                // A plain class takes the arguments of its generic superclass chain, e.g. class
                // Names extends ArrayList<String> gives [String]. They are positions of the
                // superclass, not of this class.
                Type superclass = rawClass.getGenericSuperclass();
                if (superclass != null) {
                    typeArguments = TypeDescriptor.forType(superclass).getTypeArguments();
                    // The superclass reports none as null; storing NO_TYPES keeps this lookup from
                    // running again.
                    if (typeArguments == null) {
                        typeArguments = NO_TYPES;
                    }
                } else {
                    typeArguments = NO_TYPES;
                }
            }
            this.typeArguments = typeArguments;
        }
        if (typeArguments.length == 0) {
            return null;
        }
        return typeArguments;
    }

    /**
     * Returns whether this type has a {@link JsonSubTypeResolver}.
     *
     * @return {@code true} if {@link #setSubTypeResolver(JsonSubTypeResolver)} was called to set a {@link JsonSubTypeResolver},
     * {@code false} otherwise
     */
    boolean hasSubTypeResolver() {
        return subTypeResolver != null;
    }

    /**
     * Sets the {@link JsonSubTypeResolver} for this instance.
     *
     * @param supertypeResolver the resolver to set
     */
    void setSubTypeResolver(JsonSubTypeResolver<?> supertypeResolver) {
        this.subTypeResolver = supertypeResolver;
    }

    /**
     * Gets the specific type from the {@link #subTypeResolver}.
     *
     * @param jo    the parsed values to resolve the type from
     * @param types a {@link HashMap} of previously resolved types for repeat calls when the type contains subtypes itself
     * @return the resolved type
     * @throws JsonException if anything goes wrong during resolution
     */
    Type resolveType(Map<String, Object> jo, HashMap<String, Object> types) throws JsonException {
        // Precondition: hasSubTypeResolver() is true; the resolver is used without a null check.
        return subTypeResolver.getTypeFor(jo, types);
    }

}
