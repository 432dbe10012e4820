package com.inet.helpdesk.shared.model;

import java.util.Arrays;

/**
 * Interface with actions (<code>AKTION_</code>,...)
 */
public interface Actions {

  /**
   * ACTION: Processing step
   */
  int AKTION_BEARBEITEN = 1;
  /**
   * ACTION: End
   */
  int AKTION_BEENDEN = 2;
  /**
   * ACTION: change priority
   */
  int AKTION_PRIORITAET_AENDERN = 3;
  /**
   * ACTION: Ask
   */
  int AKTION_ANFRAGEN = 4;
  /**
   * ACTION: Authorize
   */
  int AKTION_AUTORISIEREN = 5;
  /**
   * ACTION: Escalate
   */
  int AKTION_ESKALIEREN = 6;
  /**
   * ACTION: delete
   */
  int AKTION_LOESCHEN = 7;
  /**
   * ACTION: manual escalation
   */
  int AKTION_MANUELL_ESKALIEREN = 8;
  /**
   * ACTION: Accept
   */
  int AKTION_UEBERNEHMEN = 9;
  /**
   * ACTION: Arrange date
   */
  int AKTION_TERMIN_VEREINBAREN = 10;

  /**
   * ACTION: change process activity
   */
  int AKTION_PROZESS_AKTIVITÄT_AENDERN = -18;
  /**
   * ACTION: change deadline
   */
  int AKTION_DEADLINE_AENDERN = -17;
  /**
   * ACTION: Stopwatch
   */
  int AKTION_STOPUHR = -16;
  /**
   * ACTION: ITIL change
   */
  int AKTION_ITIL_AENDERN = -15;
  /**
   * ACTION: E-Mail
   */
  int AKTION_AUTO_EMAIL = -14;
  /**
   * ACTION: Unbundle
   */
  int AKTION_ENTBUENDELN = -13;
  /**
   * ACTION: Comment
   */
  int AKTION_KOMMENTAR = -12;
  /**
   * ACTION: E-Mail undeliverable
   */
  int AKTION_EMAIL_UNZUSTELLBAR = -11;
  /**
   * ACTION: change user
   */
  int AKTION_BENUTZER_AENDERN = -10;
  /**
   * ACTION: e-mail received
   */
  int AKTION_EMAIL_EMPFANGEN = -9;
  /**
   * ACTION: E-mail sent
   */
  int AKTION_EMAIL_SENDEN = -7;
  /**
   * ACTION: delete attachment
   */
  int AKTION_ANLAGE_LOESCHEN = -6;
  /**
   * ACTION: deadline reminder
   */
  int AKTION_DEADLINE_MAHNEN = -5;
  /**
   * ACTION: Resubmission
   */
  int AKTION_WIEDERVORLEGEN = -3;
  /**
   * ACTION: reactivate
   */
  int AKTION_REAKTIVIEREN = -2;
  /**
   * ACTION: Bundle
   */
  int AKTION_BUENDELN = -1;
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
   * ACTION: Move to the next process activity
   */
  int AKTION_PROZESS_MOVE_TO_NEXT_ACTIVITY = -36;
  /**
   * ACTION: change ticket linkage
   */
  int AKTION_TICKETLINK_AENDERN = -35;
  /**
   * ACTION: End process
   */
  int AKTION_PROZESS_BEENDEN = -34;
  /**
   * ACTION: apply quickticket
   */
  int AKTION_QUICK_TICKET_ANWENDEN = -33;
  /**
   * ACTION: Automatic completion
   */
  int AKTION_AUTO_BEENDEN = -32;
  /**
   * ACTION: change subject
   */
  int AKTION_BETREFF_AENDERN = -31;
  /**
   * ACTION: change target time
   */
  int AKTION_SOLLZEIT_AENDERN = -30;
  /**
   * ACTION: change ticket field
   */
  int AKTION_TICKET_FELD_AENDERN = -29;
  /**
   * ACTION: Change in classification
   */
  int AKTION_KLASSIFIZIERUNG_AENDERN = -28;
  /**
   * ACTION: modify identifier
   */
  int AKTION_KENNUNG_AENDERN = -27;
  /**
   * ACTION: change category
   */
  int AKTION_KATEGORIE_AENDERN = -26;
  /**
   * ACTION: remove deadline
   */
  int AKTION_TERMIN_ENTFERNEN = -25;
  /**
   * ACTION: submission deadline reached
   */
  int AKTION_VORLEGEN_TERMIN_ERREICHT = -24;
  /**
   * ACTION: text has been processed.
   */
  int AKTION_EDIT_REASTEP_TEXT = -22;
  /**
   * ACTION: attachment added manually
   */
  int AKTION_ANLAGE_MANUELL_HINZUGEFUEGT = -21;
  /**
   * ACTION: start process
   */
  int AKTION_PROZESS_STARTEN = -19;
  /**
   * Special Flag: Text is mandatory.
   */
  int SPECIAL_FLAG_TEXTMANDATORY = 2;
  /**
   * Special Flag: No permission check
   */
  int SPECIAL_FLAG_NO_PERMISSIONCHECK = 4;
  /**
   * Special flag: Text cannot be required for this activity
   */
  int SPECIAL_FLAG_CANNOT_REQUIRE_TEXT = 8;
  /**
   * Special flag: Can the Activity be deleted
   */
  int SPECIAL_FLAG_CAN_DELETE = 16;
  /**
   * Special Flag: Can the status be changed?
   */
  int SPECIAL_FLAG_CAN_CHANGE_STATUS = 32;

  /**
   * Special Flag: Marked as unread for a support employee
   */
  int SPECIAL_FLAG_SET_UNREAD_SUPPORTER = 64;
  /**
   * Special Flag: Marked as unread for an end user
   */
  int SPECIAL_FLAG_SET_UNREAD_ENDUSER = 128;

  /**
   * Billing type: Only hourly fee
   */
  int BILLING_TYP_HOURLY_RATE_ONLY = 0;
  /**
   * Billing type: Only flat rate
   */
  int BILLING_TYP_LUMP_SUM = 1;
  /**
   * Billing type: Hourly rate and flat rate
   */
  int BILLING_TYP_HOURLY_RATE_PLUS_LUMP_SUM = 3;

  /**
   * Billing type: FLAT RATE Use value from action
   */
  int LUMP_SUM_TYP_VALUE_FROM_ACTION = 0;
  /**
   * Billing type: FLAT RATE Use value from user field 1
   */
  int LUMP_SUM_TYP_VALUE_FROM_USER_ONE = 1;
  /**
   * Billing type: FLAT RATE Use value from user field 2
   */
  int LUMP_SUM_TYP_VALUE_FROM_USER_TWO = 2;
  /**
   * Billing type: FLAT RATE Use value from user field 3
   */
  int LUMP_SUM_TYP_VALUE_FROM_USER_THREE = 3;

  /**
   * Parameter: effort
   */
  int PARAMETER_EFFORT = 1;
  /**
   * Parameter: due date
   */
  int PARAMETER_DUEDATE = 2;
  /**
   * List of all defined system steps
   */
  int[] SYSTEMSTEPS = new int[] {
      AKTION_PROZESS_AKTIVITÄT_AENDERN,
      AKTION_STOPUHR,
      AKTION_ITIL_AENDERN,
      AKTION_AUTO_EMAIL,
      AKTION_ENTBUENDELN,
      AKTION_BENUTZER_AENDERN,
      AKTION_ANLAGE_LOESCHEN,
      AKTION_DEADLINE_MAHNEN,
      Actions.AKTION_BUENDELN,
      AKTION_DEADLINE_AENDERN,
      Actions.AKTION_PRIORITAET_AENDERN,
      Actions.AKTION_AUTORISIEREN,
      Actions.AKTION_ESKALIEREN,
      AKTION_EDIT_REASTEP_TEXT
    };

  /**
   * Actions whose steps are not moved from a bundle slave to its master.
   */
  int[] SLAVE_NOT_MOVED_ACTIONS = {
        AKTION_DEADLINE_AENDERN,
        AKTION_KATEGORIE_AENDERN,
        AKTION_KENNUNG_AENDERN,
        AKTION_KLASSIFIZIERUNG_AENDERN,
        AKTION_TICKET_FELD_AENDERN,
        AKTION_SOLLZEIT_AENDERN,
        AKTION_BETREFF_AENDERN,
        AKTION_STOPUHR,
        AKTION_ITIL_AENDERN,
        AKTION_AUTO_EMAIL,
        AKTION_ENTBUENDELN,
        AKTION_EMAIL_UNZUSTELLBAR,
        AKTION_BENUTZER_AENDERN,
        AKTION_BUENDELN,
        AKTION_PRIORITAET_AENDERN,
        AKTION_AUTORISIEREN,
        AKTION_ESKALIEREN,
        AKTION_LOESCHEN,
        AKTION_MANUELL_ESKALIEREN };

  /**
   * These actions are filtered out in the steps for the enduser if masterFieldsReplicated is ignored.
   */
  int[] NOT_VISIBLE_FOR_BUNDLE_ENDUSER = {
                                                 AKTION_EDIT_REASTEP_TEXT,
                                                 AKTION_ANLAGE_MANUELL_HINZUGEFUEGT,
                                                 AKTION_STOPUHR,
                                                 AKTION_AUTO_EMAIL,
                                                 AKTION_KOMMENTAR,
                                                 AKTION_DEADLINE_MAHNEN,
                                                 AKTION_EMAIL_EMPFANGEN,
                                                 AKTION_ANLAGE_LOESCHEN};

  /**
   * Returns false only for the ids listed in NOT_VISIBLE_FOR_BUNDLE_ENDUSER. Any other id is
   * treated as visible, including ids that match no constant here. A new action constant is
   * therefore shown to the bundle end user unless it is also added to that list.
   */
  static boolean isVisibleForBundleEnduser( int actionID ) {
    // The ternary is just the negated anyMatch. It compares primitive ints, so the order and
    // duplicates in the array do not change the result. Example: AKTION_KOMMENTAR (-12) is listed,
    // so this returns false, while AKTION_BEARBEITEN (1) is not listed and returns true.
    return Arrays.stream( NOT_VISIBLE_FOR_BUNDLE_ENDUSER ).anyMatch( id -> id == actionID ) ? false : true;
  }

  /**
   * Returns true for every action not in SLAVE_NOT_MOVED_ACTIONS, so moving a step from bundle
   * slave to master is the default. New actions are moved unless they are added to that array.
   * Example: AKTION_BUENDELN (-1) is listed and returns false, while AKTION_KOMMENTAR (-12) is not
   * listed and returns true. AKTION_STOPUHR appears in both arrays, so it is neither moved nor
   * visible.
   */
  static boolean isMoveReaStepWithActionFromBundleSlaveToMaster( int actionID ) {
    // Linear scan of a 19-entry array on every call.
    return Arrays.stream( SLAVE_NOT_MOVED_ACTIONS ).anyMatch( id -> id == actionID ) ? false : true;
  }

}
