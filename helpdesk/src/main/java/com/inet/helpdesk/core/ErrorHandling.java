package com.inet.helpdesk.core;

import com.inet.helpdesk.rpc.ServerMessageException;

/**
 * This Class modifies a Throwable to be more displayable in tight dialogues
 */
public class ErrorHandling
{

  public final static int    MAX_MESSAGE_DISPLAY_CHAR_COUNT = 250;

  public final static int    CHAR_IN_LINE_COUNT             = 120;

  public static final String STANDARD_ERROR_WRAPPER         = " java.io.IOException: ";

  /**
   * Create a Message from a Throwable thought to be nice to be displayed in a dialog
   */
  public static String getMessageFromError( Throwable error )
  {
    String errorText = error.getMessage();

    // A null message returns fixed text, so every later step can assume a non-null string.
    if( errorText == null )
    {
      return "no message value";
    }

    if( error instanceof ServerMessageException )
    {
      // Everything up to and including the wrapper text is dropped, leaving only the inner
      // message.
      int pos = errorText.indexOf( STANDARD_ERROR_WRAPPER );
      if( pos > -1 )
      {
        errorText = errorText.substring( pos + STANDARD_ERROR_WRAPPER.length() );
      }
    }

    if( errorText.startsWith( "java.net.ConnectException: " ) )
    {
      // 27 is the length of "java.net.ConnectException: ". The prefixes are checked in this order,
      // so several can be stripped in turn.
      errorText = errorText.substring( 27 ); // cut off Wrapping Exception class name
    }
    if( errorText.startsWith( "java.sql." ) )
    {
      errorText = errorText.substring( 9 ); // cut off Wrapping Exception class name
    }
    if( errorText.startsWith( "java.lang." ) )
    {
      errorText = errorText.substring( 10 ); // cut off Wrapping Exception class name
    }
    if( errorText.startsWith( "java.io." ) )
    {
      errorText = errorText.substring( 8 ); // cut off Wrapping Exception class name
    }
    if( errorText.length() > MAX_MESSAGE_DISPLAY_CHAR_COUNT )
    {
      // cut off long messages
      for( int i = MAX_MESSAGE_DISPLAY_CHAR_COUNT; i > 0; i-- )
      {
        if( errorText.charAt( i ) == ' ' || errorText.charAt( i ) == '\n' )
        {
          errorText = errorText.substring( 0, i ) + " ...";
          break;
        }
      }
    }

    if( errorText.length() > CHAR_IN_LINE_COUNT ) // set a line break in long messages
    {
      // Only one break is set, at the first space or dot from index 120 on. A space is replaced by
      // the newline, while a dot stays after the inserted newline.
      for( int i = CHAR_IN_LINE_COUNT; i < errorText.length(); i++ )
      {
        if( errorText.charAt( i ) == ' ' ) // set a line break at a blank space
        {
          errorText = errorText.substring( 0, i ) + '\n' + errorText.substring( i + 1 );
          break;
        }
        else if( errorText.charAt( i ) == '.' ) // set a line break at a point
        {
          errorText = errorText.substring( 0, i ) + '\n' + errorText.substring( i );
          break;
        }
      }
    }
    return errorText;
  }
}
