/*
 * Round trips through the Json class and its reading options. Contact holds one field of each kind
 * the mapping is tested with: string, int, enum, Date, Timestamp, list, map and int array. Further
 * tests cover unknown fields, generic element types, blank input, and the EncodedWriter and
 * EncodedReader pair.
 */
package com.inet.lib.json;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * The JSON mapping that the settings, the RPC packets and the web handlers use.
 */
public class JsonTest {

    enum Kind {
        MAIL, PHONE
    }

    /**
     * The fields have no getters or setters, so the mapping reads and writes the fields
     * themselves.
     */
    static class Contact {
        String             name;

        int                id;

        Kind               kind;

        Date               created;

        java.sql.Timestamp stamp;

        List<String>       tags;

        Map<String, Integer> counts;

        int[]              numbers;
    }

    /**
     * The type variable's bound refers to the variable again; read through the raw Ranked.class,
     * best still takes a plain string.
     */
    static class Ranked<T extends Comparable<T>> {
        T best;
    }

    @Test
    public void objectsSurviveTheRoundTrip() throws Exception {
        Contact contact = new Contact();
        // A non-ASCII letter, quotes and a newline check the escaping in both directions.
        contact.name = "Zoë \"Q\"\n";
        contact.id = 7;
        contact.kind = Kind.PHONE;
        // A Timestamp is stored in the field declared as Date.
        contact.created = new java.sql.Timestamp( 1234 );
        contact.stamp = new java.sql.Timestamp( 5678 );
        contact.tags = Arrays.asList( "a", "b" );
        contact.counts = new HashMap<>();
        contact.counts.put( "x", 3 );
        contact.numbers = new int[] { 1, 2 };

        String json = new Json().toJson( contact );
        Contact back = new Json().fromJson( json, Contact.class );

        assertEquals( contact.name, back.name );
        assertEquals( 7, back.id );
        assertEquals( Kind.PHONE, back.kind );
        // Timestamp.equals is false for any object that is not a Timestamp, so for the Date field
        // only the milliseconds are compared.
        assertEquals( 1234, back.created.getTime() );
        // Stamp is declared as Timestamp, so it must come back equal as a whole.
        assertEquals( contact.stamp, back.stamp );
        assertEquals( contact.tags, back.tags );
        assertEquals( Integer.valueOf( 3 ), back.counts.get( "x" ) );
        assertEquals( 2, back.numbers[1] );

        // an RPC call's arguments: a timestamp among them is read back into the parameter's type
        Object[] args = new Json().fromJson( new java.io.StringReader( new Json().toJson( new Object[] { contact.stamp } ) ), new java.lang.reflect.Type[] { java.sql.Timestamp.class } );
        // This equality holds only if the argument was read back as a Timestamp and not as a plain
        // Date.
        assertEquals( contact.stamp, args[0] );
    }

    @Test
    public void unknownFieldsFailUnlessTheyAreCollectedOrSkipped() {
        String json = "{\"name\":\"n\",\"unknown\":[1,2]}";
        // By default an unknown field makes the read fail.
        assertThrows( JsonException.class, () -> new Json().fromJson( json, Contact.class ) );

        // With NULL_MAP the unknown field is skipped and the known fields are still filled.
        Contact skipped = new Json().fromJson( json, Contact.class, Json.NULL_MAP );
        assertEquals( "n", skipped.name );

        Map<Object, Map<String, String>> extra = new HashMap<>();
        Contact collected = new Json().fromJson( json, Contact.class, extra );
        // The collected map is keyed by the object that was read, and maps each unknown field's
        // name to its raw JSON text.
        assertEquals( "[1,2]", extra.get( collected ).get( "unknown" ) );
    }

    @Test
    public void genericTypesAndBlankInput() {
        // The element type is passed separately, so the list holds Contact objects.
        List<Contact> list = new Json().fromJson( "[{\"id\":1},{\"id\":2}]", List.class, Contact.class );
        assertEquals( 2, list.get( 1 ).id );

        // JsonParameterizedType describes an ArrayList whose elements are HashMaps.
        ArrayList<HashMap<String, String>> maps = new Json().fromJson( "[{\"k\":\"v\"}]", new JsonParameterizedType( ArrayList.class, HashMap.class ) );
        assertEquals( "v", maps.get( 0 ).get( "k" ) );

        // Input of whitespace only gives null, not an exception.
        assertNull( new Json().fromJson( " ", Contact.class ) );

        // a type variable whose bound names it again
        assertEquals( "gold", new Json().fromJson( "{\"best\":\"gold\"}", Ranked.class ).best );
    }

    @Test
    public void encodedStreamsCarryAnyText() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // EncodedWriter wraps the byte stream, and it has to be closed before the bytes are read.
        Writer writer = new EncodedWriter( out );
        new Json().toJson( Arrays.asList( "Grüße €" ), writer );
        writer.close();
        byte[] bytes = out.toByteArray();
        // Java bytes are signed, so a byte is negative whenever its top bit is set; every byte
        // being at least 0 means the output is 7-bit.
        for( byte b : bytes ) {
            assertTrue( b >= 0, "only ASCII is written" );
        }
        // EncodedReader turns those bytes back into the original characters, including "ü", "ß"
        // and "€".
        try( EncodedReader reader = new EncodedReader( new ByteArrayInputStream( bytes ) ) ) {
            List<String> back = new Json().fromJson( reader, List.class, String.class );
            assertEquals( "Grüße €", back.get( 0 ) );
        }

        StringWriter text = new StringWriter();
        new Json().toJson( "ä", text );
        // Plain UTF-8 that starts with a byte order mark is read by EncodedReader as well.
        byte[] plain = ("\uFEFF" + text).getBytes( StandardCharsets.UTF_8 );
        try( EncodedReader reader = new EncodedReader( new ByteArrayInputStream( plain ) ) ) {
            assertEquals( "ä", new Json().fromJson( reader, String.class ) );
        }
    }
}
