package com.inet.helpdesk.core.constants;

/**
 *
 * Interface for the values of the ticket table. The values
 * are identifier with column index.
 *
 *
 */
public interface TicketColumnConstants {
    
    /**
     * "Ticket Priority" ticket column in configuration.
     */
    int PRIORITAET_IMAGE_COLUMN = 0;

    /**
     * "Ticket status" ticket column in configuration.
     */
    int STATUS_IMAGE_COLUMN = 1;

    /**
     * "Ticket deadline" ticket column in configuration.
     */
    int DEADLINE_IMAGE_COLUMN = 2;

    /**
     * "Ticket attachment" ticket column in configuration.
     */
    int ATTACHMENT_COLUMN = 3;

    /**
     * "Ticket category" ticket column in configuration.
     */
    int KATEGORIE_COLUMN = 4;

    /**
     * "Ticket subject" ticket column in configuration.
     */
    int SUBJECT_COLUMN = 5;
    
    /**
     * "Ticket surname" ticket column in configuration.
     */
    int SURNAME_COLUMN = 6;
    
    /**
     * "Ticket last processor" ticket column in configuration.
     */
    int LAST_PROCESSOR_COLUMN = 7;
    
    /**
     * "Ticket lastchange" ticket column in configuration.
     */
    int LASTCHANGE_COLUMN = 8;
    
    /**
     * "Ticket priority name" ticket column in configuration.
     */
    int PRIORITAET_NAME_COLUMN = 9;
    
    /**
     * "Ticket deadline date" ticket column in configuration.
     */
    int DEADLINE_DATE_COLUMN = 10;
    
    /**
     * "Ticket reminder date" ticket column in configuration.
     */
    int REMINDER_DATE_COLUMN = 11;
    
    /**
     * "Ticket creation date" ticket column in configuration.
     */
    int CREATION_DATE_COLUMN = 12;
    
    /**
     * "Ticket number" ticket column in configuration.
     */
    int TICKET_NUMBER_COLUMN = 13;
    
    /**
     * "Ticket creator user name" ticket column in configuration.
     */
    int USERNAME_COLUMN = 14;
    
    /**
     * "Ticket identifier" ticket column in configuration.
     */
    int IDENTIFIER_COLUMN = 15;
    
    /**
     * "Ticket resource name" ticket column in configuration.
     */
    int RESOURCE_NAME_COLUMN = 16;
    
    /**
     * "Ticket status name" ticket column in configuration.
     */
    int STATUS_NAME_COLUMN = 17;
    
    /**
     * "Ticket Customization Field One" ticket column in configuration.
     */
    int CUSTOMIZATION_FIELD_ONE_COLUMN = 18;
    
    /**
     * "Ticket Customization Field Two" ticket column in configuration.
     */
    int CUSTOMIZATION_FIELD_TWO_COLUMN = 19;
    
    /**
     * "Ticket Customization Field Three" ticket column in configuration.
     */
    int CUSTOMIZATION_FIELD_THREE_COLUMN = 20;
    
    /**
     * "Ticket Customization Field Four" ticket column in configuration.
     */
    int CUSTOMIZATION_FIELD_FOUR_COLUMN = 21;
    
    /**
     * "Ticket User Group Name" ticket column in configuration.
     */
    int USERGROUP_NAME_COLUMN = 22;
    
    /**
     * "Ticket Customers first name" ticket column in configuration.
     */
    int FIRST_NAME_COLUMN = 23;
    
    /**
     * "Ticket Customers phone number" ticket column in configuration.
     */
    int PHONE_COLUMN = 24;
    
    /**
     * "Ticket Costumers Company Name" ticket column in configuration.
     */
    int CUSTOMER_NAME_COLUMN = 25;
    
    /**
     * "Ticket Processors Department" ticket column in configuration.
     */
    int DEPARTMENT_COLUMN = 26;
    
    /**
     * "Ticket Processors Costcenter" ticket column in configuration.
     */
    int COSTCENTER_COLUMN = 27;
    
    /**
     * "Ticket Relatetd Customization Field One" ticket column in configuration.
     */
    int USER_CUSTOMIZATION_FIELD_ONE_COLUMN = 28;
    
    /**
     * "Ticket Related Customization Field Two" ticket column in configuration.
     */
    int USER_CUSTOMIZATION_FIELD_TWO_COLUMN = 29;
    
    /**
     * "Ticket Related Customization Field Three" ticket column in configuration.
     */
    int USER_CUSTOMIZATION_FIELD_THREE_COLUMN = 30;
    
    /**
     * "Ticket Related Customization Field Four" ticket column in configuration.
     */
    int USER_CUSTOMIZATION_FIELD_FOUR_COLUMN = 31;
    
    /**
     * "Ticket Related Customization Field Five" ticket column in configuration.
     */
    int USER_CUSTOMIZATION_FIELD_FIVE_COLUMN = 32;
    
    /**
     * "Ticket Buendeln ID" ticket column in configuration.
     */
    int BUENDELN_COLUMN = 33;
    
    /**
     * "Ticket Classification" ticket column in configuration.
     */
    int CLASSIFICATION_IMAGE_COLUMN = 34;
    
    /**
     * "Ticket Classification Name" ticket column in configuration.
     */
    int CLASSIFICATION_NAME_COLUMN = 35;
    
    /**
     * "Ticket ITIL Image" ticket column in configuration.
     */
    int ITIL_IMAGE_COLUMN = 36;
    
    /**
     * "Ticket ITIL Name" ticket column in configuration.
     */
    int ITIL_NAME_COLUMN = 37;
    
    /**
     * "Ticket ITIL Ticket Count" ticket column in configuration.
     */
    int ITIL_TICKET_COUNT_COLUMN = 38;
    
    /**
     * "Ticket customer notes" ticket column in configuration.
     */
    int CUSTOMER_COMMENT_COLUMN = 39;
    
    /**
     * "Ticket total processing time" ticket column in configuration.
     */
    int SUM_PROCESSING_TIME_COLUMN = 40;
    
    /**
     * "Ticket target time" ticket column in configuration.
     */
    int TARGET_TIME_COLUMN = 41;
    
    /**
     * "Ticket escalation date" ticket column in configuration.
     */
    int ESCALATION_DATE_COLUMN = 42;
    
    /**
     * "Ticket escalation image" ticket column in configuration.
     */
    int ESCALATION_IMAGE_COLUMN = 43;
    
    /**
     * "Ticket computername" ticket column in configuration.
     */
    int COMPUTERNAME_COLUMN = 44;

    /**
     * "Ticket date for service level" ticket column in configuration.
     */
    int TERMINVEREINBARUNG_COLUMN = 45;

    /**
     * "Ticket CustomizationField 5" ticket column in configuration.
     */
    int CUSTOMIZATION_FIELD_FIVE_COLUMN = 46;

}
