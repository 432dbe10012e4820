/*
 * Feeds broken JSON to Json.fromJson and checks the JsonException it throws; depending on where
 * parsing fails, the detail is in the exception's own message or in its cause. It also covers the
 * Type[] overload, which reads a JSON array positionally as one value per given type.
 */
package com.inet.lib.json;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.StringReader;
import java.lang.reflect.Type;

import org.junit.jupiter.api.Test;

/**
 * Broken JSON from a client or a settings file is refused with a JsonException that tells what is wrong, and is
 * never read as a partial value.
 */
public class JsonMalformedInputTest {

    /**
     * Target type with an int and a String field, so that errors in both strings and numbers can
     * be produced.
     */
    static class Item {
        int    id;

        String name;
    }

    /**
     * Asserts that reading fails with a JsonException and returns that exception for further
     * checks; the input is used as the failure message.
     */
    private static JsonException fails( String json ) {
        return assertThrows( JsonException.class, () -> new Json().fromJson( json, Item.class ), json );
    }

    @Test
    public void brokenTextIsRefused() {
        // An unterminated string is reported by the cause, not by the JsonException's own message.
        assertTrue( fails( "{\"name\":\"abc" ).getCause().getMessage().contains( "Quotation mark not closed" ) );
        assertTrue( fails( "{\"name\":\"a\\qb\"}" ).getCause().getMessage().contains( "Illegal escape character in quoted string:q" ) );
        assertTrue( fails( "{\"name\" \"x\"}" ).getMessage().contains( "Expected a character ':'" ) );
        assertTrue( fails( "{,\"id\":1}" ).getMessage().contains( "Unexpected character: ," ) );
        // Input that stops before the closing brace ends in an EOFException as the cause.
        assertTrue( fails( "{\"id\":1" ).getCause() instanceof java.io.EOFException );
        // A string given for the int field is refused with the field's name in the message.
        assertTrue( fails( "{\"id\":\"x\"}" ).getMessage().contains( "Can't parse value for field 'id'" ) );
        // An empty element between two commas is refused rather than read as a default value.
        assertThrows( JsonException.class, () -> new Json().fromJson( "[1,,2]", int[].class ) );
    }

    @Test
    public void positionalArrayMustMatchTheTypes() throws Exception {
        Type[] types = { String.class, Integer.class };
        // Each array element is read as the type at the same position: "a" as String and 1 as
        // Integer.
        assertArrayEquals( new Object[] { "a", 1 }, new Json().fromJson( new StringReader( "[\"a\", 1]" ), types ) );
        // Too few elements, too many elements, or an object in place of the array are all refused.
        assertThrows( JsonException.class, () -> new Json().fromJson( new StringReader( "[\"a\"]" ), types ) );
        assertThrows( JsonException.class, () -> new Json().fromJson( new StringReader( "[\"a\", 1, 2]" ), types ) );
        assertThrows( JsonException.class, () -> new Json().fromJson( new StringReader( "{\"a\":1}" ), types ) );
    }
}
