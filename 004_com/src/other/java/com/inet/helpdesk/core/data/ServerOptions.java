package com.inet.helpdesk.core.data;

import com.inet.config.ConfigValue;
import com.inet.helpdesk.config.HDConfigKeys;

/**
 * Container for different server options.
 * 
 * @see #isOptionSet(int)
 * 
 *
 */
public class ServerOptions
{

    /**
     * No Anwenderanlage (Startwizard)
     * @deprecated
     */
    @Deprecated
    public static final int OPTION_USER_START = 1;

    /**
     *  Keine Textbearbeitung(Highlighten)
     */
    public static final int OPTION_KEINE_TEXTBEARBEITUNG = 2;

    /**
     *  Textbearbeitung: nur anbieten f?r eigene oder resourcenlose Tickets
     */
    public static final int OPTION_TEXTBEARBEITUNG_LETZTERBEARBEITER = 4;

    /**
     * No de-registration of new users
     */
    public static final int OPTION_USER_NO_DELETE = 8;

    /**
     * No Dispatcher-Wizard
     */
    public static final int OPTION_DISPATCHER_START = 16;

    /**
     *  Textbearbeitung immer anbieten
     */
    public static final int OPTION_TEXTBEARBEITUNG_IMMER = 32;

    /**
     * Neuanlage und Backup der Anwenderdaten
     */
    public static final int OPTION_USERDATA_SAVE = 64;

    /**
     * Wiedervorlage beim re-aktivieren zurücksetzen (Standard ist nicht zurücksetzen)
     */
    public static final int OPTION_REAKT_DEADLINE_RESET = 128;

    /**
     * Deadline bei Priorit?ts?nderung zur?cksetzen (Standard ist nicht zur?cksetzen)
     */
    public static final int OPTION_PRIO_DEADLINE_RESET = 256;

    /**
     * No Endwizard fuer neue Anwender bei Neuanlage
     */
    public static final int OPTION_USER_FINISH = 512;

    /**
     * s. OPTION_FORWARDWIED -> OPTION_REAKT_DEADLINE_RESET
     */
    public static final int OPTION_DEADLINE_FIX = 1024;

    /**
     * Anwender Fragebogen komplett ausfuellen
     */
    public static final int OPTION_FILLED_USERS_KB = 1 << 12;

    /**
     * Anwenderwissensdatenbank fuer Bearbeiter sichtbar machen
     */
    public static final int OPTION_KB_RESOURCE_EXPERTS = 1 << 13;

    /**
     * Anwenderfeld fuer den Rechnernamen nicht bereitstellen
     */
    public static final int OPTION_NO_COMPINAME = 1 << 14;

    /**
     * Benutzerdaten bei vorhandener Anwenderanlage nicht veraendern
     */
    public static final int OPTION_RESTRICTED_USERDATA_CHANGE = 1 << 15;

    /**
     * Keine Resourcennamen in Benachrichtigungen
     */
    public static final int OPTION_NO_RESOURCENAMES = 1 << 16;


    /**
     * Automatischen Betreff in Emails ergaenzen
     * 
     * @deprecated
     */
    @Deprecated
    public static final int OPTION_SUBJECT_AUTOTEXT = 1 << 17;

    /**
     * Erste Ebene des Satzartenbaumes ist aufgeklappt
     * @deprecated
     */
    @Deprecated
    public static final int OPTION_CATEGORY_EXPAND = 1 << 18;

    /**
     * Editing users without e-mail address is possible
     */
    public static final int OPTION_OHNE_EMAILADRESSE = 1 << 19;

    /**
     * Zeitenerfassung auch ohne Link erzwingen
     */
    public static final int OPTION_BEARBEITUNGSZEITEN_IMMER = 1 << 23;

    /**
     * Berichte sind an eine bestimmte Berechtigung gebunden
     */
    public static final int OPTION_BERICHTE_BERECHTIGUNG = 1 << 25;

    /**
     * Always use the supporter email address already given in mail account as sender address.
     */
    public static final int OPTION_SENDERADDRESS_IS_SUPPORTERADDRESS = 1 << 28;

    /**
     * Wiedervorlage Option im Ticket und die Nachfrage beim Anlegen unterdruecken.
     */
    public static final int OPTION_WIEDERVORLAGE_HIDE = 1 << 29;

    /**
     * Read from the configuration on every isOptionSet call, so a changed value takes effect
     * without a new ServerOptions instance. The stored value is a bit mask made of the OPTION_
     * constants.
     */
    private static final ConfigValue<Integer> CLIENT_START_OPTION = new ConfigValue<>( HDConfigKeys.CLIENT_START_OPTION );

    /**
     * Helper method to check for some option
     * 
     * @param option the option to check
     * @return true if the option is enabled
     */
    public boolean isOptionSet( int option )
    {
        boolean isSet = false;
        int value = CLIENT_START_OPTION.get();
        // Every bit of option must be set. With value 36 (4 | 32), isOptionSet(4) and
        // isOptionSet(36) are true, while isOptionSet(2) and isOptionSet(6) are false. A combined
        // mask checks for all its flags, not any one of them. Option 0 is always true.
        isSet = ( value & option ) == option;
        return isSet;
    }

}
