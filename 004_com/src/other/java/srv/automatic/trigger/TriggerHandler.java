package srv.automatic.trigger;

import com.inet.helpdesk.core.HDLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

/**
 * This class loads and holds the script triggers for each trigger type.
 */
public class TriggerHandler {

    /** Array of the fields which can be used in the script for each trigger. */
    static private final List<String[]> TRIGGER_FIELDS = new ArrayList<String[]>();

    /** Constant for the Trigger: invoke after receiving*/
    static public final int MAIL_NEW_IN_TRIGGER = 0;
    /** Constant for the Trigger: invoke by emails received*/
    static public final int MAIL_IN_TRIGGER = 1;
    /** Constant for the Trigger: invoke by sending a mail */
    static public final int MAIL_OUT_TRIGGER = 2;
    /** Constant for the Trigger: invoke by changing a status */
    static public final int STATUS_CHANGE_TRIGGER = 3;
    /** Constant for the Trigger: invoke by a new ticket by a non helpdesk user */
    static public final int NEW_USER_TICKET_TRIGGER = 4;
    /** Constant for the Trigger: invoke by a ITIL Change request ticket */
    static public final int ITIL_CHANGE_TRIGGER = 5;

    /** this array contains all loaded Trigger objects */
    static private Trigger[] allTriggers = new Trigger[6];

    static {
        // values for the new mail in trigger
        TRIGGER_FIELDS.add(new String[] {
                    "auftrag",
                    "betreff",
                    "derbetreff",
                    "emaileingang",
                    "newuser",
                    "priid",
                    "resbezeichnung",
                    "sender",
                    "subject"});

        // The list position must equal the trigger constant, because readTriggers looks up
        // TRIGGER_FIELDS.get(keyValue). This entry is index 1, MAIL_IN_TRIGGER.
        TRIGGER_FIELDS.add(new String[] {
                    "abteilung",
                    "auftrag",
                    "auftragfrei1",
                    "auftragfrei2",
                    "auftragfrei3",
                    "auftragfrei4",
                    "auftragfrei5",
                    "auftragfrei6",
                    "auftragfrei7",
                    "benutzerfrei1",
                    "benutzerfrei2",
                    "benutzerfrei3",
                    "benutzerfrei4",
                    "benutzerfrei5",
                    "betreff",
                    "computername",
                    "current_status",
                    "derbetreff",
                    "emaileingang",
                    "gebbezeichnung",
                    "itilbezeichnung",
                    "klassifizierung",
                    "kostenstelle",
                    "letzterbearbeiter",
                    "locale",
                    "nachname",
                    "priid",
                    "resanwesend",
                    "resbezeichnung",
                    "sender",
                    "status",
                    "statusbezeichnung",
                    "subject",
                    "telefon",
                    "useremail",
                    "username",
                    "vorname",
                    "zimmer"});

        // Index 2, MAIL_OUT_TRIGGER. It is the only list containing "templatename", which is the
        // entry checkExecutable looks for.
        TRIGGER_FIELDS.add(new String[] {
                    "abteilung",
                    "adresse",
                    "anfragedatum",
                    "anfragedatumgmt",
                    "aufid",
                    "aufidxxx",
                    "auftrag",
                    "auftragfrei1",
                    "auftragfrei2",
                    "auftragfrei3",
                    "auftragfrei4",
                    "auftragfrei5",
                    "auftragfrei6",
                    "auftragfrei7",
                    "bearbeitungsdatum",
                    "benutzerfrei1",
                    "benutzerfrei2",
                    "benutzerfrei3",
                    "benutzerfrei4",
                    "benutzerfrei5",
                    "benutzergruppe",
                    "betreff",
                    "computername",
                    "date",
                    "deadlinezeit",
                    "derbetreff",
                    "dispatcher",
                    "dispatcherusr",
                    "email",
                    "e-mail absender",
                    "e-mail bcc",
                    "e-mail cc",
                    "e-mail disp",
                    "e-mail empfaenger",
                    "emaileingang",
                    "firma",
                    "gebbezeichnung",
                    "info",
                    "itilbezeichnung",
                    "kennung",
                    "klassifizierung",
                    "klassifizierunginfo",
                    "kostenstelle",
                    "letzterbearbeiter",
                    "locale",
                    "logo",
                    "mailtodispatcher",
                    "nachname",
                    "name absender",
                    "pribezeichnung",
                    "priid",
                    "producer",
                    "resanwesend",
                    "resbezeichnung",
                    "resmsgtext",
                    "sendattachments",
                    "status",
                    "statusbezeichnung",
                    "subtemplatesortorder",
                    "telefon",
                    "templatename",
                    "time",
                    "totyp",
                    "useremail",
                    "username",
                    "vorname",
                    "wvzeit",
                    "zimmer"});

        // Index 3, STATUS_CHANGE_TRIGGER. The ITIL_CHANGE list at index 5 has the same fields.
        TRIGGER_FIELDS.add(new String[] {
                    "aufid",
                    "benutzergruppe",
                    "betreff",
                    "e-mail empfaenger",
                    "itilbezeichnung",
                    "klassifizierung",
                    "parent_resbezeichnung",
                    "priid",
                    "pribezeichnung",
                    "stepproducer",
                    "resbezeichnung",
                    "sprid",
                    "status",
                    "useremail",
                    "username"});

        // Index 4, NEW_USER_TICKET_TRIGGER. A new trigger type needs both a list here at the
        // matching index and a larger allTriggers array.
        TRIGGER_FIELDS.add(new String[] {
                    "auftrag",
                    "betreff",
                    "derbetreff",
                    "bunfeld1",
                    "bunfeld2",
                    "bunfeld3",
                    "bunfeld4",
                    "bunfeld5",
                    "computername",
                    "frei1",
                    "frei2",
                    "frei3",
                    "frei4",
                    "frei5",
                    "itiid",
                    "klaid",
                    "kostenstelle",
                    "nachname",
                    "resid",
                    "priid",
                    "spezFeld",
                    "telefon",
                    "email",
                    "username",
                    "vorname",
                    "zimmer"});

        // values for the ITIL CHANGE request trigger
        TRIGGER_FIELDS.add(new String[] {
                "aufid",
                "benutzergruppe",
                "betreff",
                "e-mail empfaenger",
                "itilbezeichnung",
                "klassifizierung",
                "parent_resbezeichnung",
                "priid",
                "pribezeichnung",
                "stepproducer",
                "resbezeichnung",
                "sprid",
                "status",
                "useremail",
                "username"});
    }


    /**
    * This method reads all current triggers from the given map. The key in the map is the
    * trigger identifier, the value the name of the file. All old triggers are deleted. Only
    * the valid triggers will be read in. The returned array contains all invalid triggers names.
    *
    * @param triggers this map of all triggers
    * @return a string array with all names of the invalid triggers
    */
    @SuppressWarnings("boxing")
    public String[] readTriggers(Map<String, String> triggers) {
        // Loads without a test run, so any trigger that compiles and passes its checks is
        // installed.
        return readTriggers(triggers, false);
    }

    /**
    * This method reads all current triggers from the given map. The key in the map is the
    * trigger identifier, the value the name of the file. All old triggers are deleted. Only
    * the valid triggers will be read in. The returned array contains all invalid triggers names.
    *
    * @param triggers this map of all triggers
    * @param test true, if each valid trigger should also be checked by a test run
    * @return a string array with all names of the invalid triggers
    */
    @SuppressWarnings("boxing")
    public String[] readTriggers(Map<String, String> triggers, boolean test) {
        // Clears every slot first. allTriggers is static, so this resets the triggers for all
        // callers, and any type missing from the map has no trigger afterwards.
        for (int i = 0; i < allTriggers.length; i++) {
            allTriggers[i] = null;
        }
        // Counts every known key with a non-empty file name, whether or not the trigger turns out
        // valid.
        int count = 0;
        List<String> result = new ArrayList<String>();
        for (String key : triggers.keySet()) {
            // the key can only by one of these types
            Integer keyValue = keyValueForTriggerKeyName(key);
            // Key names are matched case-sensitively. An unknown key is reported by its key alone.
            if (keyValue == null) {
                HDLogger.info("Trigger invalid key: " + key + " - " + triggers.get(key));
                result.add(key);
            } else {
                String fileName = triggers.get(key);
                // A null or empty file name is skipped silently, and that type's slot stays null.
                if (fileName != null && fileName.length() > 0) {
                    count++;
                    // Constructing the trigger compiles the script. For STATUS_CHANGE it also
                    // calls getStatus.
                    Trigger trig = new Trigger(fileName, keyValue);
                    if (trig.isValid()) {
                        if (test) {
                            // check the trigger by a test run
                            Hashtable<String, String> table = new Hashtable<String, String>();
                            // set the problem mail flag
                            table.put("typdescription", "test");
                            // add all parameter for the correct trigger
                            for (String val : TRIGGER_FIELDS.get(keyValue)) {
                                // Every documented field is present with an empty string, so the
                                // test run sees all keys but no data. "typdescription" is set to
                                // "test" besides these.
                                table.put(val, "");
                            }
                            // perform the checkData() dummy call
                            Exception ex = trig.checkData(table, false);
                            // if an error occurs report this error
                            if (ex != null) {
                                // A failed test run is reported as the key plus the exception
                                // message. A null message shows as "null".
                                result.add(key + " " + ex.getMessage());
                                HDLogger.info(ex);
                            } else {
                                // With test on, only triggers whose dummy checkData call succeeds
                                // are installed.
                                allTriggers[keyValue] = trig;
                                HDLogger.info(fileName + " test valid");
                            }
                        } else {
                            // only check the syntax of the trigger
                            allTriggers[keyValue] = trig;
                            HDLogger.info(fileName + " is valid");
                        }
                    } else {
                        HDLogger.info(fileName + " is invalid " + trig.getProblem());
                        // Invalid triggers are reported by file name, unlike unknown keys, which
                        // are reported by key.
                        result.add(fileName + " " + trig.getProblem());
                        if (!test)
                            allTriggers[keyValue] = null;
                    }
                }
            }
        }
        HDLogger.info((test ? "Tested" : "Validated") + ": " + count + " triggers.");
        return result.toArray(new String[0]);
    }

    /**
    * This method convert a trigger key into a Integer value.
    * The given string can be one of the following attributes: MAIL_NEW_IN, MAIL_IN,
    * MAIL_OUT, STATUS_CHANGE, NEW_USER_TICKET, ITIL_CHANGE. Every other returns null.
    *
    * @param triggerKey the key name of a trigger
    * @return the identifier of this trigger or null
    */
    private Integer keyValueForTriggerKeyName(String triggerKey) {
        // The map is rebuilt on every call. The anonymous subclass fills it in its instance
        // initializer.
        @SuppressWarnings("serial")
        HashMap<String, Integer> keyMap = new HashMap<String, Integer>() {
            {
                put("MAIL_NEW_IN", MAIL_NEW_IN_TRIGGER);
                put("MAIL_IN", MAIL_IN_TRIGGER);
                put("MAIL_OUT", MAIL_OUT_TRIGGER);
                put("STATUS_CHANGE", STATUS_CHANGE_TRIGGER);
                put("NEW_USER_TICKET", NEW_USER_TICKET_TRIGGER);
                put("ITIL_CHANGE", ITIL_CHANGE_TRIGGER);
            }
        };
        return keyMap.get(triggerKey);
    }

    /**
     * This Method returns the Trigger with the given key.
     *
     * @param type one of the follow values:
     *          <PRE>
     *          MAIL_NEW_IN_TRIGGER
     *          MAIL_IN_TRIGGER
     *          MAIL_OUT_TRIGGER
     *          STATUS_CHANGE_TRIGGER
     *          NEW_USER_TICKET_TRIGGER
     *          ITIL_CHANGE_TRIGGER
     *          </PRE>
     * @return the trigger corresponding the parameter may be NULL if no trigger is defined.
     */
    static public Trigger getTrigger(int type) {
        // Returns null for a type that has no file or did not validate. A type outside 0..5 throws
        // ArrayIndexOutOfBoundsException.
        return allTriggers[type];
    }

}
