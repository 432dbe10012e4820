package com.inet.helpdesk.shared.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Properties;

import com.inet.helpdesk.Constants;

/**
 * Functions that the server and the desktop client share: display names of users, stored properties and more.
 */
public class UtilityFunctions {

    /**
     * @param username the login name
     * @param surname the last name, or null
     * @param firstname the first name, or null
     * @return "Last name, First name", the part that is set, or the login name if no name is set
     */
    public static String getDisplayNameFor( String username, String surname, String firstname ) {
        String last = trim( surname );
        String first = trim( firstname );
        if( last.isEmpty() && first.isEmpty() ) {
            return trim( username );
        }
        if( last.isEmpty() ) {
            return first;
        }
        if( first.isEmpty() ) {
            return last;
        }
        return last + ", " + first;
    }

    /**
     * @param username the login name
     * @param surname the last name, or null
     * @param firstname the first name, or null
     * @return "First name Last name" as in a letter, or the login name if no name is set
     */
    public static String getOfficialDisplayNameFor( String username, String surname, String firstname ) {
        String name = (trim( firstname ) + " " + trim( surname )).trim();
        return name.isEmpty() ? trim( username ) : name;
    }

    /**
     * @param username the login name
     * @param surname the last name, or null
     * @param firstname the first name, or null
     * @return the display name with the login name in brackets, or the login name alone if no name is set
     */
    public static String getDisplayNameWhichIncludesUserName( String username, String surname, String firstname ) {
        String name = getDisplayNameFor( username, surname, firstname );
        String user = trim( username );
        return user.isEmpty() || name.equals( user ) ? name : name + " (" + user + ")";
    }

    /**
     * @param bytes properties as they are stored, e.g. the view options of a user; may be null
     * @return the properties, empty if there are none
     */
    public static Properties loadConfigProperties( byte[] bytes ) {
        Properties properties = new Properties();
        if( bytes != null && bytes.length > 0 ) {
            try {
                properties.load( new ByteArrayInputStream( bytes ) );
            } catch( IOException | IllegalArgumentException e ) {
                // a broken entry gives the properties read so far
            }
        }
        return properties;
    }

    /**
     * @param properties the properties to store; may be null
     * @return the properties as they are stored, readable by {@link #loadConfigProperties(byte[])}
     */
    public static byte[] getEncodedBytesFromProperties( Properties properties ) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if( properties != null ) {
            try {
                properties.store( out, null );
            } catch( IOException e ) {
                throw new IllegalStateException( e );
            }
        }
        return out.toByteArray();
    }

    /**
     * @return the release of the database structure that this program needs (tblOptionen.Release)
     */
    public static int getDBVersion() {
        return Constants.CURRENT_DB_RELEASE;
    }

    /**
     * @param value a value
     * @param values values, may be null
     * @return whether the value is one of the values
     */
    public static boolean contains( int value, int[] values ) {
        if( values != null ) {
            for( int v : values ) {
                if( v == value ) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * @param th an error
     * @return its stack trace as text
     */
    public static String stack2string( Throwable th ) {
        StringWriter writer = new StringWriter();
        th.printStackTrace( new PrintWriter( writer ) );
        return writer.toString();
    }

    private static String trim( String value ) {
        return value == null ? "" : value.trim();
    }
}
