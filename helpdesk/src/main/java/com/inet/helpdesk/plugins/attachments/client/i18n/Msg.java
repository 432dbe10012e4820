package com.inet.helpdesk.plugins.attachments.client.i18n;

import com.inet.helpdesk.plugin.annotations.Inject;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.ResourceBundle;

/**
 * Container for translated resources
 *
 */
public class Msg
{
    /**
     * Resolved once in the constructor for the given locale. All lookups use this bundle.
     */
    private ResourceBundle bundle;

    private Locale locale;

    /**
     *
     * Konstruktor
     * 
     * @param locale des verwendeten Servers
     */
    @Inject  
    public Msg( Locale locale )
    {
        // Looked up once per instance, so messages always follow the locale passed in here.
        bundle = ResourceBundle.getBundle( "com.inet.helpdesk.plugins.attachments.client.i18n.LanguageResources", locale );
        this.locale = locale;
    }

    public Locale getLocale()
    {
        return locale;
    }
    
    /**
     * Liefert ein Element aus dem Ressourcen Bundle
     * 
     * @param msgID des Elements
     * @return der Wert aus dem Ressourcen Bundle
     */
    public String getMsg( String msgID )
    {
        try
        {
            return bundle.getString( msgID );
        }
        catch( Throwable e )
        {
            // Any lookup failure, including an unknown key, returns the key wrapped in dollar
            // signs, e.g. "$Upload.Error.Title$", so untranslated keys stay visible on screen.
            return "$" + msgID + "$";
        }
    }

    /**
     * Liefert ein Element aus dem Ressourcen Bundle und fuellt es dann mit den
     * uebergegeben Parametern auf.
     * 
     * @param msgID des Elements
     * @param msgParameter zum auffuellen
     * @return der Wert aus dem Ressourcen Bundle
     */
    public String getMsg( String msgID, Object... msgParameter )
    {
        String msg;
        if( bundle != null )
            msg = bundle.getString( msgID );
        else
        {
            // Without a bundle, builds a pattern from the key and one placeholder per parameter,
            // e.g. "id({0},{1})", so the result reads "$id(a,b)$".
            final StringBuilder msgBuf = new StringBuilder();
            msgBuf.append( msgID );
            msgBuf.append( '(' );
            for( int i = 0; i < msgParameter.length; i++ )
            {
                if( i > 0 )
                    msgBuf.append( ',' );
                msgBuf.append( '{' );
                msgBuf.append( i );
                msgBuf.append( '}' );
            }
            msgBuf.append( ')' );
            msg = "$" + msgBuf.toString() + "$";
        }

        try
        {
            msg = MessageFormat.format( msg, msgParameter );
        }
        catch( Throwable t )
        {
            // When MessageFormat rejects the pattern, the result is the exception text, key and
            // raw parameters wrapped in dollar signs, e.g. "$<exception>_id(a,b)$".
            final StringBuilder msgBuf = new StringBuilder();
            msgBuf.append( '$' ).append( t.toString() ).append( '_' ).append( msgID ).append( '(' );
            for( int i = 0; i < msgParameter.length; i++ )
            {
                if( i > 0 )
                    msgBuf.append( ',' );
                msgBuf.append( msgParameter[i] );
            }
            msgBuf.append( ')' ).append( '$' );
            msg = msgBuf.toString();
        }

        return msg;
    }
}
