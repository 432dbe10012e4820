package srv.mail;

import com.inet.config.ConfigValue;
import com.inet.config.ConfigurationManager;
import com.inet.helpdesk.config.HDConfigKeys;
import com.inet.helpdesk.config.TicketIdDefList;
import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * Klasse zum Identifizieren der TicketIdNeu inkl. Berücksichtigung einer eventuellen Server-UID.
 */
public class TicketIdIdentifier
{
    /** Ungültige Ticketnummer. */
    private static final int INVALID_KEY = 0;

    /**
     * Patterns are cached per identifier string and never evicted.
     */
    private static final Map<String, Pattern> stringToPattern = new HashMap<>();

    public static String[] idsString;

    static
    {
        // idsString is rebuilt each time the configured list is set; an empty list falls back to
        // "TicketID".
        new ConfigValue<TicketIdDefList>( HDConfigKeys.TICKET_ID_DEF_LIST )
        {
            @Override
            protected void setValue( String strValue ) throws IllegalArgumentException
            {
                super.setValue( strValue );
                ArrayList<String> keys = new ArrayList<>();
                TicketIdDefList defList = get();
                for( int i = 0; i < defList.size(); i++ )
                {
                    String normalisedValue = Tickets.normaliseTicketIdString( defList.get( i ) );
                    keys.add( i, normalisedValue );
                }
                if( keys.size() == 0 )
                {
                    keys.add( "TicketID" );
                }
                idsString = keys.toArray( new String[ keys.size() ] );
            }

        };
    }

    /**
     * Testet, ob im String {@code testString} eine der Ticket-Id durch den Präfix identifiziert
     * werden kann. Wenn das der Fall ist, wird die Id der zugehörigen Ticketnummer zurück gegeben.
     * 
     * @param testString zu untersuchender String 
     * @return ID (= Ticketnummer) des gefundenen Tickets oder -1 wenn keines gefunden wurde
     */
    public static int testForIDs( String testString )
    {
        if( testString == null )
        {
            return -1;
        }
        return testForIDs( testString, idsString );
    }

    /**
     * Testet mit Hilfe der gegebenen {@code identifierStrings}, ob im String {@code testString} eine 
     * der Ticket-Id durch den Präfix identifiziert werden kann.
     * Wenn das der Fall ist, wird die Id der zugehörigen Ticketnummer zurück gegeben.
     * 
     * @param testString zu untersuchender String 
     * @param identifierStrings Stellt der Vorgabestring für den Ticketidentifier dar.
     * @return ID (= Ticketnummer) des gefundenen Tickets oder -1 wenn keines gefunden wurde
     */
    protected static int testForIDs( String testString, String[] identifierStrings )
    {
        List<Pattern> patternList = Arrays.stream( identifierStrings ).map( ( s ) -> {
            Pattern pattern = stringToPattern.get( s );
            if( pattern == null )
            {
                String normalizedIdString = Pattern.quote( Tickets.normaliseTicketIdString( s ) );
                // Pattern.quote makes the identifier literal. Group 3 is the digits and group 4
                // the checksum, which starts with an uppercase letter. Hyphens may come before and
                // after the digits. The greedy leading ".*" makes the last occurrence in the text
                // the one that matches.
                pattern = Pattern.compile( ".*(" + normalizedIdString + "-*((\\d+)-*([A-Z]+[A-Za-z0-9]*))).*" );
                
                stringToPattern.put( s, pattern );
            }
            return pattern;
        } ).collect( Collectors.toList() );

        // The text is normalised the same way as the identifiers, so both sides compare in one
        // form.
        testString = Tickets.normaliseTicketIdString( testString );
        for( Pattern p : patternList )
        {
            int result = extractTicketID( testString, p );
            // Only -1 moves on to the next identifier. A failed checksum returns 0 and stops the
            // search.
            if( result != -1 )
            {
                return result;
            }
        }

        return -1;
    }

    private static int extractTicketID( String testString, Pattern p )
    {
        Matcher matcher = p.matcher( testString );
        if( matcher.find() )
        {
            try
            {
                String ticketId = matcher.group( 3 );
                String checksum = matcher.group( 4 );
                return checkAndReturnTicketID( ticketId, checksum );
            }
            catch( Exception e )
            {
                HDLogger.error( e );
            }
        }
        return -1;
    }

    private static Integer checkAndReturnTicketID( String ticketID, String checksum )
    {
        try
        {
            // A digit string too long for int falls into the NumberFormatException handler and
            // yields 0.
            Integer ticketIDInt = Integer.valueOf( ticketID );

            if( checksum.length() < ticketID.length() )
            {
                // Ticket-ID kann nicht stimmen
                return INVALID_KEY;
            }
            
            // The first checksum char is the first digit plus 0x1a: '1' (0x31) needs 'K' (0x4B).
            char c = checksum.charAt( 0 );
            if( c - 0x1a != ticketID.charAt( 0 ) )
            {
                // Ticket-ID kann nicht stimmen
                return INVALID_KEY;
            }
            // Each further char is the previous digit minus this digit plus 0x4a, so "12" needs
            // "KI", since '1' - '2' + 0x4a is 0x49 'I'.
            for( int i = 1; i < ticketID.length(); i++ )
            {
                if( ticketID.charAt( i - 1 ) - ticketID.charAt( i ) + 0x4a != checksum.charAt( i ) )
                {
                    // Ticket-ID kann nicht stimmen
                    return INVALID_KEY;
                }
            }
            
            // The text after the checksum must start with the configured server UID, and anything
            // after the UID is allowed. A shorter rest is accepted only when it is empty. A wrong
            // UID returns -1, so the next identifier is still tried.
            String serverUIDPlusSuffix = checksum.substring( ticketID.length() );
            String expectedID = ConfigurationManager.getInstance().getCurrent().get( HDConfigKeys.TICKET_ID_SERVER_UID );
            if( serverUIDPlusSuffix.length() >= expectedID.length() )
            {
                String serverUID = serverUIDPlusSuffix.substring( 0, expectedID.length() );
                boolean isEqual = expectedID.equals( serverUID );
                return isEqual ? ticketIDInt : -1;
            }
            boolean isNoServerUID = serverUIDPlusSuffix.length() == 0;
            return isNoServerUID ? ticketIDInt : -1;
        }
        catch( NumberFormatException e )
        {
            return INVALID_KEY;
        }
    }

}
