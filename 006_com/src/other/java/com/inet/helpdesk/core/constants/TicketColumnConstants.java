package com.inet.helpdesk.core.constants;

/**
 * Constants for life cycle columns
 */
public interface TicketColumnConstants
{

    /** Image for priority */
    int PRIORITAET_IMAGE_COLUMN = 0;

    /**
     * Indices 0 to 45 are each used once. A new column needs an unused value, or two constants
     * would address the same cell.
     */
    int STATUS_IMAGE_COLUMN = 1;

    int DEADLINE_IMAGE_COLUMN = 2;

    /** true, if the life cycle has an attachment */
    int ATTACHMENT_COLUMN = 3;

    /** Category of the life cycle */
    int KATEGORIE_COLUMN = 4;

    /** Subject of the life cycle */
    int SUBJECT_COLUMN = 5;

    int SURNAME_COLUMN = 6;

    int LAST_PROCESSOR_COLUMN = 7;

    /** Date of the last change */
    int LASTCHANGE_COLUMN = 8;

    /**
     * Text form of the priority whose image uses index 0.
     */
    int PRIORITAET_NAME_COLUMN = 9;

    int DEADLINE_DATE_COLUMN = 10;

    int REMINDER_DATE_COLUMN = 11;

    int CREATION_DATE_COLUMN = 12;

    /** Identifier of the life cycle */
    int TICKET_NUMBER_COLUMN = 13;

    /** Username of the life cycle */
    int USERNAME_COLUMN = 14;

    int IDENTIFIER_COLUMN = 15;

    /** Name of the resource */
    int RESOURCE_NAME_COLUMN = 16;

    /** Name of the current life cycle status */
    int STATUS_NAME_COLUMN = 17;

    int CUSTOMIZATION_FIELD_ONE_COLUMN = 18;

    int CUSTOMIZATION_FIELD_TWO_COLUMN = 19;

    int CUSTOMIZATION_FIELD_THREE_COLUMN = 20;

    int CUSTOMIZATION_FIELD_FOUR_COLUMN = 21;

    /**
     * Value 45 does not follow field four (21). 22 is USERGROUP_NAME_COLUMN, so field five takes
     * the index after COMPUTERNAME_COLUMN (44).
     */
    int CUSTOMIZATION_FIELD_FIVE_COLUMN = 45;

    /** Name of the user group of the life cycle */
    int USERGROUP_NAME_COLUMN = 22;

    /** Firstname of the life cycle owner */
    int FIRST_NAME_COLUMN = 23;

    int PHONE_COLUMN = 24;

    int CUSTOMER_NAME_COLUMN = 25;

    int DEPARTMENT_COLUMN = 26;

    int COSTCENTER_COLUMN = 27;

    /**
     * Indices 28 to 32 hold the user's customization fields, apart from the ticket's own at 18 to
     * 21 and 45.
     */
    int USER_CUSTOMIZATION_FIELD_ONE_COLUMN = 28;

    int USER_CUSTOMIZATION_FIELD_TWO_COLUMN = 29;

    int USER_CUSTOMIZATION_FIELD_THREE_COLUMN = 30;

    int USER_CUSTOMIZATION_FIELD_FOUR_COLUMN = 31;

    int USER_CUSTOMIZATION_FIELD_FIVE_COLUMN = 32;

    /** true, if the life cycle is joined */
    int BUENDELN_COLUMN = 33;

    /** Image of the classification */
    int CLASSIFICATION_IMAGE_COLUMN = 34;

    /** Name of the classification */
    int CLASSIFICATION_NAME_COLUMN = 35;

    /** Image of the ITIL master ticket */
    int ITIL_IMAGE_COLUMN = 36;

    /** Subject of the ITIL master ticket */
    int ITIL_NAME_COLUMN = 37;

    /** Number of linked life cycles */
    int ITIL_TICKET_COUNT_COLUMN = 38;

    /** Customer comment on the life cycle */
    int CUSTOMER_COMMENT_COLUMN = 39;

    /** Minutes of the already spent processing time */
    int SUM_PROCESSING_TIME_COLUMN = 40;

    /** Minutes of the agreed time to edit the life cycle */
    int TARGET_TIME_COLUMN = 41;

    /** Date of the escalation on the life cycle */
    int ESCALATION_DATE_COLUMN = 42;

    /** Image of the escalation on the life cycle */
    int ESCALATION_IMAGE_COLUMN = 43;

    /** Computer name */
    int COMPUTERNAME_COLUMN = 44;

}
