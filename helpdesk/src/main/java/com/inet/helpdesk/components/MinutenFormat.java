package com.inet.helpdesk.components;

import java.text.FieldPosition;
import java.text.Format;
import java.text.ParsePosition;

/**
 * Format für die Anzeige und Eingabe von Minuten im Format hh:mm.
 * Der Text in der Anzeige wird allerdings immer mit der Einheit h versehen.
 * Eine Eingabe ohne Doppelpunkt wird als Minutenzahl interpretiert.
 */
public class MinutenFormat extends Format
{
    /**
     * serialVersionUID - für Serialisierung
     */
    private static final long serialVersionUID = 1L;
    /**
     * Einheit Stunden
     */
    public static final String EINHEIT = " h";
    
    /**
     * Interpretiert den Wert als Minuten und gibt sie getrennt mit Doppelpunkt und Einheit
     * ausgeschrieben im StringBuffer über den StringBuffer zurück. 5 Minuten waeren also
     * z.B. "00:05 h"
     * @param obj Number Instanz
     * @param toAppendTo StringBuffer, an den das Ergebnis angehängt wird
     * @param pos FieldPosition Cursor Position, an der die Änderung auftrat
     * @return StringBuffer StringBuffer mit Ergebnis
     */
    public StringBuffer format( Object obj, StringBuffer toAppendTo, FieldPosition pos )
    {
        // Anything that is not a Number, or is zero or negative, appends nothing. So 0 minutes
        // formats as empty text, not "00:00 h".
        if( obj instanceof Number && ((Number)(obj)).intValue() > 0 )
        {
            // Example: 125 gives stunden 2 and minuten 5, which formats as "02:05 h". Hours are
            // not capped, so 6000 gives "100:00 h".
            int stunden=((Number) obj).intValue()/60;
            int minuten=((Number) obj).intValue()%60;
            if (stunden < 10)
            {
                toAppendTo.append( '0' );
            }
            toAppendTo.append( stunden ).append( ':' );
            if (minuten < 10)
            {
                toAppendTo.append( '0' );
            }
            toAppendTo.append( minuten ).append( EINHEIT );            
        }
        return toAppendTo;

    }

    /**
     * Liest eine Zahl aus dem String als Minutenzahl und erzeugt daraus
     * einen Integer, wobei in der Eingabe, falls Doppelpunkte in der Eingabe enthalten
     * sind, ein Format Stunde:Minute zu Grunde gelegt wird. Fehlt die Minutenangabe,
     * so werden nur die Stunden in Minuten umgerechnet.
     * @param source Eingabe String mit dem Minuten-Wert
     * @param pos ParsePosition Nach dem Aufruf steht in diesem Parameter, bis wohin
     * gelesen wurde
     * @return Object Interpreterter Wert, wenn es sich nicht um eine Minutenzahl gehandelt
     * hat, wird null zurückgegeben 
     */
    public Object parseObject( String source, ParsePosition pos )
    {
        Integer min=null;
        try
        {
            int ende=source.length();
            if( source.endsWith( EINHEIT ) )
            {
                // Removes the two characters of EINHEIT (" h"). The literal 2 has to match
                // EINHEIT's length.
                source = source.substring( 0, source.length()-2 );
            }
            int index = source.indexOf( ':' );
            if (index > -1)
            {
                int stunde=0;
                int minute=0;
                if( index > 0 )
                {
                    // Non-digit text makes parseInt throw, and the catch below turns that into
                    // null.
                    stunde = Integer.parseInt( source.substring( 0, index ) );
                }
                if( index < source.length() - 1 )
                {
                    minute = Integer.parseInt( source.substring( index + 1 ) );
                }
                // Negative hours are dropped rather than subtracted, so "-1:30" gives 30.
                if( stunde > 0 )
                {
                    stunde *= 60;
                }
                else
                {
                    stunde = 0;
                }
                if( minute < 0 )
                {
                    minute = 0;
                }
                // Minutes are not limited to below 60. Examples: "1:30" gives 90, ":45" gives 45,
                // "2:" gives 120, "1:75" gives 135.
                min = new Integer(stunde+minute);
            }
            else if( source.length() > 0 )
            {
                // Without a colon the text is a plain minute count. A negative value passes
                // through unchanged here, unlike the colon form.
                min = new Integer( source );
            }
            // With or without the unit, the index ends at the end of the original input.
            // For example, "02:05 h" (7 chars) gives 7 and "90" gives 2.
            pos.setIndex(ende);
        }
        catch (Exception e)
        {
         // war wohl irgendwie Schrott, min bleibt auf null
        }
        return min;
    }
}
