package com.inet.helpdesk.util;

import com.inet.helpdesk.core.EmailAddressSyntaxValidator;
import com.inet.helpdesk.db.Changeable;
import com.inet.helpdesk.db.DbFieldValues;

import inet.HelpDeskClient;

import java.util.ArrayList;
import java.util.StringTokenizer;

import javax.swing.JButton;
import javax.swing.JOptionPane;

public class EmailAddressHandler {

    /**
     * Test the string adresse for valid mail addresses. To every valid mail address the method adds a new entry to the
     * list addresses. If this list is null, the method generates a new list.
     * 
     * @param addresses the list
     * @param adr the string
     * @return the generated list addresses
     */
    public static ArrayList<String> getAddresses( ArrayList<String> addresses, String adr )
    {

        // Input of 7 characters or fewer is ignored, and the list is returned as given, possibly
        // null.
        if( adr != null && adr.length() > 7 )
        {
            // Lowercasing before the uniqueness check makes duplicates case-insensitive, and
            // stored addresses are always lowercase.
            adr = adr.toLowerCase().trim();
            if( addresses == null )
            {
                addresses = new ArrayList<>();
            }

            if( adr.indexOf( ';' ) <= -1 && adr.indexOf( ',' ) <= -1 )
            {
                addIfValidAndUnique( adr, addresses );
            }
            else
            {
                StringTokenizer tok = new StringTokenizer( adr, ";," );
                while( tok.hasMoreTokens() )
                {
                    adr = tok.nextToken().trim();
                    addIfValidAndUnique( adr, addresses );
                }
            }
        }
        return addresses;
    }

    private static void addIfValidAndUnique( String adr, ArrayList<String> addresses )
    {
        // Invalid or already listed addresses are dropped without notice.
        if( EmailAddressSyntaxValidator.testEmailAddressString( adr ) && !addresses.contains( adr ) )
        {
            addresses.add( adr );
        }
    }

    /**
     * Remove all entries in low with the same entry in high. Compares case independent.
     * 
     * @param high The list with the first priority
     * @param low the list to search/remove
     */
    public static void removeDoubles( ArrayList<String> high, ArrayList<String> low )
    {
        if( high != null && low != null )
        {
            String l;
            // Walks backwards so that removing index i does not shift entries not yet visited.
            for( int i = low.size() - 1; i >= 0; i-- )
            {
                l = low.get( i );

                for( String h : high )
                {
                    if( h.equalsIgnoreCase( l ) )
                    {
                        low.remove( i );
                        break;
                    }
                }
            }
        }
    }

    public static void validateEmailAddresses( Changeable field, JButton okBtn )
    {
        DbFieldValues email = field.getField();
        String test = email.getStringValue().trim();

        String compare;

        // On success the field receives the normalized value. On failure it keeps the typed text
        // and a warning is shown.
        if( (compare = getNormalizedValue( test )) != null )
        {
            // make sure the changed value is set
            email.setCurrentValue( compare );
            // leave rest as is (Changeable interface)
        }
        else
        {
            // The OK button stays disabled while the modal warning is open and is enabled again
            // after it closes.
            okBtn.setEnabled( false );
            JOptionPane.showMessageDialog( email.getRightComponent(),
                    HelpDeskClient.getTranslation( "msgEmailSyntax" ) + "\n" + test,
                    HelpDeskClient.getTranslation( "msgEmailTit" ), JOptionPane.WARNING_MESSAGE );
            okBtn.setEnabled( true );
            field.getField().requestFocus();
        }
    }

    /**
     * If test passes the email address test return the normalized value (see
     * EmailAddressSyntaxValidator.getValidAddresses) else return null.
     * 
     * @param test
     * @return Normalized or null.
     * @see EmailAddressSyntaxValidator#getValidAddresses(String)
     */
    public static String getNormalizedValue( String test )
    {
        String compare = EmailAddressSyntaxValidator.getValidAddresses( test );

        // Returns null only when both the length and the address count changed; if either matches,
        // the normalized value is accepted. test must not be null.
        if( test.length() != compare.length() && getCountOfAddresses( test ) != getCountOfAddresses( compare ) )
        {
            return null;
        }
        return compare;
    }

    /**
     * Determine number of email addresses in the string. Input is seperated by semicolon and comma. Empty entries
     * are not counted.
     * 
     * @param in email address(es)
     * @return number of non-empty entries
     */
    public static int getCountOfAddresses( String in )
    {
        if( in != null && in.trim().length() > 0 )
        {
            in = in.replace( ',', ';' );
            String[] addresses = in.split( ";" );
            int counter = 0;
            for( String address : addresses )
            {
                if( address.trim().length() > 0 )
                {
                    counter++;
                }
            }
            return counter;
        }
        return 0;
    }
}
