/*
 * Gives static access to the migrators' translated texts: getMsg looks up a key in the
 * Translations bundle and fills in the given parameters.
 */
package com.inet.helpdesk.plugins.setupwizard.migrators.i18n;

import com.inet.classloader.I18nMessages;

public class MigratorMessages {

    private static I18nMessages messages = new I18nMessages( "com.inet.helpdesk.plugins.setupwizard.migrators.i18n.Translations",
                                                             MigratorMessages.class );

    public static String getMsg( String key, Object... params ) {
        return messages.getMsg( key, params );
    }

}
