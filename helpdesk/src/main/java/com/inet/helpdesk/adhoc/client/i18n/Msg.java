package com.inet.helpdesk.adhoc.client.i18n;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Message lookup with one ResourceBundle per locale, cached in a static map.
 */
public class Msg {

  /** Speicher für die gecachten ResourceBundle-Objekte: je eines für jede Sprache. */
  private static HashMap<Locale,ResourceBundle> bundleCache = new HashMap<Locale,ResourceBundle>();

  /**
   * Liefert das passende "RessourceBundle" aus dem Cache oder lädt es.
   * 
   * @param locale  Locale der gewünschten Ressourcen. 
   * @return Das ResourceBundle mit den Sprach-Ressourcen oder null, wenn es nicht gefunden wurde; sobald es geladen wurde, ist es im Cache.
   * @throws NullPointerException
   */
  private static ResourceBundle getResourceBundle(Locale locale){
    ResourceBundle result;
    // Lookup and loading share one lock, so a found bundle is stored for its locale only once.
    synchronized( bundleCache ){
      // Suche das Bundle im Cache, ...
      result = bundleCache.get( locale );
      if( result != null ){
        return result;
      }
      // ... oder lade das passende ResourceBundle:
      try{
        result = ResourceBundle.getBundle( "com.inet.helpdesk.adhoc.client.i18n.LanguageResources", locale );
        bundleCache.put(locale, result);     // gleich für den nächsten Vorgang speichern
        return result;
      }catch( MissingResourceException e ){
        // A missing bundle is not cached, so every later call for that locale tries to load it
        // again.
        return null;
      }
    }    
  }
  
  /**
   * @param locale  the locale of the message
   * @param msgID   ID for the message
   * @return the message in the user defined locale, or "$msgID$" if it could not be translated
   */
  public static String getMsg(Locale locale, String msgID) {
    String msg;
    try {
      // A null bundle fails here the same way as a missing key does. Both return "$msgID$", e.g.
      // "$title$".
      msg = getResourceBundle(locale).getString(msgID);
    } catch (Throwable t) {
      msg = "$" + msgID + "$";
    }
    return msg;
  }

  /**
   * Übersetzt eine Message, wobei auch die übergebenen Argumente eingefügt werden.
   * 
   * @param lang  die Sprache
   * @param msgID Identifikations-String der Message.
   * @param msgParameter Zu verwendende Parameter
   * 
   * @return die übersetzte Message, in MessageFormatter bereits gefüllt.
   */
  public static String getMsg(Locale lang, String msgID, Object... msgParameter) {
    ResourceBundle rb = null;
    try{
      // rb stays null if loading fails, and the private overload then builds a fallback text.
      rb = getResourceBundle(lang);
    } catch (Throwable t) {
    }
    return getMsg(rb, msgID, msgParameter);
  }

  /**
   * @param rb          language to translate, if not set the msgID with its parameters will be returned
   * @param msgID       ID for the message
   * @param msgParameter message parameter
   */
  private static String getMsg(ResourceBundle rb, String msgID, Object... msgParameter) {
    String msg;
    if (rb != null) { 
      // A key missing from the bundle throws MissingResourceException to the caller. Only the
      // formatting below is guarded.
      msg = rb.getString(msgID);
    } else {
      // Without a bundle, a pattern such as "x({0},{1})" is built. With arguments 5 and "a" it
      // becomes "$x(5,a)$" after the formatting below.
      StringBuilder msgBuf = new StringBuilder(); 
      msgBuf.append(msgID);
      msgBuf.append('(');
      for(int i=0; i < msgParameter.length; i++) {
        if (i > 0) msgBuf.append(',');
        msgBuf.append('{');
        msgBuf.append(i);
        msgBuf.append('}');
      }
      msgBuf.append(')');
      msg = "$" + msgBuf.toString() + "$";
    }
    try {
      msg = MessageFormat.format(msg, msgParameter);
    } catch (Throwable t) {
      // If formatting fails, the result holds the exception text, the ID and the raw arguments,
      // e.g. "$<exception>_x(5,a)$".
      StringBuilder msgBuf = new StringBuilder();
      msgBuf.append('$').append(t.toString()).append('_').append(msgID).append('(');
      for(int i=0; i < msgParameter.length; i++) {
        if (i > 0)  msgBuf.append(',');
        msgBuf.append(msgParameter[i]);
      }
      msgBuf.append(')').append('$');
      msg = msgBuf.toString();
    }
    return msg;
  }

}
