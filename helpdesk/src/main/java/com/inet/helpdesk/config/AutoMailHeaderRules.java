/*
 * Holds the automatic-mail filter rules as a JSON-serializable list of four-element string arrays:
 * header name, operator, comparison value and action. valueOf parses JSON into this type through
 * the inherited ConfigList helper, and defaultValue builds the stock rule set. Each rule pairs one
 * of the operator constants with one of the two action constants. The array layout is positional,
 * so code that reads a rule must use the same index order: 0 header, 1 operator, 2 value, 3
 * action.
 */
package com.inet.helpdesk.config;

import com.inet.annotations.JsonData;

/**
 * Class for holding the rules for automail filtering based on headers
 */
@JsonData
public class AutoMailHeaderRules extends ConfigList<String[]>
{
    /**
     * header and value are equal
     */
    public static final String OPERATOR_EQUALS = "equals";

    /**
     * header contains value
     */
    public static final String OPERATOR_CONTAINS = "contains";

    /**
     * header is set
     */
    public static final String OPERATOR_ISSET = "exists";

    /**
     * header and value are not equal
     */
    public static final String OPERATOR_UNEQUALS = "unequals";

    /**
     * action: create no ticket and no response
     */
    public static final String ACTION_NO_AUTO_MAIL = "noautomail";

    /**
     *
     * action: create ticket but no response is sent
     */
    public static final String ACTION_NO_ACTION = "noaction";


    /**
     * Convert string to {@link AutoMailHeaderRules} object (json).
     *
     * @param value string with json content
     * @return auto mail header rules
     */
    public static AutoMailHeaderRules valueOf( String value )
    {
        // Passes this class as the target type, so the result is an AutoMailHeaderRules rather
        // than a plain ConfigList.
        return valueOf(value, AutoMailHeaderRules.class);
    }

    /**
     * Return the default value
     *
     * @return the default value
     */
    public static AutoMailHeaderRules defaultValue()
    {
        // Starts from an empty list and appends the rules in the order written below.
        AutoMailHeaderRules headerRules = new AutoMailHeaderRules();

        // Each array is {header, operator, value, action}. A header value of "auto-replied" also
        // satisfies the next rule (unequals "no"), so these two rules overlap for that value.
        headerRules.add( new String[]{ "Auto-Submitted", OPERATOR_EQUALS, "auto-replied", ACTION_NO_ACTION } );
        headerRules.add( new String[]{ "Auto-Submitted", OPERATOR_UNEQUALS, "no", ACTION_NO_AUTO_MAIL } );
        // Rules using the "exists" operator carry null as the value, because only the presence of
        // the header is tested.
        headerRules.add( new String[]{ "x-autorespond", OPERATOR_ISSET, null, ACTION_NO_ACTION } );
        headerRules.add( new String[]{ "Precedence", OPERATOR_EQUALS, "bulk", ACTION_NO_ACTION } );
        headerRules.add( new String[]{ "Precedence", OPERATOR_EQUALS, "auto-reply", ACTION_NO_ACTION } );
        headerRules.add( new String[]{ "Precedence", OPERATOR_EQUALS, "list", ACTION_NO_ACTION } );
        headerRules.add( new String[]{ "Precedence", OPERATOR_EQUALS, "junk", ACTION_NO_ACTION } );
        headerRules.add( new String[]{ "X-Precedence", OPERATOR_EQUALS, "bulk", ACTION_NO_ACTION } );
        headerRules.add( new String[]{ "X-Precedence", OPERATOR_EQUALS, "auto-reply", ACTION_NO_ACTION } );
        headerRules.add( new String[]{ "X-Precedence", OPERATOR_EQUALS, "list", ACTION_NO_ACTION } );
        headerRules.add( new String[]{ "X-Precedence", OPERATOR_EQUALS, "junk", ACTION_NO_ACTION } );
        headerRules.add( new String[]{ "X-Autoreply", OPERATOR_ISSET, null, ACTION_NO_ACTION } );

        // From here down every rule maps to noautomail, which means no ticket and no response.
        // Mailing-list, feedback-loop and mail-loop headers fall under this.
        headerRules.add( new String[]{ "List-Id", OPERATOR_ISSET, null, ACTION_NO_AUTO_MAIL } );
        headerRules.add( new String[]{ "List-Unsubscribe", OPERATOR_ISSET, null, ACTION_NO_AUTO_MAIL } );
        headerRules.add( new String[]{ "Feedback-ID", OPERATOR_ISSET, null, ACTION_NO_AUTO_MAIL } );
        headerRules.add( new String[]{ "X-MSFBL", OPERATOR_ISSET, null, ACTION_NO_AUTO_MAIL } );
        headerRules.add( new String[]{ "X-Loop", OPERATOR_ISSET, null, ACTION_NO_AUTO_MAIL } );
        headerRules.add( new String[]{ "X-Auto-Response-Suppress", OPERATOR_EQUALS, "DR", ACTION_NO_AUTO_MAIL } );
        headerRules.add( new String[]{ "X-Auto-Response-Suppress", OPERATOR_EQUALS, "AutoReply", ACTION_NO_AUTO_MAIL } );
        headerRules.add( new String[]{ "X-Auto-Response-Suppress", OPERATOR_EQUALS, "All", ACTION_NO_AUTO_MAIL } );

        // The contains rules match substrings. For example, a Reply-To of "news-noreply@host"
        // matches the "noreply" rule.
        headerRules.add( new String[]{ "Reply-To", OPERATOR_CONTAINS, "noreply", ACTION_NO_AUTO_MAIL } );
        headerRules.add( new String[]{ "Reply-To", OPERATOR_CONTAINS, "no-reply", ACTION_NO_AUTO_MAIL } );
        headerRules.add( new String[]{ "Reply-To", OPERATOR_CONTAINS, "no_reply", ACTION_NO_AUTO_MAIL } );

        headerRules.add( new String[]{ "From", OPERATOR_CONTAINS, "noreply", ACTION_NO_AUTO_MAIL } );
        headerRules.add( new String[]{ "From", OPERATOR_CONTAINS, "no-reply", ACTION_NO_AUTO_MAIL } );
        headerRules.add( new String[]{ "From", OPERATOR_CONTAINS, "no_reply", ACTION_NO_AUTO_MAIL } );
        headerRules.add( new String[]{ "From", OPERATOR_CONTAINS, "postmaster", ACTION_NO_AUTO_MAIL } );
        headerRules.add( new String[]{ "From", OPERATOR_CONTAINS, "systemadministrator", ACTION_NO_AUTO_MAIL } );
        headerRules.add( new String[]{ "From", OPERATOR_CONTAINS, "mailer-daemon", ACTION_NO_AUTO_MAIL } );

        return headerRules;
    }
}
