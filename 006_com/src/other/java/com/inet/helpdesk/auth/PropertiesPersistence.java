package com.inet.helpdesk.auth;

import inet.HelpDeskClient;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.security.SecureRandom;
import java.util.Properties;
import java.util.Random;

/**
 * Verwaltung der Login Properties mit verschluesselt abgelegten Zugangsdaten.
 */
public class PropertiesPersistence
{
  private static final String[] HEX_VALUE = {"0","1","2","3","4","5","6","7","8","9","A","B","C","D","E","F"};
  static final int KEY_LENGTH = 16;

  /**
   * Get the loged in username and passwd
   * 
   * @return array of String
   */
  static String[] getAccount( URL url )
  {
    Properties props = load();
    String[] account=new String[2];
    account[0]=decrypt( props.getProperty( url + ".auth1" ) );
    account[1]=decrypt( props.getProperty( url + ".auth2" ) );
    return account;
  }

  static void setAccount( URL url,String user,String password )
  {
    Properties props = load();
    props.setProperty( url + ".auth1", encrypt( user ) );
    props.setProperty( url + ".auth2", encrypt( password ) );
    store( props );
  }

  /**
   * @return location of properties file
   */
  static File getFile()
  {
    try
    {
      String appData = System.getenv( "APPDATA" );
      if( appData != null )
      {
        File file = new File( appData );
        if( file.exists() )
        {
          return new File( file, "HelpDesk/properties" );
        }
      }
    }
    catch( SecurityException e )
    {
    }
    // unix like systems and new systems with java policy
    return new File( System.getProperty( "user.home" ) + System.getProperty( "file.separator" ) + ".helpdesk/properties" );
  }
  
  /**
   * @return read values or emty properties (never return null)
   */
  static Properties load()
  {
    Properties props = new Properties();
    FileInputStream fis;
    try
    {
      fis = new FileInputStream( getFile() );
      try
      {
        props.load( fis );
      }
      finally
      {
        fis.close();
      }
    }
    catch( IOException e )
    {
      HelpDeskClient.debugOut( null, e.toString(), false );
    }
    return props;
  }
  
  static void store( Properties props )
  {
    FileOutputStream fis;
    try
    {
      File file = getFile();
      file.getParentFile().mkdirs();
      fis = new FileOutputStream( file );
      try
      {
        props.store( fis, null );
      }
      finally
      {
        fis.close();
      }
    }
    catch( IOException e )
    {
      e.printStackTrace();
    }
  }

  /**
   * Verschlüsselt einen String Stream
   * @param value String
   * @return String
   */
  static String encrypt( String value )
  {
    if(value==null)
      return "";
    byte[] key = new byte[KEY_LENGTH];
    Random r=new SecureRandom();
    r.nextBytes( key );
    
    byte[] valueBytes = getBytesUTF8( value );
    
    byte[] enc = new byte[ ((valueBytes.length+2 + (KEY_LENGTH-1)) & 0x7ffffff0)];
    // init with random bytes to hide the padding
    r.nextBytes( enc );

    for( int i = 0; i < 2; i++ )
    {
      enc[ i ] = (byte)(valueBytes.length >> (i * 8));
    }
    System.arraycopy( valueBytes, 0, enc, 2, valueBytes.length );
    byte last = 0;
    for( int i = 0; i < enc.length; i++ )
    {
      byte tmp = enc[ i ];
      enc[i] = (byte) ( enc[i] ^ last ^ key[i % (KEY_LENGTH-1)]  );
      last = tmp;
    }
    return hex( key ) + hex( enc );
  }
  
  /**
   * Entschlüsselt ein String Stream
   * @param value String
   * @return String
   */
  static String decrypt( String value )
  {
    if(value==null || value.length()==0)
      return "";
    byte[] key = unhex( value.substring(0,KEY_LENGTH*2) );
    byte[] enc = unhex( value.substring( KEY_LENGTH*2 ) );
    byte last = 0;
    for( int i = 0; i < enc.length; i++ )
    {
      last = (byte) ( ( enc[i] ^ last ^ key[i % (KEY_LENGTH-1)] ) );
      enc[i] = last;
    }
    int length = (enc[0] & 0xff) + ((enc[1] & 0xff) << 8);
    try
    {
      return new String( enc, 2, length, "UTF8" );
    }
    catch( UnsupportedEncodingException e )
    {
      return new String( enc, 2, length );
    }
  }

  /**
   * create a hex string of the bytes
   * 
   * @param value byte[]
   * @return String the hex string
   */
  private static String hex( byte[] value )
  {
    StringBuffer result = new StringBuffer( value.length * 2 );
    for( int i = 0; i < value.length; i++ )
    {
      result.append( HEX_VALUE[value[i] >> 4 & 15] );
      result.append( HEX_VALUE[value[i] & 15] );
    }
    return result.toString();
  }
  
  /**
   * read a byte array from a hex string
   * 
   * @param s String containing the hex values
   * @return bytes in the hex string
   */
  private static byte[] unhex( String s )
  {
    byte[] value = new byte[ s.length() / 2 ];
    for( int i = 0; i < value.length; i++ )
    {
      value[ i ] = (byte)Integer.parseInt( s.substring( i * 2, i * 2 + 2 ), 16 );
    }
    return value;
  }

  /**
   * get the string as UTF8 byte array, or if not supported get use default
   * 
   * @param string the string to convert
   * @return byte array containing the byte representation of the string as
   *             UTF8
   */
  static byte[] getBytesUTF8( String string )
  {
    if( string == null )
    {
      return null;
    }
    try
    {
      return string.getBytes( "UTF8" );
    }
    catch( UnsupportedEncodingException e )
    {
      return string.getBytes();
    }
  }
}
