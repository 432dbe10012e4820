package com.inet.helpdesk.plugins.addtocc.client.i18n;

import com.inet.helpdesk.plugin.annotations.Inject;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Implementierung der Ressource mit dem MessageCatalog.
 */
public class Msg
{

    /**
     * Das geladene Ressourcenbundle; null, falls es nicht gefunden wurde.
     */
    private ResourceBundle bundle;

    /**
     * Lädt das Bundle des Paketpfades
     * 
     * @param locale Sprache.
     */
    @Inject
    public Msg( Locale locale )
    {
        // A missing bundle is only logged and the field stays null. getMsg(String) then returns
        // the "$" marker and hasMsg returns false, because both catch Throwable.
        try
        {
            // Für die Übersetzung wird das Paket verwendet, in dem diese Java-Datei liegt
            bundle = ResourceBundle.getBundle( "com.inet.helpdesk.plugins.addtocc.client.i18n.LanguageResources",
                                               locale );
        }
        catch( MissingResourceException e )
        {
            e.printStackTrace( System.err );
        }
    }

    /**
     * Liefert eine Übersetzung zu der übergebenen id
     * 
     * @param msgID String, der geholt werden soll.
     * 
     * @return übersetzter String.
     */
    public String getMsg( String msgID )
    {
        String msg;
        try
        {
            // A missing key and a missing bundle both end up here, so "addtocc.addtocc" would give
            // "$addtocc.addtocc$".
            msg = bundle.getString( msgID );
        }
        catch( Throwable e )
        {
            // "$"-Zeichen signalisiert einen anzufordernden, aber nicht gefundenen Text
            msg = "$" + msgID + "$";
        }
        return msg;
    }

    /**
     * Prüft, ob das Ressourcenattribut gefunden werden kann.
     * 
     * @param msgID ID des erforderlichen Attributs
     * @return hasMsg true wenn der String in der Ressourcendatei vorhanden ist, ansonsten false
     */
    public boolean hasMsg( String msgID )
    {
        try
        {
            // A missing bundle or key yields false, the same cases that make getMsg(String) return
            // the marker.
            bundle.getString( msgID );
        }
        catch( Throwable e )
        {
            return false;
        }
        return true;
    }

    /**
     * MessageMuster wird Übersetzt und Parameter werden eingesetzt.
     * 
     * @param msgID String (Muster für MessageFormat, zum Beispiel "XYZ {0} hat {1}").
     * @param msgParameter für Muster.
     * 
     * @return übersetzter String mit eingesetzen Paramtern.
     */
    public String getMsg( String msgID, Object... msgParameter )
    {
        // The lookup uses the one-argument getMsg, so a missing key or bundle yields the same
        // marker instead of an exception.
        String msg = getMsg( msgID );
        try
        {
            msg = MessageFormat.format( msg, msgParameter );
        }
        catch( Throwable t )
        {
            // A formatting failure yields "$", the exception text, "_", the id and the parameters
            // in brackets followed by "$", for example ending in "_x(1,2)$".
            StringBuilder msgBuf = new StringBuilder();
            // "$"-Zeichen signalisiert einen fehlerhaft formatierten Text
            msgBuf.append( '$' ).append( t.toString() ).append( '_' );
            msgBuf.append( msgID ).append( '(' );
            for( int i = 0; i < msgParameter.length; i++ )
            {
                if( i > 0 )
                {
                    msgBuf.append( ',' );
                }
                msgBuf.append( msgParameter[i] );
            }
            msgBuf.append( ')' ).append( '$' );
            msg = msgBuf.toString();
        }
        return msg;
    }
}
