// Stand-in for the platform's messages of the users and groups manager, written from the program's calls; not the maker's code.
package com.inet.usersandgroupsmanager.api;

import com.inet.classloader.I18nMessages;

/**
 * The messages of the users and groups manager.
 */
public class UsersAndGroupsMSG {

    /** the messages */
    public static final I18nMessages MSG = new I18nMessages( "com.inet.usersandgroupsmanager.i18n.LanguageResources", UsersAndGroupsMSG.class );

    private UsersAndGroupsMSG() {
    }
}
