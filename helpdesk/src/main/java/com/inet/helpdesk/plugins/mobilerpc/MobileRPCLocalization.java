package com.inet.helpdesk.plugins.mobilerpc;

import com.inet.classloader.I18nMessages;

import java.util.Locale;

/**
 * This class handles all translation lookups
 */
public class MobileRPCLocalization {
    // current used locale
    private final Locale locale;
    // main resource bundle
    private I18nMessages resourceBundle;

    /**
     * @param locale the current locale
     */
    public MobileRPCLocalization(Locale locale) {
        // A null locale falls back to the JVM default, so getCurrentLocale never returns null.
        if (locale == null) {
            this.locale = Locale.getDefault();
        } else {
            this.locale = locale;
        }
        this.resourceBundle = new I18nMessages("com.inet.helpdesk.plugins.mobilerpc.i18n.LanguageResources", this);
    }

    /**
     * Get the language locale
     *
     * @return Locale the locale
     */
    public Locale getCurrentLocale() {
        return this.locale;
    }

    /**
     * Try to get a translation for a message id
     *
     * @param msgID the message id
     * @return value of the message, null if not found
     */
    public String getTranslation(String msgID) {
        String msg = null;
        // The key check makes an unknown id return null instead of being passed to getMsg.
        if (this.resourceBundle.getBundle().containsKey(msgID)) {
            msg = this.resourceBundle.getMsg(this.locale, msgID);
        }
        return msg;
    }

    /**
     * Try to get a translation for a message id
     *
     * @param msgID the message id
     * @param params optional message parameters
     * @return value of the message
     */
    public String getTranslation(String msgID, Object... params) {
        String msg = null;
        // This overload has no key check, so an unknown id gives whatever getMsg returns. A call
        // with only a message id resolves to the one-argument overload, because Java prefers a
        // non-varargs match.
        msg = this.resourceBundle.getMsg(this.locale, msgID, params);
        return msg;
    }
}
