package srv.mail;

import com.inet.helpdesk.core.HDLogger;

/**
 * An id is a run of digits followed by a letter part derived from those digits.
 */
public class TicketIdIdentifier
{
    /**
     * 0 reports a found but invalid id. -1 reports none and doubles as indexOf's not-found value.
     */
    private static final int INVALID_KEY = 0;

    private static final int NO_KEY_FOUND = -1;

    private static final int POSITION_UNSET = -1;

    private static final int MIN_ID_LENGTH = 2;


    /**
     * Searches the test string for an id following one of the given identifier strings.
     *
     * @param testString the string to search
     * @param identifierStrings the identifiers that may precede an id
     * @return the id if the string contains a valid id, 0 for an invalid id, -1 if no id was found
     */
    protected static int testForIDs( String testString, String[] identifierStrings )
    {
        // remove strange Chars
        testString = getSimpleTestString( testString );

        // Identifiers are tried in order, and the first result other than -1 wins, so an invalid
        // id also ends the search.
        for( int i = 0; i < identifierStrings.length; i++ )
        {
            int result = testID( testString, identifierStrings[i] );
            if( result != NO_KEY_FOUND )
            {
                return result;
            }
        }
        return NO_KEY_FOUND;
    }

    /**
     * Example: id 12 is written "12KI". '1' + 26 gives 'K', and '1' - '2' + 74 gives 'I'. Digit
     * differences of -9 to 9 give 'A' to 'S', so only those letters end the digit run.
     */
    private static int testID( String testString, String identifierString )
    {
        try
        {
            int ersteZahl = POSITION_UNSET, letzteZahl = POSITION_UNSET, ersterBuchstabe = POSITION_UNSET, wo = POSITION_UNSET;
            int fromPosition = 0;
            while( fromPosition != NO_KEY_FOUND )
            {
                // An occurrence not followed directly by a digit 1 to 9 is skipped, and the search
                // goes on after it.
                wo = testString.indexOf( identifierString, fromPosition );
                if( wo == NO_KEY_FOUND )
                {
                    return NO_KEY_FOUND;
                }

                wo += identifierString.length();

                // string must contain at least 2 Chars
                if( wo + MIN_ID_LENGTH > testString.length() )
                {
                    return NO_KEY_FOUND;
                }

                fromPosition = wo;
                if( testString.charAt( wo ) <= '9' && testString.charAt( wo ) >= '1' )
                {
                    fromPosition = NO_KEY_FOUND;
                }
            }

            // ersteZahl always ends up 0 here, because the first character was already checked to
            // be 1 to 9.
            char[] ticketID = new char[testString.substring( wo ).length()];
            testString.getChars( wo, testString.length(), ticketID, 0 );
            for( int i = 0; i < ticketID.length; i++ )
            {
                // no real id should start with a '0'
                if( ersteZahl == POSITION_UNSET && ( ticketID[i] > '9' || ticketID[i] < '1' ) )
                {
                    return NO_KEY_FOUND;
                }
                else if( ersteZahl == POSITION_UNSET && ticketID[i] <= '9' && ticketID[i] >= '1' )
                {
                    ersteZahl = letzteZahl = i;
                }
                else if( ticketID[i] <= '9' && ticketID[i] >= '0' && ersterBuchstabe == POSITION_UNSET )
                {
                    letzteZahl = i;
                }
                else if( ersteZahl > POSITION_UNSET && ersterBuchstabe == POSITION_UNSET && ticketID[i] >= 'A' && ticketID[i] <= 'S' )
                {
                    ersterBuchstabe = i;
                    break; // Ende der Berechnungen
                }
                else
                {
                    // the digits are not directly followed by a letter part
                    break;
                }
            }

            // Digits without a following letter part count as no id.
            if( ersterBuchstabe > 0 )
            {
                // the digits are followed by a letter part that encodes them: the first letter is the first
                // digit plus 26, each following letter is derived from the difference of neighbouring digits
                if( ersterBuchstabe * 2 - ersteZahl > ticketID.length )
                {
                    // wrong ticket
                    return INVALID_KEY;
                }
                if( ( ticketID[ersteZahl] + 26 ) == ticketID[ersterBuchstabe] )
                {
                    for( int i = ersteZahl + 1; i <= letzteZahl; i++ )
                    {
                        //next part of ID
                        if( ticketID[i - 1] - ticketID[i] + 74 != ticketID[ersterBuchstabe + i - ersteZahl] )
                        {
                            // If the letter part breaks off where "=?" starts, the digits before
                            // it are still accepted.
                            if( ticketID[ersterBuchstabe + i - ersteZahl] == '=' && ticketID[ersterBuchstabe + i - ersteZahl + 1] == '?' )
                            {
                                return new Integer( new String( ticketID, ersteZahl, ersterBuchstabe - ersteZahl ) ).intValue();
                            }
                            return INVALID_KEY;
                        }
                    }
                    return new Integer( new String( ticketID, ersteZahl, ersterBuchstabe - ersteZahl ).trim() ).intValue();
                }
                return INVALID_KEY;
            }
            return NO_KEY_FOUND;
        }
        catch( Exception ex )
        {
            // wrong ticket
            HDLogger.error( ex );
            // Numbers beyond the int range and letter parts that end too early throw; both cases
            // report an invalid id.
            return INVALID_KEY;
        }
    }

    /**
     * Removes non-breaking spaces, underscores and every character up to space, so "ID 12" and
     * "ID_12" both match the identifier "ID".
     */
    private static String getSimpleTestString( String testString )
    {
        StringBuffer result = new StringBuffer();
        // remove strange Chars
        for( int x = 0; x < testString.length(); x++ )
        {
            if( testString.charAt( x ) != '\u00A0' && testString.charAt( x ) != '_' && testString.charAt( x ) > ' ' )
            {
                result.append( testString.charAt( x ) );
            }
        }
        return result.toString();
    }

    /**
     * normalise a given string by replacing all spaces, control characters, non breaking spaces and underscores
     * by minus
     *
     * @param input the string to normalise
     * @return new string with all these characters replaced
     */
    public static String normalise( String input )
    {
        // Unlike getSimpleTestString this keeps the length: "a b_c" becomes "a-b-c".
        StringBuffer result = new StringBuffer();
        // replace strange Chars
        for( int x = 0; x < input.length(); x++ )
        {
            if( input.charAt( x ) != '\u00A0' && input.charAt( x ) != '_' && input.charAt( x ) > ' ' )
            {
                result.append( input.charAt( x ) );
            }
            else
            {
                result.append( '-' );
            }
        }
        return result.toString();
    }
}
