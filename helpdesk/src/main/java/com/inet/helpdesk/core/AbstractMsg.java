package com.inet.helpdesk.core;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Helper class for all kind of strings directly rendered to the user.
 */
public abstract class AbstractMsg
{
  private ResourceBundle bundle;

  /**
   * Create a new Msg class.
   *
   * @param locale the locale which define the language
   */
  public AbstractMsg( Locale locale )
  {
    try
    {
      // The context class loader is tried first, so bundles visible only to that loader are found.
      // If the bundle is missing there, the lookup is repeated with the default loader.
      this.bundle = ResourceBundle.getBundle( getBundleBaseName(), locale, Thread.currentThread().getContextClassLoader() );
    }
    catch( MissingResourceException mre )
    {
      this.bundle = ResourceBundle.getBundle( getBundleBaseName(), locale );
    }
  }

  /**
   * Get the base of the resource to load. It normally is a package local class
   *
   * @return the base
   */
  protected String getBundleBaseName()
  {
    String className = getClass().getName();
    // The bundle sits in the subclass's own package. For example, com.x.Msg gives
    // com.x.LanguageResources. The subclass needs a named package, because lastIndexOf returns -1
    // otherwise.
    return className.substring( 0, className.lastIndexOf( '.' ) ) + ".LanguageResources";
  }

  /**
   * Get a message for the given id
   * 
   * @param msgID the id of the message
   * @return the message or '$id$' if the id did not exists in the language resource file
   */
  public String getMsg( String msgID )
  {
    try
    {
      return bundle.getString( msgID );
    }
    catch( Throwable e ) // <- to catch possible exceptions from our resource files.
    {
      // Any failure, including a missing key, yields "$id$" instead of an exception.
      return "$" + msgID + "$";
    }
  }

  /**
   * Get a message for the given id with given parameters
   * 
   * @param msgID the id of the message
   * @param msgParameter the object that replace some parts of the message
   * @return the message with replaced parameters (by the means {@link MessageFormat} is supporting) or
   *         '$id_param1,param2,param3$' if the id did not exists or the parameters where not possible to insert
   */
  public String getMsg( String msgID, Object... msgParameter )
  {
    try
    {
      return MessageFormat.format( bundle.getString( msgID ), msgParameter );
    }
    catch( Throwable t ) // <- to catch possible exceptions from our resource files.
    {
      StringBuilder msgBuf = new StringBuilder();
      // The fallback has the form "$<exception>_id(p1,p2)$". The parameters are joined by commas,
      // with no spaces.
      msgBuf.append( '$' ).append( t.toString() ).append( '_' ).append( msgID ).append( '(' );
      for( int i = 0; i < msgParameter.length; i++ )
      {
        if( i > 0 )
        {
          msgBuf.append( ',' );
        }
        msgBuf.append( msgParameter[i] );
      }
      msgBuf.append( ')' ).append( '$' );
      return msgBuf.toString();
    }
  }

}
