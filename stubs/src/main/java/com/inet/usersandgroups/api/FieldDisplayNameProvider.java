// Stand-in for the platform's display names of fields, written from the program's calls; not the maker's code.
package com.inet.usersandgroups.api;

import com.inet.classloader.I18nMessages;

/**
 * Finds the translated name of a field.
 */
public class FieldDisplayNameProvider {

    private FieldDisplayNameProvider() {
    }

    /**
     * @param msg the messages of the plugin
     * @param fieldKey the key of the field
     * @return the message "field." and the field key, or the key itself if the messages have none
     */
    public static String getDisplayNameFor( I18nMessages msg, String fieldKey ) {
        String text = msg.getMsgAllowMissing( "field." + fieldKey );
        return text == null || text.isEmpty() ? fieldKey : text;
    }
}
