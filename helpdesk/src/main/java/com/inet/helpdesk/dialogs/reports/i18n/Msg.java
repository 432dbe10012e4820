package com.inet.helpdesk.dialogs.reports.i18n;

import com.inet.helpdesk.plugin.annotations.Inject;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * I18n-Klasse für Text, die in Dialogen, Menüs und Buttons angezeigt werden.
 */

public class Msg {

    /** Die Ressource, die die Texte enthält,*/
    private ResourceBundle bundle;

    /** Erzeugt einen neuen I18n Handler für die Menu's und Dialoge.
     *  @param locale die Sprache, für die die Texte geladen werden
     */
    @Inject
    public Msg(Locale locale) {
        // If the bundle is missing, the trace is printed and bundle stays null. The one-argument
        // getMsg and hasMsg then fall back through their catch blocks, and the parameter variant
        // uses the one-argument getMsg for its lookup.
        try {
            bundle = ResourceBundle.getBundle("com.inet.helpdesk.dialogs.reports.i18n.LanguageResources", locale);
        } catch (MissingResourceException e) {
            e.printStackTrace();
        }
    }

    /**
     * Liefert die i18n-Nachricht zu einer msgID
     *  @param msgID, i18n-ID
     *  @return die zur ID passende i18n-Nachricht
     *  z.B.: msg.getMsg("fDropFiles");
     */
    public String getMsg(String msgID) {
        String msg;
        try {
            msg = bundle.getString(msgID);
        } catch(Throwable e) {
            // A missing key or bundle yields the id in dollar signs, e.g. "maxReportMsg" becomes
            // "$maxReportMsg$", so gaps show on screen instead of failing.
            msg = "$" + msgID + "$";
        }
        return msg;
    }

    /**
     * Testet ob msgID angelegt ist
     *  @param msgID, i18n-ID
     *  @return true wenn msgId angelegt wurde
     *  z.B.: if(msg.hasMsg("fDropFiles")) ...
     */
    public boolean hasMsg(String msgID) {
        // Returns false both for an unknown key and when no bundle was loaded.
        try {
            bundle.getString(msgID);
            return true;
        } catch(Throwable e) {
            return false;
        }
    }

    /**
     * Liefert die i18n-Nachricht zu einer msgID mit Parameterersetzung (MessageFormat.format() !!)
     *  @param msgID, i18n-ID
     *  @return die zur ID passende i18n-Nachricht
     */
     public String getMsg(String msgID, Object ... msgParameter) {
        // The lookup goes through getMsg(msgID), so an unknown key yields the dollar-sign placeholder.
        // The try below catches formatting errors.
        String msg = getMsg(msgID);
        try {
            msg = MessageFormat.format(msg, msgParameter);
        }
        catch(Throwable t) {
            // Builds "$<exception>_<msgID>(p1,p2)$" so the failed id and its parameters are
            // visible on screen.
            StringBuilder msgBuf = new StringBuilder();
            msgBuf.append('$').append(t.toString()).append('_').append(msgID).append('(');
            for(int i = 0; i < msgParameter.length; i++) {
                if(i > 0) {
                    msgBuf.append(',');
                }
                msgBuf.append(msgParameter[i]);
            }
            msgBuf.append(')').append('$');
            msg = msgBuf.toString();
        }
        return msg;
    }
}
