package com.inet.helpdesk.plugins.grabaccess.client.i18n;

import com.inet.helpdesk.plugin.annotations.Inject;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.ResourceBundle;

/**
 * Language support.
 */
public class Msg {

    private ResourceBundle bundle;

    @Inject
    public  Msg(Locale locale){
        bundle = ResourceBundle.getBundle("com.inet.helpdesk.plugins.grabaccess.client.i18n.LanguageResources", locale);
    }    
    
    
    public String getMsg(String msgID){
          try{
            return bundle.getString(msgID);
          } catch (Throwable e){
            // Any lookup failure, such as an unknown key, yields the key wrapped in $, e.g.
            // "$title$".
            return "$"+msgID+"$";
          }
    }

    /**
     * Get message for identifier and do parameter replacement.
     *
     * @param msgID message identifier <code>String</code>
     * @param msgParameter replacement parameters
     * @return The message for identifier. The message is surround by $ if there
     * is no resource bundle or the parameter replacement fails.
     */
    public String getMsg(String msgID, Object... msgParameter) {
        String msg;
        if (bundle != null) {
            // An unknown key yields the key wrapped in $, as getMsg(msgID) does.
            msg = getMsg(msgID);
        } else {
            // Without a bundle, a pattern like "key({0},{1})" is built and filled, so key "a" with
            // parameters x and y gives "$a(x,y)$".
            StringBuilder msgBuf = new StringBuilder();
            msgBuf.append(msgID);
            msgBuf.append('(');
            for (int i = 0; i < msgParameter.length; i++) {
                if (i > 0) {
                    msgBuf.append(',');
                }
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
            // A bad pattern yields "$<exception>_key(p1,p2)$", with the raw parameters in place of
            // the message.
            StringBuilder msgBuf = new StringBuilder();
            msgBuf.append('$').append(t.toString()).append('_');
            msgBuf.append(msgID).append('(');
            for (int i = 0; i < msgParameter.length; i++) {
                if (i > 0) {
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
