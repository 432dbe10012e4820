package com.inet.helpdesk.core.model;

/**
 * Interface for the names of the queries and stored procedures.
 */
public interface DbCommands
{

    /**
     * The DB-name for the helpdesk DB.
     */
    public final static String HELPDESK_DB = "HDS";

    /**
     * The string values are the command names and often differ in wording from the Java constants;
     * for example GET_ALL_CATEGORIES is "Betreff". Search by value when tracing a command.
     * Changing a value points the constant at a different command.
     */
    public final static String GET_USER_COUNT                   = "UsersCount";

    /**
     * Get a single user by id.
     */
    public final static String GET_USER_BY_ID                   = "User_ID";

    /**
     * List all inquiries of a user.
     */
    public final static String GET_INQUIRIES_BY_USERID          = "UserBuendel";

    /**
     * select a single user by Loginname.
     */
    public final static String GET_USER_BY_LOGINNAME            = "User";

    public final static String GET_AUTOTEXT_FOR_USER            = "Textbaustein";

    public final static String GET_STATI                        = "StatusAll";

    public final static String GET_LANGUAGES                    = "Sprachen";

    /**
     * select all labels by sprachen.
     */
    public final static String GET_LABELS_FOR_LANGUAGE          = "SprachLabels";

    public final static String GET_PRIO_FROM_LOCATION           = "SlaGebPrio";

    public final static String GET_PRIO_FROM_GROUP              = "SlaBgrPrio";

    /**
     * Update the state of a inquiry.
     */
    public final static String UPDATE_BUNDLE_STATUS             = "SetBuendelStatus";

    /**
     * Load all active resources.
     */
    public final static String GET_ACTIVE_RESCOURCES            = "Ressourcen";

    /**
     * Takes a user id, like GET_SU_GROUPS_BY_USERID.
     */
    public final static String GET_SU_RESOURCES_BY_USERID       = "ResID";

    /**
     * Keyed by a bundle id, not by a user id.
     */
    public final static String GET_REASTEPS_FOR_BUNID           = "ReaTextPrev";

    public final static String GET_ACTIVE_PRIORITIES            = "Prior";

    /**
     * reads all of options table.
     */
    public final static String GET_ALL_OPTIONS                  = "Optionen";

    /**
     * NEW_BUNDLE, NEW_INQUIRY and NEW_REASTEP name three separate commands, so one cannot stand in
     * for another.
     */
    public final static String NEW_BUNDLE                       = "NeuesBuendel";

    /**
     * Creates a new inquiry.
     */
    public final static String NEW_INQUIRY                      = "NeuerAuftrag";

    public final static String NEW_REASTEP                      = "NeueRealisierung";

    public final static String GET_ALL_KLASSEN                  = "KlassenAll";

    public final static String GET_ALL_ITIL                     = "ItilAll";

    /**
     * Liest ein Gebaeude mit Hilfe der Id ein.
     */
    public final static String GET_GEBAEUDE_BY_ID               = "GebaeudeEins";

    public final static String GET_ALL_ACTIVE_GEBAEUDE          = "Gebaeude";

    /**
     * Liest die Dialog-Einstellungen.
     */
    public final static String GET_SETTINGS                     = "DialogSettings";

    /**
     * select all field texts by sprachen.
     */
    public final static String GET_DLGLABELS_FOR_LANGUAGE       = "DialogLabels";

    public final static String GET_SU_GROUPS_BY_USERID          = "BgrID";

    public final static String GET_ALL_CATEGORIES               = "Betreff";

    public final static String GET_ALL_USER_GROUPS_NR           = "BenutzerGr";

    public final static String GET_INQUIRY_CONTENT              = "AuftragsText";

    public final static String GET_ALL_GEBAEUDE_KEY_NAME        = "AlleOrte";

    public final static String GET_ALL_USER_GROUPS              = "AlleBenutzerGruppen";

    public final static String GET_ALL_ACTIONS                  = "AktionenAll";

    /**
     * Stores a list of users that will be informed if a new inquiry is created.
     */
    public final static String NOTIFY_NEW_INQUIRY               = "setOffene";

    /**
     * Retrieves all tickets for endusers
     */
    public final static String SEARCH_INQUIRIES_ENDUSER         = "searchInquiriesEndUser";

    /**
     * Retrieves the user specific search data.
     */
    public final static String GET_USER_SPECIFIC_LISTS          = "UserSearchData";

    /**
     * Retrieves the TickersToShow for a userBuendel ID
     */
    public final static String GET_TICKERS_TO_SHOW              = "TickersToShow";


    /**
     * Retrieves the deadline.
     */
    public final static String GET_DEADLINE                     = "getDeadLine";
}
