package com.inet.helpdesk.shared.model;

/**
 * Interface with constants for ticket status
 */
public interface Status {

  /**
   * Status: Not changed
   */
  int UNVERAENDERT = -100;

  /**
   * Status: Request
   */
  int ANFRAGE = 0;

  /**
   * Status: Authorized
   */
  int AUTORISIERT = 100;

  /**
   * Status: Manually escalated
   */
  int MANUELL_ESKALIERT = 101;

  /**
   * Status: User comment
   */
  int  BENUTZER_KOMMENTAR = 111;

  /**
   * Status: Overdue
   */
  int UEBERFAELLIG = 102;

  /**
   * Status: Email received
   */
  int EMAIL_EMPFANGEN = 108;

  /**
   * Status: Email undeliverable
   */
  int EMAIL_NICHT_ZUSTELLBAR = 109;

  /**
   * Status: Resubmission
   */
  int WIEDERVORLAGE = 150;

  /**
   * Status: At work
   */
  int INARBEIT = 200;

  /**
   * Status: E-Mail sent
   */
  int EMAIL_GESENDET = 211;

  /**
   * Status: Taken over
   */
  int UEBERNOMMEN = 250;

  /**
   * Status: Appointment arranged
   */
  int TERMINVEREINBART = 260;

  /**
   * Status: Automatic completion
   */
  int AUTO_BEENDIGUNG = 293;

  /**
   * Status: Completed
   */
  int BEENDEN = 300;

  /**
   * Status: Reactivation not allowed (Start)
   * <p>
   * The range reaches up to the end (360 - 364)
   */
  int REAKTIVIEREN_NICHT_ERLAUBT_START = 360;

  /**
   * Status: Reactivation not allowed (End)
   */
  int REAKTIVIEREN_NICHT_ERLAUBT_ENDE = 364;

  /**
   * Status: Reactivation as dispatcher only (Start)
   * <p>
   * The range reaches up to the end (365 - 369)
   */
  int REAKTIVIEREN_NUR_ALS_DISPATCHER_START = 365;

  /**
   * Status: Reactivation as dispatcher only (End)
   */
  int REAKTIVIEREN_NUR_ALS_DISPATCHER_ENDE = 369;

  /**
   * Status: To delete
   */
  int LOESCHEN = 400;

  /**
   * gets the Id of the Status
   *
   * @return the status id
   */
  int getStatusId();

  /**
   * gets the name of the Status
   *
   * @return the status name
   */
  String getName();

  /**
   * Whether this status is an intern or a private status
   *
   * @return true if it is an intern or a private status, false otherwise
   */
  boolean isIntern();

  /**
   * Whether this status is a finished status
   *
   * @return true if it is a finished status, false otherwise
   */
  boolean isFinishedStatus();

  /**
   * Covers the range 300 to 399, which includes BEENDEN and the reactivation ranges 360–369 and
   * excludes 400.
   */
  static boolean isClosedStatus( int statusID ) {
    return statusID >= BEENDEN && statusID < LOESCHEN;
  }

  /**
   * There is no upper bound, so any id of 400 or more counts as deleted.
   */
  static boolean isDeletedStatus( int statusID ) {
    return statusID >= LOESCHEN;
  }

  /**
   * This is the same as statusID >= BEENDEN.
   */
  static boolean isClosedOrDeletedStatus( int statusID ) {
    return isClosedStatus( statusID ) || isDeletedStatus( statusID );
  }

  /**
   * Covers 0 to 299, which includes AUTO_BEENDIGUNG (293). UNVERAENDERT (-100) and any other
   * negative id are neither open, closed nor deleted.
   */
  static boolean isOpenStatus( int statusID ) {
    return statusID >= ANFRAGE && statusID < BEENDEN;
  }

}
