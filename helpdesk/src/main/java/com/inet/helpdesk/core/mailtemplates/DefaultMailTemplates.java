package com.inet.helpdesk.core.mailtemplates;

import com.inet.annotations.InternalApi;
import com.inet.classloader.I18nMessages;
import com.inet.plugin.ServerPluginManager;

import java.util.HashMap;

/**
 * Classe which contains all default templates.
 */
@InternalApi
public class DefaultMailTemplates
{
    /** The msg.*/
    public static final I18nMessages MSG =
        new I18nMessages( "com.inet.helpdesk.core.mailtemplates.i18n.LanguageResources", DefaultMailTemplates.class );

    /**
     * Key for automatic mail the user get from a new request
     */
    public static final int ANFRAGE_USER = 1;

    /**
     * Key for automatic mail the dispatcher get from the request from an new user, if this is active
     */
    public static final int ANFRAGE_DISP = 2;

    /**
     * Key for automatic mail the user get, if it is using the autorize mechanismen and a new admission request comes
     * in.
     */
    public static final int AUTORISIEREN_USER = 3;

    /**
     * Key for automatic mail the resource get, if it is using the autorize mechanismen and a new admission request
     * comes in.
     */
    public static final int AUTORISIEREN_RES = 4;

    /**
     * Key for automatic mail the resource get from an incident
     */
    public static final int MAILEINGANG_RES = 5;
    /**
     * Key for automatic mail the dispatcher get from an incident
     */
    public static final int MAILEINGANG_DISP = 21;

    /**
     * Key for automatic mail the user get, if an remember occurs
     */
    public static final int WIEDERVORLAGE = 6;

    /**
     * Key for manual reminder mail the dispatcher get from an incident
     */
    public static final int MANU_ESCALATION_DISP = 7;

    /**
     * Key for manual reminder mail the resource get from an incident
     */
    public static final int MANU_ESCALATION_RES = 8;

    /**
     * Key for automatic reminder mail the dispatcher get from an incident
     */
    public static final int AUTO_ESCALATION_DISP = 9;

    /**
     * Key for automatic reminder mail the resource get from an incident
     */
    public static final int AUTO_ESCALATION_RES = 10;

    /**
     * Key for automatic reminder mail the dispatcher get from an incident
     */
    public static final int AUTO_MAHNUNG_DISP = 11;

    /**
     * Key for automatic reminder mail the resource get from an incident
     */
    public static final int AUTO_MAHNUNG_RES = 12;

    /**
     * Key for an information mail that an incident was finished and is archived
     */
    public static final int BEENDEN = 13;

    /**
     * Key for an information mail that there was an error in the incoming mail processing!
     */
    public static final int ERROR = 14;

    /**
     * Key for an information mail that a new incident was created
     */
    public static final int NEW_INCIDENT = 15;

    /**
     * Key for an information mail that there was an error in the incoming mail processing!
     */
    public static final int LOOP_ERROR = 16;

    /**
     * Key for an information mail that there is a deadline approaching
     */
    public static final int ESCA_WARN_YELLOW = 17;

    /**
     * Key for an information mail that there is a deadline hardly overdue
     */
    public static final int ESCA_WARN_RED = 18;

    /**
     * Key for an information mail that there is a deadline very soon arriving!
     */
    public static final int DEAD_WARN_YELLOW = 19;

    /**
     * Key for an information mail that there is a deadline surely overdue
     */
    public static final int DEAD_WARN_RED = 20;

    /**
     * Key for information mail for new users, when only existing tickets are allowed to interact with.
     */
    public static final int NO_NEW_TICKETS = 22;

    /**
     * Key for information mail that is send if a Mail-Trigger-Plan is triggered.
     */
    public static final int TRIGGER_MAIL = 666;



    /**
     * String for unknown recipients.
     */
    public static final String TO_TYP_UNKNOWN = "others";

    /**
     * String for recipients with typ all dispatchers.
     */
    public static final String TO_TYP_ALL_DISP = "alldispatchers";

    /**
     * String for recipients with typ a dispatcher.
     */
    public static final String TO_TYP_DISP = "dispatcher";

    /**
     * String for recipients with tpy a resource.
     */
    public static final String TO_TYP_RES = "resource";

    /**
     * String for recipients with tpy a user.
     */
    public static final String TO_TYP_USER = "user";

    /**
     * Argument order is responseTo, key, typeDescription. The key names the template and its
     * description message. This template is stored under ANFRAGE_DISP and is addressed to all
     * dispatchers.
     */
    private static final MailTemplate tmp_anfrage = new MailTemplate( TO_TYP_ALL_DISP, "anfrage", "New Request Dispatcher", true);
    private static final MailTemplate tmp_autorisierenuser = new MailTemplate( TO_TYP_USER, "autorisierenuser", "New Order User", true);
    private static final MailTemplate tmp_autorisierenres = new MailTemplate( TO_TYP_RES, "autorisierenres", "New Order Resource", true);
    private static final MailTemplate tmp_maileingangres = new MailTemplate( TO_TYP_RES, "maileingangres", "New Mail", true );
    private static final MailTemplate tmp_maileingangdisp = new MailTemplate( TO_TYP_DISP, "maileingangdisp", "New Mail", true );
    private static final MailTemplate tmp_vorlage = new MailTemplate( TO_TYP_RES, "vorlage", "Reminder" );

    /**
     * Manual escalation templates pass true for includeProducer; the automatic ones below use the
     * default of false.
     */
    private static final MailTemplate tmp_manueskadisp = new MailTemplate( TO_TYP_DISP, "manueskadisp", "Manual Escalation", true);
    private static final MailTemplate tmp_manueskares = new MailTemplate( TO_TYP_RES, "manueskares", "Manual Escalation", true);
    private static final MailTemplate tmp_autoeskadisp = new MailTemplate( TO_TYP_DISP, "autoeskadisp", "Automatic Escalation");
    private static final MailTemplate tmp_autoeskares = new MailTemplate( TO_TYP_RES, "autoeskares", "Automatic Escalation");
    /**
     * The two deadline templates share the key "automahn" and differ only in recipient type, so as
     * extensions they carry the same name.
     */
    private static final MailTemplate tmp_automahnres = new MailTemplate( TO_TYP_RES, "automahn", "Deadline expired");
    private static final MailTemplate tmp_automahndisp = new MailTemplate( TO_TYP_DISP, "automahn", "Deadline expired");
    private static final MailTemplate tmp_beenden = new MailTemplate( TO_TYP_USER, "beenden", "Order finished", true);
    private static final MailTemplate tmp_error = new MailTemplate( TO_TYP_USER, "error", "Error Message");
    private static final MailTemplate tmp_loop_error = new MailTemplate( TO_TYP_ALL_DISP, "loop-error", "Loop Error Message");
    private static final MailTemplate tmp_newincident = new MailTemplate( TO_TYP_UNKNOWN, "newincident", "New Problem Link");
    private static final MailTemplate tmp_nonewticket = new MailTemplate( TO_TYP_USER, "nonewticket", "Only Existing Tickets Allowed");
    /**
     * One template instance serves all four warning keys, the yellow and red escalation and
     * deadline warnings. Its type description is null.
     */
    private static final MailTemplate tmp_warning = new MailTemplate( TO_TYP_RES, "warning", null );

    /**
     * Sub templates have no recipient type and set isSubTemplate. They are only registered as
     * extensions and have no entry in the map, so no integer key leads to them.
     */
    private static final MailTemplate tmp_sub = new MailTemplate( TO_TYP_UNKNOWN, "subtemplate", null, false, true );
    private static final MailTemplate tmp_sublaststep = new MailTemplate( TO_TYP_UNKNOWN, "subtemplatelaststep", null, false, true );

    /**
     * Static fields initialize in textual order, so the templates above must be declared before
     * this map, or it would hold nulls. The double-brace form creates an anonymous HashMap
     * subclass. ANFRAGE_USER and TRIGGER_MAIL have no entry, so get returns null for them.
     */
    private final static HashMap<Integer, MailTemplate> defaultMailTemplates = new HashMap<>() {{
            put( ANFRAGE_DISP, tmp_anfrage );
            put( AUTORISIEREN_USER, tmp_autorisierenuser );
            put( AUTORISIEREN_RES, tmp_autorisierenres );
            put( MAILEINGANG_RES, tmp_maileingangres );
            put( MAILEINGANG_DISP, tmp_maileingangdisp );
            put( WIEDERVORLAGE, tmp_vorlage );

            put( MANU_ESCALATION_DISP, tmp_manueskadisp );
            put( MANU_ESCALATION_RES, tmp_manueskares );
            put( AUTO_ESCALATION_DISP, tmp_autoeskadisp );
            put( AUTO_ESCALATION_RES, tmp_autoeskares );
            put( AUTO_MAHNUNG_DISP, tmp_automahndisp );
            put( AUTO_MAHNUNG_RES, tmp_automahnres );
            put( BEENDEN, tmp_beenden );
            put( ERROR, tmp_error );
            put( LOOP_ERROR, tmp_loop_error );
            put( NEW_INCIDENT, tmp_newincident );
            put( NO_NEW_TICKETS, tmp_nonewticket );
            put( ESCA_WARN_YELLOW, tmp_warning );
            put( ESCA_WARN_RED, tmp_warning );
            put( DEAD_WARN_YELLOW, tmp_warning );
            put( DEAD_WARN_RED, tmp_warning );
    }};

    /**
     * @param spm the plugin manager.
     */
    public static void registerDefaultMailTemplates( ServerPluginManager spm )
    {
        // Of the two templates named "automahn", only the resource one is registered; the
        // dispatcher one is reachable through the map only. The sub templates are registered here
        // too.
        spm.register( MailTemplate.class, tmp_anfrage);
        spm.register( MailTemplate.class, tmp_autorisierenuser);
        spm.register( MailTemplate.class, tmp_autorisierenres);
        spm.register( MailTemplate.class, tmp_maileingangres );
        spm.register( MailTemplate.class, tmp_maileingangdisp );
        spm.register( MailTemplate.class, tmp_vorlage );
        spm.register( MailTemplate.class, tmp_manueskadisp);
        spm.register( MailTemplate.class, tmp_manueskares);
        spm.register( MailTemplate.class, tmp_autoeskadisp);
        spm.register( MailTemplate.class, tmp_autoeskares);
        spm.register( MailTemplate.class, tmp_automahnres);
        spm.register( MailTemplate.class, tmp_beenden);
        spm.register( MailTemplate.class, tmp_error);
        spm.register( MailTemplate.class, tmp_loop_error);
        spm.register( MailTemplate.class, tmp_newincident);
        spm.register( MailTemplate.class, tmp_nonewticket);
        spm.register( MailTemplate.class, tmp_warning);
        spm.register( MailTemplate.class, tmp_sub);
        spm.register( MailTemplate.class, tmp_sublaststep);
    }

    /**
     * @return the MailTemplates as Map.
     */
    public static HashMap<Integer, MailTemplate> getDefaultMailTemplatesMap()
    {
        // The map itself is returned, not a copy, so a change made by any caller affects every
        // later lookup.
        return defaultMailTemplates;
    }
}
