package com.inet.helpdesk.core.model;

/**
 * The user data model
 * 
 *  
 */
public interface User {

    /**
     * permission to change the options
     */
    int PERMISSIONS_OPTIONS = 1 << 0;

    /**
     * permission to run the knowledge base
     */
    int PERMISSIONS_KNOWLEDGEBASE = 1 << 1;

    /**
     * permission to edit the knowledge base
     */
    int PERMISSIONS_KNOWLEDGEBASE_EDIT = 1 << 6;

    /**
     * permission to edit the inventory
     */
    int PERMISSIONS_DEVICES = 1 << 2;

    /**
     * permission to run the user manager
     */
    int PERMISSIONS_USERMANAGER = 1 << 3;

    /**
     * permission to run the reports
     */
    int PERMISSIONS_REPORTS = 1 << 4;

    /**
     * permission to edit the ticket text modules
     */
    int PERMISSIONS_TEXTBAUSTEINE = 1 << 7;

    /**
     * permission to edit the inventory (read-only)
     */
    int PERMISSIONS_BESTAND_NUR_LESEN = 1 << 8;

    /**
     * veraltet, wird nicht mehr verwendet
     */
    @Deprecated
    int RECHT_DISP_NO_BEARB = 1 << 9;

    /**
     * veraltet, wird nicht mehr verwendet
     */
    @Deprecated
    int RECHT_DISP_NO_LESEN = 1 << 10;

    /**
     * permission to edit the ticket definitions
     */
    int PERMISSIONS_ITIL_DEFINITION = 1 << 11;

    /**
     * permission to edit this ticket
     */
    int PERMISSIONS_ITIL_PROTECTED = 1 << 12;

    /**
     * permission to be a special user
     */
    int PERMISSIONS_SPEZIAL_USER = 1 << 13;

    /**
     * permission to link tickets
     */
    int PERMISSIONS_ITIL_LINKING = 1 << 14;

    /**
     * permission to link to self defined tickets
     */
    int PERMISSIONS_FREE_LINKING = 1 << 15;

    /**
     * permission to read all knowledge base entries, also inactive entries
     */
    int PERMISSIONS_WISSEN_ALLEORTE = 1 << 17;

    /**
     * permission to edit the ticket templates. The user can access the templates editor from the Settings menu.
     */
    int PERMISSIONS_VORLAGEN = 1 << 18;

    /**
     * permission to read tickets, notes and messages
     */
    int PERMISSIONS_TICKET_READ = 1 << 19;

    /**
     * permission to add to tickets, notes and messages
     */
    int PERMISSIONS_TICKET_WRITE = 1 << 20;

    /**
     * permission to server setup(db definition)
     */
    int PERMISSIONS_SERVERVERWALTUNG = 1 << 21;

    /**
     * get the user name of the user
     * @return the user name
     */
    public String getUsername();

    /**
     * get the customer of the user
     * @return the customer
     */
    public Customer getCustomer();

    /**
     * get the surname of the user
     * @return the surname
     */
    public String getSurname();

    /**
     * get the firstname of the user
     * @return the firstname
     */
    public String getFirstname();

    /**
     * get the usrId of the user
     * @return the user id
     */
    public int getUsrId();

    /**
     * get the usergroup of the user
     * @return the usergroup
     */
    public UserGroup getUsergroup();

    /**
     * get the email of the user
     * @return the email
     */
    public String getEmail();

    /**
     * get the user key language 
     * @return the key language
     */
    public String getLanguageKey();

}
