/*
 * Loads the mail, status-change, new-user-ticket and ITIL-change triggers from a map of key name
 * to script text, or only test them. The loaded triggers are kept in one static array indexed by
 * trigger type, so every instance reads and replaces the same set. Each key name is mapped to a
 * type number, and that number selects both the array slot and the list of known fields used for a
 * test run. Each failure is returned as a string rather than thrown, so a caller can report all
 * problems at once.
 */
package srv.automatic.trigger;

import com.inet.helpdesk.core.HDLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class TriggerHandler {

    //Known fields of each trigger type, indexed by trigger type, used to validate triggers
    private static final List<String[]> LEGACY_TRIGGER_FIELDS = new ArrayList<>();

    public static final int MAIL_NEW_IN_TRIGGER = 0;
    public static final int MAIL_IN_TRIGGER = 1;
    public static final int MAIL_OUT_TRIGGER = 2;
    public static final int STATUS_CHANGE_TRIGGER = 3;
    public static final int NEW_USER_TICKET_TRIGGER = 4;
    public static final int ITIL_CHANGE_TRIGGER = 5;

    /**
     * One slot per trigger type; a slot is null while that type has no loaded trigger.
     */
    private static Trigger[] allTriggers;

    static {
        //e-mail received from client
        LEGACY_TRIGGER_FIELDS.add(new String[]{
                "auftrag", "betreff", "derbetreff", "emaileingang", "newuser", "priid", "resbezeichnung",
                "sender", "subject"
        });

        //e-mail received from employee
        LEGACY_TRIGGER_FIELDS.add(new String[]{
                "abteilung", "auftrag", "auftragfrei1", "auftragfrei2", "auftragfrei3", "auftragfrei4", "auftragfrei5", "auftragfrei6", "auftragfrei7",
                "benutzerfrei1", "benutzerfrei2", "benutzerfrei3", "benutzerfrei4", "benutzerfrei5", "betreff", "computername",
                "current_status", "derbetreff", "emaileingang", "gebbezeichnung", "itilbezeichnung", "klassifizierung", "kostenstelle",
                "letzterbearbeiter", "locale", "nachname", "priid", "resanwesend", "resbezeichnung", "sender", "status",
                "statusbezeichnung", "subject", "telefon", "useremail", "username", "vorname", "zimmer"
        });

        //e-mail to employee
        LEGACY_TRIGGER_FIELDS.add(new String[]{
                "abteilung", "adresse", "anfragedatum", "anfragedatumgmt", "aufid", "aufidxxx", "auftrag", "auftragfrei1", "auftragfrei2", "auftragfrei3",
                "auftragfrei4", "auftragfrei5", "auftragfrei6", "auftragfrei7", "bearbeitungsdatum", "benutzerfrei1", "benutzerfrei2",
                "benutzerfrei3", "benutzerfrei4", "benutzerfrei5", "benutzerklasse", "betreff", "computername", "date", "deadlinezeit",
                "derbetreff", "dispatcher", "dispatcherusr", "email", "e-mail absender", "e-mail bcc", "e-mail cc", "e-mail disp",
                "e-mail empfaenger", "emaileingang", "firma", "gebbezeichnung", "info", "itilbezeichnung", "kennung", "klassifizierung",
                "klassifizierunginfo", "kostenstelle", "letzterbearbeiter", "locale", "logo", "mailtodispatcher", "nachname",
                "name absender", "pribezeichnung", "priid", "producer", "resanwesend", "resbezeichnung", "resmsgtext", "sendattachments",
                "status", "statusbezeichnung", "subtemplatesortorder", "telefon", "templatename", "time", "totyp", "useremail", "username",
                "vorname", "wvzeit", "zimmer"
        });

        //Status changed
        LEGACY_TRIGGER_FIELDS.add(new String[]{
                "aufid", "benutzerklasse", "betreff", "e-mail empfaenger", "itilbezeichnung", "klassifizierung", "parent_resbezeichnung", "priid",
                "pribezeichnung", "stepproducer", "resbezeichnung", "sprid", "status", "useremail", "username"
        });

        //New user ticket
        LEGACY_TRIGGER_FIELDS.add(new String[]{
                "auftrag", "betreff", "derbetreff", "bunfeld1", "bunfeld2", "bunfeld3", "bunfeld4", "bunfeld5", "computername",
                "frei1", "frei2", "frei3", "frei4", "frei5", "itiid", "klaid", "kostenstelle", "nachname", "resid", "priid", "spezFeld",
                "telefon", "email", "username", "vorname", "zimmer"
        });

        //itil changed
        LEGACY_TRIGGER_FIELDS.add(new String[]{
                "aufid", "benutzerklasse", "betreff", "e-mail empfaenger", "itilbezeichnung", "klassifizierung", "parent_resbezeichnung", "priid",
                "pribezeichnung", "stepproducer", "resbezeichnung", "sprid", "status", "useremail", "username"
        });

        // Six slots, one for each type constant from 0 to 5.
        allTriggers = new Trigger[6];
    }

    /**
     * Reads all triggers. Previously loaded triggers are discarded. If the triggers are not
     * valid the returning string array contains the key of each invalid trigger.
     *
     * @param triggers map with all triggers as key-value pair.
     * 
     * @return String-array with all invalid trigger or an empty array if all trigger are ok.
     */
    public String[] readTriggers(Map<String, String> triggers) {
        return readTriggers(triggers, false);
    }

    /**
     * Supportive method for {@link TriggerHandler#readTriggers(Map)} to load the triggers.
     *
     * @param triggers map with all triggers as key-value pair.
     * @param validationTest iff <code>true</code> the triggers are only tested otherwise the triggers are read and stored
     *
     * @return String-array with all invalid trigger or an empty array if all trigger are ok.
     */
    public String[] readTriggers(Map<String, String> triggers, boolean validationTest) {

        // A test run keeps the loaded triggers untouched; only a real load starts from an empty
        // array.
        if (!validationTest) {
            //empty all loaded triggers
            for (int i = 0; i < allTriggers.length; i++) {
                allTriggers[i] = null;
            }
        }

        List<String> result = new ArrayList<>();

        // Keys are matched exactly, with case, so for example "mail_out" is logged and returned as
        // invalid while "MAIL_OUT" maps to slot 2.
        for (String key : triggers.keySet()) {
            Integer keyValue = keyValueForTriggerKeyName(key);

            if (keyValue == null) {
                HDLogger.info("Trigger invalid key: " + key + " - " + triggers.get(key));
                result.add(key);
                continue;
            }

            String content = triggers.get(key);
            // Null or empty content is skipped without an error, so on a real load that type's
            // slot stays null.
            if (content != null && content.length() > 0) {
                Trigger trig = new Trigger(content, keyValue);

                if(trig.isValid()) {
                    if (validationTest) {
                        // A test run checks the trigger against a sample record: every known field
                        // of its type and every dynamic validation key is present with an empty
                        // value, plus "typdescription" set to "test".
                        Hashtable<String, String> table = new Hashtable<>();
                        table.put("typdescription", "test");

                        for (String scriptKey : LEGACY_TRIGGER_FIELDS.get(keyValue)) {
                            table.put(scriptKey, "");
                        }

                        Set<String> dynamicKeys = TriggerFieldsHelper.getAllValidationKeys();
                        for (String dynKey : dynamicKeys) {
                            // A legacy field keeps its entry when a dynamic key has the same name.
                            if (!table.containsKey(dynKey))
                                table.put(dynKey, "");
                        }

                        Exception ex = trig.checkData(table, false);
                        if (ex != null) {
                            // The message from the check is appended to the key, such as "MAIL_IN
                            // <message>", while the stack trace goes only to the debug log.
                            result.add(key + " " + ex.getMessage());
                            HDLogger.debug(ex);
                        }
                    } else {
                        // Map keys are unique and each maps to its own type, so each slot is
                        // written at most once per load.
                        allTriggers[keyValue] = trig;
                    }
                } else {
                    // A trigger that fails its own parsing is reported with its problem text in
                    // both modes.
                    result.add(key + " " + trig.getProblem());
                }
            }
        }
        return result.toArray(new String[result.size()]);
    }

    @SuppressWarnings("serial")
    private Integer keyValueForTriggerKeyName(String triggerKey){
        Map<String,Integer> map = new HashMap<String,Integer>()
        {{
            put("MAIL_NEW_IN",          MAIL_NEW_IN_TRIGGER);
            put("MAIL_IN",              MAIL_IN_TRIGGER);
            put("MAIL_OUT",             MAIL_OUT_TRIGGER);
            put("STATUS_CHANGE",        STATUS_CHANGE_TRIGGER);
            put("NEW_USER_TICKET",      NEW_USER_TICKET_TRIGGER);
            put("ITIL_CHANGE",          ITIL_CHANGE_TRIGGER);
        }};
        return map.get(triggerKey);
    }

    /**
     * Returns null when no trigger of that type is loaded, and throws
     * ArrayIndexOutOfBoundsException for a type outside 0 to 5.
     */
    public static Trigger getTrigger(int type) {
        return allTriggers[type];
    }
}
