package com.inet.helpdesk.usersearch.i18n;

import java.util.ResourceBundle;

/**
 * Hands out the texts of the user search in the default locale.
 */
public class LanguageResourceBundleProvider {

    private static final String BUNDLE = "com.inet.helpdesk.usersearch.i18n.LanguageResources";

    /**
     * @return the texts of the user search
     */
    public static ResourceBundle getBundle() {
        return ResourceBundle.getBundle( BUNDLE );
    }
}
