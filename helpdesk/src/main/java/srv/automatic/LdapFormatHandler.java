/*
 * Turns raw LDAP values of known attributes into readable strings: large integer counters become
 * dates via a tick conversion, and strings like 20121209090613.0Z are parsed as GMT timestamps.
 * The static initialisers fill a shared attribute-to-parser map, and both public methods look up
 * the parser, run it and render a resulting Date either with a locale-chosen display pattern or as
 * epoch milliseconds.
 */
package srv.automatic;

import com.inet.logging.LogManager;
import com.inet.logging.Logger;

import java.text.Format;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Formathandler, der die Konvert-Konstanzen in normale Werte rechnet (Timestamps zu Datum)
 */
public class LdapFormatHandler
{
    private static interface LdapFormatParser
    {
        public Object parseLDAP( String ldapName );
    }

    /**
     * Non-static inner class, so an instance of the handler must exist before one can be created;
     * the private constructor exists to supply it.
     */
    private class LdapTimeStampFormatParser implements LdapFormatParser
    {
        public Object parseLDAP( String ldapTimestamp )
        {
            long value;
            try
            {
                // Values beyond long range, such as 18446744071562067967 noted for accountExpires,
                // or bracketed ones like [128877221204154745], throw here and give null.
                value = Long.parseLong( ldapTimestamp );
            }
            catch( NumberFormatException e )
            {
                return null;
            }
            // Zero and negative counters give no date.
            if( value <= 0L )
            {
                return null;
            }
            // Divides to milliseconds and shifts by WIN_EPOC_MS, e.g. 128877221204154745 / 10000 =
            // 12887722120415, minus 11644473600000 = 1243248520415 ms.
            value = (value / 10000L) - WIN_EPOC_MS;
            if( value > MAX_TIME )
            {
                return null; //No date far in the future
            }
            return new Date( value );
        }
    }

    private class LdapDateFormatParser implements LdapFormatParser
    {
        public Object parseLDAP( String ldapDate )
        {
            try
            {
                // parse(String) reads only as far as the pattern needs, so a trailing ".0Z" is
                // ignored; 20121209090613.0Z becomes 2012-12-09 09:06:13 GMT.
                return LDAP_DATE_PARSER.parse( ldapDate );
            }
            catch( ParseException e )
            {
                // A failed parse is logged and gives null, which callers turn into an empty
                // string.
                logger.error( e );
                return null;
            }
        }
    }

    /**
     * Keys are matched case-sensitively against the attribute names passed to the public methods.
     */
    private static HashMap<String, LdapFormatParser> FORMATER = new HashMap<String, LdapFormatParser>();

    private static final long WIN_EPOC_MS = 11644473600000L;

    //Date formats from ldap timestamps are either as long timestamps or they're
    //given as a date string. The latter depends on the object.
    //Example: 20121209090613.0Z -> 9.12.2012 10:06:13
    private static final String DATE_DEUTSCH = "EE, d.MMM.yy H:mm";

    private static final String DATE_ENGLISH = "EE, MMM.d.yy H:mm";

    private static final SimpleDateFormat LDAP_DATE_PARSER = new SimpleDateFormat( "yyyyMMddHHmmss" );

    private static Format DATE_DISPLAY_FORMATTER;

    //Spätere Zeitpunkte als Anfang 2100 werden nicht als Datum geliefert.
    private static long MAX_TIME;

    /**
     * Für alle Werte, deren Formate als LDAP-Timestamp oder Datumsformat (yyyyMMddHHmmss) interpretiert werden sollen
     */
    private LdapFormatHandler()
    {
        FORMATER.put( "accountExpires",
                 new LdapTimeStampFormatParser() ); //Compressed Time as Large Int 18446744071562067967
        FORMATER.put( "badPasswordTime",
                 new LdapTimeStampFormatParser() ); //[128877221204154745]
        FORMATER.put( "lastLogon", new LdapTimeStampFormatParser() ); //128877221204154745
        FORMATER.put( "lastLogonTimestamp",
                 new LdapTimeStampFormatParser() ); //128857249788468286
        FORMATER.put( "lockoutTime", new LdapTimeStampFormatParser() ); //128877221204154745
        FORMATER.put( "pwdLastSet", new LdapTimeStampFormatParser() ); //128861671089937500
        FORMATER.put( "createTimeStamp",
                 new LdapDateFormatParser() ); // 20121209090613.0Z
        FORMATER.put( "dsCorePropagationData", new LdapDateFormatParser() );
        FORMATER.put( "expirationTime", new LdapDateFormatParser() );
        FORMATER.put( "modifyTimeStamp",
                 new LdapDateFormatParser() ); //20080609115959.0Z
        FORMATER.put( "whenChanged",
                 new LdapDateFormatParser() ); //20080609115959.0Z
        FORMATER.put( "whenCreated",
                 new LdapDateFormatParser() ); //20080509115959.0Z
    }

    static
    {
        // Makes the yyyyMMddHHmmss parser read values as GMT rather than in the server's zone.
        LDAP_DATE_PARSER.setTimeZone( TimeZone.getTimeZone( "GMT" ) );
        // The display language is fixed once at class load, from the JVM default locale.
        if( Locale.getDefault().getLanguage().equals( "de" ) )
        {
            DATE_DISPLAY_FORMATTER = new SimpleDateFormat( DATE_DEUTSCH );
        }
        else
        {
            DATE_DISPLAY_FORMATTER = new SimpleDateFormat( DATE_ENGLISH );
        }
        Calendar cal = Calendar.getInstance();
        // Only year, month and day are set, so MAX_TIME keeps the current time of day in the
        // default time zone.
        cal.set( 2100, Calendar.FEBRUARY, 1 );
        MAX_TIME = cal.getTimeInMillis();
    }

    /**
     * Must come after FORMATER is initialised at its declaration, or the puts in the constructor
     * would hit a null map.
     */
    static
    {
        // registers the parsers in FORMATER
        new LdapFormatHandler();
    }

    private final static Logger logger;
    static
    {
        logger = LogManager.getLogger( "Data Import" );
    }

    /**
     * Behandelt LDAP Datums-Formate für ein bekanntes Attribut.
     *
     * @param attribute Name des LDAP-Attributes
     * @param ldapValue der Wert in der LDAP-Variante
     * @return Wert in normalem Format
     */
    public static String handleLdapFormat( String attribute, String ldapValue )
    {
        // An attribute without a registered parser skips conversion entirely.
        LdapFormatParser format = FORMATER.get( attribute );
        if( format != null )
        {
            Object result = format.parseLDAP( ldapValue );
            if( result instanceof Date )
            {
                // Uses the German or English pattern chosen in the static block.
                return DATE_DISPLAY_FORMATTER.format( (Date)result );
            }
            else if( result != null )
            {
                return result.toString();
            }
            // A parser that returned null yields an empty string, not the raw value.
            return "";
        }
        return ldapValue;
    }

    /**
     * @see #handleLdapFormat(String, String)
     */
    public static String handleLdapFormatWithDateAsLong( String attribute, String ldapValue )
    {
        LdapFormatParser format = FORMATER.get( attribute );
        if( format != null )
        {
            Object result = format.parseLDAP( ldapValue );
            if( result instanceof Date )
            {
                // Epoch milliseconds as a decimal string, e.g. "1243248520415".
                return "" + ((Date)result).getTime();
            }
            else if( result != null )
            {
                return result.toString();
            }
            return "";
        }
        return ldapValue;
    }
}
