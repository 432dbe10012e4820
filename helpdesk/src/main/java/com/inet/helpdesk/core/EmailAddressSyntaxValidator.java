package com.inet.helpdesk.core;

import java.util.regex.Pattern;

/**
 * This Class helps to test String blocks to be valid email Addresses.
 */
public class EmailAddressSyntaxValidator
{

  /**
   * Check a string if it matches email Syntax rules
   * 
   * @return true if aString is in general shape of an email address
   */
  public static boolean testEmailAddressString( String in )
  {
    if( in == null || in.length() <= 0 )
    {
      return false;
    }
    // The address needs a local part from letters, digits and ._%+'-, an '@', a domain, and a
    // final label of at least two letters.
    return Pattern.matches( "^[a-zA-Z0-9._%+'\\-]+@[0-9A-Za-z.-]+\\.[a-zA-Z]{2,}$", in );
  }

  /**
   * Check a string if it is or contains a String that matches emailaddress Syntax rules
   * 
   * @return a new String containing a valid email Address String out of given string or null when no valid string can
   *         be found
   */
  public static String getValidAddressString( String in )
  {
    if( in == null || in.length() <= 0 )
    {
      return null;
    }
    int semikolonPos = in.indexOf( ';' );
    if( semikolonPos >= 6 )
    {
      in = in.substring( 0, semikolonPos );
    }
    if( testEmailAddressString( in ) )
    {
      return in;
    }
    else
    {
      return null;
    }
  }

  /**
   * Find all valid Email address in a String
   * 
   * @param in a semicolon separated String containing any number of Email addresses in trimmed format
   * @return a new String Containing all valid Addresses from input String
   */
  public static String getValidAddresses( String in )
  {
    // Null input is returned as null, and blank input as an empty string.
    if( in == null )
    {
      return in;
    }
    in = in.trim();
    if( in.length() <= 0 )
    {
      return in;
    }
    in = in.replace( ',', ';' );
    String[] addresses = in.split( ";" );
    StringBuilder buf = new StringBuilder();
    for( String address : addresses )
    {
      if( testEmailAddressString( address.trim() ) )
      {
        if( buf.length() > 0 )
        {
          buf.append( ';' );
        }
        buf.append( address );
      }
    }
    return buf.toString();
  }
}
