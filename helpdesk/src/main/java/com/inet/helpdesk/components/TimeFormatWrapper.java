/*
 * Formats a number of decimal hours as "hours Stunden minutes min", using the translated labels.
 * parseObject reads that form back into a BigDecimal, and also accepts an empty string or a plain
 * decimal.
 */
package com.inet.helpdesk.components;

import inet.HelpDeskClient;

import java.math.BigDecimal;
import java.text.FieldPosition;
import java.text.Format;
import java.text.ParsePosition;

/**
 *
 *         <p>
 * Formatiert fuer den Dialog die Zeitangabe
 *         </p>
 *
 */
@SuppressWarnings("serial")
public class TimeFormatWrapper extends Format {

    private static final long serialVersionUID = 1L;

    /**
     * parseObject searches for these translated labels, so text is read back only under the same
     * translations it was formatted with.
     */
    String stdString = HelpDeskClient.getTranslation( "Stunden" ), minString = HelpDeskClient.getTranslation( "min" );

    /**
     * Formatiert eine Stundenzahl mit Dezimalanteil als Stunden und Minuten
     */
    @SuppressWarnings("boxing")
    @Override
    public StringBuffer format ( Object obj, StringBuffer toAppendTo, FieldPosition pos ) {
        // A value that is not a Number formats as zero hours and zero minutes.
        String stunden = "0", minuten = "0";
        if ( obj instanceof Number ) {
            // Splits the decimal string: 1.75 gives "1" and "75", then 75*6/10 = 45, so "1 Stunden
            // 45 min"; 1.5 pads "5" to "50", which gives 30; 2.0 keeps "0".
            final String doubleString = String.valueOf( ( (Number) obj ).doubleValue() );
            final int index = doubleString.indexOf( '.' );
            stunden = doubleString.substring( 0, index );
            minuten = doubleString.substring( index + 1 );

            if ( !"0".equals( minuten ) ) {
                // die Nachkommastellen sind Hundertstel Stunden
                if ( minuten.length() == 1 ) {
                    minuten = minuten + "0";
                } else if ( minuten.length() > 2 ) {
                    minuten = minuten.substring( 0, 2 );
                }
                // Digits past the second are cut off before converting, so 1.333 uses 33 and gives
                // 19 minutes.
                minuten = String.valueOf( ( Integer.parseInt( minuten ) * 6 ) / 10 );
            }
        }

        toAppendTo.append( stunden ).append( ' ' ).append( stdString ).append( ' ' ).append(
                                                                                             minuten ).append(
                                                                                                               ' ' ).append(
                                                                                                                             minString );
        return toAppendTo;
    }

    @Override
    public Object parseObject ( String source, ParsePosition pos ) {
        BigDecimal bgDez = null;
        // Both labels must be present. Hours are read before the hour label and minutes between
        // the two labels.
        int stdIndex = source.indexOf( stdString );
        int minIndex = source.indexOf( minString );
        if ( stdIndex > -1 && minIndex > -1 ) {
            String stunden = source.substring( 0, stdIndex ).trim(), minuten = source.substring(
                                                                                                 stdIndex + stdString.length(),
                                                                                                 minIndex ).trim();
            try {
                int min = Integer.parseInt( minuten );
                int std = Integer.parseInt( stunden );
                if ( min < 0 ) {
                    min = 0;
                }
                if ( std < 0 ) {
                    std = 0;
                }
                // Negative parts become 0, and minutes are taken mod 60 and turned back into
                // hundredths: 45 gives 75, so "1.75"; 5 gives 8, so "1.08". Parse errors are
                // logged and the result stays null.
                min = ( ( min % 60 ) * 10 ) / 6;
                final String timeStr = String.valueOf( std ) + '.' + ( min < 10 ? "0" : "" ) + min;
                bgDez = new BigDecimal( timeStr.toCharArray() );

            } catch ( Exception e ) {
                HelpDeskClient.stacktraceOut( e, null, null );
            }
        } else if ( source.length() == 0 ) {
            // Empty input means zero; any other text without both labels must be a plain decimal.
            bgDez = new BigDecimal( 0 );
        } else {
            try {
                bgDez = new BigDecimal( source.toCharArray() );
            } catch ( Exception e ) {
                HelpDeskClient.stacktraceOut( e, null, null );
            }
        }
        if ( bgDez != null ) {
            // The index advances only on success; a null result leaves it unchanged, which
            // Format.parseObject(String) reports as a ParseException.
            pos.setIndex( source.length() );
        }
        return bgDez;
    }

}
