package com.inet.helpdesk.components;

import java.text.FieldPosition;
import java.text.Format;
import java.text.ParsePosition;

/**
 * Der Formatter Formatiert eine TicketID
 *
 * Bei null wird nichts angehaengt, fuer andere Werte als positive Zahlen wird
 * eine IllegalArgumentException geworfen. Diese Formatierung wird durch das
 * hinzufuegen der Ticket ID-String verkompliziert.
 *
 */
@SuppressWarnings("serial")
public class TicketIdFormatter extends Format{

    private static final long serialVersionUID = 1L;

    /**
     * Shared by all instances and set only through setTicketIdString.
     */
    private static String ticketIdString;

    /**
     * Bei null wird nichts angehaengt, fuer andere Werte als positive Zahlen
     * wird eine IllegalArgumentException geworfen.
     */
    @Override
    public StringBuffer format ( Object obj, StringBuffer toAppendTo, FieldPosition pos ) {
        // Only Numbers whose int value is positive are formatted and null appends nothing;
        // anything else, e.g. 0 or a String, throws.
        if ( obj instanceof Number && ( (Number) obj ).intValue() > 0 ) {
            toAppendTo.append( getTicketID( obj.toString() ) );
        } else if ( obj != null ) {
            throw new IllegalArgumentException( "Invalid object" );
        }
        return toAppendTo;
    }

    @Override
    public Object parseObject ( String source, ParsePosition pos ) {
        return source;
    }

    /**
     * Bildet aus der auftrages ID die entsprechende Auftrages nummer.
     *
     * @param aufId
     * @return String
     */
    public static String getTicketID ( String aufId ) {
        // The result is the prefix followed by twice as many characters as aufId: the characters
        // unchanged, then one derived character per position. For "12": '1'+26 gives 'K' and
        // '1'-'2'+74 gives 'I', so "12KI" follows the prefix.
        char[] values = aufId.toCharArray();
        char[] key = new char[values.length * 2];
        System.arraycopy( values, 0, key, 0, values.length );
        for ( int i = 0; i < values.length; i++ ) {
            if ( i == 0 ) {
                key[values.length] = (char) ( values[i] + 26 );
            } else {
                key[values.length + i] = (char) ( values[i - 1] - values[i] + 74 );
            }
        }
        return ticketIdString + new String( key );
    }

    /**
     * Legt den String fest, welcher der Auftrags-Id vorangestellt wird
     *
     * @param ticketIdString
     */
    public static void setTicketIdString ( String ticketIdString ) {
        TicketIdFormatter.ticketIdString = ticketIdString;
    }

    /**
     * Liefert den String, welcher der Auftrags-Id vorangestellt wird.
     *
     * @return String
     * @see #format(Object, StringBuffer, FieldPosition)
     */
    public static String getTicketIdString () {
        return ticketIdString;
    }
}
