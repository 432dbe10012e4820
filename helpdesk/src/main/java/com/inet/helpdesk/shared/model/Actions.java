package com.inet.helpdesk.shared.model;

import java.util.Arrays;

/**
 * Fields of an interface are implicitly public, static and final, so these ids are constants even
 * where final is not written. Each id must stay unique, because the lookup arrays below and the
 * client listener compare ids by value.
 */
public interface Actions {
    public static int AKTION_PROZESS_MOVE_TO_NEXT_ACTIVITY = -36;
    public static int AKTION_TICKETLINK_AENDERN = -35;
    public static int AKTION_PROZESS_BEENDEN = -34;
    public static int AKTION_QUICK_TICKET_ANWENDEN = -33;
    public static int AKTION_AUTO_BEENDEN = -32;
    public static int AKTION_BETREFF_AENDERN = -31;
    public static int AKTION_SOLLZEIT_AENDERN = -30;
    public static int AKTION_TICKET_FELD_AENDERN = -29;
    public static int AKTION_KLASSIFIZIERUNG_AENDERN = -28;
    public static int AKTION_KENNUNG_AENDERN = -27;
    public static int AKTION_KATEGORIE_AENDERN = -26;
    public static int AKTION_TERMIN_ENTFERNEN = -25;
    public static int AKTION_VORLEGEN_TERMIN_ERREICHT = -24;
    
    public static int AKTION_EMAIL_INTERN = -23;
    public static int AKTION_EDIT_REASTEP_TEXT = -22;
    public static int AKTION_ANLAGE_MANUELL_HINZUGEFUEGT = -21;
    public static int AKTION_WORKFLOW_START = -20;  
    public static int AKTION_PROZESS_STARTEN = -19;
    /**
     * This identifier contains a non-ASCII letter, so the source must be compiled with a matching
     * file encoding.
     */
    public static int AKTION_PROZESS_AKTIVITÄT_AENDERN = -18;

    public static int AKTION_DEADLINE_AENDERN = -17; 
    public static int AKTION_STOPUHR = -16;
    public static int AKTION_ITIL_AENDERN = -15;
    public static int AKTION_AUTO_EMAIL = -14;
    public static int AKTION_ENTBUENDELN= -13;
    public static int AKTION_KOMMENTAR=-12;
    public static int AKTION_EMAIL_UNZUSTELLBAR=-11;
    public static int AKTION_BENUTZER_AENDERN=-10;
    public static int AKTION_EMAIL_EMPFANGEN=-9;
    public static int AKTION_WORKFLOW=-8;
    public static int AKTION_EMAIL_SENDEN=-7;
    public static int AKTION_ANLAGE_LOESCHEN=-6;
    public static int AKTION_DEADLINE_MAHNEN=-5;
    /**
     * The client listener passes a due date with a next-task action only for this id and
     * AKTION_TERMIN_VEREINBAREN.
     */
    public static int AKTION_WIEDERVORLEGEN=-3;
    public static int AKTION_REAKTIVIEREN=-2;
    public static int AKTION_BUENDELN=-1;
    
    
    public static int AKTION_BEARBEITEN=1; 
    public static int AKTION_BEENDEN=2; 
    public static int AKTION_PRIORITAET_AENDERN=3; 
    public static int AKTION_ANFRAGEN=4;  
    public static int AKTION_AUTORISIEREN=5;  
    public static int AKTION_ESKALIEREN=6; 
    public static int AKTION_LOESCHEN=7; 
    public static int AKTION_MANUELL_ESKALIEREN=8; 
    public static int AKTION_UEBERNEHMEN=9;
    /**
     * Together with AKTION_WIEDERVORLEGEN, this is one of the two ids for which a due date is sent
     * when a task is applied.
     */
    public static int AKTION_TERMIN_VEREINBAREN=10;
    
    /**
     * These flags are distinct powers of two, so they can be combined and tested bitwise. For
     * example, 2 | 4 = 6 sets both flags.
     */
    public static final int SPECIAL_FLAG_TEXTMANDATORY = 2;
    public static final int SPECIAL_FLAG_NO_PERMISSIONCHECK = 4;

    public static final int BILLING_TYP_HOURLY_RATE_ONLY = 0; //user choice for hourly rate only.
    public static final int BILLING_TYP_LUMP_SUM = 1; //user choice for lump sum only.
    public static final int BILLING_TYP_HOURLY_RATE_PLUS_LUMP_SUM = 3; //user choice for hourly rate plus lump sum

    //For which value of the User should the lump sum be taken?
    public static final int LUMP_SUM_TYP_VALUE_FROM_ACTION = 0; //lump sum value of the action.
    public static final int LUMP_SUM_TYP_VALUE_FROM_USER_ONE = 1; //lump sum value of user field one.
    public static final int LUMP_SUM_TYP_VALUE_FROM_USER_TWO = 2; //lump sum value of user field two.
    public static final int LUMP_SUM_TYP_VALUE_FROM_USER_THREE = 3; //lump sum value of user field three.

    public static final int PARAMETER_EFFORT = 1;  //Aufwand für Auftragsarten
    public static final int PARAMETER_DUEDATE = 2;
  /**
   * ACTION: Apply form.
   */
  int ACTION_APPLY_FORM = -41;
  /**
   * ACTION: Add rating
   */
  int ACTION_APPLY_TICKET_RATING = -40;
  /**
   * ACTION: Change affected assets.
   */
  int ACTION_CHANGE_AFFECTED_ASSETS = -39;
  /**
   * ACTION: Change of approvals
   */
  int AKTION_FREIGABEN_AENDERN = -38;
  /**
   * Special flag: Text cannot be required for this activity
   */
  int SPECIAL_FLAG_CANNOT_REQUIRE_TEXT = 8;
  /**
   * Special Flag: Can the status be changed?
   */
  int SPECIAL_FLAG_CAN_CHANGE_STATUS = 32;
  /**
   * Special flag: Can the Activity be deleted
   */
  int SPECIAL_FLAG_CAN_DELETE = 16;
  /**
   * Special Flag: Marked as unread for an end user
   */
  int SPECIAL_FLAG_SET_UNREAD_ENDUSER = 128;
  /**
   * Special Flag: Marked as unread for a support employee
   */
  int SPECIAL_FLAG_SET_UNREAD_SUPPORTER = 64; //Vorlegendatum für Auftragsarten

    /** Systemalogos: For tickets from background processism we have to refresh some UI-Elements in client*/
    static final int[] SYSTEMSTEPS = new int[]{AKTION_PROZESS_AKTIVITÄT_AENDERN, AKTION_STOPUHR , AKTION_ITIL_AENDERN, 
                                                AKTION_AUTO_EMAIL, AKTION_ENTBUENDELN, AKTION_BENUTZER_AENDERN, 
                                                AKTION_ANLAGE_LOESCHEN, AKTION_DEADLINE_MAHNEN, AKTION_BUENDELN, 
                                                AKTION_DEADLINE_AENDERN, AKTION_PRIORITAET_AENDERN, AKTION_AUTORISIEREN,
                                                AKTION_ESKALIEREN, AKTION_EDIT_REASTEP_TEXT};

    /**These actions are not moved from the bundle slave ticket to the master ticket*/
    public static final int[] SLAVE_NOT_MOVED_ACTIONS = new int[]{AKTION_DEADLINE_AENDERN, AKTION_KATEGORIE_AENDERN, 
        AKTION_KENNUNG_AENDERN, AKTION_KLASSIFIZIERUNG_AENDERN, AKTION_TICKET_FELD_AENDERN, AKTION_SOLLZEIT_AENDERN, AKTION_BETREFF_AENDERN,
                                                                                    AKTION_STOPUHR, AKTION_ITIL_AENDERN, 
                                                                                    AKTION_AUTO_EMAIL,AKTION_ENTBUENDELN,
                                                                                    AKTION_EMAIL_UNZUSTELLBAR, AKTION_BENUTZER_AENDERN,
                                                                                    AKTION_WORKFLOW, AKTION_BUENDELN,
                                                                                    AKTION_PRIORITAET_AENDERN,
                                                                                    AKTION_AUTORISIEREN, 
                                                                                    AKTION_ESKALIEREN,AKTION_LOESCHEN,
                                                                                    AKTION_MANUELL_ESKALIEREN};
    /**
     * The array reference is final, but its elements can still be changed, and any change alters
     * isVisibleForBundleEnduser directly.
     */
    static final int[] NOT_VISIBLE_FOR_BUNDLE_ENDUSER = new int[]{AKTION_EDIT_REASTEP_TEXT, AKTION_ANLAGE_MANUELL_HINZUGEFUEGT,
                                                         AKTION_STOPUHR, AKTION_AUTO_EMAIL,
                                                         AKTION_KOMMENTAR, AKTION_DEADLINE_MAHNEN,
                                                         AKTION_EMAIL_EMPFANGEN, AKTION_ANLAGE_LOESCHEN};
    
    /**
     * Linear scan of NOT_VISIBLE_FOR_BUNDLE_ENDUSER. Any id not in that list counts as visible,
     * including ids with no constant here. For example, AKTION_KOMMENTAR (-12) gives false and
     * AKTION_BEARBEITEN (1) gives true.
     */
    public static boolean isVisibleForBundleEnduser(int actionID)
    {
        return !Arrays.stream(NOT_VISIBLE_FOR_BUNDLE_ENDUSER).anyMatch(id->id==actionID);
    }

    /**
     * True unless the id is in SLAVE_NOT_MOVED_ACTIONS. For example, AKTION_KOMMENTAR (-12) is not
     * listed and gives true, while AKTION_LOESCHEN (7) gives false. Unknown ids are moved.
     */
    public static boolean isMoveReaStepWithActionFromBundleSlaveToMaster(int actionID)
    {
        return !Arrays.stream(SLAVE_NOT_MOVED_ACTIONS).anyMatch(id->id==actionID);
    }
}
